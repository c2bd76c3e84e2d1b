package com.dorlavex.transitbus;

import android.content.Context;
import android.graphics.Typeface;

import com.google.android.gms.location.DetectedActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide constants.
 */
public class C {

    /**
     * The detected activities, riding or walking, on which a hotstop asks for a location fix.
     */
    public static final int[] PREFERRED_ACTIVITIES = {DetectedActivity.IN_VEHICLE, DetectedActivity.ON_FOOT};

    /**
     * Typefaces loaded from the assets, each path loaded once.
     */
    public static class Font {

        private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

        public static synchronized Typeface getTypeface(Context context, String assetPath) {
            Typeface typeface = cache.get(assetPath);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), assetPath);
                cache.put(assetPath, typeface);
            }
            return typeface;
        }
    }
}
