/*
 * Loads transit data (route paths, path points, stops, routes and directions) from the app's
 * content provider through ContentUriHelper URIs, and turns each cursor row into a model object.
 * Most lookups memoize their result in a per-method ConcurrentHashMap held by one lazily created
 * instance that callers reach through getInstance. Area stop queries are never cached. Some
 * lookups run their query on a new Thread and report through a listener, and
 * getStopsForRouteInBackgroundThread answers on the caller's thread when its cache already holds
 * the route. The static helpers need no instance: they check tables, build views, parse direction
 * words that getImageResourceForDirectionName then maps to icons, format prediction text, resolve
 * colors and build route circle labels.
 */
package com.dorlavex.core.utils;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.widget.FrameLayout;

import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.google.android.gms.maps.model.LatLng;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.OnStopsLoadListener;
import com.dorlavex.core.f.shared.asynctasks.PredictionsResult;
import com.dorlavex.core.models.Direction;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.nextbus.webservice.PredictionsHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper {
    /**
     * Prefix for every cache key, so each key reads as class name, method name, then the argument,
     * for example "Helper getStopsForRoute 42".
     */
    private static final String TAG = Helper.class.getSimpleName();

    /**
     * Set once by getInstance and then reused, so every cache below lives as long as the process
     * and is shared by all callers.
     */
    private static Helper singletonHelper;
    /**
     * Each cache is filled only by the method of the same name, and no method here removes or
     * replaces an entry, so a result stays fixed for the life of the process. ConcurrentHashMap
     * lets the background threads started below write while other threads read. Two threads that
     * miss at once both query, and the later put wins.
     */
    private final ConcurrentHashMap<String, long[]> getPathIdsForRouteCache = new ConcurrentHashMap<String, long[]>();
    /**
     * Filled from worker threads started by getLatLngPointsForPathAsync, never from the caller's
     * thread.
     */
    private final ConcurrentHashMap<String, List<LatLng>> getLatLngPointsForPathCache = new ConcurrentHashMap<String, List<LatLng>>();
    /**
     * Written from the worker thread in getStopsForRouteInBackgroundThread and read on the
     * caller's thread before any thread is started.
     */
    private final ConcurrentHashMap<String, List<Stop>> getStopsForRouteCache = new ConcurrentHashMap<String, List<Stop>>();
    private final ConcurrentHashMap<String, Stop> getStopObjectForRowIdCache = new ConcurrentHashMap<String, Stop>();
    private final ConcurrentHashMap<String, Stop> getStopObjectForStopTagCache = new ConcurrentHashMap<String, Stop>();
    /**
     * Keyed by stop tag, although the query behind it selects by the stop's row id.
     */
    private final ConcurrentHashMap<String, List<Route>> getRoutesForStopCache = new ConcurrentHashMap<String, List<Route>>();
    private final ConcurrentHashMap<String, Route> getRouteObjectForTagCache = new ConcurrentHashMap<String, Route>();
    /**
     * Kept apart from getRouteObjectForTagCache, so one route fetched once by tag and once by id
     * is queried and stored twice.
     */
    private final ConcurrentHashMap<String, Route> getRouteObjectCache = new ConcurrentHashMap<String, Route>();
    private final ConcurrentHashMap<String, Direction> getDirectionObjectForIdCache = new ConcurrentHashMap<String, Direction>();
    private final ConcurrentHashMap<String, Direction> getDirectionObjectForTagCache = new ConcurrentHashMap<String, Direction>();

    private Helper(){}

    /**
     * Synchronized so that two threads calling at the same time cannot each build their own
     * instance with separate caches.
     */
    public static synchronized Helper getInstance(){
        if(singletonHelper == null){
            singletonHelper = new Helper();
        }

        return singletonHelper;
    }

    /**
     * Checks if the specified table exists in the sqlite database
     * @param db the db
     * @param tableName name of the table to check
     * @return true if the table exists, otherwise false
     */
    public static boolean isTableExists(SQLiteDatabase db, String tableName) {
        L.log();
        // The table name is passed as a bound argument rather than joined into the SQL text.
        // DISTINCT leaves at most one row per name, so any count above zero means sqlite_master
        // lists an entry under that tbl_name.
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        boolean ret = false;
        // A null cursor is treated like an empty result and gives false.
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                ret = true;
            }
            cursor.close();
        }
        return ret;
    }

    /**
     * Given a route, find all path ids that belong to the route
     *
     * @param routeTag the route tag which you're interested in
     * @return a long[] containing all path ids that the given route happens
     */
    public long[] getPathIdsForRoute(Context context, String routeTag) {
        L.log();
        // The same route tag always builds the same key, so a second call for that tag skips the
        // query.
        String cacheKey = TAG + " getPathIdsForRoute " + routeTag;
        long[] cachedPathIdsForRoute = getPathIdsForRouteCache.get(cacheKey);
        if (cachedPathIdsForRoute == null)
        {
            // Asks only for the _id column of path rows whose route__tag equals the argument, with
            // the tag passed as a bound value.
            Cursor c = context.getContentResolver().query(
                    ContentUriHelper.getPathUri(context),
                    new String[]{"_id"},
                    "route__tag=?",
                    new String[]{routeTag},
                    null
            );

            if (c == null)
            {
                // A null cursor gives an empty array that is not cached, so the next call queries
                // again.
                return new long[0];
            }

            // The array is sized from the row count before the loop, so i never runs past its end.
            // Ids keep the provider's row order.
            cachedPathIdsForRoute = new long[c.getCount()];
            if (c.getCount() > 0)
            {
                c.moveToFirst();
                int i=0;
                while (!c.isAfterLast())
                {
                    cachedPathIdsForRoute[i++] = c.getLong(0);
                    c.moveToNext();
                }
            }

            c.close();
            // An empty array is cached as well, so a route with no paths is not queried a second
            // time.
            getPathIdsForRouteCache.put(cacheKey, cachedPathIdsForRoute);
        } else
        {
            L.log("using cache :)");
        }

        return cachedPathIdsForRoute;
    }

    /**
     * An async way to get points for a path
     */
    public void getLatLngPointsForPathAsync(final Context context, final long pathId, final OnLatLngResultListener listener){
        // The listener is called on this new thread and not on the caller's thread, so a listener
        // that touches views must switch threads itself. A new thread is started even when the
        // points are already cached.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<LatLng> latLngPointsForPath = getLatLngPointsForPath(context, pathId);
                listener.onResult(latLngPointsForPath);
            }
        }).start();
    }


    /**
     * Given a path, find all points that belong to this path
     * @param pathId the path id you're interested in
     * @return List<LatLng> a list containing all points that belong to given path
     */
    private List<LatLng> getLatLngPointsForPath(final Context context, final long pathId) {
        String cacheKey = TAG + " getLatLngPointsForPath  " + pathId;

        List<LatLng> cachedLatLngList = getLatLngPointsForPathCache.get(cacheKey);
        if (cachedLatLngList == null)
        {
            // The path id is joined into the selection as a number, and only lat and lon are read,
            // in that order, to build each LatLng.
            Cursor c = context.getContentResolver().query(
                    ContentUriHelper.getPointUri(context),
                    new String[]{"lat", "lon"},
                    "path__id=" + pathId,
                    null,
                    null
            );

            List<LatLng> list = new ArrayList<LatLng>();
            if (c == null)
            {
                // A null cursor returns an empty list without caching it.
                return list;
            }

            if (c.getCount() > 0)
            {
                c.moveToFirst();

                while (!c.isAfterLast())
                {
                    LatLng latLng = new LatLng(c.getDouble(0), c.getDouble(1));
                    list.add(latLng);
                    c.moveToNext();
                }
            }

            c.close();

            // The list placed in the cache is the same object that is returned, so later callers
            // receive that same list instance.
            getLatLngPointsForPathCache.put(cacheKey,list);
            L.log(cacheKey);
            return list;
        }

        L.log("using cache :)");
        return cachedLatLngList;
    }
    /**
     * Gets the stops for a given route, querying on a background thread unless cached,
     * and calls back the listener when done
     *
     * @param context application context
     * @param routeId the route id
     * @param listener the listener to callback when done
     */
    public void getStopsForRouteInBackgroundThread(final Context context, final long routeId, final OnStopsLoadListener listener)
    {
        L.log();
        // Built outside the Runnable and declared final so the worker thread stores its result
        // under the same key that was checked here.
        final String cacheKey = TAG + " getStopsForRoute " + routeId;
        List<Stop> cachedStops = getStopsForRouteCache.get(cacheKey);

        // On a miss the query runs on a new thread and the listener fires from that thread. On a
        // hit the listener is called at once on the caller's thread, before this method returns.
        if (cachedStops == null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    final Uri uriStopsAtRoute = ContentUriHelper.getStopsAtRoute(routeId, context);
                    // Columns are read by position below, so their order here (id, tag, title,
                    // lat, lon, stopId) must match the getLong and getString indexes.
                    Cursor c = context.getContentResolver().query(
                            uriStopsAtRoute,
                            new String[]{
                                    "Stops._id",
                                    "Stops.tag",
                                    "Stops.title",
                                    "Stops.lat",
                                    "Stops.lon",
                                    "Stops.stopId"
                            },
                            null,
                            null,
                            null
                    );

                    List<Stop> stops = new ArrayList<Stop>();
                    // A null cursor reports an empty list and caches nothing, so a later call
                    // retries the query.
                    if (c == null)
                    {
                        // Unlike the normal path at the end of run, this call does not check the
                        // listener for null first.
                        listener.onFinish(stops);
                        return;
                    }


                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();

                        while(!c.isAfterLast()) {
                            Stop stopObject = new Stop();
                            stopObject._id = c.getLong(0);
                            stopObject.tag = c.getString(1);
                            stopObject.title = c.getString(2);
                            stopObject.lat = c.getDouble(3);
                            stopObject.lon = c.getDouble(4);
                            stopObject.stopId = c.getString(5);

                            stops.add(stopObject);
                            c.moveToNext();
                        }
                        c.close();
                    } else if (c != null) {
                        c.close();
                    }
                    // Empty results are cached too, and a route with no stops then answers from
                    // the cache on every later call.
                    getStopsForRouteCache.put(cacheKey, stops);

                    if (listener != null) {
                        listener.onFinish(stops);
                    }
                }
            };
            new Thread(runnable).start();
            L.log();
        } else {
            L.log("using cache :)");
            listener.onFinish(cachedStops);
        }
    }

    /**
     * Given an area, get all stops that belong to the region
     * @param latLngBounds the region you'd like to get the stops for
     */
    public void getStopsInAreaInBackgroundThread(Context context, LatLngBounds latLngBounds, OnStopsLoadListener listener)
    {
        // Overload for Amazon map bounds. It copies the four corner values out and hands them to
        // the shared private worker.
        L.log();

        double southwestLatitude = latLngBounds.southwest.latitude;
        double northeastLatitude = latLngBounds.northeast.latitude;

        double southwestLongitude = latLngBounds.southwest.longitude;
        double northeastLongitude = latLngBounds.northeast.longitude;

        getStopsInAreaInBackgroundThread(context, listener, southwestLatitude, northeastLatitude, southwestLongitude, northeastLongitude);
    }
    /**
     * Given an area, get all stops that belong to the region
     * @param latLngBounds the region you'd like to get the stops for
     */
    public void getStopsInAreaInBackgroundThread(Context context, com.google.android.gms.maps.model.LatLngBounds latLngBounds, OnStopsLoadListener listener)
    {
        // Overload for Google map bounds, with the same corner copying as the Amazon overload.
        L.log();

        double southwestLatitude = latLngBounds.southwest.latitude;
        double northeastLatitude = latLngBounds.northeast.latitude;

        double southwestLongitude = latLngBounds.southwest.longitude;
        double northeastLongitude = latLngBounds.northeast.longitude;

        getStopsInAreaInBackgroundThread(context, listener, southwestLatitude, northeastLatitude, southwestLongitude, northeastLongitude);
    }

    /**
     * Simple helper that wraps all the steps up of getting stops for a region
     */
    private void getStopsInAreaInBackgroundThread(final Context context, final OnStopsLoadListener listener, final double southwestLatitude, final double northeastLatitude, final double southwestLongitude, final double northeastLongitude) {
        // Results are not cached, since each map area can differ. A new query and a new thread run
        // on every call.
        L.log();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // SQL BETWEEN includes both ends, so a stop lying exactly on the edge is returned.
                // For example, bounds of 43.60 to 43.70 latitude and -79.50 to -79.30 longitude
                // keep a stop at 43.65, -79.40.
                String selection = "(lat BETWEEN " + southwestLatitude + " AND " +  northeastLatitude
                        + ") AND (lon BETWEEN " + southwestLongitude
                        + " AND " + northeastLongitude + ")";

                L.log(selection);


                // Unlike the route stop query, this one also reads routesCsv and directionName,
                // and rows are read by column name, so the projection order does not matter.
                Cursor c = context.getContentResolver().query(
                        ContentUriHelper.getStopUri(context),
                        new String[] {
                                "_id",
                                "tag",
                                "title",
                                "lat",
                                "lon",
                                "routesCsv",
                                "stopId",
                                "directionName"
                        },
                        selection,
                        null,
                        null
                );


                final List<Stop> stops = new ArrayList<Stop>();
                if (c == null)
                {
                    // A null cursor still reports an empty list, so the caller always gets exactly
                    // one callback.
                    listener.onFinish(stops);
                    return;
                }

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    while (!c.isAfterLast()) {
                        Stop stopObject = new Stop();
                        stopObject._id      = c.getLong(    c.getColumnIndex("_id"));
                        stopObject.tag      = c.getString(  c.getColumnIndex("tag"));
                        stopObject.title    = c.getString(  c.getColumnIndex("title"));
                        stopObject.lat      = c.getDouble(  c.getColumnIndex("lat"));
                        stopObject.lon      = c.getDouble(  c.getColumnIndex("lon"));
                        stopObject.routesCsv= c.getString(  c.getColumnIndex("routesCsv"));
                        stopObject.stopId   = c.getString(  c.getColumnIndex("stopId"));
                        stopObject.directionName = c.getString( c.getColumnIndex("directionName"));

                        stops.add(stopObject);

                        c.moveToNext();
                    }
                }
                c.close();

                if (listener != null) {
                    listener.onFinish(stops);
                }
            }
        };
        new Thread(runnable).start();

    }

    /**
     * Given an area, get all stops that belong to the region
     * @param latLngBounds the region you'd like to get the stops for
     * @return the stops in the region
     */
    public List<Stop> getStopsInArea(Context context, com.google.android.gms.maps.model.LatLngBounds latLngBounds)
    {
        double southwestLatitude = latLngBounds.southwest.latitude;
        double northeastLatitude = latLngBounds.northeast.latitude;

        double southwestLongitude = latLngBounds.southwest.longitude;
        double northeastLongitude = latLngBounds.northeast.longitude;

        // setup query
        String selection = "(lat BETWEEN " + southwestLatitude + " AND " +  northeastLatitude
                + ") AND (lon BETWEEN " + southwestLongitude
                + " AND " + northeastLongitude + ")";

        Cursor c = context.getContentResolver().query(
                ContentUriHelper.getStopUri(context),
                new String[] {
                        "_id",
                        "tag",
                        "title",
                        "lat",
                        "lon",
                        "routesCsv",
                        "stopId",
                        "directionName"
                },
                selection,
                null,
                null
        );


        List<Stop> stops = new ArrayList<Stop>();
        // A null cursor gives an empty list, and empty results are returned, not cached.
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();

                while(!c.isAfterLast()) {
                    Stop stopObject = new Stop();
                    stopObject._id =        c.getLong(c.getColumnIndex("_id"));
                    stopObject.tag =        c.getString(c.getColumnIndex("tag"));
                    stopObject.title =      c.getString(c.getColumnIndex("title"));
                    stopObject.lat =        c.getDouble(c.getColumnIndex("lat"));
                    stopObject.lon =        c.getDouble(c.getColumnIndex("lon"));
                    stopObject.routesCsv =  c.getString(c.getColumnIndex("routesCsv"));
                    stopObject.stopId =     c.getString(c.getColumnIndex("stopId"));
                    stopObject.directionName = c.getString(c.getColumnIndex("directionName"));

                    stops.add(stopObject);

                    c.moveToNext();
                }
            }
            c.close();
            L.log(stops.size());
        }

        return stops;
    }

    /**
     * Given the row id of a stop, return a newly constructed object
     * @param stopRowId the row id of the stop
     * @return stop stop object
     */
    public Stop getStopObjectForRowId(long stopRowId, Context context) {
        // The cached Stop is the one object returned to every caller, so a change a caller makes
        // to it is seen by later callers of the same row id.
        String cacheKey = TAG + " getStopObjectForRowId " + stopRowId;
        Stop cachedStop = getStopObjectForRowIdCache.get(cacheKey);

        if (cachedStop == null) {
            cachedStop = new Stop();

            // Appends the row id to the stop URI, so the provider returns at most that one row,
            // and no selection is passed.
            Uri stopUri = ContentUris.withAppendedId(ContentUriHelper.getStopUri(context), stopRowId);
            Cursor c = context.getContentResolver().query(
                    stopUri,
                    new String[] {
                            "tag",
                            "title",
                            "lat",
                            "lon",
                            "stopId",
                            "routesCsv",
                            "directionName"
                    },
                    null,
                    null,
                    null
            );
            if (c != null) {
                // When no row matches, the empty Stop built above is still cached and returned,
                // and its fields keep their default values.
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cachedStop._id = stopRowId;
                    cachedStop.tag = c.getString(0);
                    // A null title becomes a single space, so callers that show the title always
                    // get a non-null string.
                    cachedStop.title = !c.isNull(1) ? c.getString(1) : " ";
                    cachedStop.lat = c.getDouble(2);
                    cachedStop.lon = c.getDouble(3);
                    cachedStop.stopId = c.getString(4);
                    cachedStop.routesCsv = c.getString(5);
                    cachedStop.directionName = c.getString(6);
                }
                c.close();

                L.log(cachedStop.toJson());
                // Stored only when the cursor was not null, so a null cursor returns a blank Stop
                // and the next call queries again.
                getStopObjectForRowIdCache.put(cacheKey, cachedStop);
            }
        } else {
            L.log("using cache :)");
        }

        return cachedStop;
    }

    /**
     * Given a stop tag, return a new object representing the stop
     * @return a populated stop object
     */
    public Stop getStopObjectForStopTag(String stopTag, Context context) {
        String cacheKey = TAG + " getStopObjectForStopTag " + stopTag;
        Stop cachedStop = getStopObjectForStopTagCache.get(cacheKey);

        if (cachedStop == null) {
            // The sort order text "title ASC LIMIT 1" is added after ORDER BY, so when several
            // stops share a tag only the one first by title is returned.
            Cursor c = context.getContentResolver().query(
                    ContentUriHelper.getStopUri(context),
                    new String[] {
                            "title",
                            "lat",
                            "lon",
                            "_id"
                    },
                    "tag= ?",
                    new String[]{stopTag},
                    "title ASC LIMIT 1");

            // Only title, lat, lon, _id and tag are filled, so stopId, routesCsv and directionName
            // stay at their defaults on the returned object.
            cachedStop = new Stop();

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    cachedStop.title = c.getString(0);
                    cachedStop.lat = c.getDouble(1);
                    cachedStop.lon = c.getDouble(2);
                    cachedStop._id = c.getLong(3);
                    cachedStop.tag = stopTag;
                }
                c.close();
                getStopObjectForStopTagCache.put(cacheKey, cachedStop);
            }
        } else {
            L.log("using cache :)");
        }

        return cachedStop;
    }

    /**
     * For given stop, return a list of routes at the stop
     * @param stop a stop object
     * @return routes a list of routes at the stop
     */
    public List<Route> getRoutesForStop(Context context, Stop stop) {
        L.log();
        // The key uses stop.tag while the query below selects by stop._id, so once a tag is
        // cached, another Stop with that tag gets the list from the first call.
        String cacheKey = TAG +" getRoutesForStop " + stop.tag;
        List<Route> cachedRoutes = getRoutesForStopCache.get(cacheKey);

        if (cachedRoutes == null) {
            // Builds a URI for the routes at this stop's row id, and reads each route's bounding
            // box, color and title by position.
            Uri uriRoutesAtStop = ContentUriHelper.getRoutesAtStop(stop._id, context);
            Cursor c = context.getContentResolver().query(
                    uriRoutesAtStop,
                    new String[]{
                            "_id",
                            "tag",
                            "latMin",
                            "latMax",
                            "lonMin",
                            "lonMax",
                            "color",
                            "title"
                    },
                    null,
                    null,
                    null
            );

            List<Route> list = new ArrayList<Route>();
            Route r;
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();

                    while(!c.isAfterLast()) {
                        r = new Route();
                        r._id = c.getLong(0);
                        r.tag = c.getString(1);
                        r.latMin = c.getDouble(2);
                        r.latMax = c.getDouble(3);
                        r.lonMin = c.getDouble(4);
                        r.lonMax = c.getDouble(5);
                        r.color = c.getString(6);
                        r.title = c.getString(7);
                        list.add(r);
                        c.moveToNext();
                    }
                }
                c.close();

                // Cached only when the cursor was not null. A null cursor returns an empty list
                // that is not stored.
                getRoutesForStopCache.put(cacheKey, list);
            }

            return list;
        } else {
            L.log("using cache :)");
            return cachedRoutes;
        }
    }

    /**
     * Given route tag, return a new object representing the route
     * @param context application context
     * @param routeTag the route tag
     * @return routeObject a new route object
     */
    public Route getRouteObjectForTag(Context context, String routeTag) {
        L.log();
        String cacheKey = TAG + " getRouteObjectForTag " + routeTag;
        Route cachedRoute = getRouteObjectForTagCache.get(cacheKey);

        if (cachedRoute == null) {
            Uri routesUri = ContentUriHelper.getRouteUri(context);
            String[] projection = new String[] {
                    "_id",
                    "latMin",
                    "latMax",
                    "lonMin",
                    "lonMax",
                    "color",
                    "title"
            };

            // The tag is passed as a bound value, and only the first matching row is read.
            String selection = "tag=?";
            String[] selectionArgs = new String[]{routeTag};

            Cursor c = context.getContentResolver().query(routesUri, projection, selection, selectionArgs, null);

            // The finally block closes the cursor on every exit, including the early return and
            // any exception thrown while reading columns.
            try {
                Route routeObject = new Route();
                if (c == null)
                {
                    // A null cursor returns a blank Route that is not cached. The finally block
                    // skips close because c is null.
                    return routeObject;
                }

                if (c.getCount() > 0) {
                    c.moveToFirst();
                    routeObject.tag = routeTag;
                    routeObject._id = c.getLong(0);
                    routeObject.latMin = c.getDouble(1);
                    routeObject.latMax = c.getDouble(2);
                    routeObject.lonMin = c.getDouble(3);
                    routeObject.lonMax = c.getDouble(4);
                    routeObject.color = c.getString(5);
                    routeObject.title = c.getString(6);
                }
                L.log(routeObject.toJson());
                // A route tag that matches no row still caches a Route whose fields hold defaults,
                // since routeObject.tag is set only inside the count check.
                getRouteObjectForTagCache.put(cacheKey, routeObject);
                return routeObject;
            } finally {
                if (c != null)
                {
                    c.close();
                }
            }
        } else {
            L.log("using cache :)");
        }

        return cachedRoute;
    }

    /**
     * Given route id, return a new object representing the route
     * @param context application context
     * @param routeId the route id
     * @return routeObject a new route object
     */
    public Route getRouteObject(Context context, long routeId) {
        L.log();
        String cacheKey = TAG + " getRouteObject " + routeId;
        Route cachedRoute = getRouteObjectCache.get(cacheKey);

        if (cachedRoute == null) {
            Uri routesUri = ContentUriHelper.getRouteUri(context);
            // The id is added to the URI path, so the provider returns only that route's row, and
            // _id is taken from the argument, not from the cursor.
            Uri routeUri = ContentUris.withAppendedId(routesUri, routeId);

            Cursor c = context.getContentResolver().query(
                    routeUri,
                    new String[] {
                            "tag",
                            "latMin",
                            "latMax",
                            "lonMin",
                            "lonMax",
                            "color",
                            "title"
                    },
                    null,
                    null,
                    null
            );

            // Built before the null check, so a null cursor returns a blank Route that is not
            // cached, and the next call queries again.
            cachedRoute = new Route();
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cachedRoute._id = routeId;
                    cachedRoute.tag = c.getString(0);
                    cachedRoute.latMin = c.getDouble(1);
                    cachedRoute.latMax = c.getDouble(2);
                    cachedRoute.lonMin = c.getDouble(3);
                    cachedRoute.lonMax = c.getDouble(4);
                    cachedRoute.color = c.getString(5);
                    cachedRoute.title = c.getString(6);
                }
                c.close();

                L.log(cachedRoute.toJson());
                getRouteObjectCache.put(cacheKey, cachedRoute);
            }

        } else {
            L.log("using cache :)");
        }

        return cachedRoute;
    }

    /**
     * Given a direction id, return an "object" containing the base directions
     * @param directionId the direction id
     */
    public Direction getDirectionObjectForId(Context context, long directionId) {
        String cacheKey = TAG + " getDirectionObjectForId " + directionId;
        Direction cachedDirection = getDirectionObjectForIdCache.get(cacheKey);

        if (cachedDirection == null) {
            cachedDirection = new Direction();

            // Selects the direction by appending its id to the directions URI, then reads the six
            // columns by position.
            Uri directionUri = ContentUris.withAppendedId(ContentUriHelper.getDirectionsUri(context), directionId);
            Cursor c = context.getContentResolver().query(
                    directionUri,
                    new String[]{
                            "name",
                            "route__tag",
                            "tag",
                            "title",
                            "branch",
                            "useForUI"
                    },
                    null,
                    null,
                    null
            );
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cachedDirection = new Direction();

                    String name = c.getString(0);
                    String route__Tag = c.getString(1);
                    String tag = c.getString(2);
                    String title = c.getString(3);
                    String branchName = c.getString(4);
                    // useForUI is read as an int and copied as is, with no change of type.
                    int useForUi = c.getInt(5);

                    cachedDirection._id = directionId;
                    cachedDirection.name = name;
                    cachedDirection.route__tag = route__Tag;
                    cachedDirection.tag = tag;
                    cachedDirection.title = title;
                    cachedDirection.branch = branchName;
                    cachedDirection.useForUI = useForUi;
                }
                c.close();

                L.log(cachedDirection.toJson());
                // A missing row caches the blank Direction built before the query, so the id keeps
                // returning it on later calls.
                getDirectionObjectForIdCache.put(cacheKey, cachedDirection);
            }
        } else {
            L.log("using cache :)");
        }

        return cachedDirection;
    }

    /**
     * Given a direction tag, return an "object" containing the direction information
     *
     * @param directionTag direction tag
     */
    public Direction getDirectionObjectForTag(Context context, String directionTag) {
        String cacheKey = TAG + " getDirectionObjectForTag " + directionTag;
        Direction cachedDirection = getDirectionObjectForTagCache.get(cacheKey);

        if (cachedDirection == null) {
            cachedDirection = new Direction();
            Uri directionsUri = ContentUriHelper.getDirectionsUri(context);
            String[] projection = new String[] {
                    "name",
                    "route__tag",
                    "_id",
                    "title",
                    "branch",
                    "useForUI"
            };
            String selection = "tag=?";
            String[] selectionArgs = new String[]{directionTag};

            // The tag is bound as a selection argument, and the first matching row supplies the
            // remaining fields, _id among them.
            Cursor c = context.getContentResolver().query(
                    directionsUri,
                    projection,
                    selection,
                    selectionArgs,
                    null);

            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    cachedDirection = new Direction();
                    // The tag comes from the argument, so it is set only when a row exists. A miss
                    // caches a Direction whose tag stays unset.
                    cachedDirection.tag = directionTag;
                    cachedDirection.name = c.getString(0);
                    cachedDirection.route__tag = c.getString(1);
                    cachedDirection._id = c.getLong(2);
                    cachedDirection.title = c.getString(3);
                    cachedDirection.branch = c.getString(4);
                    cachedDirection.useForUI = c.getInt(5);
                }
                c.close();

                L.log(cachedDirection.toJson());
                getDirectionObjectForTagCache.put(cacheKey, cachedDirection);
            }
        } else {
            L.log("using cache :)");
        }

        return cachedDirection;
    }

    public static String getAgencyString(Context context)
    {
        // Reads the default agency value from string resources each call. No cache or setting is
        // read here.
        return context.getString(R.string.settings_default_agency_value);
    }

    /**
     * Builds a FrameLayout that fills its parent
     */
    public static FrameLayout buildFrameLayoutContainer(Context context) {
        L.log();

        // MATCH_PARENT in both directions makes the new layout fill whatever container it is added
        // to.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setLayoutParams(params);
        return frameLayout;
    }

    /**
     * Return an image resource based on the direction name of the given arg
     *
     * @param dirName Direction name
     * @return resource of a directional image where appropriate
     */
    public static int getImageResourceForDirectionName(String dirName) {
        L.log();

        // Zero stands for no icon and is returned for null or any name not listed below, for
        // example "clockwise", "counterclockwise" or "none" from getDirectionNameForDirection.
        int resId = 0;

        if (dirName == null)
        {
            return resId;
        }

        // Case does not matter, and each compass point also takes its French word: "NORD" and
        // "north" both give ic_north.
        if (dirName.equalsIgnoreCase("north") || dirName.equalsIgnoreCase("nord"))
        {
            resId = R.drawable.ic_north;
        } else if (dirName.equalsIgnoreCase("south") || dirName.equalsIgnoreCase("sud"))
        {
            resId = R.drawable.ic_south;
        } else if (dirName.equalsIgnoreCase("east") || dirName.equalsIgnoreCase("est"))
        {
            resId = R.drawable.ic_east;
        } else if (dirName.equalsIgnoreCase("west") || dirName.equalsIgnoreCase("ouest"))
        {
            resId= R.drawable.ic_west;
        } else if (dirName.equalsIgnoreCase("inbound"))
        {
            resId = R.drawable.ic_inbound;
        } else if (dirName.equalsIgnoreCase("outbound"))
        {
            resId = R.drawable.ic_outbound;
        }

        return resId;
    }

    /**
     * Tries to extract a direction name from the provided title and name parms.
     *
     * @return the matched direction
     */
    public static String getDirectionNameForDirection(String name, String title)
    {
        // Both arguments must be non-null, because each calls matches on them. Checks run in a
        // fixed order, and the first pattern found in either the name or the title wins, so
        // "Inbound North" returns "inbound".
        L.log(name + " ||| " + title);
        // \b makes the word start at a word boundary, and matches() needs the whole string to fit,
        // which the leading .*? and trailing .* allow.
        if (
                name.matches("(?i).*?\\b(inbound).*") ||
                title.matches("(?i).*?\\b(inbound).*")
        ) {
            return "inbound";
        } else if (
                name.matches("(?i).*?\\b(outbound).*") ||
                title.matches("(?i).*?\\b(outbound).*")
        ) {
            return "outbound";
        } else if (
                name.matches("(?i).*?\\b(north|nord)(?!ern|minister|east|west|north|north|ch).*") ||
                title.matches("(?i).*?\\b(north|nord)(?!ern|minister|east|west|north|north|ch).*")
        ) {
            return "north";
        } else if (
                name.matches("(?i).*?\\b(south|sud)(?!ern|minister|east|west|north|north|ch).*") ||
                title.matches("(?i).*?\\b(south|sud)(?!ern|minister|east|west|north|north|ch).*")
        ) {
            return "south";
        } else if (
                name.matches("(?i).*?\\b(east|est)(?!ern|minister|east|west|north|north|ch).*") ||
                title.matches("(?i).*?\\b(east|est)(?!ern|minister|east|west|north|north|ch).*")
        ) {
            return "east";
        } else if (
                name.matches("(?i).*?\\b(west|ouest)(?!ern|minister|east|west|north|north|ch).*") ||
                title.matches("(?i).*?\\b(west|ouest)(?!ern|minister|east|west|north|north|ch).*")
        ) {
            return "west";
        } else if (
                name.matches("(?i).*?\\b(clockwis).*") ||
                title.matches("(?i).*?\\b(clockwis).*")
        ) {
            return "clockwise";
        } else if (
                name.matches("(?i).*?\\b(counterc).*") ||
                title.matches("(?i).*?\\b(counterc).*")
        ) {
            return "counterclockwise";
        } else {
            // Returned when no pattern matches either string. getImageResourceForDirectionName
            // maps it to no icon.
            return "none";
        }
    }

    /**
     * Formats up to max predictions as "label:time" pairs separated by commas, for example
     * "12:5min, 7:due". On an error result it returns only the error message instead. Exceptions
     * from the prediction fetch pass to the caller.
     */
    public static StringBuffer getPredictionsAsString(Context context, String stopId, int max) throws Exception {
        StringBuffer sb = new StringBuffer();
        PredictionsResult pr = PredictionsHelper.getPredictionsForStop(context, stopId);

        if (pr.isErrorFree())
        {
            List<Prediction> predictionList = pr.getPredictionsWrapper().predictions;
            // Sorts the list from the result in place, using Prediction's own ordering, so the
            // items that come first in that order fill the max slots.
            Collections.sort(predictionList);

            ListIterator<Prediction> iter = predictionList.listIterator();
            int idx = 1;
            // idx counts from 1 and goes up before each item is appended. With max 3, items 1 to 3
            // are written. The check below then sees idx 4 and leaves no trailing comma after the
            // third item.
            while (iter.hasNext() && idx <= max) {
                idx++;
                Prediction predict = iter.next();
                // Shows whichever of tag and title is shorter, and the title when they are the
                // same length. Tag "12" with title "12-Main" shows "12".
                String s = predict.routeTag.length() < predict.routeTitle.length() ? predict.routeTag : predict.routeTitle;
                String min = predict.minutes;

                sb.append(s);
                sb.append(":");
                sb.append(getFormattedMinute(min));

                if (iter.hasNext() && idx <= max) {
                    sb.append(", ");
                }
            }
        } else {
            // Replaces anything built so far with the error's message, so the caller cannot tell
            // it apart from prediction text by format alone.
            sb = new StringBuffer(pr.getE().getMessage());
        }
        return sb;
    }

    /**
     * "0" becomes "due" and any other value gets "min" added, so "5" gives "5min".
     */
    private static String getFormattedMinute(String s) {
        L.log();
        if (s != null && s.equals("0")) {
            return "due";
        } else {
            return s + "min";
        }
    }

    /**
     * Get a color resource in a nice way tailored to the current version
     *
     * @param color the color resource you'd like to retrieve
     * @return the resolved color
     */
    @SuppressLint("NewApi")
    public static int getColorResource(Context context, int color) {
        L.log();

        int resource;
        // Android M added the overload that takes a theme. Passing null resolves the color without
        // one, and older versions use the single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            resource = context.getResources().getColor(color, null);
        } else {
            // noinspection deprecation
            resource = context.getResources().getColor(color);
        }

        return resource;
    }

    public static String getRouteCircleText(String agency, Route route) {
        String markerText;

        // For this agency the circle shows the leading number of the route title: "12 Main St"
        // gives "12". A title without digits followed by whitespace shows the tag, as for others.
        if (agency.equals("winston-salem"))
        {
            // find() searches the whole title, so the digits need not open it: "Route 12 Main"
            // also gives "12". The digits must be followed by whitespace, so "12" alone matches
            // nothing.
            Pattern winstonCircleTextPattern = Pattern.compile("(\\d+)\\s.*");
            Matcher matcher = winstonCircleTextPattern.matcher(route.title);

            markerText = matcher.find() ? matcher.group(1) : route.tag.substring(0, Math.min(4, route.tag.length()));
        } else {
            // Takes at most the first four characters of the tag, so "SL1234" gives "SL12" and "7"
            // stays "7". A null tag would throw here.
            markerText = route.tag.substring(0, Math.min(4, route.tag.length()));
        }

        return markerText;
    }
}
