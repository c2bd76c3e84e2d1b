/*
 * Extends GeofenceRemover so that adding reuses its client, its transition PendingIntent and its
 * broadcast helper. Geofences added here can later be removed through the inherited methods, by id
 * or by intent.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.content.Context;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Adds geofences with Play services, each entering one starting GeofenceTransitionIntentService,
 * and tells the hotstop screen their ids with a local ACTION_GEOFENCES_ADDED broadcast once they
 * are in.
 */
public class GeofenceRequester extends GeofenceRemover {

    public GeofenceRequester(Context context) {
        super(context);
    }

    public void addGeofences(List<Geofence> geofences) {
        GeofencingRequest.Builder request = new GeofencingRequest.Builder();
        // Ids are collected in list order before the asynchronous call, so the callback reports
        // exactly what was requested.
        final String[] ids = new String[geofences.size()];
        for (int i = 0; i < ids.length; i++) {
            request.addGeofence(geofences.get(i));
            ids[i] = geofences.get(i).getRequestId();
        }
        LocationServices.GeofencingApi.addGeofences(client, request.build(), getTransitionsIntent())
                .setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(Status status) {
                        // Only a successful status broadcasts, so listeners never hear of
                        // geofences that were refused.
                        if (status.isSuccess()) {
                            sendStatus("com.example.android.geofence.ACTION_GEOFENCES_ADDED", ids);
                        }
                    }
                }, 0, null);
    }
}
