package com.dorlavex.transitbus.reminder.hotspot;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.dorlavex.transitbus.C;
import com.dorlavex.core.utils.L;

/**
 * Receives activity-recognition results. When the most probable activity is one of
 * C.PREFERRED_ACTIVITIES, it asks for one high-accuracy location fix.
 */
public class ActivityDetectIntentService extends IntentService implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    public ActivityDetectIntentService(String name) {
        super(name);
    }

    public ActivityDetectIntentService() {
        super("ActivityDetectIntentService");
    }

    LocationClient locationClient;
    LocationRequest request;

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        L.log();
        // Check if the intent contains an activity
        boolean hasActivity = ActivityRecognitionResult.hasResult(intent);
        if (hasActivity) {
            // If data is available, then extract the ActivityRecognitionResult from the Intent
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            // Get the type of activity
            DetectedActivity mostProbableActivity = result.getMostProbableActivity();
            // Get the type. Note that it should be an int.
            L.log("get Type: " + mostProbableActivity.getType());
            L.log("confidence: " + mostProbableActivity.getConfidence());
            // check if the type is one of the preferred activities
            // Only the most probable activity is checked, and its confidence is logged but never
            // used as a filter. The break ensures that updateLocation runs at most once per
            // intent.
            for (int code : C.PREFERRED_ACTIVITIES) {
                if (mostProbableActivity.getType() == code) {
                    updateLocation();
                    break;
                }
            }
        }
    }

    private void updateLocation() {
        L.log();
        // A new client is built on every call. The request below is only sent from onConnected,
        // after this client has finished connecting.
        locationClient = new LocationClient(getApplicationContext(), this, this);
            request = new LocationRequest();
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Asks for a single fix, after which location updates stop.
            request.setNumUpdates(1);
            if (!locationClient.isConnecting())
                locationClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        L.log();
        // Uses the request built in updateLocation, so it must run after that method. The fix is
        // only logged, and then the client disconnects.
        locationClient.requestLocationUpdates(request, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                L.log();
                // The one fix has come, so the client is no longer needed.
                locationClient.disconnect();
            }
        });
    }

    @Override
    public void onDisconnected() {
        L.log();
    }
}
