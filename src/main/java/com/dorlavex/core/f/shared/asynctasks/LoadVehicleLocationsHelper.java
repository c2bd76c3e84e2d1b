/*
 * Fetches vehicle positions per route tag with VehicleLocationAsyncTask and keeps one map marker
 * per vehicle id, along with the paths of the routes shown. runnow starts one task per route tag;
 * each result updates lastTime and goes to putVehicleMarkers, which either animates a known marker
 * to its new position and heading or adds a new marker with a tinted icon labelled with the route
 * tag. setMap decides how paths appear: with one route it draws them at once, otherwise it
 * installs a click listener that draws the route parsed from the clicked marker's snippet. The
 * snippet text built in putVehicleMarkers and the regex in getRouteFromMarker must stay in step.
 */
package com.dorlavex.core.f.shared.asynctasks;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.MyMapHelper;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Vehicle;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Task that runs the vehicle locations web service and puts icons (with rotations) into google map
 */
public class LoadVehicleLocationsHelper {
    public interface OnLoadVehicleLocationHelperListener{
        void onComplete();
    }
    private String[] mRouteTags = new String[0];
    private OnLoadVehicleLocationHelperListener listener;
    /**
     * One value shared by all routes: each new request is sent with whatever time the most recent
     * finished task returned, whichever route that task was for.
     */
    private String lastTime;
    private Context mContext;
    /**
     * Tinted once from the first vehicle and reused for every later vehicle and cycle.
     */
    private Bitmap newBusBitmap;
    private GoogleMap map;
    private MyMarkerClickListener markerListener;
    /**
     * Draws route paths on the map, both for a single route in setMap and for clicked markers.
     */
    MyMapHelper myMapHelper = new MyMapHelper();
    private String mAgencyTag;

    /**
     * Keyed by vehicle id; markers stay here across runs until removeVehicleMarkers drops them,
     * which is how a vehicle seen again is moved instead of duplicated.
     */
    private final HashMap<String, Marker> mVehicleMarkers = new HashMap<String, Marker>();

    /**
     * setMap runs last because it reads mRouteTags and mContext, which must be set first.
     */
    public LoadVehicleLocationsHelper(Context context, GoogleMap map, String agencyTag, String[] routeTags) {
        L.log();
        this.mRouteTags = routeTags;
        this.mAgencyTag = agencyTag;
        this.mContext = context;
        setMap(map);
    }

    public void setListener(OnLoadVehicleLocationHelperListener listener){
        this.listener = listener;
    }

    /**
     * run it now, if it was run before, it will resume where it left off
     */
    public void runnow() {
        L.log();
        if (map == null) {
            L.log("mMap is null..returning");
            return;
        }
        // Each task runs in the background and delivers its result in onPostExecute on the UI
        // thread, in whatever order the tasks finish.
        final int len = mRouteTags.length;
        for(int i=0; i<=len-1;i++){
            final String routeTag = mRouteTags[i];
            new VehicleLocationAsyncTask() {
                @Override
                protected void onPostExecute(VehicleLocations result) {
                    L.log();
                    LoadVehicleLocationsHelper.this.lastTime = result.getLastTime();
                    putVehicleMarkers(result.getVehicles(), routeTag.trim());
                }

                @Override
                protected void onPreExecute() {
                }
            }.execute(routeTag, mAgencyTag, lastTime);
            // The listener fires right after the last task is started, not when any result
            // arrives; with zero route tags the loop never runs, so the listener is never called.
            boolean isLastRoute = i == (mRouteTags.length -1);
            if(listener!=null)
            if(isLastRoute){
                listener .onComplete();
            }
        }
    }

    /**
     * Removes the marker from the map first and then drops its entry, so the map and the marker
     * table stay in step.
     */
    private void removeVehicleMarkers(String vehicleId) {
        if (mVehicleMarkers.containsKey(vehicleId)) {
            Marker m = mVehicleMarkers.get(vehicleId);
            if (m != null) {
                m.remove();
            }
            synchronized (mVehicleMarkers) {
                mVehicleMarkers.remove(vehicleId);
            }
        }
    }

