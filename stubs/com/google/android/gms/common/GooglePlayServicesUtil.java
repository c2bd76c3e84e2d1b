// Stand-in for Google Play services' GooglePlayServicesUtil: the error dialogs for a failed connection.
// The stand-in services are always available (ConnectionResult.SUCCESS); these are reached only when
// code reports a failure itself.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, int requestCode) {
        getErrorDialog(errorCode, activity, requestCode).show();
        return true;
    }
}
