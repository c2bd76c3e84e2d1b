/*
 * Shows transit stops as markers on a Google map and opens a stop's detail screen when a marker's
 * info window is tapped. setUpMap runs from onViewCreated. It restores the camera that onPause
 * saved in shared preferences, wires the camera and info-window listeners and loads the first
 * markers. Every later camera change reloads stops from the local stops content provider for the
 * visible bounds. markersHashMap is the shared state: loadStopsMarkers fills and prunes it, and
 * the info-window listener searches it. The location client connects in onResume and disconnects
 * in onPause, and onConnected centres the camera on the user only when no camera was saved.
 */
package com.dorlavex.transitbus.nearme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.MyInterfaces;
import com.dorlavex.transitbus.shared.CustomInfoWindow;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The fragment is its own connection callback, failure listener and location listener, so the same
 * instance is passed to the client twice in onCreate and again for updates in onConnected.
 */
public class NearmeMapFragment extends SupportMapFragment implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {

    /**
     * Request code passed with the Play services error dialog in showErrorDialog.
     */
    private static final int CONNECTION_ERROR_DIALOG_REQUEST = 12;
    /**
     * Request code passed when starting a Play services resolution in onConnectionFailed.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 158;
    private String title = "Near me";
    /**
     * Camera state read from preferences in setUpMap. A value of zero in all three fields means
     * nothing was saved, both there and in onConnected.
     */
    private float lastCameraZoom;
    private double lastCameraLat;
    private double lastCameraLon;
    private LocationClient mLocationClient;
    private LocationRequest request;
    /**
     * Latest known location. It is set from getLastLocation on connect and replaced by each
     * update, and it may be null before the first fix.
     */
    private Location mLocation;
	private CustomInfoWindow infoWindow;
    /**
     * Set in onAttach by casting the host activity, so the host must implement this interface or
     * the cast throws ClassCastException.
     */
    MyInterfaces.OnShareMenuItemSelectedListener shareMenuItemListener;
    
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer, Marker> markersHashMap = new HashMap<Integer, Marker>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        L.log();
        super.onCreate(savedInstanceState);
        
        // The client is created here but connected only in onResume.
        mLocationClient = new LocationClient(getActivity(), this, this);
    	setHasOptionsMenu(true);
    	getActivity().getActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        L.log();
    	return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Runs once the view exists. getMap can return null when the map is not available, and then
     * nothing is configured.
     */
    private void setUpMap() {
        L.log();
    // restore the last camera position
        lastCameraLat = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getFloat(
                        "last_camera_latitude", 0);
        // onPause stores these values as floats, so the doubles read back carry only float
        // precision.
        lastCameraLon = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getFloat(
                        "last_camera_longitude", 0);
        lastCameraZoom = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getFloat(
                        "last_camera_zoom", 0);
        
        GoogleMap map = getMap();
        
        if (map != null) {
	 // Setting custom info window for Google Maps
	    infoWindow = new CustomInfoWindow(getActivity());
	    map.setInfoWindowAdapter(infoWindow);        
            // Enable or disable the my location layer.
            map.setMyLocationEnabled(true);
            map.setTrafficEnabled(true);
            // Every camera change reloads markers for the new visible region.
            getMap().setOnCameraChangeListener(mapCameraChangeListener);
            // A restore needs all three values to be non-zero. On a first run all defaults are 0,
            // so the camera stays put here and onConnected centres it on the user instead.
            if (lastCameraLat != 0 && lastCameraLon != 0 && lastCameraZoom != 0){
	            LatLng latLng = new LatLng(lastCameraLat, lastCameraLon);
				map.moveCamera(CameraUpdateFactory
		    			.newLatLngZoom(latLng, lastCameraZoom));
            }

            // Initial load for the current camera. At a zoom below 15 this only clears the table.
            loadStopsMarkers();
            getMap().setOnInfoWindowClickListener(onInfoWindowClickListener);
        }
    }

