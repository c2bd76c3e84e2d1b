package com.dorlavex.core;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide constants.
 */
public class C {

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
