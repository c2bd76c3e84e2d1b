/*
 * Holds the full name of the app's custom C2D_MESSAGE permission.
 */
package com.dorlavex.brooklyn;

public final class Manifest {

    public static final class permission {

        public static final String C2D_MESSAGE = "com.dorlavex.brooklyn.permission.C2D_MESSAGE";
    }
}
