package com.dorlavex.core.models;

import com.google.gson.Gson;

/**
 * A row of the routes table. color is a hex string without the leading '#'.
 */
public class Route {
  public long _id;
  public String tag;
  public String title;
  public String color;
  public double latMin;
  public double latMax;
  public double lonMin;
  public double lonMax;

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
