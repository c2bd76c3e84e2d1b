/*
 * Map screen for picking a bus stop: it draws stops from the stop content provider as markers and
 * returns the tapped stop's id to the caller. onResume connects the location client, and
 * onConnected calls setUpMap, which centres the camera on the last known location and installs the
 * camera and info-window listeners. Every camera change calls putmarkers, which keeps
 * markersHashMap, keyed by stop _id, in step with the visible region. Tapping a marker's info
 * window sets RESULT_OK with an int extra "stopId" and finishes; onPause clears all markers and
 * disconnects.
 */
package com.dorlavex.transitbus.reminder.hotspot;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.HashMap;
import java.util.Iterator;

@SuppressLint("ValidFragment")
public class ChooseHotstopActivity extends Activity implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    // Global constants

    private final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 0x9E;
    private final static int CONNECTION_ERROR_DIALOG_REQUEST = 12;

    /**
     * Created in onCreate with this activity as both callbacks, connected in onResume and
     * disconnected in onPause, so setUpMap runs again after each resume.
     */
    private LocationClient mLocationClient;
    private MapView mapView;

    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, Marker> markersHashMap = new HashMap<Integer, Marker>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLocationClient = new LocationClient(this, this, this);
        setContentView(R.layout.choose_hotstop_activity);
        mapView = (MapView) findViewById(R.id.hot_stop_map);

        // Initializes the maps library before CameraUpdateFactory and BitmapDescriptorFactory are
        // used in setUpMap and putmarkers.
        MapsInitializer.initialize(this);
        // MapView needs its host's lifecycle calls forwarded, so onCreate, onResume, onPause and
        // onDestroy are passed on to it.
        mapView.onCreate(savedInstanceState);
    }

    private void setUpMap() {

        L.log();

        GoogleMap googleMap = mapView.getMap();
        if (googleMap != null) {

            googleMap.setMyLocationEnabled(true);
            googleMap.setTrafficEnabled(true);

            Location lastLocation = mLocationClient.getLastLocation();
            // Without a location fix yet, the camera stays where it is.
            if (lastLocation != null) {
                LatLng lastLocationLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());

                // Zoom 15 is also the lowest level at which putmarkers draws stops, so this first
                // view shows markers.
                float zoomLevel = 15.0F;
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(lastLocationLatLng, zoomLevel);
                googleMap.moveCamera(cameraUpdate);
            }

            googleMap.setOnCameraChangeListener(mapCameraChangeListener);

            // Place the stop markers in the visible region.
            putmarkers();

            googleMap.setOnInfoWindowClickListener(onInfoWindowClickListener);

        }
    }

    private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

        @Override
        public void onInfoWindowClick(Marker marker) {
            L.log();
            // Only markers held in markersHashMap are stop markers, so taps on any other info
            // window are ignored.
            if (markersHashMap.containsValue(marker)) {
                int stopId = getStopIdForMarker(marker);

                Intent data = new Intent();
                // The caller reads the chosen stop from the int extra "stopId".
                data.putExtra("stopId", stopId);
                setResult(Activity.RESULT_OK, data);
                finish();

            }
        }

        private int getStopIdForMarker(Marker marker) {
            int id = 0;

            // Matches by marker id; if several entries match, the last one seen wins.
            for (int stopId : markersHashMap.keySet()) {
                Marker m = markersHashMap.get(stopId);
                if (marker.getId().equals(m.getId())) {
                    id = stopId;
                }
            }

            // With no match the id stays 0, a stack trace is printed and 0 is returned.
            if (id == 0) {
                try {
                    throw new Exception("selected marker not found in hashmap");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return id;
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // The markers are taken off the map too, so the next putmarkers call adds every stop in
        // view again.
        for (Marker marker : markersHashMap.values()) {
            marker.remove();
        }
        markersHashMap.clear();
        if (mLocationClient.isConnected()) {
            mLocationClient.disconnect();
        }
    }

    @Override
    public void onResume() {
        L.log();

        super.onResume();
        mapView.onResume();
        // Connecting leads to onConnected and setUpMap; failures go to onConnectionFailed.
        mLocationClient.connect();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    private GoogleMap.OnCameraChangeListener mapCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cp) {

            L.log();

            putmarkers();
        }
    };

    private boolean isPositionInMarkerList(LatLng latLng) {
        // Two positions match when both latitude and longitude differ by less than epsilon
        // degrees; e.g. latitudes 25.033000 and 25.033006 differ by 0.000006, so they count as the
        // same place if the longitudes are equally close.
        final double epsilon = 0.000010; // about 1 meter
        boolean foundPos = false;
        for (Marker m : markersHashMap.values()) {
            LatLng comparePos = m.getPosition();
            final double currentLatDiffAbs = Math.abs(comparePos.latitude - latLng.latitude);
            final double currentLngDiffAbs = Math.abs(comparePos.longitude - latLng.longitude);
            if (currentLatDiffAbs < epsilon && currentLngDiffAbs < epsilon) {
                foundPos = true;
                break;
            }
        }

        return foundPos;

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        L.log();

        // A resolvable failure opens the Google Play services resolution screen with
        // CONNECTION_FAILURE_RESOLUTION_REQUEST as its request code; otherwise an error dialog for
        // the error code is shown.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                // There was an error with the resolution intent.
                e.printStackTrace();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    private void showErrorDialog(int error) {

        L.log();

        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(error, this, CONNECTION_ERROR_DIALOG_REQUEST);

        errorDialog.show();

    }

    @Override
    public void onConnected(Bundle connectionHint) {

        L.log();
        // setUpMap needs the connection for getLastLocation, so it waits for this callback instead
        // of running in onCreate.
        setUpMap();

    }

    @Override
    public void onDisconnected() {
        L.log();

    }

    private void putmarkers() {
        /*
         * Plot the bus stop markers on the map
         */

        L.log();

        GoogleMap googleMap = mapView.getMap();
        // Below zoom level 15 no stop markers are shown.
        if (googleMap != null && googleMap.getCameraPosition().zoom < 15) {
            for (Marker marker : markersHashMap.values()) {
                marker.remove();
            }
            markersHashMap.clear();
            return;
        }

        Projection proj = googleMap.getProjection();
        VisibleRegion region = proj.getVisibleRegion();
        LatLngBounds bounds = region.latLngBounds;

        // Markers that have left the visible bounds are dropped from both the map and
        // markersHashMap through the iterator, so the collection is not changed behind the loop.
        Iterator<Marker> ite = markersHashMap.values().iterator();
        while (ite.hasNext()) {
            Marker m = ite.next();
            if (bounds.contains(m.getPosition()) == false) {
                m.remove();
                ite.remove();
            }
        }

        // Builds a bounding-box filter from the visible corners; e.g. southwest (25.0, 121.5) and
        // northeast (25.1, 121.6) give "(lat BETWEEN 25.0 AND 25.1) AND (lon BETWEEN 121.5 AND
        // 121.6)".
        String selection = "(lat BETWEEN " + bounds.southwest.latitude + " AND " + bounds.northeast.latitude + ") AND "
                + "(lon BETWEEN " + bounds.southwest.longitude + " AND " + bounds.northeast.longitude + ")";

        Cursor cursor = getContentResolver().query(
                CLocal.ContentUri.getStopUri(getApplicationContext()), new String[]{"_id", "tag", "title", "lat", "lon"},
                selection, null, null);
        // The query returns stops that already have markers too; isPositionInMarkerList skips
        // those, so each visible position gets only one marker.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                int stopId = cursor.getInt(cursor.getColumnIndex("_id"));
                String stopTitle = cursor.getString(cursor.getColumnIndex("title"));
                double stopLat = cursor.getDouble(cursor.getColumnIndex("lat"));
                double stopLon = cursor.getDouble(cursor.getColumnIndex("lon"));

                LatLng stopPosition = new LatLng(stopLat, stopLon);

                MarkerOptions markerOpt = new MarkerOptions().position(stopPosition);
                if (!isPositionInMarkerList(stopPosition)) {
                    BitmapDescriptor busStopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop);

                    markerOpt.title(stopTitle)
                            .icon(busStopIcon)
                            .snippet("Tap here to select this stop");
                    Marker mkr = googleMap.addMarker(markerOpt);
                    mkr.setVisible(true);
                    // If two stops lie within epsilon of each other, only the first one read gets
                    // a marker and a key; the second is skipped.
                    markersHashMap.put(stopId, mkr);
                }

                cursor.moveToNext();
            }
        }
        // Closed after the loop, for both empty and non-empty results.
        cursor.close();
    }
}
