/*
 * Static helpers shared across the app. They read and write flags in the default SharedPreferences
 * (first run, rating, last known DB version) and read boolean resources. They also map route,
 * direction and stop tags to row ids and back through content-provider queries on CLocal URIs. The
 * rest check Google Play services and set up the banner ad. Lookups return 0, null or an unfilled
 * Stop when no row matches.
 */
package com.dorlavex.transitbus.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

public class Helper {
	
	public static boolean isAppRunFirstTimeAfterInstall(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default of true means every run reports first run until setAppRunFirstTime stores
		// false.
		return sharedPreferences.getBoolean("is_app_run_first_time_after_install", true);
	}
	
    public static void setAppRunFirstTime(Context context, boolean choice) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("is_app_run_first_time_after_install", choice);
		// commit writes synchronously and returns a success flag, which is ignored here.
		editor.commit();        	
	}	
    
    public static boolean hasRatedApp(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The default is false until setHasRatedApp writes a value.
		return sharedPreferences.getBoolean("has ever rated the app", false);
	}

	public static void setHasRatedApp(Context context, boolean hasRated) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("has ever rated the app", hasRated);
		editor.commit();
	}	
	
	public static boolean showRateAppButton(Context context) {
		return context.getResources().getBoolean(R.bool.show_rate_app_button);
	}
	
	/**
	 * Any sqlite_master row whose tbl_name matches counts, so a view of that name also returns
	 * true. A null name is turned into the string "null" by String.valueOf.
	 */
	public static boolean isTableExists(SQLiteDatabase database, String tableName) {
		L.log();
		Cursor cursor = 
			database.rawQuery(
					"select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
					new String[]{String.valueOf(tableName)});
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}
	
	/**
	 * The id is appended to the route URI; the result is null when no row comes back.
	 */
	public static String getRouteTagForId(int id, Context context) {
		String tag = null;
		Uri uri = ContentUris.withAppendedId(CLocal.ContentUri.getRouteUri(context), id);
		Cursor c = context.getContentResolver().query(uri, new String[] { "tag" }, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			tag = c.getString(0);
		}
		c.close();
		return tag;
	}
	
	/**
	 * Runs the same query as getRouteIdForRouteTag. It returns 0 when no route has the tag, and
	 * the first row the provider returns when several do.
	 */
	public static int getIdForRouteTag(String routeTag, Context context) {
		int rId = 0;
		Cursor c = context.getContentResolver().query(CLocal.ContentUri.getRouteUri(context), new String[]{"_id"}, "tag=?", new String[]{routeTag}, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			rId = c.getInt(0);
		}
		c.close();
		return rId;
	}	
	
	public static int getIdForDirectionTag(String directionTag, Context context) {
		int dId = 0;
		Cursor c = context.getContentResolver().query(CLocal.ContentUri.getDirectionUri(context), new String[]{"_id"}, "tag=?", new String[]{directionTag}, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			dId = c.getInt(0);
		}
		c.close();
		return dId;
	}

	public static int getIdForStopTag(String stopTag, Context context) {
		int sId = 0;
		Cursor c = context.getContentResolver().query(CLocal.ContentUri.getStopUri(context), new String[]{"_id"}, "tag=?", new String[]{stopTag}, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			sId = c.getInt(0);
		}
		c.close();
		return sId;
	}	
	
	public static String getDirectionTagForId(int id, Context context) {
		String tag = null;
		Uri uri = ContentUris.withAppendedId(CLocal.ContentUri.getDirectionUri(context), id);
		Cursor c = context.getContentResolver().query(uri, new String[] { "tag" }, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			tag = c.getString(0);
		}
		c.close();
		return tag;
	}	
	
	public static String getStopTagForId(int id, Context context) {
		String tag = null;
		Uri uri = ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(context), id);
		Cursor c = context.getContentResolver().query(uri, new String[] { "tag" }, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			tag = c.getString(0);
		}
		c.close();
		return tag;
	}
	
	/**
	 * A Stop is always returned. When no row matches, its fields keep the Stop defaults and _id is
	 * not set.
	 */
	public static Stop getStopObjectForId(int id, Context context) {
		Stop s = new Stop();
		Uri uri = ContentUris.withAppendedId(CLocal.ContentUri.getStopUri(context), id);
		Cursor c = context.getContentResolver().query(uri, new String[] { "tag", "title", "lat", "lon", "stopId" }, null, null, null);
		if (c.getCount() > 0) {
			c.moveToFirst();
			s._id = id;
			s.tag = c.getString(0);
			// A null title becomes a single space, so callers always get a non-null title for a
			// found stop.
			s.title = !c.isNull(1) ? c.getString(1) : " ";
			s.lat = c.getDouble(2);
			s.lon = c.getDouble(3);
			s.stopId = c.getString(4);
		}
		c.close();
		return s;
	}
	
	/**
	 * "LIMIT 1" rides on the sort order, so among stops sharing a tag the alphabetically first
	 * title wins. tag is not set here.
	 */
	public static Stop getStopObjectForStopTag(String stopTag, Context context) {
		// The sort string carries the LIMIT, so this relies on the provider placing it at the end
		// of the query. With no match, an empty Stop comes back.
		Cursor c = context.getContentResolver().query(CLocal.ContentUri.getStopUri(context), new String[]{"title", "lat", "lon", "_id"}, "tag= ?", new String[]{stopTag}, "title ASC LIMIT 1");
		Stop stop = new Stop();
		if(c.getCount() > 0){
			c.moveToFirst();
			stop.title = c.getString(0);
			stop.lat = c.getDouble(1);
			stop.lon = c.getDouble(2);
			stop._id = c.getInt(3);
		}
		c.close();
		return stop;
	}	
	
	public static int getRouteIdForRouteTag(String routeTag, Context context) {
		int rId = 0;
		Cursor c = context.getContentResolver().query(CLocal.ContentUri.getRouteUri(context), new String[]{"_id"}, "tag=?", new String[]{routeTag}, null);
		if(c.getCount() > 0){
			c.moveToFirst();
			rId = c.getInt(0);
		}
		c.close();
		return rId;
	}
	
	/*
	 * Checks that Google Play services is available; if not, shows the
	 * error dialog provided by Google Play services, if any.
	 */
	public static boolean servicesConnected(Activity activity) {

        // Check that Google Play services is available
        int resultCode =
                GooglePlayServicesUtil.
                        isGooglePlayServicesAvailable(activity);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            // Get the error dialog from Google Play services
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(
                    resultCode,
                    activity,
                    0);
            // If Google Play services can provide an error dialog
            if (errorDialog != null) {
            	// Even after the dialog is shown, the method returns false, so callers must not go
            	// on using Play services.
            	errorDialog.show();
            }
        } 
        return false;
	}
	
	public static boolean isFreeVersion(Context context) {
		return context.getResources().getBoolean(R.bool.is_free_version);
	}
	
	public static int getLastKnownDbVersion(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no version has been stored yet.
		return sharedPreferences.getInt("LAST KNOWN DB VERSION", 0);
	}
	
	public static void setLastKnownDbVersion(Context context, int version) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("LAST KNOWN DB VERSION", version);
		editor.commit();        	
	}	
	
	/**
	 * AdView accepts its size and unit id only once, so this must run once per new AdView, as
	 * VehiclesMapActivity does in onCreate. The request marks the emulator as a test device, so
	 * ads shown there are test ads.
	 */
	public static void showAd(AdView adView) {
	    adView.setAdSize(AdSize.BANNER);
	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
	    AdRequest adRequest = new AdRequest.Builder()
	            .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)  // Emulator
	            .build();
	    adView.loadAd(adRequest);
	}
}
