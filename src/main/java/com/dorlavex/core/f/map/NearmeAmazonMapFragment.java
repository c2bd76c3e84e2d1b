/*
 * Shows bus stops on an Amazon map. Stop markers appear only while the zoom is at least 15, and
 * each has a red route-text ground overlay just south of it. Every camera change calls
 * loadStopsMarkers. That method drops markers outside the visible bounds, fetches the stops in
 * those bounds through Helper, and adds the new ones via handler. markers and routeLabels are kept
 * in step under the same stop id. The camera position is saved to default shared preferences in
 * onPause and restored in onResume. A marker click flashes a grey copy and opens a dialog for that
 * stop, and the options menu toggles traffic, map type and following GPS fixes.
 */
package com.dorlavex.core.f.map;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.amazon.geo.mapsv2.AmazonMap;
import com.amazon.geo.mapsv2.CameraUpdateFactory;
import com.amazon.geo.mapsv2.OnMapReadyCallback;
import com.amazon.geo.mapsv2.Projection;
import com.amazon.geo.mapsv2.SupportMapFragment;
import com.amazon.geo.mapsv2.UiSettings;
import com.amazon.geo.mapsv2.model.BitmapDescriptor;
import com.amazon.geo.mapsv2.model.BitmapDescriptorFactory;
import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.GroundOverlay;
import com.amazon.geo.mapsv2.model.GroundOverlayOptions;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.Marker;
import com.amazon.geo.mapsv2.model.MarkerOptions;
import com.amazon.geo.mapsv2.model.VisibleRegion;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.dorlavex.core.DrawerAdapterSelectionCallback;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.MyApplication;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.OnStopsLoadListener;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NearmeAmazonMapFragment extends SupportMapFragment implements
        TagListener {

    private static final String TAG = NearmeMapFragment.class.getName();

    /**
     * Used as item ids in onCreateOptionsMenu and matched against getItemId in
     * onOptionsItemSelected.
     */
    private static final int MAP_TOGGLE_MAP_TYPE = 95541;
    private static final int MAP_TOGGLE_TRAFFIC = 15642;

    /**
     * Keyed by the stop's _id cast to int. It is created in onCreate, so any map callback that
     * reads it depends on onCreate having run first.
     */
    private SparseArray<Marker> markers;
    /**
     * Keyed like markers. The value is the stop's route label, removed with its marker.
     */
    private SparseArray<GroundOverlay> routeLabels = new SparseArray<>();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Results
     * from the stop loader and from the flash Timer are posted through it, so those map calls run
     * on that thread.
     */
    private Handler handler = new Handler();

    /**
     * Written only by listener. getSavedCameraPosition reads it only when no zoom has been saved.
     */
    private Location mLastLocation;
    /**
     * Replaced on every camera change and stays null until the first one, so onPause saves nothing
     * before then.
     */
    private CameraPosition mCameraPosition;

    private DrawerAdapterSelectionCallback drawerAdapterCallback;

    private static final int CONNECTION_ERROR_DIALOG_REQUEST = 12;

    /**
     * The application context outlives the activity. It is used for preferences, resources, toasts
     * and the LocationManager.
     */
    private Context mContext;

    public static NearmeAmazonMapFragment newInstance() {
        NearmeAmazonMapFragment fragment = new NearmeAmazonMapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.log();
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because onCreate runs after the fragment is attached.
        mContext = getActivity().getApplicationContext();
        markers = new SparseArray<>();
        setHasOptionsMenu(true);
        // Optional: if the host does not implement the callback, it stays null and onResume skips
        // the drawer update.
        if (getActivity() instanceof DrawerAdapterSelectionCallback) {
            drawerAdapterCallback = (DrawerAdapterSelectionCallback) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        L.log();
        // This is only a warning; the map view is still created without a connection.
        if (!ConnectivityHelper.hasConnection(getActivity())) {
            Toast.makeText(getActivity(), R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_LONG).show();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        L.log();
        // Latitude and longitude are stored as strings because SharedPreferences has no double
        // setter. commit writes synchronously before the fragment pauses. For example, a target of
        // (40.7, -74.0) at zoom 16 is stored as "40.7", "-74.0" and 16.0.
        if (mCameraPosition != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            double latitude = mCameraPosition.target.latitude;
            double longitude = mCameraPosition.target.longitude;
            float zoom = mCameraPosition.zoom;
            editor.putString("last_camera_pos_latitude", String.valueOf(latitude));
            editor.putString("last_camera_pos_longitude", String.valueOf(longitude));
            editor.putFloat("last_camera_pos_zoom", zoom);
            editor.commit();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        L.log();
        setHasOptionsMenu(true);
        if (drawerAdapterCallback != null) {
            drawerAdapterCallback.setDrawerItemSelection(MainActivity.NEARME_DRAWERITEM);
        }
        // setUpMap positions the camera and installs the listeners. The separate getMapAsync below
        // loads markers right away instead of waiting for the first camera change.
        CameraPosition cameraPosition = getSavedCameraPosition();
        // position map
        setUpMap(cameraPosition);
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(AmazonMap map) {
                loadStopsMarkers(map);
            }
        });
        ((MyApplication) getActivity().getApplication()).setScreenName(getClass().getSimpleName());
    }

    /**
     * The -1 default marks "no saved zoom". In that case the method uses the last GPS fix, and
     * failing that the default city from string resources, both at zoom 15, which is the threshold
     * where markers show. With a saved zoom, the stored strings are parsed, and a missing one
     * becomes 0. A parse failure on either path returns null, and setUpMap then leaves the camera
     * where it is.
     */
    private CameraPosition getSavedCameraPosition() {
        if (ConnectivityHelper.hasConnection(getActivity())) {
            Toast.makeText(mContext, "Zoom in to see the Stops", Toast.LENGTH_SHORT).show();
        }
        float zoom = PreferenceManager.getDefaultSharedPreferences(
                mContext).getFloat("last_camera_pos_zoom", -1.0f);
        CameraPosition cameraPosition = null;
        L.log("saved zoom" + zoom);
        if (zoom < 0) {
            if (mLastLocation != null) {
                LatLng latlon = new LatLng(mLastLocation.getLatitude(),
                        mLastLocation.getLongitude());
                cameraPosition = new CameraPosition(latlon,
                        15.0f, 0, 0);
            } else {
                String latString = mContext.getResources().getString(R.string.default_city_lat_n);
                String lonString = mContext.getResources().getString(R.string.default_city_lon_w);
                try {
                    // Double.valueOf throws NumberFormatException for a non-numeric resource
                    // string, which the general catch below absorbs.
                    LatLng latlonFromResource = new LatLng(Double.valueOf(latString), Double.valueOf(lonString));
                    cameraPosition = new CameraPosition(latlonFromResource,
                            15.0f, 0, 0);
                } catch (Exception e) {
                    L.log("Exception:" + e.getMessage());
                }
            }
        } else {
            try {
                String latString = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("last_camera_pos_latitude", null);
                String lonString = PreferenceManager.getDefaultSharedPreferences(mContext)
                        .getString("last_camera_pos_longitude", null);
                double lat = 0;
                double lon = 0;
                if (latString != null) {
                    lat = Double.valueOf(latString);
                }
                if (lonString != null) {
                    lon = Double.valueOf(lonString);
                }
                cameraPosition = new CameraPosition(new LatLng(
                        lat, lon), zoom, 0, 0);
            } catch (NumberFormatException nfe) {
                L.log("NumberFormatException");
            }
        }
        return cameraPosition;
    }

    /**
     * Setting saturation to 0 makes the color matrix replace each pixel's RGB with a weighted gray
     * and keep its alpha. The result is a new ARGB_8888 bitmap the same size as the input, which
     * is not modified.
     */
    private Bitmap toGrayscale(Bitmap bmpOriginal) {
        int height = bmpOriginal.getHeight();
        int width = bmpOriginal.getWidth();

        Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmpGrayscale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        canvas.drawBitmap(bmpOriginal, 0, 0, paint);
        return bmpGrayscale;
    }

    /**
     * Method to position the map.
     */
    private void setUpMap(final CameraPosition cameraPosition) {
        L.log();
        // set up the listeners
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final AmazonMap map) {
                if (map != null) {
                    // Padding is in pixels, in the order left, top, right, bottom, so controls and
                    // the camera centre keep 100 px clear at the bottom.
                    map.setPadding(10, 10, 10, 100);
                    map.setOnMarkerClickListener(new OnMyMapMarkerClickListener(map));
                    map.setMyLocationEnabled(true);
                    UiSettings uiSettings = map.getUiSettings();
                    uiSettings.setAllGesturesEnabled(true);
                    uiSettings.setCompassEnabled(true);
                    uiSettings.setMyLocationButtonEnabled(true);
                    uiSettings.setZoomControlsEnabled(true);
                    uiSettings.setZoomGesturesEnabled(true);
                    uiSettings.setTiltGesturesEnabled(true);
                    uiSettings.setScrollGesturesEnabled(true);

                    // A null position, from a failed restore, leaves the map's own default view in
                    // place.
                    if (cameraPosition != null && cameraPosition.zoom >= 0) {
                        map.moveCamera(CameraUpdateFactory
                                .newCameraPosition(cameraPosition));
                    }
                    map.setOnCameraChangeListener(new AmazonMap.OnCameraChangeListener() {
                        @Override
                        public void onCameraChange(CameraPosition cameraPosition) {
                            L.log();
                            // Each pan or zoom stores the new position for onPause and reloads the
                            // markers for the new bounds.
                            mCameraPosition = cameraPosition;
                            loadStopsMarkers(map);
                        }
                    });
                    map.setOnMyLocationButtonClickListener(new AmazonMap.OnMyLocationButtonClickListener() {
                        @Override
                        public boolean onMyLocationButtonClick() {
                            L.log();
                            boolean gpsEnabled = ConnectivityHelper.isLocationOn(mContext);
                            L.log(gpsEnabled);
                            if (!gpsEnabled) {
                                ConnectivityHelper.showGpsWifiDialog(getActivity());
                            }
                            // Returning false lets the map carry out its default recentring after
                            // the location check.
                            return false;
                        }
                    });
                }
            }
        });
    }

    // Handle Click For marker
    class OnMyMapMarkerClickListener implements AmazonMap.OnMarkerClickListener {

        /**
         * Built lazily on the first click and reused by later clicks on this listener instance.
         */
        Bitmap grayscale;
        private AmazonMap map;

        public OnMyMapMarkerClickListener(AmazonMap map) {
            this.map = map;
        }

        @Override
        public boolean onMarkerClick(final Marker marker) {
            L.log();
            // The loop searches values because SparseArray looks up by key only. A click on a
            // marker that is not in markers, such as a grey flash copy, still flashes but opens no
            // dialog.
            int selectedRowId = -1;
            animateMarker(map, marker);
            int size = markers.size();
            for (int i = 0; i < size; i++) {
                Marker m = markers.valueAt(i);
                if (m != null && m.equals(marker)) {
                    selectedRowId = markers.keyAt(i);
                    break;
                }
            }
            if (selectedRowId != -1) {
                // Any earlier stop dialog with the same tag is removed first, so only one is on
                // screen. show() commits its own transaction to add the new one.
                FragmentTransaction ft = getFragmentManager()
                        .beginTransaction();
                Fragment prev = getFragmentManager()
                        .findFragmentByTag(NearmeMarkerDialogFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.commit();
                DialogFragment stopDialogFragment = NearmeMarkerDialogFragment
                        .newInstance(selectedRowId);
                stopDialogFragment.show(getFragmentManager(),
                        NearmeMarkerDialogFragment.TAG);
            }
            // Returning true consumes the click, so the map's default marker behaviour does not
            // run.
            return true;
        }

        /**
         * Flashes a grey copy over the marker for 200 ms. The Timer runs on its own thread, so the
         * removal is posted back through handler. Each click makes a new Timer, cancelled once it
         * has fired.
         */
        private void animateMarker(final AmazonMap map, Marker marker) {
            if (grayscale == null) {
                Bitmap markerBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bus_stop_marker);
                grayscale = toGrayscale(markerBitmap);
            }
            MarkerOptions markerOptions = new MarkerOptions().position(marker.getPosition());
            markerOptions.icon(BitmapDescriptorFactory
                    .fromBitmap(grayscale));
            final Marker newMarker = map.addMarker(markerOptions);
            // The stop markers are anchored at (0.5, 0.5). The 0.55 anchor here shifts the grey
            // copy up and left by 5% of its size.
            newMarker.setAnchor(0.55f, 0.55f);
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            newMarker.setVisible(false);
                            newMarker.remove();
                        }
                    });
                    timer.cancel();
                }
            }, 200);
            // Posted through handler, so it runs on the handler's looper like the later removal.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    newMarker.setVisible(true);
                }
            });
        }
    }

    /**
     * A null map counts as visible. Otherwise the cut-off is zoom 15: 14.9 hides the markers and
     * 15.0 shows them.
     */
    private boolean shouldShowMarkers(AmazonMap map) {
        if (map == null) {
            return true;
        }
        float currentZoom = map.getCameraPosition().zoom;
        if (currentZoom < 15.0f) {
            return false;
        }
        return true;
    }

    /**
     * Method to load Markers for bus Stops
     */
    private void loadStopsMarkers(final AmazonMap map) {
        L.log();
        if (map == null) {
            return;
        }
        if (!shouldShowMarkers(map)) {
            // remove all markers
            int size = markers.size();
            // Every marker and route label is removed from the map and both arrays are emptied, so
            // zooming back in rebuilds them from scratch.
            for (int i = 0; i < size; i++) {
                Marker m = markers.valueAt(i);
                if (m != null) {
                    m.remove();
                }
            }
            markers.clear();
            for (int i = 0; i < routeLabels.size(); i++) {
                routeLabels.valueAt(i).remove();
            }
            routeLabels.clear();
        } else {
            // refresh
            Projection projection = map.getProjection();
            VisibleRegion visibleRegion = projection.getVisibleRegion();
            LatLngBounds latLngBounds = visibleRegion.latLngBounds;
            int size = markers.size();
            // remove already existing markers which are not in the view
            // anymore; iterate backwards so removals don't shift unvisited entries
            for (int i = size - 1; i >= 0; i--) {
                Marker m = markers.valueAt(i);
                if (m != null && !latLngBounds.contains(m.getPosition())) {
                    m.remove();
                    // The route label shares the marker's key, so it is removed from the map and
                    // from routeLabels together with the marker.
                    routeLabels.get(markers.keyAt(i)).remove();
                    routeLabels.remove(markers.keyAt(i));
                    markers.removeAt(i);
                }
            }
            // The query covers only the current visible bounds. Stops whose markers already exist
            // are skipped, so a pan adds only the newly visible ones.
            Helper.getInstance()
                    .getStopsInAreaInBackgroundThread(mContext, latLngBounds,
                            new OnStopsLoadListener() {
                                @Override
                                public void onFinish(final List<Stop> stopsInArea) {
                                    for (Stop stop : stopsInArea) {
                                        // check before adding Marker
                                        if (!isStopAlreadyInMarkerArray(stop)) {
                                            LatLng stopPosition = new LatLng(stop.lat, stop.lon);
                                            final MarkerOptions markerOptions =
                                                    new MarkerOptions().position(stopPosition);
                                            BitmapDescriptor busStopIcon =
                                                    BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop_marker);
                                            markerOptions.title(stop.title)
                                                    .icon(busStopIcon);
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // an overlapping load may have added it since
                                                    if (isStopAlreadyInMarkerArray(stop)) {
                                                        return;
                                                    }
                                                    Marker marker = map.addMarker(markerOptions);
                                                    marker.setAnchor(0.5f, 0.5f);
                                                    marker.setVisible(true);
                                                    // and into array
                                                    markers.put((int) stop._id, marker);
                                                    Bitmap bitmapRoutes = BitmapHelper.getBitmapFromText(stop.routesCsv, 20, Color.RED);
                                                    GroundOverlayOptions groundOverlay = new GroundOverlayOptions();
                                                    groundOverlay.image(BitmapDescriptorFactory.fromBitmap(bitmapRoutes));
                                                    // Moves the label 0.00005 degrees of latitude south
                                                    // of the stop, about 5.5 m, so it sits under the
                                                    // marker.
                                                    double adjustment = -.00005;
                                                    LatLng routesOverlayPosition = new LatLng(stop.lat + adjustment, stop.lon);
                                                    // The overlay width is in metres, at 1.3 m per
                                                    // character of routesCsv; for example, "12,34" gives
                                                    // 6.5 m. The height follows the bitmap's aspect
                                                    // ratio, and unlike a marker the label scales with
                                                    // zoom.
                                                    groundOverlay.position(routesOverlayPosition, 1.3f * stop.routesCsv.length());
                                                    routeLabels.put((int) stop._id, map.addGroundOverlay(groundOverlay));
                                                }
                                            });
                                        }
                                    }
                                }
                            });
        }
    }

    /**
     * Method to check if a Stop is already put in Array.
     */
    private boolean isStopAlreadyInMarkerArray(Stop stop) {
        // Compares stop._id against each int key in turn. It is called both before and inside the
        // posted add.
        int size = markers.size();
        boolean found = false;
        for (int i = 0; i < size; i++) {
            int stopId = markers.keyAt(i);
            if (stopId == stop._id) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        L.log();
        menu.add(0, MAP_TOGGLE_TRAFFIC, 0,
                R.string.menu_title_show_traffic);
        menu.add(0, MAP_TOGGLE_MAP_TYPE, 1,
                R.string.menu_title_toggle_maptype);
        // Adds the checkable item R.id.checkbox_showposition from the menu resource, after the two
        // items added in code with orders 0 and 1.
        inflater.inflate(R.menu.track_me_check_box, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.log();
        int itemId = item.getItemId();
        if (itemId == MAP_TOGGLE_TRAFFIC) {
            // The map may not be ready yet, so the toggle runs in the map callback. The title is
            // set to the action the next tap will perform.
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(AmazonMap map) {
                    if (map != null) {
                        if (map.isTrafficEnabled()) {
                            item.setTitle(R.string.menu_title_show_traffic);
                            map.setTrafficEnabled(false);
                        } else {
                            item.setTitle(R.string.menu_title_hide_traffic);
                            map.setTrafficEnabled(true);
                        }
                    }
                }
            });
        } else if (itemId == MAP_TOGGLE_MAP_TYPE) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(AmazonMap map) {
                    if (map != null) {
                        // Switches between map type values 4 and 1; any current type other than 4
                        // becomes 4.
                        if (map.getMapType() == 4) {
                            map.setMapType(1);
                        } else {
                            map.setMapType(4);
                        }
                    }
                }
            });

        } else if (itemId == R.id.checkbox_showposition) {
            // Android does not toggle a checkable menu item by itself, so the state is flipped
            // here. While it is checked, listener follows the user's fixes.
            if (item.isCheckable()) {
                // checked holds the state before the flip, so true means the user is switching
                // following off. Without permission the item still shows as checked, but no
                // updates are requested.
                boolean checked = item.isChecked();
                item.setChecked(!checked);
                LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                if (checked) {
                    locationManager.removeUpdates(listener);
                } else if (LocationPermissionRequestHelper.hasLocationPermission(mContext)) {
                    // Asks for GPS fixes at most every 7000 ms and only after a move of at least
                    // 10 m.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 7000, 10.0f, listener);
                }
            }

        }
        // Returns false for every item, so the selection is reported as not consumed.
        return false;
    }

    private void showErrorDialog(int errorCode) {
        L.log();
        // Builds the Google Play services error dialog for errorCode with request code 12.
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
                this.getActivity(), CONNECTION_ERROR_DIALOG_REQUEST);
        errorDialog.show();
    }


    /**
     * Only onLocationChanged does any work. The listener is registered and removed from the
     * position checkbox.
     */
    LocationListener listener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        // Each fix is stored for getSavedCameraPosition, and the camera jumps to it at zoom 15.
        // That camera change in turn reloads the stop markers.
        @Override
        public void onLocationChanged(Location location) {
            L.log();
            mLastLocation = location;
            final LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(AmazonMap map) {
                    if (map != null) {
                        // move camera there as well
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 15.0f));
                    }
                }
            });
        }
    };

    @Override
    public String onGetTag() {
        return TAG;
    }
}
