package com.dorlavex.core.utils;

import android.content.Context;
import android.net.Uri;

import com.dorlavex.core.R;

public class ContentUriHelper {

    public static final String URL_STRING_KEY = "urlString";

    public static String getProviderAuthority(Context context){
        return context.getString(R.string.authority);
    }

    private static Uri getBaseUri(Context context){
        String contentUri = "content://" + getProviderAuthority(context);
        return Uri.parse(contentUri);
    }

    public static Uri getRouteUri(Context context){
        return Uri.withAppendedPath(getBaseUri(context), "routes");
    }

    /**
     * For stopRowId 42 this gives .../stops/42/routes.
     */
    public static Uri getRoutesAtStop(long stopRowId, Context context){
        String pathRef = "stops/"+stopRowId+"/routes";
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    /**
     * The argument order (Context, long) selects a single direction, such as directions/9. Compare
     * this with the (long, Context) overload below.
     */
    public static Uri getDirectionUri(Context context, long dirRowId){
        String pathRef = "directions/"+dirRowId;
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    public static Uri getDirectionsUri(Context context){
        return Uri.withAppendedPath(getBaseUri(context), "directions");
    }

    /**
     * The argument order (long, Context) selects the directions of a route, such as
     * routes/3/directions. It is not a single direction.
     */
    public static Uri getDirectionUri(long routeRowId, Context context){
        String pathRef = "routes/"+routeRowId+"/directions";
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    /**
     * Here "stops" comes after "directions", for example directions/stops/7. This is not the
     * directions/<id>/stops shape that getStopUri(long, Context) builds.
     */
    public static Uri getDirectionUriAtStop(long stopRowId, Context context){
        String pathRef = "directions/stops/"+stopRowId;
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    public static Uri getStopUri(Context context){
        return Uri.withAppendedPath(getBaseUri(context), "stops");
    }

    public static Uri getStopUri(long dirRowId, Context context){
        String pathRef = "directions/"+dirRowId+"/stops";
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    public static Uri getStopsAtRoute(long routeRowId, Context context){
        String pathRef = "routes/"+routeRowId+"/stops";
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    /**
     * For route 3 and direction 5 this gives .../routes/3/directions/5/stops.
     */
    public static Uri getStopsAtDirectionAtRoute(long routeRowId, long dirRowId, Context context){
        String pathRef = "routes/"+routeRowId+"/directions/"+dirRowId+"/stops";
        return Uri.withAppendedPath(getBaseUri(context), pathRef);
    }

    public static Uri getPointUri(Context context){
        return Uri.withAppendedPath(getBaseUri(context), "points");
    }

    public static Uri getPathUri(Context context){
        return Uri.withAppendedPath(getBaseUri(context), "paths");
    }

    public static Uri getSavedItemsUri(Context context){
        return Uri.withAppendedPath(getBaseUri(context), "saved_items");
    }

}
