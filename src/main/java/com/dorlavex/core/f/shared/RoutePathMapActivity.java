/*
 * Shows one route on a map: its bounding box, its stops as markers that open the stop's schedules,
 * and vehicle locations reloaded about every 15 seconds. onCreate loads the route chosen by the
 * intent and asks for location permission. Each onResume builds a new map fragment; once its map
 * is ready a fresh LoadVehicleLocationsHelper is stored and started, the camera is fitted to the
 * route bounds, and stops are loaded in the background and added as markers on the main thread.
 * onPause clears the stored helper, which ends its reload cycle, and the markers array maps marker
 * clicks back to stop ids.
 */
package com.dorlavex.core.f.shared;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.map.LocationPermissionRequestHelper;
import com.dorlavex.core.f.shared.asynctasks.LoadVehicleLocationsHelper;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.L;

import java.util.Arrays;
import java.util.List;

public class RoutePathMapActivity extends BaseActivity implements TagListener {

  public final String TAG = RoutePathMapActivity.class.getName();
  private SupportMapFragment mMapFragment;
  private Context mContext;
  private Route mRoute;
  private TextView tvTitle;
  private Handler mHandler; // posts map updates back to the main thread
  /**
   * Volatile because the sleeping reload thread reads it while the main thread replaces it in
   * onMapReady or clears it in onPause.
   */
  private volatile LoadVehicleLocationsHelper loadVehicleLocationHelper;
  /**
   * Request code matched in onRequestPermissionsResult to enable the my-location layer once
   * granted.
   */
  private static final int LOC_REQUEST = 21;
  /**
   * Keyed by stop row id cast to int; written from handler tasks under its own lock and searched
   * on info window clicks.
   */
  private final SparseArray<Marker> markers = new SparseArray<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    L.log();
    LinearLayout adViewContainer = (LinearLayout) findViewById(R.id.llAdViewContainer);
    super.initAdView(adViewContainer);
    Intent intent = getIntent();

    // A missing extra gives route id 0, which is passed on to the route lookup unchanged.
    long routeId = intent.getLongExtra("routeId", 0);
    mContext = this;
    mHandler = new Handler();
    mRoute = Helper.getInstance().getRouteObject(mContext, routeId);
    // tvTitle is set by doSetContentView, so it must have run before this line.
    tvTitle.setText(mRoute.title);

