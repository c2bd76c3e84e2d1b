// Stand-in for Google Play services' ConnectionResult: the outcome of a GoogleApiClient connection.
// The stand-in services are always available, so the stand-in client never reports a failure.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    // No failure here can be resolved by starting another activity.
    public boolean hasResolution() {
        return false;
    }

    // There is no resolution to start (hasResolution() is false), so nothing is started.
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
