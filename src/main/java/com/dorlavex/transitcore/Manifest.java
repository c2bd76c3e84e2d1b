/*
 * Exposes the maps receive permission name as a nested string constant.
 */
package com.dorlavex.transitcore;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.ralratra.transitbus.permission.MAPS_RECEIVE";
    }
}
