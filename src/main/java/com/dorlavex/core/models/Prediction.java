package com.dorlavex.core.models;

import com.google.gson.Gson;
import com.dorlavex.core.nextbus.data.CommandPrediction;

public class Prediction implements java.lang.Comparable<Prediction> {
  /**
   * Every field defaults to an empty string rather than null.
   */
  public String epochTime = "";
  public String seconds = "";
  public String minutes = "";
  public String isDeparture = "";
  public String affectedByLayover = "";
  // Not all routes have branches.
  public String branch = "";
  public String dirTag = "";
  public String vehicle = "";
  // The 'block' is the name of the block used by the vehicle that's predicted.
  public String block = "";
  // The trip tag is the ID of the trip once an actual bus is assigned.
  public String tripTag = "";
  // custom stuff
  public String agencyTitle = "";
  public String routeTitle = "";
  public String routeTag = "";
  public String stopTitle = "";
  public String stopTag = "";
  public String directionTitle = "";

  /**
   * Fewest minutes sorts first; minutes is parsed on each call, so an empty or non-numeric value
   * throws NumberFormatException.
   */
  @Override public int compareTo(Prediction another) {
    int thisMinutes = Integer.parseInt(this.minutes);
    int anotherMinutes = Integer.parseInt(another.minutes);
    if (thisMinutes < anotherMinutes)
      return -1;
    else if (thisMinutes > anotherMinutes)
      return 1;
    else
      return 0;
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static CommandPrediction fromJson(String json) {
    Gson gson = new Gson();
    return gson.fromJson(json, CommandPrediction.class);
  }

}