    private GoogleMap.OnCameraChangeListener mapCameraChangeListener = new GoogleMap.OnCameraChangeListener() {

        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            L.log();

            loadStopsMarkers();
        }
    };
    
    private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        
        @Override
        public void onInfoWindowClick(Marker selectedMarker) {
            L.log();
            
            // A marker that is not among the tracked stop markers opens nothing.
            if(markersHashMap.containsValue(selectedMarker)){
            	//get the stopId of markerId. call StopDetail activity
            	
                Intent intentStopDetail = new Intent(getActivity(),
                        StopDetail.class);
                // Markers carry no stop id, so the id is recovered by searching the table.
                int stopId = getStopIdForMarker(selectedMarker);
                intentStopDetail.putExtra("stopId", stopId);
                startActivity(intentStopDetail);
            }
        }

        // Linear scan that compares marker ids. When no entry matches it prints a stack trace and
        // returns 0, so 0 means not found.
        private int getStopIdForMarker(Marker selectedMarker) {
            int stopId = 0;
            for(Integer key : markersHashMap.keySet()){
            	Marker marker = markersHashMap.get(key);
            	if (selectedMarker.getId().equals(marker.getId())) {
            		stopId = key;
            	}
            }
            if (stopId == 0){
            	try {
					throw new Exception("selected marker not found in hashmap");
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            return stopId;
        }
    };

    @Override
    public void onPause() {
        // stop receiving location updates whenever the Activity becomes
        // invisible
        L.log();
        // Updates are removed only from a connected client, while disconnect is called in either
        // case.
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
        }
        mLocationClient.disconnect();

        // save the last camera position
        if (getMap() != null) {
            // setUpMap reads these values back the next time the view is created. commit writes
            // them synchronously before the fragment pauses.
            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(getActivity()).edit();
            CameraPosition cp = getMap().getCameraPosition();
            editor.putFloat("last_camera_latitude", (float) cp.target.latitude);
            editor.putFloat("last_camera_longitude", (float) cp.target.longitude);
            editor.putFloat("last_camera_zoom", cp.zoom);
            editor.commit();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        L.log();
        super.onResume();
        // Connecting leads to onConnected or onConnectionFailed. Because onPause disconnects,
        // location updates run only while the fragment is resumed.
        mLocationClient.connect();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        L.log();
        super.onSaveInstanceState(outState);
        if (getMap() != null) {
            CameraPosition cp = getMap().getCameraPosition();
            // The camera goes into the bundle as well, although setUpMap restores it from
            // preferences and not from this bundle.
            outState.putParcelable("last_camera_position", cp);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        L.log();
        super.onViewCreated(view, savedInstanceState);

        // Setup runs here because the map belongs to the fragment's view. onViewCreated comes
        // before onResume connects the client, so the saved camera values are loaded before
        // onConnected compares them.
        setUpMap();
    }
    @Override
    public void onAttach(Activity activity) {
    	shareMenuItemListener = (MyInterfaces.OnShareMenuItemSelectedListener)activity;
    	
    	super.onAttach(activity);
    }

    /**
     * Keeps the markers matched to the camera. Below zoom 15 every marker is removed and the table
     * is emptied. At zoom 15 or more, markers outside the visible bounds are dropped, and the
     * stops inside the bounds are queried and added unless a marker already sits at the same
     * position.
     */
    private void loadStopsMarkers() {
        // below zoom 15 no stop markers are shown; otherwise show the stops
        // within the visible region
        L.log();
        GoogleMap map = getMap();
        if (map != null) {
            // For example, at zoom 14.9 every marker goes, while at 15.0 the visible-region branch
            // runs.
            if (map.getCameraPosition().zoom < 15) {
                for (Marker m : markersHashMap.values()) {
                    m.remove();
                }
                markersHashMap.clear();
			} else {
	        	Projection projection = map.getProjection();
	            VisibleRegion visibleRegion = projection.getVisibleRegion();
	            LatLngBounds latLngBounds = visibleRegion.latLngBounds;
	    		
	            //remove markers that are not in view
	            for (Iterator<Marker> ite = markersHashMap.values().iterator(); ite.hasNext();) {
	            	Marker m = ite.next();
	            	if (!latLngBounds.contains(m.getPosition())) {
	            		m.remove();
	            		ite.remove();
	            	}
	            }
		            
	            // Bounding-box filter built from the visible corners. For example, a view from
	            // 45.50,-73.60 to 45.52,-73.57 selects lat between 45.50 and 45.52 and lon between
	            // -73.60 and -73.57.
	            String selection = "(lat BETWEEN " + latLngBounds.southwest.latitude + " AND " + latLngBounds.northeast.latitude + ") AND " + 
	                    "(lon BETWEEN " + latLngBounds.southwest.longitude + " AND " + latLngBounds.northeast.longitude + ")";
	            
	            //query the local db for the list of stops within this bounds.
	            Cursor c = getActivity().getContentResolver().query(CLocal.ContentUri.getStopUri(getActivity()), 
	            		new String[]{"_id", "tag", "title", "lat", "lon", "routesCsv"}, selection, null, null);
		        // An empty result skips the loop, and the cursor is closed in both cases.
		        if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						int stopId = c.getInt(c.getColumnIndex("_id"));
						String stopTitle  = c.getString(c.getColumnIndex("title"));
						double lat = c.getDouble(c.getColumnIndex("lat"));
						double lon = c.getDouble(c.getColumnIndex("lon"));
						String routesCsv = c.getString(c.getColumnIndex("routesCsv"));
						
						LatLng latLngStop = new LatLng(lat, lon);
						//add the stops to the Google Maps view
						MarkerOptions markerOptions = new MarkerOptions().position(latLngStop);
		                //check if the latLng already exists in the existing markerlist
		                if (!isPositionInMarkerList(latLngStop)){
		        		// Positions already shown are skipped, so stops kept from earlier loads
		        		// are not drawn twice.
		        		BitmapDescriptor busStopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop);
		        		markerOptions.title(stopTitle).icon(busStopIcon)
		        				.snippet("Routes: " + routesCsv);
		              //add the marker to the google maps view and track it in the hashmap
		                Marker marker = map.addMarker(markerOptions);
		                marker.setVisible(true);
		                markersHashMap.put(stopId, marker);
		                }
						
						c.moveToNext();
					}
				}
		        c.close();
            }
		}
    }
	   
    /**
     * Returns true as soon as a tracked marker lies within 0.00001 degrees of pos on both axes.
     * For example, latitudes of 45.500004 and 45.500000 differ by 0.000004 and match, while a
     * difference of 0.00002 does not. The scan runs once per queried stop.
     */
    private boolean isPositionInMarkerList(LatLng pos){
  		L.log();
        boolean exists = false;
        Collection<Marker> markers = markersHashMap.values();
        double tolerance = 0.00001;
        for (Marker marker : markers){
        	LatLng markerPos = marker.getPosition();
        	//check if pos is within tolerance
        	double latDiff = Math.abs(markerPos.latitude - pos.latitude);
        	double lonDiff = Math.abs(markerPos.longitude - pos.longitude);
        	if (latDiff < tolerance && lonDiff < tolerance){
        		exists = true;
        		return exists;
        	}
        }
        return exists;
	}
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.nearme, menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the share item is handled, and it is passed to the host activity. Every other item
        // returns false.
        if (item.getItemId() == R.id.menu_item_share) {
            shareMenuItemListener.shareMenuItemClicked(item);
            result = true;
        }
        return result;
    }

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		L.log();
		/*
	     * Google Play services can resolve some errors it detects. If the error
	     * has a resolution, try sending an Intent to start a Google Play
	     * services activity that can resolve error.
	     */
	    if (connectionResult.hasResolution()) {
	        try {
	            // Start an Activity that tries to resolve the error
	            connectionResult.startResolutionForResult(getActivity(),
					CONNECTION_FAILURE_RESOLUTION_REQUEST);
	            /*
	             * Thrown if Google Play services canceled the original
	             * PendingIntent
	             */
	        } catch (IntentSender.SendIntentException e) {
	            // Log the error
	            e.printStackTrace();
	        }
	    } else {
	        // If no resolution is available, display a dialog to the user with
	        // the error.
	        showErrorDialog(connectionResult.getErrorCode());
		}
	}

	/**
	 * getErrorDialog can return null for an error code, hence the check below.
	 */
	private void showErrorDialog(int errorCode) {
		L.log();
        // Get the error dialog from Google Play services
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode,
        getActivity(),
		CONNECTION_ERROR_DIALOG_REQUEST);
 
        // If Google Play services can provide an error dialog
        if (errorDialog != null) {
        // Show the error dialog
			errorDialog.show();
			}
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		L.log();
		// Read before updates start, and null when no fix exists yet.
		mLocation = mLocationClient.getLastLocation();
        request = LocationRequest.create();
        // Updates arrive about every 7 s and at most every 3 s, at high accuracy, and only after a
        // move of at least 5 metres. Each one goes to onLocationChanged.
        request.setInterval(7000);
        request.setFastestInterval(3000);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setSmallestDisplacement(5);
        mLocationClient.requestLocationUpdates(request, this);

        // Without a saved camera position, move the camera to the user's position with a zoom of 15.
        if (mLocation != null && getMap() != null && lastCameraLat == 0 && lastCameraLon == 0
				&& lastCameraZoom == 0){
        	mLocation = mLocationClient.getLastLocation();
    		// Zoom 15 is the lowest zoom at which loadStopsMarkers shows stops, so stops appear
    		// right after centring.
    		LatLng userPosition = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
			getMap().moveCamera(
					CameraUpdateFactory
							.newLatLngZoom(userPosition, 15));
		}
	}

	@Override
	public void onDisconnected() {
		L.log();
	}

	@Override
	public void onLocationChanged(Location location) {
		L.log();
		// Only the latest location is kept, and the camera does not follow updates.
		mLocation = location;
		
	}
	
}
