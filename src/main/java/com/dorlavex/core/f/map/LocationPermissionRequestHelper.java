/*
 * Checks for and requests the fine and coarse location permissions, with one request entry point
 * for an Activity host and one for a support Fragment host. Both request methods first call
 * hasLocationPermission and return if it is true. Otherwise they either request both permissions
 * at once or, when the system says a rationale is due, show a dialog whose OK button makes that
 * request. The user's answer is delivered later to the host, not to this class.
 */
package com.dorlavex.core.f.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import com.dorlavex.core.utils.L;

public class LocationPermissionRequestHelper {
    /**
     * Before Android 6.0 (API 23) location permissions are granted at install time, so the method
     * returns true without checking. From 6.0 on, a null context gives false, and both fine and
     * coarse location must be granted; if either one is denied the result is false.
     */
    public static boolean hasLocationPermission(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (context == null) {
                result = false;
            } else {
                int fineLocationPermission = ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION);
                int coarseLocationPermission = ActivityCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION);
                result = fineLocationPermission == PackageManager.PERMISSION_GRANTED
                        && coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
                L.log("result=" + String.valueOf(result));
            }
        }
        return result;
    }

    /**
     * The check uses the application context, but the rationale query and the request use the
     * activity itself. The method returns before the user answers; the grant or denial reaches the
     * activity's onRequestPermissionsResult under requestCode.
     */
    public static void requestLocationPermissionsIfNecessary(final Activity activity, final int requestCode) {
        L.log();
        if (hasLocationPermission(activity.getApplicationContext())) {
            L.log("already has Location - returning");
        } else {
            // The rationale dialog appears if the system asks for it for either of the two
            // permissions. Both are then requested together in either branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                // The dialog has only a positive button, so OK starts the request. Dismissing it
                // in any other way requests nothing, and the next call starts over.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setMessage("Location access is needed to show your location")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                android.Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            }
        }
    }

    /**
     * fragment.getActivity() is null while the fragment is detached, and on 6.0 and later that
     * counts as no permission. Requesting through the fragment sends the answer to the fragment's
     * own onRequestPermissionsResult under requestCode.
     */
    public static void requestLocationPermissionsIfNecessary(final Fragment fragment, final int requestCode) {
        L.log();
        if (hasLocationPermission(fragment.getActivity())) {
            L.log("already has Location - returning");
        } else {
            if (fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || fragment.shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_COARSE_LOCATION)) {

                AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getContext())
                        .setMessage("Location access is needed to show your location")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                fragment.requestPermissions(
                                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                                android.Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                fragment.requestPermissions(
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
            }
        }
    }
}
