package com.dorlavex.core.models;

import com.google.gson.Gson;

/**
 * A row of the directions table. useForUI is 1 for directions shown to the user, else 0.
 */
public class Direction {
  public long _id;
  public String tag;
  public String title;
  public String name;
  public int useForUI;
  public String branch;
  public String route__tag;

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }
}
