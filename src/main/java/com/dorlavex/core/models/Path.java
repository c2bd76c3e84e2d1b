/*
 * Holds a route's polyline, a numeric route tag and an ordered list of Points, serialized whole
 * with Gson under the field names rather than the KEY_ constants.
 */
package com.dorlavex.core.models;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Path {

  public static final String KEY_ID = "_id";
  public static final String KEY_ROUTE__TAG = "route__tag";

  public long _id;
  public int mRoute__tag;

  public List<Point> mPoints = new ArrayList<Point>();

  public Path() {

  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static Path fromJson(String jsonPath) {
    Gson gson = new Gson();
    return gson.fromJson(jsonPath, Path.class);
  }

}
