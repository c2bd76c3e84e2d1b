// Stand-in for Firebase Analytics: with no analytics server here, logged events go to android.util.Log
// (tag "FirebaseAnalytics"). Event, Param and UserProperty hold the name constants the app uses and
// can be extended.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    public static class Event {
        public static final String SHARE = "share";

        protected Event() {
        }
    }

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";

        protected Param() {
        }
    }

    public static class UserProperty {
        protected UserProperty() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) {
                text.append(' ').append(key).append('=').append(params.get(key));
            }
        }
        Log.i(TAG, text.toString());
    }
}
