/*
 * Shows a map on which the user picks a stop, then returns that stop's row id to the caller.
 * Connecting the location client on resume leads to onConnected, which sets up the map, centres it
 * on the last known location or a default city, and starts loading stops. Each camera move re-runs
 * a loader that queries stops inside the visible bounds. markersHashMap, which maps stop row ids
 * to markers, is shared by the loader, the info window handler and the lifecycle methods. Tapping
 * a marker's info window finishes with RESULT_OK and stopRowId, and pausing removes all markers
 * and disconnects.
 */
package com.dorlavex.core.f.hotstop;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.dorlavex.core.BaseActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.map.LocationPermissionRequestHelper;
import com.dorlavex.core.f.shared.TagListener;
import com.dorlavex.core.utils.ConnectivityHelper;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.L;

import java.util.HashMap;
import java.util.Iterator;

public class HotstopChooseStopActivity extends BaseActivity implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		TagListener {

	/**
	 * startLoadingMarkers destroys and re-inits this loader id, so each call runs a fresh query
	 * for the current view.
	 */
	private static final int LOADER_ID_MARKERS = 2531;
	private static final int CONNECTION_ERROR_DIALOG_REQUEST = 12;
	/**
	 * Request code given to startResolutionForResult when a Play services connection failure can
	 * be resolved.
	 */
	private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 158;
	/**
	 * Request code for the location permission request made in onCreate.
	 */
	private static final int LOCATION_REQUEST = 159;
	private final String TAG = HotstopChooseStopActivity.class.getName();
	private MapView mapView;
	private GoogleApiClient mGoogleApiClient;
	@SuppressLint("UseSparseArrays")
	private HashMap<Long, Marker> markersHashMap = new HashMap<>();
	private LoaderManager.LoaderCallbacks<Cursor> loaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Stays null for an unknown id or when the map is not yet available, and that null is
			// handed back to the LoaderManager.
			Loader<Cursor> loader = null;

			switch (id) {
				case LOADER_ID_MARKERS: {
					GoogleMap googleMap = mapView.getMap();

					if (googleMap != null) {
						Projection projection = googleMap.getProjection();
						VisibleRegion visibleRegion = projection.getVisibleRegion();
						LatLngBounds latLngBounds = visibleRegion.latLngBounds;

						// Each out-of-view marker is removed both from the map and, through the
						// iterator, from the hash map. This keeps the two in step, so the
						// duplicate check only sees markers still visible.
						Iterator<Marker> ite = markersHashMap.values().iterator();
						while (ite.hasNext()) {
							Marker m = ite.next();
							if (!latLngBounds.contains(m.getPosition())) {
								m.remove();
								ite.remove();
							}
						}

						// Builds a rectangle filter from the bounds; for example, southwest (45.0,
						// -73.7) and northeast (45.1, -73.5) give lat BETWEEN 45.0 AND 45.1 and
						// lon BETWEEN -73.7 AND -73.5. The values are written into the SQL text
						// rather than passed as selectionArgs.
						String selection =
								"(" + "lat" + " BETWEEN " +
										latLngBounds.southwest.latitude +
										" AND "
										+ latLngBounds.northeast.latitude
										+ ") AND ("
										+ "lon" + " BETWEEN "
										+ latLngBounds.southwest.longitude
										+ " AND "
										+ latLngBounds.northeast.longitude
										+ ")";

						Uri contentUriStops = ContentUriHelper.getStopUri(getApplicationContext());

						String[] columns = {
								"_id",
								"tag",
								"title",
								"lat",
								"lon"};

						String[] selectionArgs = null;
						String sortOrder = null;
						loader = new CursorLoader(
								HotstopChooseStopActivity.this,
								contentUriStops,
								columns,
								selection,
								selectionArgs,
								sortOrder);
					}
				}
				break;

				default:
					break;
			}

			return loader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			// An empty result adds nothing and leaves existing markers as they are.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Final so the map callback below can store the new marker under this row id.
					final long stopId = cursor.getLong(cursor.getColumnIndex("_id"));
					String stopTitle = cursor.getString(cursor.getColumnIndex("title"));
					double stopLat = cursor.getDouble(cursor.getColumnIndex("lat"));
					double stopLon = cursor.getDouble(cursor.getColumnIndex("lon"));

