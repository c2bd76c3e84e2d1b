/*
 * Shows one route on a map. onCreate reads the "routeId" extra, and setupMap queries the route's
 * bounds, title and color, draws a marker per stop and moves the camera to the bounds, while a
 * background thread queries each path's points and posts one polyline per path to the UI thread.
 * Markers are kept in markersHashMap keyed by stop id, and clicking a marker's info window looks
 * up its stop id there to open StopDetail. Every query goes through the content resolver and
 * closes its cursor before returning.
 */
package com.dorlavex.transitbus.routes;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.transitbus.nearme.StopDetail;
import com.dorlavex.transitbus.shared.CustomInfoWindow;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RoutePathMapActivity extends FragmentActivity {

	private GoogleMap map;
	private SupportMapFragment mSupportMapFragment;
	private int mRouteId;
	
	//Required info window shown when a marker is clicked
	private CustomInfoWindow infoWindow;

	private HashMap<Integer, Marker> markersHashMap = new HashMap<Integer, Marker>(); //hashmap containing markers, keyed by stop id
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_path_map);
		mSupportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.route_path_map_fragment);
		// A missing extra gives 0, which is used as the route id for every later query.
		mRouteId = getIntent().getIntExtra("routeId", 0);
		map = mSupportMapFragment.getMap();
		// Adding Map Elements
		setupMap();
	}

	private void setupMap() {
		// With a null map nothing is drawn and no queries run, so the activity shows only its
		// layout.
		if (map != null) {
			//Instantiating CustomInfoWindow class
			infoWindow = new CustomInfoWindow(this);
			//Setting an info window adapter to the map
			map.setInfoWindowAdapter(infoWindow);

			map.setOnInfoWindowClickListener(onInfoWindowClickListener);
			final Route route = getRouteObject(mRouteId);
			getActionBar().setTitle(route.title);
			LatLng northeast = new LatLng(route.latMax,route.lonMax);
			LatLng southwest = new LatLng(route.latMin,route.lonMin);
			// The camera box comes from the route's stored min and max coordinates, not from the
			// stop or path points.
			LatLngBounds bounds = new LatLngBounds.Builder().include(southwest).include(northeast).build();
			Runnable runnable = new Runnable() {
				public void run() {
					// Path and point queries run off the UI thread, and each path's line is posted
					// separately, so lines appear one at a time as their points load.
					int[] pathIds = getPathIdsForRoute(route.tag);
					for (int pathId : pathIds) {
						List<LatLng> latLngs = getLatLngPointsForPath(pathId);
						// "#33" becomes the alpha byte of Color.parseColor's #AARRGGBB form, so
						// the line is mostly transparent; with route.color "FF0000" the string is
						// "#33FF0000".
						final PolylineOptions options = new PolylineOptions().addAll(latLngs).color(Color.parseColor("#33" + route.color ));
						// Map objects are changed on the UI thread, so only the finished options
						// cross over; options is final so this Runnable can capture it.
						runOnUiThread(new Runnable() {
							public void run() {
								map.addPolyline(options);
							}
						});
					}
				}
			};
			Thread t = new Thread(runnable);
			t.start();
			
			// Stops load on the UI thread before the camera moves, while path lines from the
			// thread may arrive later.
			List<Stop> stops = getStopsForRoute(mRouteId);
			BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop);
			//Drawing markers on the map
			for(Stop stop : stops){
				// stop._id is narrowed to int for the key; a repeated id replaces the earlier
				// entry, leaving that marker on the map but out of the lookup.
				Marker marker = map.addMarker(new MarkerOptions().title(stop.title).snippet("").icon(icon).position(new LatLng(stop.lat,stop.lon)));
				//Adding marker to the HashMap			
				markersHashMap.put((int) stop._id, marker);
			}			
			//adjust camera
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, this.getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels,0));
		}
	}

	//Setting an info window click listener to the map
	private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener(){		
		//If info window of a marker is clicked
		public void onInfoWindowClick(Marker marker) {
			L.log();
			// Only markers held in markersHashMap open stop details; containsValue scans every
			// entry.
			if(markersHashMap.containsValue(marker)){
				//Creating an intent				
				Intent intent = new Intent(getApplicationContext(), StopDetail.class);				
				//Passing the stop id of the marker to the other activity using intent
				int stopId = getStopIdForMarker(marker);
				intent.putExtra("stopId", stopId); 			
				//Starting an activity with intent
				startActivity(intent); 	
			}			
		}
		//Method which returns the stop id of the marker from markersHashMap
		private int getStopIdForMarker(Marker marker){
			// 0 stands for not found. The loop compares Marker ids against every entry and keeps
			// the last matching key; with no match a stack trace is printed and 0 is returned and
			// passed on as the "stopId" extra.
			int stopId = 0;
			//iterating hashmap
			Iterator<Integer> keySetIterator = markersHashMap.keySet().iterator(); 
			while(keySetIterator.hasNext()){
				int iterationId = keySetIterator.next();
				Marker iterationMarker = markersHashMap.get(iterationId);
				if(marker.getId().equals(iterationMarker.getId())){
					stopId = iterationId;				
				}
			}
			if (stopId == 0) {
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
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}
	
	/**
	 * With no rows the list comes back empty, and the caller still adds a polyline built from it.
	 */
	private List<LatLng> getLatLngPointsForPath(int pathId) {
		Cursor c = getContentResolver().query(
				CLocal.ContentUri.getPointUri(getApplicationContext()),
				new String[] { "lat", "lon" },
				"path__id=" + pathId, null, null);
		
		List<LatLng> latLngs = new ArrayList<LatLng>();
		
		// The count check keeps moveToFirst off an empty cursor; columns 0 and 1 are lat and lon
		// in projection order.
		if (c.getCount() > 0) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				LatLng latLng = new LatLng(c.getDouble(0), c.getDouble(1));
				latLngs.add(latLng);
				c.moveToNext();
			}
		}
		c.close();
		return latLngs;
	}

	/**
	 * The tag goes in as a selection argument; the array is sized to the row count so each row
	 * fills exactly one slot, and zero rows give an empty array.
	 */
	private int[] getPathIdsForRoute(String routeTag) {
		Cursor c = getContentResolver().query(
				CLocal.ContentUri.getPathUri(getApplicationContext()),
				new String[] { "_id" },
				"route__tag=?",
				new String[] { routeTag }, null);
		int[] pathsIds = new int[c.getCount()];
		if (c.getCount() > 0) {
			int i = 0;
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				pathsIds[i] = c.getInt(0);
				i = i +1;
				c.moveToNext();
			}
		}
		c.close();
		return pathsIds;
	}

	/**
	 * Columns are read by position, so their order must match the projection: id, tag, title, lat,
	 * lon.
	 */
	private List<Stop> getStopsForRoute(int routeId) {
		Uri uriStopsAtRoute = CLocal.ContentUri.getStopsAtRoute(routeId,
				getApplicationContext());
		Cursor c = getContentResolver().query(uriStopsAtRoute, new String[] {
			"Stops._id",			
			"Stops.tag",
			"Stops.title",
			"Stops.lat",
			"Stops.lon"
		}, null, null, null);
		 List<Stop> stops = new ArrayList<Stop>();
		if (c.getCount() > 0) {		
			//iterate over stops
			c.moveToFirst();
			while(c.isAfterLast() == false) {
				Stop stopObject = new Stop();
				stopObject._id = c.getInt(0);
				stopObject.tag = c.getString(1);
				stopObject.title = c.getString(2);
				stopObject.lat = c.getDouble(3);
				stopObject.lon = c.getDouble(4);
				stops.add(stopObject);
				c.moveToNext();
			}
		}
		c.close();
		return stops;
	}

	
	/**
	 * withAppendedId addresses a single route row; only the first row is read, and with no row
	 * every field except nothing keeps its default, including a null title and color.
	 */
	private Route getRouteObject(int routeId) {
		Uri routeUri = ContentUris.withAppendedId(CLocal.ContentUri.getRouteUri(getApplicationContext()), routeId);
		Cursor c = getContentResolver().query(routeUri,
				new String[] { 
				"tag",
				"latMin",
				"latMax",
				"lonMin",
				"lonMax",
				"color",
				"title"
				 },null, null, null);
		
		Route routeObject = new Route();
		if (c.getCount() > 0) {
			c.moveToFirst();
			routeObject._id = routeId;
			routeObject.tag = c.getString(0);
			routeObject.latMin = c.getDouble(1);
			routeObject.latMax = c.getDouble(2);
			routeObject.lonMin = c.getDouble(3);
			routeObject.lonMax = c.getDouble(4);
			routeObject.color = c.getString(5);
			routeObject.title = c.getString(6);
		}
		c.close();
		return routeObject;
	}
}
