// Stand-in for Google Play services' Geofence: a plain circular area with a request id.
package com.google.android.gms.location;

public final class Geofence {

    public static final int GEOFENCE_TRANSITION_ENTER = 1;

    public static final class Builder {

        private String requestId;
        private int transitionTypes;
        private long expirationDuration;
        private double latitude;
        private double longitude;
        private float radius;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            this.expirationDuration = millis;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radiusMeters) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radiusMeters;
            return this;
        }

        /**
         * Builds with no checks, so an unset request id, transition types, region or expiration
         * leaves null or zero fields, where Play services' build throws IllegalArgumentException.
         */
        public Geofence build() {
            return new Geofence(this);
        }
    }

    private final String requestId;
    private final int transitionTypes;
    private final long expirationDuration;
    private final double latitude;
    private final double longitude;
    private final float radius;

    private Geofence(Builder builder) {
        requestId = builder.requestId;
        transitionTypes = builder.transitionTypes;
        expirationDuration = builder.expirationDuration;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
    }

    public String getRequestId() {
        return requestId;
    }

    @Override
    public String toString() {
        return "Geofence{" + requestId + " transitions=" + transitionTypes + " at " + latitude + "," + longitude
                + " r=" + radius + "m expires in " + expirationDuration + "ms}";
    }
}