					LatLng stopPosition = new LatLng(stopLat, stopLon);
					final MarkerOptions markerOptions = new MarkerOptions().position(stopPosition);

					// Stops already on the map are skipped. The match is by position within a
					// tolerance, not by id, so two stops at the same spot share one marker.
					if (!isPositionInMarkerList(stopPosition)) {
						final BitmapDescriptor busStopIcon = BitmapDescriptorFactory.fromResource(R.drawable.ic_stop);
						markerOptions.title(stopTitle).icon(busStopIcon).snippet("Tap here to select this stop");

						// The marker is added and recorded only inside the map-ready callback, so
						// the hash map entry exists only once that callback has run.
						mapView.getMapAsync(new OnMapReadyCallback() {
							@Override
							public void onMapReady(GoogleMap googleMap) {
								if (googleMap != null) {
									Marker marker = googleMap.addMarker(markerOptions);
									marker.setVisible(true);
									markersHashMap.put(stopId, marker);
								}
							}
						});
					}

					cursor.moveToNext();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	};
	private GoogleMap.OnInfoWindowClickListener onInfoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			L.log();
			// Only markers created by this screen produce a result; any other info window click is
			// ignored.
			if (markersHashMap.containsValue(marker))
			{
				long stopId = getStopIdForMarker(marker);
				Intent data = new Intent();
				data.putExtra("stopRowId", stopId);
				setResult(RESULT_OK, data);
				finish();
			}
		}

		// Scans every entry and matches by marker id. It returns the last matching key, or 0 when
		// nothing matches, and logs that case.
		private long getStopIdForMarker(Marker marker) {
			long stopId = 0;

			for (long key : markersHashMap.keySet())
			{
				Marker value = markersHashMap.get(key);

				if (marker.getId() != null && marker.getId().equals(value.getId()))
				{
					stopId = key;
				}
			}

			if (stopId == 0) {
				L.log("stopId is 0");
			}
			return stopId;
		}
	};
	/**
	 * Runs after camera moves and reloads stops for the new view.
	 */
	private GoogleMap.OnCameraChangeListener mapCameraChangeListener = new GoogleMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			L.log();
			startLoadingMarkers();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.initAdView((ViewGroup) findViewById(R.id.llAdViewContainer));

		// Built once here but connected in onResume and disconnected in onPause, so map setup
		// repeats on every resume.
		mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext())
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();
		// Asked once; the screen resumes after the answer, and onConnected then sets the map up again.
		LocationPermissionRequestHelper.requestLocationPermissionsIfNecessary(this, LOCATION_REQUEST);

		mapView = (MapView) findViewById(R.id.hot_stop_map);
		// Initialised before CameraUpdateFactory or BitmapDescriptorFactory are used, since both
		// need the maps library set up.
		MapsInitializer.initialize(this);

		setTitle(R.string.choose_stop);

		// The MapView needs each lifecycle call forwarded: here onCreate, and below onResume,
		// onPause, onDestroy, onLowMemory and onSaveInstanceState.
		mapView.onCreate(savedInstanceState);
		L.log();

		// This only warns; setup goes on without a connection.
		if (!ConnectivityHelper.hasConnection(this)) {
			Toast.makeText(this, R.string.you_are_not_connected_to_the_internet, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Runs on each successful connection, so the camera position and map listeners are set again
	 * every time the screen resumes.
	 */
	private void onConnectSetupMap() {
		L.log();
		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				// Location is used only with the permission asked for in onCreate.
				boolean hasLocationPermission = LocationPermissionRequestHelper.hasLocationPermission(HotstopChooseStopActivity.this);
				googleMap.setMyLocationEnabled(hasLocationPermission);
				googleMap.getUiSettings().setCompassEnabled(true);
				googleMap.getUiSettings().setZoomControlsEnabled(true);

				int left = 0;
				int top = 0;
				int right = 0;
				// Bottom padding of 100 pixels keeps the map's controls and centre clear of the
				// bottom edge.
				int bottom = 100;
				googleMap.setPadding(left, top, right, bottom);

				LatLng latLng = null;
				// Without permission or a cached fix this is null, and the camera falls back to the default city.
				Location lastLocation = hasLocationPermission ? LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient) : null;

				if (lastLocation != null) {
					latLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
				} else {
					// fall back to the default city position from resources
					String latitude = getString(R.string.default_city_lat_n);
					String longitude = getString(R.string.default_city_lon_w);
					try {
						// Double.valueOf throws NumberFormatException for a malformed resource
						// string, and the camera then goes to 0, 0.
						latLng = new LatLng(Double.valueOf(latitude), Double.valueOf(longitude));
					} catch (NumberFormatException e) {
						e.printStackTrace();
						latLng = new LatLng(0, 0);
					}
				}

				// Starting at zoom 15, the threshold in startLoadingMarkers, means the first load
				// keeps its markers.
				float zoom = 15;
				CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
				googleMap.moveCamera(update);
				// Registered after moveCamera, so startLoadingMarkers is also called directly to
				// give the first view its stops.
				googleMap.setOnCameraChangeListener(mapCameraChangeListener);
				startLoadingMarkers();

				googleMap.setOnInfoWindowClickListener(onInfoWindowClickListener);

			}
		});
	}

	private void startLoadingMarkers() {
		L.log();

		mapView.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap) {
				CameraPosition camPos = googleMap.getCameraPosition();
				float zoom = camPos.zoom;
				// Below zoom 15 every marker is removed and the hash map emptied, so zooming from
				// 15 to 14 clears all stops. The loader still runs afterwards and re-adds stops
				// for the wider area.
				if (zoom < 15) {
					for (Marker m : markersHashMap.values())
					{
						m.remove();
					}
					markersHashMap.clear();
				}
				// destroying the loader in order for the Loader to 'reset' and reload new data
				getLoaderManager().destroyLoader(LOADER_ID_MARKERS);

				// initialize the loader to load the stops in the visible region
				getLoaderManager().initLoader(LOADER_ID_MARKERS, null, loaderCallback);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		mapView.onPause();
		// The markers leave the map with their entries; the next resume loads them again.
		for (Marker m : markersHashMap.values())
		{
			m.remove();
		}
		markersHashMap.clear();
		// Paired with connect in onResume, so onConnected runs again after the next resume.
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onDestroy() {
		mapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		L.log();
		super.onResume();
		mapView.onResume();

		mGoogleApiClient.connect();
	}

	/**
	 * A linear scan of every marker. A stop counts as shown when both latitude and longitude
	 * differ by less than 0.00001 degrees; for example, 45.500010 and 45.500015 match.
	 */
	private boolean isPositionInMarkerList(LatLng stopPosition) {
		double tolerance = 0.00001;
		boolean inList = false;

		for (Marker marker : markersHashMap.values())
		{
			LatLng markerPosition = marker.getPosition();
			double latDifference = Math.abs(markerPosition.latitude - stopPosition.latitude);
			double lonDifference = Math.abs(markerPosition.longitude - stopPosition.longitude);

			if (latDifference < tolerance && lonDifference < tolerance)
			{
				inList = true;
				break;
			}
		}

		return inList;
	}

	@Override
	public void onConnectionSuspended(int i) {
		// After a suspension the next onResume connects again and onConnected redoes the setup.
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		L.log();

		// A resolvable failure starts the Play services resolution flow under
		// CONNECTION_FAILURE_RESOLUTION_REQUEST. Otherwise an error dialog for the error code is
		// shown.
		if (connectionResult.hasResolution()) {
			try {
				connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		} else {
			showErrorDialog(connectionResult.getErrorCode());
		}
	}

	private void showErrorDialog(int errorCode) {
		L.log();
		Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, CONNECTION_ERROR_DIALOG_REQUEST);
		errorDialog.show();
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_choose_hotstop);
	}

	@Override
	public void onConnected(Bundle bundle) {
		L.log();
		onConnectSetupMap();
	}

	@Override
	public String onGetTag() {
		return TAG;
	}
}
