package com.dorlavex.transitbus.reminder.hotspot;

import com.google.android.gms.location.Geofence;

/**
 * A hotstop's geofence as the older hotstop screen keeps it: the request id (the stop title), the
 * centre, the radius in metres, how long it lasts in milliseconds and its transition type.
 */
public class SimpleGeofence {

    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long expiration;
    private final int transition;

    public SimpleGeofence(String id, double latitude, double longitude, float radius, long expiration, int transition) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expiration = expiration;
        this.transition = transition;
    }

    public String getId() {
        return id;
    }

    public Geofence toGeofence() {
        return new Geofence.Builder()
                .setRequestId(id)
                .setTransitionTypes(transition)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(expiration)
                .build();
    }
}
