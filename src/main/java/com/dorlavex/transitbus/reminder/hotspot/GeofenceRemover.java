/*
 * Removes geofences through one GoogleApiClient that the constructor builds and the
 * GeofenceRequester subclass shares. The subclass also reuses the transition PendingIntent and the
 * broadcast helper. Removing by id reports back to the app, while removing by PendingIntent drops
 * every geofence tied to that intent without any broadcast.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorlavex.core.f.hotstop.GeofenceTransitionIntentService;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;

import java.util.List;

/**
 * Removes geofences from Play services. Removed by id, they are reported to the hotstop screen with
 * a local ACTION_GEOFENCES_DELETED broadcast carrying the ids.
 */
public class GeofenceRemover {

    protected final Context context;
    protected final GoogleApiClient client;

    public GeofenceRemover(Context context) {
        this.context = context;
        client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).build();
    }

    /** The PendingIntent that the hotstop screen's geofences start, as HotstopFragment makes it. */
    protected PendingIntent getTransitionsIntent() {
        Intent intent = new Intent(context, GeofenceTransitionIntentService.class);
        // The same component and request code 0 make this PendingIntent match the one geofences
        // were added with, so removing by intent finds them.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * The ids are captured for the callback, which broadcasts them only when Play services reports
     * success; a failure sends nothing.
     */
    public void removeGeofencesById(final List<String> ids) {
        LocationServices.GeofencingApi.removeGeofences(client, ids).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                if (status.isSuccess()) {
                    sendStatus("com.example.android.geofence.ACTION_GEOFENCES_DELETED", ids.toArray(new String[ids.size()]));
                }
            }
        }, 0, null);
    }

    /**
     * The result is not observed here, so callers get no confirmation or broadcast.
     */
    public void removeGeofencesByIntent(PendingIntent pendingIntent) {
        LocationServices.GeofencingApi.removeGeofences(client, pendingIntent);
    }

    /**
     * Receivers must read the ids under this same extra key; the method is protected so adds and
     * removes report alike.
     */
    protected void sendStatus(String action, String[] ids) {
        Intent intent = new Intent(action);
        intent.putExtra("com.ralratra.transitbus.EXTRA_GEOFENCE_STATUS_IDS", ids);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
