// Stand-in for Google Play services' GeofencingEvent: what the device reports when a geofence fires.
// With no Play services here, the sender of the intent (a test, or the launcher command) plays the
// device's part and puts these extras on the intent to GeofenceTransitionIntentService:
//   EXTRA_TRANSITION  = "geofence_transition"   int, e.g. Geofence.GEOFENCE_TRANSITION_ENTER (1)
//   EXTRA_REQUEST_IDS = "geofence_request_ids"  String[], the request ids of the triggering geofences
// (am start-service ... --ei geofence_transition 1 --esa geofence_request_ids <id1>,<id2>)
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {

    public static final String EXTRA_TRANSITION = "geofence_transition";
    public static final String EXTRA_REQUEST_IDS = "geofence_request_ids";

    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        List<Geofence> geofences = new ArrayList<>();
        String[] ids = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (ids != null) {
            for (String id : ids) {
                geofences.add(new Geofence.Builder().setRequestId(id).build());
            }
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    /** The transition from EXTRA_TRANSITION, or -1 when the intent has none. */
    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
