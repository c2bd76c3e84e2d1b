// Stand-in for Google Play services' older ActivityRecognitionClient. Connecting hands on to the
// stand-in LocationClient. There is no activity sensor here, so no update is ever sent to the
// PendingIntent; the sender of an intent with ActivityRecognitionResult's extras plays the device.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesClient;

public class ActivityRecognitionClient {

    private final LocationClient client;

    public ActivityRecognitionClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        client = new LocationClient(context, callbacks, failedListener);
    }

    public void connect() {
        client.connect();
    }

    public void disconnect() {
        client.disconnect();
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent) {
    }

    public void removeActivityUpdates(PendingIntent callbackIntent) {
    }
}
