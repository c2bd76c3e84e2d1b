/*
 * Shows the live positions of one route's vehicles on a Google map, centred on a chosen stop.
 * onCreate reads the route tag and stop id from the intent extras. Each onResume calls setupMap,
 * which configures the map, places the stop marker and camera, and starts a Timer. Every 10
 * seconds the Timer posts to the UI thread a VehicleLocationAsyncTask whose result replaces
 * mVehicles and redraws the markers through putVehicleMarkers. onPause cancels and drops the
 * Timer, so each resume starts a new one.
 */
package com.dorlavex.transitbus.routes;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.models.Vehicle;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VehiclesMapActivity extends FragmentActivity {	
	
	private SupportMapFragment mSupportMapFragment;
	/**
	 * Null makes setupMap do nothing and turns every timer run into a no-op.
	 */
	private String mRouteTag;
	/**
	 * getInt yields 0 when the extra is missing, and updateCameraOnStop ignores ids of 0 or less.
	 */
	private int mStopId;
	/**
	 * Replaced as a whole by each finished fetch and read only by putVehicleMarkers.
	 */
	private List<Vehicle> mVehicles;
	/**
	 * Holds only the vehicle markers from the latest redraw, so the next redraw can take them off
	 * the map first; the stop marker is never in it.
	 */
	private List<Marker> mVehicleMarkers = new ArrayList<Marker>();
	private String mTitle = "Vehicle Location";
	/**
	 * Created in setupMap and cancelled and nulled in onPause, so it is null while the activity is
	 * paused.
	 */
	private Timer mTimer;
	
	AdView adView;

	/**
	 * Only logs camera moves; zoom is not acted on.
	 */
	private GoogleMap.OnCameraChangeListener mZoomListener = new GoogleMap.OnCameraChangeListener(){
		@Override
		public void onCameraChange(CameraPosition position) {
            L.log();			
		}
	};	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        L.log();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicles_map);
		
		setupActionBar();
		
		// The ad exists only in the free build; otherwise adView stays null, and every lifecycle
		// call on it checks for null.
		if(Helper.isFreeVersion(getApplicationContext())){
			adView = new AdView(this);
		    LinearLayout llContainer = (LinearLayout) this.findViewById(R.id.llAdViewContainer);
			llContainer.addView(adView);
		    if(adView != null) {Helper.showAd(adView);}			
		}			
				
		mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.vehicles_map_fragment);
		
		Bundle extras = getIntent().getExtras();
        mRouteTag = extras.getString("routeTag");
        mStopId = extras.getInt("stopId");
   	}
	
	@Override
	protected void onResume(){
		super.onResume();                   
		// Runs on every resume, because onPause threw the previous Timer away.
		setupMap();	             
		if(adView != null) adView.resume();
	}
	
	private void setupMap() {		
        if(mRouteTag != null){
        	// getMap can return null while the map is not ready; then nothing is configured and no
        	// Timer starts.
        	GoogleMap googleMap = mSupportMapFragment.getMap();
        	if(googleMap != null){      		
        		googleMap.setOnCameraChangeListener(mZoomListener);	
        		googleMap.setMyLocationEnabled(true);  
        		googleMap.setTrafficEnabled(true);
        		googleMap.getUiSettings().setRotateGesturesEnabled(false);        		
        		
        		// The true flag makes the timer thread a daemon, so it does not keep the process
        		// alive on its own.
        		mTimer =
        				new Timer("updateVehicleLocationTimer", true);
        		TimerTaskLoadVehicleLocations timerTaskLoadVehicleLocations = new TimerTaskLoadVehicleLocations();			
        		if(mTimer != null){  ///  10 seconds  = 10 * 1000
        			// An initial delay of 0 makes the first fetch run at once, with later fetches
        			// every 10,000 ms.
        			mTimer.schedule(timerTaskLoadVehicleLocations, 0, 10 * 1000);
        		}      		
        		updateCameraOnStop(mStopId);
        	}        	
         }       	
 	}
	
	@Override
	protected void onPause(){	
		// A cancelled java.util.Timer throws IllegalStateException if scheduled again, so the
		// field is nulled and setupMap builds a fresh one.
		try{
			if(mTimer != null){
				mTimer.cancel();
				mTimer.purge();
			}
		}finally{
			if(mTimer != null){
				mTimer = null;
			}				
		}		
		if(adView != null) adView.pause();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		if(adView != null) adView.destroy();
		super.onDestroy();
	}
	
	/**
	 * run executes on the Timer's background thread, not the UI thread.
	 */
	class TimerTaskLoadVehicleLocations extends TimerTask {
		public void run() {
			if(mRouteTag != null){
				// The default agency tag from resources is passed to the task, together with the
				// route tag, as its two parameters.
				final String agencyTag = getResources().getString(R.string.settings_default_agency_value);
				// An AsyncTask is started on the main thread, not on the timer's.
				runOnUiThread(new Runnable() {
					public void run() {
						new VehicleLocationAsyncTask(){
							@Override
							protected void onPreExecute() {
							}
							@Override
							protected void onPostExecute(List<Vehicle> result){
								L.log();
								// The new list fully replaces the old one before the markers are
								// redrawn from it.
								mVehicles = result;
								putVehicleMarkers();
							}					
						}.execute(new String[]{mRouteTag, agencyTag});
					}
				});
			}	
		}
	}	
	
	/**
	 * Looks up the stop row by appending the id to the stop URI. If a row exists, it adds an
	 * ic_stop marker titled with the stop name and moves the camera there at zoom 14. If no row
	 * exists, the camera and map are left unchanged, and the cursor is closed in both cases.
	 */
	private void updateCameraOnStop(int stopId) {	     
		L.log();	
		if(stopId > 0){
			Uri uri = Uri.withAppendedPath(CLocal.ContentUri.getStopUri(getApplicationContext()), String.valueOf(stopId));
			Cursor c = getContentResolver().query(uri, new String[]{"title", "lat", "lon"} ,null , null, null);
			if(c.getCount() > 0){
				c.moveToFirst();
				String stopTitle = c.getString(0);
				double latitude = c.getDouble(1);
				double longitude = c.getDouble(2);
				LatLng latLng = new LatLng(latitude, longitude);

				float zoom = 14;
				
		        // Add a marker on selected stop 
				BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop);
				MarkerOptions markerOptions = new MarkerOptions().title(stopTitle).icon(bitmapDescriptor).position(latLng);
		        mSupportMapFragment.getMap().addMarker(markerOptions).setVisible(true);
		        
		        //Place the camera
		        mSupportMapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
		     }	       
	         c.close();	
		}
	}    
	
	/**
	 * Takes every marker in mVehicleMarkers off the map and out of the list.
	 */
	public void removeVehicleMarkers(){		
		for (Marker m : mVehicleMarkers){
			m.remove();
		}
		mVehicleMarkers.clear();
	}
	
	/**
	 * If the map is null, nothing happens and the previous vehicle markers stay on screen.
	 */
	private void putVehicleMarkers() {
        L.log();
		if(mSupportMapFragment.getMap() != null){
			GoogleMap map = mSupportMapFragment.getMap();
			
			// In case there is already any marker remove it 
			removeVehicleMarkers();
			
			// Decoded once per redraw and reused for every vehicle; only the rotated copy differs
			// per vehicle.
			Bitmap busBitmap = BitmapFactory.decodeResource(getResources(),R.drawable.bus);
			Matrix matrix = new Matrix();
	        int newWidth = busBitmap.getWidth();
	        int newHeight = busBitmap.getHeight();
			
			// Every vehicle gets its own rotated bitmap. For example, a heading of 0 sets a 90°
			// rotation and a heading of 90 sets 180°.
			for (Vehicle vehicle : mVehicles){	
		        // rotate the Bitmap
		        matrix.setRotate(vehicle.heading + 90);
		        
		        // recreate the new Bitmap again and set the width again
		        Bitmap newBusBitmap = Bitmap.createBitmap(busBitmap, 0, 0, newWidth, newHeight, matrix, true);				
				BitmapDescriptor busIcon = BitmapDescriptorFactory.fromBitmap(newBusBitmap);
			
				LatLng position = new LatLng(vehicle.lat, vehicle.lon); 
				String directionTitle = "";
				// The result does not depend on the vehicle, so every pass gets the same id; it is
				// 0 when the tag has no route row.
				int routeId = Helper.getIdForRouteTag(mRouteTag, getApplicationContext());				
				directionTitle = getDirectionTitle(vehicle, routeId);	
				// With no direction title found, the marker falls back to the vehicle's route tag.
				if(directionTitle.equals("")){ directionTitle = vehicle.routeTag; }
				MarkerOptions markerOptions = new MarkerOptions().title(directionTitle).snippet("Vehicle ID:" + vehicle._id).icon(busIcon).position(position);
				Marker marker = map.addMarker(markerOptions);
				mVehicleMarkers.add(marker);
				marker.setVisible(true);
			}
		}
	}
	
	/**
	 * Queries the route's direction rows for the vehicle's dirTag and returns the first title
	 * found. It returns "" rather than null when nothing matches, so the caller's equals check is
	 * safe.
	 */
	private String getDirectionTitle( Vehicle vehicle, int routeId) {
        L.log();
		Uri directionUri = CLocal.ContentUri.getDirectionUri(routeId, getApplicationContext());
		Cursor c = getContentResolver().query(directionUri, new String[]{"title"}, "tag=?", new String[]{String.valueOf(vehicle.dirTag)}, null);
		String directionTitle = "";
		if(c.getCount() > 0){
			c.moveToFirst();
			directionTitle = c.getString(0);
		}
		c.close();
		return directionTitle; 
	}

	private void setupActionBar() {
        L.log();
		getActionBar().setTitle(mTitle); 
		getActionBar().setDisplayHomeAsUpEnabled(false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.        
		
		L.log();
		getMenuInflater().inflate(R.menu.vehicle_map_activity, menu);
		return true;        
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	L.log();		
		int itemId = item.getItemId();
		// The share item only logs, and returning true marks every selected item as handled.
		if (itemId == R.id.menu_item_share) {
			L.log("share button clicked");
		}
    	return true;
    }      
}
