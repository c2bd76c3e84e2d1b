/*
 * Names the database columns for a stored hotstop and holds one row's values in public fields, one
 * per column except the _id key.
 */
package com.dorlavex.transitbus.reminder.hotspot;

public class Hotstop {

    // Column names
    public static final String K_STOP_ID = "_id";
    public static final String K_STOP_TAG = "stop_tag";
    public static final String K_ALERT_WHEN = "alert_when";
    public static final String K_RADIUS_IN_METER = "radius_in_meter";
    public static final String K_TITLE = "title";
    public static final String K_EXPIRATION = "expiration";

    public String stop_tag;
    public String alert_when;
    public int radius_in_meter;
    public String title;
    public int expiration;
}