    private void putVehicleMarkers(List<Vehicle> vehicles, final String routeTag) {
        L.log();
        try {
            Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_marker_vehicle);
            for (Vehicle vehicle : vehicles) {
                // Marker rotation is the heading plus 90 degrees; heading 45 gives 135 and heading
                // 270 gives 360.
                final float rotation = vehicle.heading + 90;
                L.log(":: vehicleId=" + vehicle._id + " heading=" + vehicle.heading + " rotation=" + rotation);
                int color = Helper.getColorResource(mContext, R.color.primary);
                if (newBusBitmap == null) {
                    newBusBitmap = BitmapHelper.changeWhiteBitmapToColor(b, color);
                }
                // drawText works on a copy, so each vehicle gets its own label while the cached
                // tinted bitmap stays unlabelled.
                Bitmap newBitmap = drawText(newBusBitmap, vehicle.routeTag, rotation);
                BitmapDescriptor icon = BitmapDescriptorFactory.fromBitmap(newBitmap);

                LatLng pos = new LatLng(vehicle.lat, vehicle.lon);
                // The route comes from the task's trimmed route tag; if no direction title
                // matches, the vehicle's own route tag becomes the marker title.
                Route route = Helper.getInstance().getRouteObjectForTag(mContext, routeTag);
                String directionTag = getDirectionTag(vehicle, route._id);
                if (directionTag.equals("")) {
                    directionTag = vehicle.routeTag;
                }
                // The snippet has the form "Vehicle ID:12, Route:5", and getRouteFromMarker reads
                // the route tag back out of it.
                MarkerOptions markerOptions = new MarkerOptions()
                        .title(directionTag)
                        .snippet("Vehicle ID:" + vehicle._id + ", Route:" + routeTag)
                        .icon(icon)
                        .position(pos);

                final Marker vehicleMarker = mVehicleMarkers.get(vehicle._id);
                // A known marker gets only a new position and rotation; its title, snippet and
                // icon keep the values from when it was added.
                if (vehicleMarker != null) {
                    animateMarker(vehicleMarker, pos, rotation);
                } else {
                    Marker m = map.addMarker(markerOptions);
                    m.setRotation(rotation);
                    synchronized (mVehicleMarkers) {
                        mVehicleMarkers.put(vehicle._id, m);
                    }
                    m.setVisible(true);
                }
            }
        } catch (Exception e) {
            L.log("bitmap error: " + e);
        }

    }


    /**
     * Pans to the vehicle's marker, then blinks it by animating alpha 1, 0, 1, 0, 1 over 800 ms
     * and draws the paths of the route parsed from its snippet; unknown ids do nothing.
     */
    public void animateCameraToMarker(String vehicleId) {
        L.log(vehicleId);
        final Marker marker = mVehicleMarkers.get(vehicleId);
        if (marker != null) {
            final LatLng position = marker.getPosition();
            CameraUpdate update = CameraUpdateFactory.newLatLng(position);
            map.animateCamera(update, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    //animate marker
                    ObjectAnimator anim = ObjectAnimator.ofFloat(marker, "alpha", 1, 0, 1, 0, 1);
                    anim.setDuration(800);
                    anim.start();

                    Route route = getRouteFromMarker(marker);
                    if (route != null) {
                        myMapHelper.addRoutePathsToMap(mContext, route, map);
                    }


                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    public void animateMarker(final Marker marker, final LatLng toPosition, final float rotation) {
        L.log("marker id:" + marker.getId() + " markerPosition:" + marker.getPosition().toString());
        // The Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one; onPostExecute calls it on the UI thread.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = map.getProjection();
        // The start position goes to screen pixels and back, so it is the marker's current
        // position rounded to a pixel of the present projection.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t grows linearly from 0 to 1 over 500 ms and is capped at 1, so the last frame
                // lands exactly on toPosition; at 250 ms elapsed t is 0.5 and the marker sits
                // midway.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed / duration));
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                marker.setRotation(rotation);
                // Frames repeat every 16 ms until t reaches 1, about 31 frames for the 500 ms
                // move.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    marker.setVisible(true);
                }
            }
        });
    }


    private Bitmap drawText(Bitmap source, String text, float rotation) {
        L.log();
        Bitmap.Config bitmapConfig =
                source.getConfig();

        // Text size is 11 density-independent pixels; on a screen with density 2 it is 22 px.
        float scale = mContext.getResources().getDisplayMetrics().density;

        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        source = source.copy(bitmapConfig, true);

        // The canvas draws on the mutable copy, so the source passed in is never changed.
        Canvas canvas = new Canvas(source);
        // new antialised Paint
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // text color - #222222

        paint.setColor(Color.parseColor("#222222"));
        // text size in pixels

        paint.setTextSize((int) (11 * scale));
        paint.setAntiAlias(true);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        // text shadow
        paint.setShadowLayer(2f, 1f, 1f, Color.WHITE);
        // draw text to the Canvas center
        int x = (source.getWidth() - bounds.width()) / 2;
        // x centres the text horizontally and y is the baseline that centres it vertically; on a
        // 48x48 bitmap with text bounds 20x10, x is 14 and y is 29.
        int y = (source.getHeight() + bounds.height()) / 2;


        canvas.drawText(text, x, y, paint);
        return source;
    }

    /**
     * Looks up the direction rows of the route whose tag equals the vehicle's dirTag and returns
     * the first title, or an empty string when there is none.
     */
    private String getDirectionTag(Vehicle vehicle, long routeRowId) {
        L.log();
        Uri uri = ContentUriHelper.getDirectionUri(routeRowId, mContext);
        String whereClause = "tag" + "=?";
        String[] whereArgs = {String.valueOf(vehicle.dirTag)};
        String[] projection = {"title"};
        Cursor c = mContext.getContentResolver().query(uri, projection, whereClause, whereArgs, null);
        String directionTag = "";
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            directionTag = c.getString(0);
            c.close();
        } else if (c != null) {
            c.close();
        }
        return directionTag;
    }

    public GoogleMap getMap() {
        return map;
    }

    public void setMap(@NonNull GoogleMap map) {
        this.map = map;
        // Exactly one route draws its paths at once with no click listener; zero or several routes
        // take the listener branch.
        if (mRouteTags.length == 1) {
            Route route = Helper.getInstance().getRouteObjectForTag(mContext, mRouteTags[0]);
            myMapHelper.addRoutePathsToMap(mContext, route, map);

        } else {
            //there is more than 1 route, so redraw the route path when one of its markers is clicked
            if (markerListener == null) {
                // Created once and reused by later setMap calls, though it keeps the map it was
                // built with.
                markerListener = new MyMarkerClickListener(map);
            }
            this.map.setOnMarkerClickListener(markerListener);
        }
    }

    /**
     * parse the snippet and extract the route tag
     * @param marker marker
     * @return route or null
     */
    @Nullable
    private Route getRouteFromMarker(Marker marker) {
        String snippet = marker.getSnippet();
        if (snippet == null) {
            L.log("snippet was null");
        } else {
            // For the snippet "Vehicle ID:12, Route:5" group 1 is "5"; the greedy ".*" takes the
            // rest of the line, so the optional trailing comma never matches and trimming removes
            // stray spaces.
            Pattern p = Pattern.compile("Route\\s?:\\s?(.*),?");
            Matcher m = p.matcher(snippet);
            if (m.find()) {
                String routeTagMatch = m.group(1);
                L.log("routeTagMatch: " + routeTagMatch);
                if (routeTagMatch != null) {
                    routeTagMatch = routeTagMatch.trim();
                    return Helper.getInstance().getRouteObjectForTag(mContext, routeTagMatch);
                }
            }
        }
        return null;
    }


    /**
     * This listener is for the case where more than one route is shown; it draws the path of the
     * route belonging to the clicked marker
     */
    private class MyMarkerClickListener implements GoogleMap.OnMarkerClickListener {
        private final GoogleMap map;

        public MyMarkerClickListener(GoogleMap map) {
            this.map = map;
        }

        @Override
        public boolean onMarkerClick(Marker marker) {
            boolean handled = false;
            Route route = getRouteFromMarker(marker);
            if (route != null) {
                myMapHelper.addRoutePathsToMap(mContext, route, map);
                handled = true;
            }

            return handled;
        }
    }

}
