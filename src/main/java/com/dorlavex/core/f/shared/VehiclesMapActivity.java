/*
 * Shows a map of live vehicle positions for the route tags passed in the launching intent, and
 * centres it on a stop read from a content provider. setupMap creates the map fragment. Once the
 * map is ready it centres on the stop and starts a refresh cycle:
 * updateVehicleLocationsThenScheduleOnce has LoadVehicleLocationsHelper fetch and draw markers,
 * its completion callback sets a one-shot alarm 15 seconds ahead, and the alarm's broadcast
 * reaches the receiver, which starts the next cycle. The receiver is registered only between
 * onResume and onPause, so an alarm that fires while the activity is paused does nothing and the
 * loop waits for onResume to restart it.
 */
package com.dorlavex.core.f.shared;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.map.LocationPermissionRequestHelper;
import com.dorlavex.core.f.shared.asynctasks.LoadVehicleLocationsHelper;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.L;

import java.util.Arrays;

public class VehiclesMapActivity extends BaseActivity implements TagListener {

    /**
     * Request code sent with the location permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int LOCATION_REQUEST = 24;
    public final String TAG = VehiclesMapActivity.class.getSimpleName();
    /**
     * The same string builds the IntentFilter in onResume and the alarm Intent in
     * scheduleOnceForUpdateVehicleLocations, so the two only meet while it stays one constant.
     */
    private static final String BROADCAST_INTENT_ACTION = "com.ralratra.vehiclesmapactivity.action";
    private String[] mRouteTags;
    private long mStopId;
    private SupportMapFragment mMapFragment;
    /**
     * Created on the first refresh and reused afterwards, so its per-vehicle marker map lasts
     * across cycles and known vehicles are moved rather than added again.
     */
    private LoadVehicleLocationsHelper loadVehicleLocations;
    private String agencyTag;

