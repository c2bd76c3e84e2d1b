/*
 * Forwards analytics events to the FirebaseAnalytics instance for the given context.
 * setUserProperty has an empty body, so property updates have no effect.
 */
package com.dorlavex.core.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyFirebaseHelper {
    public static final String PROPERTY_AGENCY = "agency";

    public MyFirebaseHelper(){}

    public static void setUserProperty(Context context, String propertyName, String value){
    }
    public static void logEvent(Context context, String eventName, Bundle value){
        FirebaseAnalytics.getInstance(context).logEvent(eventName, value);
    }
}
