/*
 * Stores one latitude/longitude vertex plus the id of the Path it belongs to, serialized with
 * Gson, whose JSON keys come from field names such as mLat rather than from the KEY_ strings.
 */
package com.dorlavex.core.models;

import com.google.gson.Gson;

public class Point {
  public static final String KEY_LAT = "lat";
  public static final String KEY_LON = "lon";
  public static final String KEY_ID = "_id";
  public static final String KEY_PATHS__ID = "path__id";
  // latitude
  public double mLat = 0.0;
  // longitude
  public double mLon = 0.0;
  // the path.
  public long mPath__Id = 0;
  // unique id
  public long _id = 0;

  public Point() {

  }

  /**
   * The int path id widens to the long field.
   */
  public Point(double latitude, double longitude, int path__id) {
    this.mLat = latitude;
    this.mLon = longitude;
    this.mPath__Id = path__id;
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static Point fromJson(String jsonPoint) {
    Gson gson = new Gson();
    return gson.fromJson(jsonPoint, Point.class);
  }
}
