/*
 * Holds the user property names reported to Firebase Analytics, alongside the inherited
 * FirebaseAnalytics.UserProperty constants.
 */
package com.dorlavex.core.utils.firebase;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyUserProperty extends FirebaseAnalytics.UserProperty {

    public static String DEFAULT_DRAWER_ITEM = "default_drawer";

    public static final String AGENCY = "agency";

    public static final String ACCESSIBILITY_ENABLED = "ACCESSIBILITY_ENABLED";
    public static final String TOUCH_EXPLORATION_ENABLED = "TOUCH_EXPLORATION_ENABLE";

    public static final String LOCATION_MODE = "LOCATION_MODE";
    public static final String LOCATION_MODE_OFF = "LOCATION_MODE_OFF";
    /**
     * Each name in this class is at most 24 characters, Firebase's limit for user property names,
     * so any added or renamed one must stay within that length.
     */
    public static final String LOCATION_MODE_BATTERY_SAVING = "LOCATION_MODE_BATTERY_SA";
    public static final String LOCATION_MODE_HIGH_ACCURACY = "LOCATION_MODE_HIGH_ACCUR";
    public static final String LOCATION_MODE_SENSORS_ONLY = "LOCAT_MODE_SENSORS_ONLY";

    public static final String INSTALL_NON_MARKET_APPS = "INSTALL_NON_MARKET_APPS";

    public static final String ACCESSIBILITY_SPEAK_PASSWORD = "ACESIBLTY_SPEAK_PASSWORD";

    public static final String ENABLED_ACCESSIBILITY_SERVICES = "ENABLED_ACESIBLTY_SRVCES";
}