    /**
     * Continues the refresh loop when the alarm fires; the activity keeps no GoogleMap reference,
     * so the map is fetched again through getMapAsync.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.log();
            String action = intent.getAction();
            if (BROADCAST_INTENT_ACTION.equals(action)) {
                L.log("rescheduling");
                if (mMapFragment != null) {
                    mMapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            updateVehicleLocationsThenScheduleOnce(googleMap);
                        }
                    });
                } else {
                    L.log("mMapFragment was null");
                }
            }
        }
    };

    private TextView tvTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        L.log();
        super.onCreate(savedInstanceState);

        ViewGroup adViewContainer = (ViewGroup) findViewById(R.id.llAdViewContainer);
        super.initAdView(adViewContainer);
        Bundle extras = getIntent().getExtras();
        // The launching intent must carry extras, because getExtras returns null without them and
        // this line would then fail; the route tag array is read under this exact key.
        mRouteTags = extras.getStringArray("routes tag string array for vehicle map activity");
        // getLong returns 0 when the key is absent, and updateCameraOnStop skips the stop lookup
        // for ids that are not above 0.
        mStopId = extras.getLong("stopRowId");

        // A missing connection only shows a warning; map setup still goes ahead.
        if (!ConnectivityHelper.hasConnection(this)) {
            Toast.makeText(this, R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_SHORT).show();
        }

        // Every vehicle request uses the agency tag from this resource string.
        agencyTag = getResources().getString(R.string.settings_default_agency_value);

        // tvTitle is assigned in doSetContentView, so that method must already have run; for
        // routes {"5","7"} and stop 42 the text is "Routes:[5, 7]" then "Stop:42" on a second
        // line.
        tvTitle.setText("Routes:" + Arrays.toString(mRouteTags) + "\nStop:" + mStopId);


        setupMap();
    }

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume; unregistering a receiver
        // that was never registered throws.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        L.log();
        IntentFilter filter = new IntentFilter(BROADCAST_INTENT_ACTION);
        registerReceiver(receiver, filter);


        // Restarts the refresh loop after a pause, because while the receiver was unregistered the
        // alarm broadcast was lost.
        if (mMapFragment != null) {
            mMapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    updateVehicleLocationsThenScheduleOnce(googleMap);
                }
            });
        }
    }

    /**
     * Rotation and tilt gestures are switched off so the map stays flat and north-up, and zoom
     * buttons are shown.
     */
    private void setupMap() {
        L.log();
        GoogleMapOptions mapOptions = new GoogleMapOptions();
        mapOptions.rotateGesturesEnabled(false);
        mapOptions.zoomControlsEnabled(true);
        mapOptions.tiltGesturesEnabled(false);

        mMapFragment = SupportMapFragment.newInstance(mapOptions);
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                // Without permission the request goes out and the my-location layer is switched on
                // later by onRequestPermissionsResult once the user grants it.
                if (LocationPermissionRequestHelper.hasLocationPermission(VehiclesMapActivity.this)) {
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                    map.setMyLocationEnabled(true);
                } else {
                    LocationPermissionRequestHelper.requestLocationPermissionsIfNecessary(VehiclesMapActivity.this, LOCATION_REQUEST);
                }

                // Insets the map controls and camera area by 10 px on three sides and 120 px at
                // the bottom.
                map.setPadding(10, 10, 10, 120);

                // The stop marker and camera move go first, then the first vehicle refresh starts.
                updateCameraOnStop(mStopId);
                updateVehicleLocationsThenScheduleOnce(map);

            }
        });

        // The ready callback registered above fires only after this transaction puts the fragment
        // in its container.
        getSupportFragmentManager().beginTransaction().replace(R.id.vehicle_map_fragment_container, mMapFragment,
                "mapFragment").commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // An empty result array means the request was interrupted, so nothing changes.
        if (grantResults.length == 0) {
            return;
        }
        boolean isGrantAllPermissions = true;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                isGrantAllPermissions = false;
                break;
            }
        }
        // If any permission is refused nothing happens and the location layer stays off.
        if (isGrantAllPermissions) {
            switch (requestCode) {
                case LOCATION_REQUEST:
                    mMapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            googleMap.setMyLocationEnabled(true);
                            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                        }
                    });

                    break;
                default:
                    // Other request codes reach the superclass only when all permissions were
                    // granted.
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }


    /**
     * The helper keeps the GoogleMap from its first creation; the listener is replaced on every
     * call, so each run schedules at most one follow-up alarm.
     */
    private void updateVehicleLocationsThenScheduleOnce(@NonNull final GoogleMap googleMap) {
        if (loadVehicleLocations == null) {
            loadVehicleLocations = new LoadVehicleLocationsHelper(this, googleMap, agencyTag, mRouteTags);
        }

        loadVehicleLocations.setListener(new LoadVehicleLocationsHelper.OnLoadVehicleLocationHelperListener() {
            @Override
            public void onComplete() {
                VehiclesMapActivity.this.scheduleOnceForUpdateVehicleLocations();
            }
        });

        loadVehicleLocations.runnow();
    }

    /**
     * ELAPSED_REALTIME counts from boot and does not wake the device, so a sleeping device gets
     * the broadcast only when it next wakes; at elapsed time 100000 ms the alarm is due at 115000
     * ms.
     */
    private void scheduleOnceForUpdateVehicleLocations() {
        L.log();
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent();
        i.setAction(BROADCAST_INTENT_ACTION);
        // Each call builds an equal Intent with the same request code, so a new alarm replaces a
        // pending one for that PendingIntent instead of adding another.
        PendingIntent pi = PendingIntent.getBroadcast(this, 254154, i,
                PendingIntent.FLAG_ONE_SHOT);
        long delayInMillis = 15 * 1000;
        long when = SystemClock.elapsedRealtime() + delayInMillis;
        am.set(AlarmManager.ELAPSED_REALTIME, when, pi);
    }


    /**
     * Reads the stop row by appending its id to the stop URI; the projection order fixes the
     * indexes 0, 1 and 2 read below.
     */
    private void updateCameraOnStop(long stopId) {
        L.log();
        if (stopId > 0) {
            Uri uri = Uri.withAppendedPath(ContentUriHelper.getStopUri(this.getApplicationContext()),
                    String.valueOf(stopId));
            final String[] projection = {"title",
                    "lat",
                    "lon"
            };

            Cursor c = getContentResolver().query(uri, projection, null, null, null);
            // A null or empty cursor leaves the camera where it was and adds no stop marker.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                String title = c.getString(0);
                double lat = c.getDouble(1);
                double lon = c.getDouble(2);
                final LatLng coordinates = new LatLng(lat, lon);

                final BitmapDescriptor defaultMarker = BitmapDescriptorFactory
                        .fromResource(R.drawable.ic_stop);

                final MarkerOptions markerOptions = new MarkerOptions()
                        .title(title)
                        .icon(defaultMarker)
                        .position(coordinates);

                // Title and coordinates are copied out before the cursor closes, so the callback
                // can run later; it adds the stop marker and moves the camera there at zoom level
                // 14.
                mMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        Marker marker = googleMap.addMarker(markerOptions);
                        marker.setVisible(true);
                        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(coordinates, 14);
                        googleMap.moveCamera(update);
                    }
                });
                c.close();
            } else if (c != null) {
                c.close();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        L.log();
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.vehicle_map_activity, menu);
        return true;
    }

    @Override
    public String onGetTag() {
        return TAG;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        L.log(item.getItemId());
        boolean runDefault = false;
        switch (item.getItemId()) {
            // The toolbar's up button, drawn as a close icon, acts as back.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                runDefault = true;
                break;
        }
        if (runDefault) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void doSetContentView() {
        L.log();
        setContentView(R.layout.activity_vehicles_map);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.vehicle_locations));
        }
        tvTitle = (TextView) findViewById(R.id.tvTitle);
    }
}
