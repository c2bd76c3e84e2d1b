/*
 * Wraps a Stop chosen for alerting, keyed by a geofence id taken from the stop's tag and stamped
 * with its creation time, from which a fixed expiry is derived. Instances round-trip through Gson
 * singly or as lists. Gson fills fields directly, so a restored hotstop keeps its stored creation
 * time and therefore its original expiry.
 */
package com.dorlavex.core.models;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class Hotstop {
  public static final String K_STOP_ID = "_id";
  public static final String K_STOP_TAG = "stop_tag";
  public static final String K_RADIUS_IN_METER = "radius_in_meter";
  public static final String K_TITLE = "title";
  public static final String K_ALERT_WHEN = "alert_when";
  public static final String K_EXPIRATION = "expiration";

  private Stop mStop;
  private String mCustomTitle;
  private String mGeofenceId; // eg. stop tag "gp"
  private long created;

  public Hotstop(Stop stop) {
    mStop = stop;
    // Dereferences stop, so a null stop throws here.
    mGeofenceId = stop.tag;
    created = System.currentTimeMillis();
  }

  public String getGeofenceId() {
    return mGeofenceId;
  }

  public long getCreated() {
    return created;
  }

  // Expires three hours after creation.
  public long getExpiryDateMillis() {
    // 10800000 ms is 3 × 60 × 60 × 1000; for example, created 1000 gives an expiry of 10801000.
    return created + 10800000L;
  }

  public void setCustomTitle(String customTitle) {
    mCustomTitle = customTitle;
  }

  public String getCustomTitle() {
    return mCustomTitle;
  }

  public Stop getStop() {
    return mStop;
  }

  @Override public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (mStop == null ? 0 : mStop.hashCode());
    return result;
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    Hotstop other = (Hotstop) obj;
    // Equality rests on the geofence id alone, so two hotstops for the same stop tag match even
    // with different titles or creation times; a null id on the other item throws
    // NullPointerException.
    return other.getGeofenceId().equals(this.getGeofenceId());
  }

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static Hotstop fromJson(String jsonStop) {
    Gson gson = new Gson();
    return gson.fromJson(jsonStop, Hotstop.class);
  }

  public static String toJson(List<Hotstop> hotstops) {
    Gson gson = new Gson();
    return gson.toJson(hotstops);
  }

  public static List<Hotstop> buildListFromJson(String jsonString) {
    Gson gson = new Gson();
    return gson.fromJson(jsonString, new TypeToken<List<Hotstop>>() {
    }.getType());
  }

}
