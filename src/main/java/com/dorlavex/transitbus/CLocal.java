package com.dorlavex.transitbus;

import android.content.Context;
import android.net.Uri;

public class CLocal {

	// Content uris served by the app's ContentProvider

	public static final class ContentUri {
		public static final String URL_STRING_KEY = "urlString";

        public static final Uri getRouteUri(Context context) {
            return Uri.withAppendedPath(getBaseUri(context), "routes");
        }

        public static final Uri getDirectionUri(int routeId, Context context) {
            // Uri.withAppendedPath keeps the slashes as path separators, so routeId 7 gives
            // routes/7/directions.
            return Uri.withAppendedPath(getBaseUri(context), "routes/" + routeId + "/directions");
        }

        private static Uri getBaseUri(Context context) {
            // The authority is built from the package name at runtime rather than fixed, so it
            // always matches the running app's package.
            String authority = context.getPackageName() + ".provider";
            return Uri.parse("content://" + authority);
        }

        public static final Uri getStopUri(int directionId, Context context) {
            return Uri.withAppendedPath(getBaseUri(context), "directions/" + directionId + "/stops");
        }

        public static final Uri getStopsAtRoute(int routeId, Context context) {
            String pathSegment = "routes/" + routeId + "/stops";
            return Uri.withAppendedPath(getBaseUri(context), pathSegment);
        }

        public static final Uri getRouteUriForStop(int stopId, Context context) {
            return Uri.withAppendedPath(getBaseUri(context), "stops/" + stopId + "/routes");
        }

        public static final Uri getDirectionUriAtStop(int stopId, Context context) {
            // Unlike the other id-based paths, the id here comes last: stopId 5 gives
            // directions/stops/5.
            return Uri.withAppendedPath(getBaseUri(context), "directions/stops/" + stopId);
        }

        public static final Uri getDirectionUri(Context context) {
            return Uri.withAppendedPath(getBaseUri(context), "directions");
        }

        public static final Uri getStopUri(Context context){
            return Uri.withAppendedPath(getBaseUri(context),"stops");
        }

        public static final Uri getPointUri(Context context){
            return Uri.withAppendedPath(getBaseUri(context),"points");
        }

        public static final Uri getSavedItemsUri(Context context){
            return Uri.withAppendedPath(getBaseUri(context),"saved_items");
        }

        public static final Uri getPathUri(Context context){
            return Uri.withAppendedPath(getBaseUri(context),"paths");
        }
    }

    // Preference keys for the app settings set by the user.
    public static final class Settings {
        /**
         * These strings are the stored preference keys; renaming one leaves settings saved under
         * the old key unread.
         */
        public static final String DEFAULT_MAP_TYPE = "default_map_type";
        public static final String DEFAULT_RINGTONE = "default_ring_tone";
        public static final String NOTIFY_REMINDER = "notify_reminder";
        public static final String DEFAULT_AGENCY = "default_agency";
    }


}
