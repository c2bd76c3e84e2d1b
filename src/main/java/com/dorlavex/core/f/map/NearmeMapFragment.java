/*
 * Shows transit stops on a Google map around the camera, adding a marker and a red route label for
 * each stop in view once zoom reaches 15, and removing them when they leave the view or zoom drops
 * below 15. onResume restores the camera from preferences, or else from the last fix or the
 * default city, then configures the map and loads markers; every later camera change loads them
 * again. A GoogleApiClient with the location API supplies the last known location and, while the
 * Track me menu item is checked, location updates that recenter the camera. Tapping a stop marker
 * flashes a gray copy and opens a dialog for that stop's _id. The markers and routeLabels arrays,
 * both keyed by _id, are the state shared by loading, removal and clicks.
 */
package com.dorlavex.core.f.map;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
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

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorlavex.core.ActionBarCallback;
import com.dorlavex.core.DrawerAdapterSelectionCallback;
import com.dorlavex.core.MyApplication;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.OnStopsLoadListener;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.BitmapHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Map fragment that also answers the GoogleApiClient connection callbacks and supplies its tag
 * through TagListener.
 */
public class NearmeMapFragment extends SupportMapFragment implements TagListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final int CONNECTION_ERROR_DIALOG_REQUEST = 12;
    /**
     * Request code handed to startResolutionForResult when Play services reports a resolvable
     * connection failure.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 158;
    /**
     * Permission request codes that tell onRequestPermissionsResult which action asked: the Track
     * me menu item, the connect in onActivityCreated, or the map's my-location button.
     */
    private static final int LOCATION_REQUEST__WHEN_MENU_ITEM_UPDATE_MYLOCATION_CLICKED = 124;
    private static final int LOCATION_REQUEST_ON_CONNECTED = 123;
    private static final int LOCATION_REQUEST__WHEN_MAP_LOCATION_BUTTON_CLICK = 122;
    /**
     * Ids of the two menu items added in code; onOptionsItemSelected compares the selected item's
     * id against them.
     */
    private static final int MAP_TOGGLE_TRAFFIC = 15642;
    private static final int MAP_TOGGLE_MAP_TYPE = 95541;
    /**
     * Returned by onGetTag.
     */
    private static final String TAG = "NearmeMapFragment::";

    private ActionBarCallback actionbarCallback;
    /**
     * Created lazily on the first station-style or plain stop marker and then reused for every
     * later marker of that kind.
     */
    private BitmapDescriptor mBusStationIcon;
    private BitmapDescriptor mBusStopIcon;
    /**
     * Latest camera position, written by the camera change listener and saved to preferences in
     * onPause; it stays null until the first camera change, and while it is null nothing is saved.
     */
    private CameraPosition mCameraPosition;
    /**
     * Activity context set in onActivityCreated; getSavedCameraPosition reads preferences and
     * default-city strings through it.
     */
    private Context mContext;
    private DrawerAdapterSelectionCallback drawerAdapterCallback;
    /**
     * Built and connected in onActivityCreated, connected again on each onResume and disconnected
     * in onPause.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Last fused location, read in onConnected only when permission is held;
     * getSavedCameraPosition uses it only when no zoom has been saved.
     */
    private Location mLastLocation;
    /**
     * The request of Track me while it is checked; onConnected asks for its updates again.
     */
    private LocationRequest trackMeRequest;
    /**
     * Maps a stop's _id, cast to int, to its marker on the map; removals and puts run inside
     * synchronized(markers).
     */
    private final SparseArray<Marker> markers = new SparseArray<>();
    /**
     * Maps a stop's _id to its route label, kept and removed with the stop's marker.
     */
    private final SparseArray<GroundOverlay> routeLabels = new SparseArray<>();
    /**
     * Bound to the looper of the thread that creates the fragment; stop-loader callbacks and the
     * Timer in animateMarker post their map edits through it.
     */
    private final Handler handler = new Handler();
    /**
     * Each fix moves the camera straight to the user at zoom 15, with no animation; that camera
     * change then triggers loadStopsMarkers through the listener set in setUpMap.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            L.log();
            final LatLng userPosition = new LatLng(location.getLatitude(), location.getLongitude());
            NearmeMapFragment.this.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(userPosition, 15));
                }
            });
        }
    };

    public NearmeMapFragment() {
    }

    /**
     * Attaches an empty arguments bundle, so the fragment carries no parameters.
     */
    public static NearmeMapFragment newInstance() {
        NearmeMapFragment fragment = new NearmeMapFragment();
        Bundle args = new Bundle();
       fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The context is captured here rather than in onCreate, and onResume relies on it being
        // set by then.
        this.mContext = getActivity();
        this.mGoogleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
        // Asks for location permission if it is missing, then connects without waiting for the
        // answer; if the connection completes first, onConnected skips the last location and the
        // my-location layer.
        LocationPermissionRequestHelper.requestLocationPermissionsIfNecessary(this, LOCATION_REQUEST_ON_CONNECTED);
        this.mGoogleApiClient.connect();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.log();
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below are never called.
        setHasOptionsMenu(true);
        // The host activity is used for drawer selection and the action bar title only if it
        // implements these callbacks; otherwise the fields stay null and onResume skips those
        // calls.
        if (getActivity() instanceof DrawerAdapterSelectionCallback) {
            this.drawerAdapterCallback = (DrawerAdapterSelectionCallback) getActivity();
        }
        if (getActivity() instanceof ActionBarCallback) {
            this.actionbarCallback = (ActionBarCallback) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.log();
        // Logs entry to the screen, and warns when offline while still returning the map view.
        FirebaseAnalytics.getInstance(getContext()).logEvent("nearme_entered",null);

        if (!ConnectivityHelper.hasConnection(getActivity())) {
            Toast.makeText(getActivity(), R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_LONG).show();
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Starts the resolution Play services offers. If there is none, or sending its intent fails,
     * it shows a toast and finishes the host activity.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        boolean problemSolved = false;
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
                problemSolved = true;
            } catch (IntentSender.SendIntentException e) {
                L.log("NearmeMapFragment:: Exception trying to startResolutionForResult()" + e);
            }
        }
        if (!problemSolved) {
            Toast.makeText(getActivity(), "Connection failed to Google play services", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }
    }

    /**
     * Reads the last location, which may be null if the provider has no fix, and turns on the
     * my-location layer and button once the map is ready. If Track me is checked, its updates are
     * registered again here because the disconnect in onPause drops them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        L.log();
        if (LocationPermissionRequestHelper.hasLocationPermission(getActivity())) {
            this.mLastLocation = LocationServices.FusedLocationApi.getLastLocation(this.mGoogleApiClient);
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
            });
        }
        if (this.trackMeRequest != null) {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, this.trackMeRequest, this.locationListener);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.log();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        L.log();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Latitude and longitude are stored as strings because SharedPreferences has no double type,
     * and zoom is stored as a float. commit writes synchronously before the client disconnects.
     */
    @Override
    public void onPause() {
        L.log();
        if (this.mCameraPosition != null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
            double latitude = this.mCameraPosition.target.latitude;
            double longitude = this.mCameraPosition.target.longitude;
            float zoom = this.mCameraPosition.zoom;
            editor.putString("last_camera_pos_latitude", String.valueOf(latitude));
            editor.putString("last_camera_pos_longitude", String.valueOf(longitude));
            editor.putFloat("last_camera_pos_zoom", zoom);
            editor.commit();
        }
        this.mGoogleApiClient.disconnect();
        super.onPause();
    }

    /**
     * Reconnects the client and rebuilds the map state each time the fragment returns to the
     * foreground. The saved camera is computed before setUpMap so the map opens where it was left.
     * Because connect is asynchronous, mLastLocation here still holds whatever an earlier
     * connection stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        L.log();
        this.mGoogleApiClient.connect();
        setHasOptionsMenu(true);
        final CameraPosition savedCameraPosition = getSavedCameraPosition();
        setUpMap(savedCameraPosition);
        loadStopsMarkers();
        if (this.drawerAdapterCallback != null) {
            this.drawerAdapterCallback.setDrawerItemSelection(R.id.navigation_item_near_me);
        }
        if (this.actionbarCallback != null) {
            this.actionbarCallback.setActionBarTitle(getString(R.string.title_near_me));
        }

        ((MyApplication) getActivity().getApplication()).setScreenName(getClass().getSimpleName());
    }

    /**
     * Builds the start camera. A saved zoom of, say, 16.5 with saved strings "10.5" and "20.25"
     * gives target (10.5, 20.25) at zoom 16.5. With no saved zoom (default -1) it uses the last
     * fix, or the default city, at zoom 15. It returns null if a saved coordinate fails to parse,
     * and setUpMap then leaves the camera alone. It also shows the zoom hint toast when a
     * connection is present.
     */
    private CameraPosition getSavedCameraPosition() {
        CameraPosition cameraPosition = null;
        if (ConnectivityHelper.hasConnection(getActivity())) {
            Toast.makeText(this.mContext, "Zoom in to see the Stops", Toast.LENGTH_SHORT).show();
        }
        float zoom = PreferenceManager.getDefaultSharedPreferences(this.mContext).getFloat("last_camera_pos_zoom", -1.0f);
        L.log("saved zoom" + zoom);
        String defaultCityLatString = this.mContext.getResources().getString(R.string.default_city_lat_n);
        String defaultCityLonString = this.mContext.getResources().getString(R.string.default_city_lon_w);
        LatLng latLng = new LatLng(Double.valueOf(defaultCityLatString), Double.valueOf(defaultCityLonString));
        // A negative zoom can only be the -1 default, since map zooms are never negative, so this
        // branch means no camera has been saved yet.
        if (zoom < 0.0f) {
            if (this.mLastLocation != null) {
                latLng = new LatLng(this.mLastLocation.getLatitude(), this.mLastLocation.getLongitude());
                cameraPosition = new CameraPosition(latLng, 15.0f, 0.0f, 0.0f);
            } else {
                try {
                    cameraPosition = new CameraPosition(latLng, 15.0f, 0.0f, 0.0f);
                } catch (Exception e) {
                    L.log("Exception:" + e.getMessage());
                }
            }
        } else {
            try {
                String latString = PreferenceManager.getDefaultSharedPreferences(this.mContext).getString("last_camera_pos_latitude", null);
                String lonString = PreferenceManager.getDefaultSharedPreferences(this.mContext).getString("last_camera_pos_longitude", null);
                // If either coordinate string is missing, the saved zoom is kept but the default
                // city becomes the target.
                if (latString == null || lonString == null) {
                    cameraPosition = new CameraPosition(latLng, zoom, 0.0f, 0.0f);
                } else {
                    double lat;
                    double lon;
                    if (latString != null) {
                        lat = Double.valueOf(latString);
                    } else {
                        lat = 0.0d;
                    }
                    if (lonString != null) {
                        lon = Double.valueOf(lonString);
                    } else {
                        lon = 0.0d;
                    }
                    cameraPosition = new CameraPosition(new LatLng(lat, lon), zoom, 0.0f, 0.0f);
                }
            } catch (NumberFormatException e) {
                L.log("NumberFormatException");
            }
        }
        return cameraPosition;
    }

    /**
     * Returns a new ARGB_8888 bitmap of the same size, drawn through a color matrix with
     * saturation 0 so every pixel becomes gray; the source bitmap is only read.
     */
    private Bitmap toGrayscale(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        Bitmap grayscaleBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grayscaleBitmap);
        Paint paint = new Paint();
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0.0f);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(bitmap, 0.0f, 0.0f, paint);
        return grayscaleBitmap;
    }

    /**
     * Applies UI settings and listeners once the map is ready, and moves the camera only when a
     * position with a non-negative zoom is given.
     */
    private void setUpMap(final CameraPosition cameraPosition) {
        L.log();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Insets the controls and the effective camera center by 10 px on the left, top
                // and right and by 100 px at the bottom.
                googleMap.setPadding(10, 10, 10, 100);
                googleMap.setOnMarkerClickListener(new MyOnMarkerClickListener(googleMap));
                if (LocationPermissionRequestHelper.hasLocationPermission(NearmeMapFragment.this.getActivity())) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
                googleMap.getUiSettings().setAllGesturesEnabled(true);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                googleMap.getUiSettings().setZoomGesturesEnabled(true);
                googleMap.getUiSettings().setTiltGesturesEnabled(true);
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                if (cameraPosition != null && cameraPosition.zoom >= 0.0f) {
                    googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                // Every pan or zoom records the new position for onPause and reloads the markers
                // for the new viewport.
                googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                    @Override
                    public void onCameraChange(CameraPosition cameraPosition) {
                        L.log();
                        mCameraPosition = cameraPosition;
                        loadStopsMarkers();
                    }
                });
                // Returning true consumes the click, so the map does not center on the user. The
                // click is consumed when permission is missing, in which case it is requested, or
                // when location services are off, in which case a dialog is shown. Otherwise it
                // returns false and the map's default centering runs.
                googleMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                    @Override
                    public boolean onMyLocationButtonClick() {
                        L.log();
                        boolean isClicked = false;
                        if (!LocationPermissionRequestHelper.hasLocationPermission(NearmeMapFragment.this.getActivity())) {
                            LocationPermissionRequestHelper.requestLocationPermissionsIfNecessary(NearmeMapFragment.this, LOCATION_REQUEST__WHEN_MAP_LOCATION_BUTTON_CLICK);
                            isClicked = true;
                        } else {
                            boolean isLocationOn = ConnectivityHelper.isLocationOn(NearmeMapFragment.this.mContext);
                            L.log(isLocationOn);
                            if (!isLocationOn) {
                                ConnectivityHelper.showGpsWifiDialog(NearmeMapFragment.this.getActivity());
                                isClicked = true;
                            }
                        }
                        return isClicked;
                    }
                });
            }
        });
    }

    /**
     * Markers show only from zoom 15 upward; for example, 14.9 hides them all and 15.0 shows them.
     */
    private boolean shouldShowMarkers(GoogleMap googleMap) {
        return googleMap.getCameraPosition().zoom >= 15.0d;
    }

    /**
     * Below zoom 15 it clears every marker and label. At zoom 15 or more it drops those outside
     * the visible bounds, then asks for the stops inside the bounds and adds markers for new ones
     * through handler. It is called from onResume and from each camera change, so loads can
     * overlap.
     */
    private void loadStopsMarkers() {
        L.log();
        getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final GoogleMap googleMap) {

                if (!NearmeMapFragment.this.shouldShowMarkers(googleMap)) {
                    int size = NearmeMapFragment.this.markers.size();

                    //removing all markers. as we are below the shouldShowMarkers zoom level.
                    for (int index = 0; index < size; index++) {
                        Marker marker = NearmeMapFragment.this.markers.valueAt(index);
                        if (marker != null) {
                            marker.remove();
                        }
                    }
                    for (int index = 0; index < routeLabels.size(); index++) {
                        routeLabels.valueAt(index).remove();
                    }
                    // Clearing only after the loop keeps the indexes valid while valueAt is
                    // walked.
                    routeLabels.clear();
                    synchronized (NearmeMapFragment.this.markers) {
                        markers.clear();
                    }
                } else {
                    Projection projection = googleMap.getProjection();
                    VisibleRegion viewport = projection.getVisibleRegion();
                    // Bounds of the visible region; both the pruning below and the stop query use
                    // them.
                    final LatLngBounds bounds = viewport.latLngBounds;

                    int size = markers.size();

                    // removing markers that are outside viewport; walking backwards so removals don't shift unvisited entries
                    for (int index = size - 1; index >= 0; index--) {
                        Marker marker = markers.valueAt(index);
                        if (marker != null && !bounds.contains(marker.getPosition())) {
                            marker.remove();
                            // The label shares the marker's _id key, so both are removed from the
                            // map and from their arrays together.
                            routeLabels.get(markers.keyAt(index)).remove();
                            routeLabels.remove(markers.keyAt(index));
                            synchronized (markers) {
                                markers.removeAt(index);
                            }
                        }
                    }
                    // loading markers which are inside viewport
                    Helper.getInstance().getStopsInAreaInBackgroundThread(mContext, bounds, new OnStopsLoadListener() {
                        @Override
                        public void onFinish(List<Stop> stops) {
                            for (final Stop stop : stops) {
                                // A stop is skipped if its _id is already a key in markers or if
                                // it has no tag. The check runs before the post, and again in it.
                                if (!isStopAlreadyInMarkerArray(stop) && stop.tag != null) {
                                    LatLng position = new LatLng(stop.lat, stop.lon);
                                    final MarkerOptions markerOptions = new MarkerOptions().position(position);
                                    // Titles containing " station" or " center", with the leading
                                    // space, get the station icon; "Main St Station" matches, but
                                    // "Station St" does not because the word starts the title.
                                    if (stop.title.toLowerCase(Locale.US).contains(" station")
                                            || stop.title.toLowerCase(Locale.US).contains(" center")) {
                                        if (NearmeMapFragment.this.mBusStationIcon == null) {
                                            NearmeMapFragment.this.mBusStationIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_station_marker);
                                        }
                                        markerOptions.title(stop.title).icon(NearmeMapFragment.this.mBusStationIcon);
                                    } else {
                                        if (NearmeMapFragment.this.mBusStopIcon == null) {
                                            NearmeMapFragment.this.mBusStopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop_marker);
                                        }
                                        markerOptions.title(stop.title).icon(NearmeMapFragment.this.mBusStopIcon);
                                    }
                                    // The marker and label are added through handler so the map is
                                    // changed on its looper, not on the thread delivering
                                    // onFinish.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An overlapping load may have added this stop since
                                            // the check above.
                                            if (isStopAlreadyInMarkerArray(stop)) {
                                                return;
                                            }
                                            Marker marker = googleMap.addMarker(markerOptions);
                                            // Centers the icon on the stop's coordinates instead
                                            // of the default bottom-middle point.
                                            marker.setAnchor(0.5f, 0.5f);
                                            marker.setVisible(true);
                                            synchronized (markers) {
                                                markers.put((int) stop._id, marker);
                                            }

                                            // Renders the stop's routesCsv text in red at size 20
                                            // as the image for a ground overlay.
                                            Bitmap bm = BitmapHelper.getBitmapFromText(stop.routesCsv,20f,Color.RED);
                                            GroundOverlayOptions routeLabelOptions = new GroundOverlayOptions();
                                            routeLabelOptions.image(BitmapDescriptorFactory.fromBitmap(bm));

                                            // Moves the label 0.00005 degrees south, roughly 5.6
                                            // m, so it sits just below the marker.
                                            double lat = stop.lat-0.00005d;
                                            LatLng labelPosition = new LatLng(lat, stop.lon);
                                            // The overlay's width in meters is 1.3 times the
                                            // character count, and its height follows the bitmap's
                                            // aspect; "12,34" has 5 characters, so it is 6.5 m
                                            // wide.
                                            routeLabelOptions.position(labelPosition, stop.routesCsv.length()*1.3f);
                                            routeLabels.put((int) stop._id, googleMap.addGroundOverlay(routeLabelOptions));
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Scans the keys in a linear pass and compares each int key with the stop's _id under numeric
     * promotion; it returns false for an empty array.
     */
    private boolean isStopAlreadyInMarkerArray(Stop stop) {
        int size = this.markers.size();
        for (int i = 0; i < size; i++) {
            int stopRowId = this.markers.keyAt(i);
            if (stopRowId == stop._id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the traffic and map type items in code, in order 0 and 1, and inflates the Track me
     * checkbox from a menu resource.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        L.log();
        menu.add(0, MAP_TOGGLE_TRAFFIC, 0, R.string.menu_title_show_traffic);
        menu.add(0, MAP_TOGGLE_MAP_TYPE, 1, R.string.menu_title_toggle_maptype);
        menuInflater.inflate(R.menu.track_me_check_box, menu);
    }

    /**
     * Handles the three menu actions and returns false in every case.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        L.log();
        int itemId = menuItem.getItemId();
        if (itemId == MAP_TOGGLE_TRAFFIC) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // The title always names the next action, so it reads hide traffic while
                    // traffic is shown.
                    if (googleMap.isTrafficEnabled()) {
                        menuItem.setTitle(R.string.menu_title_show_traffic);
                        googleMap.setTrafficEnabled(false);
                    } else {
                        menuItem.setTitle(R.string.menu_title_hide_traffic);
                        googleMap.setTrafficEnabled(true);
                    }
                }
            });
        } else if (itemId == MAP_TOGGLE_MAP_TYPE) {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Any type other than hybrid, including satellite or terrain, switches to
                    // hybrid.
                    if (googleMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID) {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    } else {
                        googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    }
                }
            });
        } else if (itemId == R.id.checkbox_showposition && menuItem.isCheckable()) {
            // Unchecking stops the updates and clears trackMeRequest, but only when permission and
            // the client are present; otherwise the item stays checked.
            if (menuItem.isChecked()) {
                if (LocationPermissionRequestHelper.hasLocationPermission(getActivity()) && this.mGoogleApiClient != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this.locationListener);
                    menuItem.setChecked(false);
                    this.trackMeRequest = null;
                }
            } else if (LocationPermissionRequestHelper.hasLocationPermission(getActivity())) {
                L.log("isLocationPermissionGranted = true setting location update request");
                menuItem.setChecked(true);
                // Updates every 7 s, no faster than every 3 s, with high accuracy, and only after
                // moving at least 10 m. The request is stored so onConnected can register it again
                // after a reconnect.
                LocationRequest request = LocationRequest.create();
                request.setInterval(7000);
                request.setFastestInterval(3000);
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setSmallestDisplacement(10.0f);
                LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, request, this.locationListener);
                this.trackMeRequest = request;
            } else {
                // Only the permission is requested here; the item stays unchecked, and the result
                // handler does not start tracking.
                LocationPermissionRequestHelper.requestLocationPermissionsIfNecessary(this, LOCATION_REQUEST__WHEN_MENU_ITEM_UPDATE_MYLOCATION_CLICKED);
            }
        }
        return false;
    }

    @Override
    public String onGetTag() {
        return TAG;
    }

    /**
     * An empty result, which arrives when the request is cancelled, returns early, and so does any
     * denial. When every permission is granted, it turns on the my-location layer and button. The
     * fragment's own three codes end there; any other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        L.log(Arrays.toString(permissions) + " -- " + Arrays.toString(grantResults));

        if (grantResults.length == 0) {
            return;//no permission granted, return, don't do anything
        }
        boolean permissionsNotGranted = false;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted = true;
                break;
            }
        }

        if (permissionsNotGranted) {
            return;
        } else {
            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                }
            });
        }

        switch (requestCode) {
            case LOCATION_REQUEST__WHEN_MAP_LOCATION_BUTTON_CLICK:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case LOCATION_REQUEST_ON_CONNECTED:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            case LOCATION_REQUEST__WHEN_MENU_ITEM_UPDATE_MYLOCATION_CLICKED:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            default:
                // Case where you have other permissions
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Flashes a gray marker over the tapped marker, finds the stop whose marker has the same id,
     * and opens a stop dialog for that _id. It returns true, so the map's own click handling does
     * not run.
     */
    class MyOnMarkerClickListener implements GoogleMap.OnMarkerClickListener {

        private final GoogleMap map;

        public MyOnMarkerClickListener(GoogleMap googleMap) {
            this.map = googleMap;
        }

        @Override
        public boolean onMarkerClick(Marker selectedMarker) {
            L.log();

            // A value of -1 means the tapped marker is not a stop marker, for example the gray
            // flash marker; in that case the flash is shown but no dialog opens.
            int selectedRowId = -1;
            animateMarker(selectedMarker);
            int size = markers.size();
            for (int i = 0; i < size; i++) {
                Marker marker = markers.valueAt(i);
                if (marker != null) {
                    L.log(marker.getId()+" equals selected marker:"+selectedMarker.getId());
                    // Markers are matched by their id strings.
                    if (marker.getId().equals(selectedMarker.getId())) {
                        //stop found which was clicked.
                        selectedRowId = markers.keyAt(i);
                        break;
                    }
                }
            }
            L.log("selectedRowId:"+selectedRowId);
            if (selectedRowId != -1) {
                // Any dialog already open under the dialog tag is removed in its own transaction
                // before the new one is shown.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag(NearmeMarkerDialogFragment.TAG);
                if (prev != null) {
                    ft.remove(prev);
                    ft.commit();
                }
                DialogFragment stopDialogFragment = NearmeMarkerDialogFragment.newInstance(selectedRowId);
                stopDialogFragment.show(getFragmentManager(), NearmeMarkerDialogFragment.TAG);
            }
            return true;
        }

        /**
         * Blinks the marker by animating its alpha visible/gone/visible/gone/visible over 500 ms.
         *
         * @param marker
         */
        private void blinkMarker(final Marker marker) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(marker, "alpha", new float[]{1.0f, 0.0f, 1.0f, 0.0f, 1.0f});
            animator.setDuration(500L);
            animator.start();
        }

        /**
         * Gray copy of the bus stop icon, built on the first click and reused for every later one.
         */
        Bitmap grayscale;
        /**
         * Briefly shows a grayscale bus stop marker over the given marker's position
         * and removes it again after 200 ms.
         *
         * @param marker
         */
        private void animateMarker(Marker marker) {

            if (grayscale == null) {
                Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.ic_bus_stop_marker);
                grayscale = toGrayscale(bg);
            }

            final MarkerOptions markerOptions = new MarkerOptions().position(marker.getPosition());
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(grayscale));

            getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    final Marker newMarker = googleMap.addMarker(markerOptions);
                    // With an anchor of 0.55 instead of 0.5, the gray image sits 5% of its size up
                    // and left of the stop marker.
                    newMarker.setAnchor(0.55f, 0.55f);

                    // After 200 ms the Timer thread posts the removal to handler, so the map is
                    // changed on its looper, and then cancels the Timer so its thread ends after
                    // this single task.
                    final Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    newMarker.setVisible(false);
                                    newMarker.remove();
                                }
                            });
                            t.cancel();
                        }
                    }, 200);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            newMarker.setVisible(true);
                        }
                    });
                }
            });
        }
    }

}
