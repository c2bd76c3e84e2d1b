package com.dorlavex.core.models;

import com.google.gson.Gson;

/**
 * A row of the stops table. routesCsv lists the tags of the routes serving the stop, comma
 * separated; stopId is the feed's public stop number and may be empty.
 */
public class Stop {
  public long _id;
  public String tag;
  public String title;
  public double lat;
  public double lon;
  public String stopId;
  public String routesCsv;
  public String directionName;

  /**
   * Hashes the tag only, so it agrees with Hotstop, whose equality rests on the stop tag.
   */
  @Override public int hashCode() {
    return tag == null ? 0 : tag.hashCode();
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
