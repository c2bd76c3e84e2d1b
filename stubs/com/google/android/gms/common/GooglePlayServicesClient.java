// Stand-in for Google Play services' older GooglePlayServicesClient: the callbacks through which the
// older clients (LocationClient, ActivityRecognitionClient) report their connection.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
