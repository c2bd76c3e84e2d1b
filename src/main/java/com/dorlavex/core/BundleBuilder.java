package com.dorlavex.core;

import android.os.Bundle;

/**
 * Fluent builder of a Bundle, e.g. for analytics event parameters.
 */
public class BundleBuilder {

    private final Bundle bundle = new Bundle();

    public BundleBuilder putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    public BundleBuilder putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    public Bundle create() {
        return bundle;
    }
}