    if (!LocationPermissionRequestHelper.hasLocationPermission(this)) {
      L.log("no permission: requesting permission");
      LocationPermissionRequestHelper.requestLocationPermissionsIfNecessary(this, LOC_REQUEST);
    }
  }

  @Override
  protected void onResume() {
    L.log();
    super.onResume();
    // Runs on every resume, so each return to the screen gets a new fragment and a new helper.
    setupMap();
    if (!ConnectivityHelper.hasConnection(this)) {
      Toast.makeText(this, R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_SHORT).show();
    }
  }

  // don't keep the helper running anymore (but later I can re-create it..)
  protected void onPause() {
    super.onPause();
    // A reload thread still sleeping from the last load now finds the field unequal to its helper
    // and stops the cycle.
    loadVehicleLocationHelper = null;
  }

  private void setupMap() {
    L.log();
    // A new fragment per call; the replace at the end of setupMap puts it in place of the previous
    // one.
    mMapFragment = SupportMapFragment.newInstance();
    L.log("nullcheck:loadVehicleLocationHelper==null???  " + String.valueOf(loadVehicleLocationHelper == null));
    mMapFragment.getMapAsync(new OnMapReadyCallback() {
      @Override
      public void onMapReady(final GoogleMap map) {
        L.log();
        String agencyTag = getString(R.string.settings_default_agency_value);
        final LoadVehicleLocationsHelper helper = new LoadVehicleLocationsHelper(RoutePathMapActivity.this,
            map, agencyTag, new String[]{mRoute.tag});
        // The local copy lets each reload thread compare against the helper it was scheduled for,
        // not whatever the field holds later.
        loadVehicleLocationHelper = helper;
        loadVehicleLocationHelper.setListener(new LoadVehicleLocationsHelper.OnLoadVehicleLocationHelperListener() {
          @Override
          public void onComplete() {
            // After each load, waits 15 s on a new thread and reloads, so the interval is 15 s
            // plus load time. A helper replaced or cleared meanwhile is not reloaded.
            new Thread(new Runnable() {
              @Override
              public void run() {
                try {
                  Thread.sleep(15000);
                  if (loadVehicleLocationHelper == helper) {
                    helper.runnow();
                  }
                } catch (InterruptedException e) {
                  e.printStackTrace();
                }
              }
            }).start();
          }
        });
        // The first load runs at once; later loads come from onComplete.
        loadVehicleLocationHelper.runnow();

        // set the padding
        map.setPadding(120, 10, 10, 120);

        // The location layer is enabled only with permission; otherwise it waits for
        // onRequestPermissionsResult.
        if (LocationPermissionRequestHelper.hasLocationPermission(RoutePathMapActivity.this)) {
          L.log("setMyLocationButtonEnabled to true");
          map.getUiSettings().setMyLocationButtonEnabled(true);
          map.setMyLocationEnabled(true);
        }
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);

        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        // Clicks on a stop marker's info window open that stop's schedules.
        map.setOnInfoWindowClickListener(onInfoWindowClickListener);

        LatLng northeast = new LatLng(mRoute.latMax, mRoute.lonMax);
        LatLng southwest = new LatLng(mRoute.latMin, mRoute.lonMin);
        LatLngBounds bounds = LatLngBounds.builder()
            .include(southwest)
            .include(northeast)
            .build();
        // Using the full display size lets the camera move before the map view has been laid out;
        // with padding 0 the route box fills the screen.
        int w = mContext.getResources().getDisplayMetrics().widthPixels;
        int h = mContext.getResources().getDisplayMetrics().heightPixels;
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, 0));

        // now load the stops for this route
        Helper.getInstance().getStopsForRouteInBackgroundThread(mContext, mRoute._id, new OnStopsLoadListener() {
          @Override
          public void onFinish(List<Stop> stops) {
            // One icon is shared by every stop marker.
            final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_bus_stop_marker);
            for (final Stop stop : stops) {

              // Markers are added in a posted task because the stops callback may run off the main
              // thread and map calls belong there.
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String messageSnippet = mContext.getString(R.string.tap_here_for_schedules);
                    Marker marker = map.addMarker(new MarkerOptions().title(stop.title)
                        .snippet(messageSnippet)
                        .icon(icon).position(new LatLng(stop.lat, stop.lon)));
                    synchronized (markers) {
                      // A later stop with the same int id replaces the earlier marker entry.
                      markers.put((int) stop._id, marker);
                    }
                }
              });
            }
          }
        });
      }
    });

    getSupportFragmentManager().beginTransaction()
        .replace(R.id.vehicle_map_fragment_container, mMapFragment, SupportMapFragment.class.getSimpleName()).commit();
  }

  private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
    @Override
    public void onInfoWindowClick(Marker marker) {
      L.log();
      // Stays 0 when no stored marker matches, so the check below opens nothing.
      int stopRowId = 0;
      int size = markers.size();
      for (int i = 0; i < size; i++) {
        Marker m = markers.valueAt(i);
        if (m != null) {
          L.log("get " + m.getId() + " == " + marker.getId());
          // Markers are matched by their map id string since the clicked marker is compared with
          // stored ones by id.
          if (m.getId() != null && m.getId().equals(marker.getId())) {
            int index = markers.indexOfValue(m);
            stopRowId = markers.keyAt(index);
          }
        }
      }
      L.log("stop id is " + stopRowId + " routeId:" + mRoute._id);
      // Only a positive row id opens the stop detail screen.
      if (stopRowId > 0) {
        IntentHelper.startStopDetailActivity(mContext, stopRowId);
      }
    }
  };

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    L.log();
    super.onCreateOptionsMenu(menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    L.log();
    boolean result;
    // The toolbar's up button (the close icon) acts as back.
    if (item.getItemId() == android.R.id.home) {
      super.onBackPressed();
      result = true;
    } else {
      result = super.onOptionsItemSelected(item);
    }
    return result;
  }

  @Override
  public void doSetContentView() {
    L.log();
    setContentView(R.layout.activity_route_path_map);
    setTitle(getString(R.string.settings_default_agency_value_readable));
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    ActionBar supportActionBar = getSupportActionBar();
    if (supportActionBar != null) {
      supportActionBar.setHomeButtonEnabled(true);
      supportActionBar.setDisplayHomeAsUpEnabled(true);
      supportActionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
       supportActionBar.setTitle(getString(R.string.route_path));
    }
    // Looked up here so onCreate can set the route title right after the content view exists.
    tvTitle = (TextView) findViewById(R.id.tvTitle);
  }

  @Override
  public String onGetTag() {
    return TAG;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         @NonNull String[] permissions,
                                         @NonNull int[] grantResults) {
    L.log(Arrays.toString(permissions) + " -- " + Arrays.toString(grantResults));

    // If request is cancelled, the result arrays are empty.
    if (grantResults.length == 0) {
      return;
    }
    // only continue if all results are granted
    for (int grantResult : grantResults) {
      if (grantResult != PackageManager.PERMISSION_GRANTED) {
        return;
      }
    }
    switch (requestCode) {
      case LOC_REQUEST:
        // Uses the fragment from the latest setupMap, so the layer is enabled on the map currently
        // shown.
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
          @Override
          public void onMapReady(GoogleMap googleMap) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.setMyLocationEnabled(true);
          }
        });
        break;
    }
  }

}
