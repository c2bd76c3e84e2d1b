/*
 * Saves geofences as Gson JSON strings in a private preferences file, one entry per geofence id,
 * and rebuilds location-services Geofence objects from every stored entry; each write and each
 * removal is committed synchronously.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.location.Geofence;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the older hotstop screen's geofences in shared preferences of their own, one JSON value
 * under each geofence id.
 */
public class SimpleGeofenceStore {

    private final SharedPreferences preferences;

    public SimpleGeofenceStore(Context context) {
        // getAllGeofence casts every value in this file to String, so only string entries may be
        // written to it.
        preferences = context.getSharedPreferences("SimpleGeofenceStore", Context.MODE_PRIVATE);
    }

    /**
     * The result follows the preference map's iteration, which has no set order; an empty file
     * gives an empty list.
     */
    public List<Geofence> getAllGeofence() {
        List<Geofence> geofences = new ArrayList<Geofence>();
        for (Object json : preferences.getAll().values()) {
            geofences.add(new Gson().fromJson((String) json, SimpleGeofence.class).toGeofence());
        }
        return geofences;
    }

    public void setGeofence(String id, SimpleGeofence geofence) {
        // Saving under an id that already exists replaces that entry.
        preferences.edit().putString(id, new Gson().toJson(geofence)).commit();
    }

    public void clearGeofence(String id) {
        preferences.edit().remove(id).commit();
    }
}
