/*
 * Reports whether location services, the Wi-Fi radio and a data network are available, opens the
 * matching system settings screens, and shows a dialog that offers the location settings.
 * isLocationOn reads the newest source it can. On KitKat and later it reads the location mode. If
 * that read throws, or on older versions, it reads the allowed-provider list. If that also throws,
 * it checks the GPS provider or the Wi-Fi radio state. showGpsWifiDialog reuses
 * openLocationSourceSetting for its positive button.
 */
package com.dorlavex.core.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.dorlavex.core.R;

public class ConnectivityHelper {

    public static boolean isGpsEnabled(Context mContext) {
        LocationManager lm = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isWifiEnabled(Context mContext) {
        //might as well check to see if the wifi is enabled for a better estimation
        WifiManager mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        int wifiState = mWifiManager.getWifiState();
        boolean isWifiEnabled = false;

        // A radio that is still switching on counts as enabled, so calling this right after the
        // user toggles Wi-Fi on already returns true.
        if (wifiState == WifiManager.WIFI_STATE_ENABLED || wifiState == WifiManager.WIFI_STATE_ENABLING) {
            isWifiEnabled = true;
        }
        return isWifiEnabled;
    }

    /**
     * No NEW_TASK flag is added here, unlike most launchers in IntentHelper, so the settings
     * screen opens in the caller's task.
     */
    public static void openWifiSetting(Context context){
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        context.startActivity(intent);
    }

    public static void openLocationSourceSetting(Context context){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    /**
     * Settings.Secure.getInt without a default throws SettingNotFoundException when the mode is
     * absent, which lets isLocationOn fall back to the older check.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getLocationSetting(Context context) throws Exception {
        L.log();
        // LOCATION_MODE_OFF; LOCATION_MODE_SENSORS_ONLY; LOCATION_MODE_BATTERY_SAVING; LOCATION_MODE_HIGH_ACCURACY
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
    }

    /**
     * The value is a comma-separated provider list such as "gps,network". isLocationOn treats an
     * empty or null result as location off.
     */
    public static String getLocationSettingOlderMethod(Context context) throws Settings.SettingNotFoundException {
        L.log();
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    }

    public static boolean isLocationOn(Context context){
        // Starting from true means that only an explicit off reading, an empty provider list or
        // both radios off can turn the result false.
        boolean isOn = true;
        L.log();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                int locationSetting = ConnectivityHelper.getLocationSetting(context);
                // Any mode other than OFF, for example SENSORS_ONLY or BATTERY_SAVING, counts as
                // on.
                if(locationSetting == Settings.Secure.LOCATION_MODE_OFF) {
                    isOn = false;
                }
                // Returning here means the provider-list check runs only when the mode read threw
                // or the device is older than KitKat.
                return isOn;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // fall back to the older provider list if the location mode could not be read
        try {
            String locationSetting = ConnectivityHelper.getLocationSettingOlderMethod(context);
            if(TextUtils.isEmpty(locationSetting)){
                isOn = false;
            }
        }catch (Exception e){
            e.printStackTrace();
            // This is reached only when both settings reads failed, so location counts as on if
            // either the GPS provider or the Wi-Fi radio is enabled.
            isOn = ConnectivityHelper.isGpsEnabled(context) || ConnectivityHelper.isWifiEnabled(context);
        }
        return isOn;
    }

    public static boolean hasConnection(Context mContext) {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network. A network that is
        // still connecting also counts as a connection.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static void showGpsWifiDialog(final Activity activity){
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.location_service_disabled)
                .setMessage(R.string.turn_on_location_access_msg)
                .setNegativeButton("Ignore", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ConnectivityHelper.openLocationSourceSetting(activity);
                    }
                });
        dialog.create().show();
    }
}
