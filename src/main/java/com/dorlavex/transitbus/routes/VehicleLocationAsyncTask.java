package com.dorlavex.transitbus.routes;

import android.os.AsyncTask;

import com.dorlavex.core.nextbus.data.CommandVehicleLocations;
import com.dorlavex.core.nextbus.webservice.NBRestClient;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitbus.models.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes (routeTag, agencyTag) and gives the route's vehicles from the NextBus feed. A failed request
 * gives the vehicles read so far, an empty list at worst.
 */
public class VehicleLocationAsyncTask extends AsyncTask<String, Void, List<Vehicle>> {

	@Override
	protected List<Vehicle> doInBackground(String... params) {
		L.log();
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		try {
			// t=0 asks for every vehicle the feed has for the route
			CommandVehicleLocations locations = NBRestClient.getCommandVehicleLocations(params[1], params[0], "0");
			for (CommandVehicleLocations.VehicleResponse vr : locations.getVehicles()) {
				Vehicle vehicle = new Vehicle();
				vehicle._id = vr.getId();
				vehicle.routeTag = vr.getRouteTag();
				vehicle.dirTag = vr.getDirTag();
				vehicle.lat = Double.parseDouble(vr.getLat());
				vehicle.lon = Double.parseDouble(vr.getLon());
				vehicle.secsSinceReport = Integer.parseInt(vr.getSecsSinceReport());
				vehicle.predictable = Boolean.parseBoolean(vr.getPredictable());
				vehicle.heading = Integer.parseInt(vr.getHeading());
				vehicles.add(vehicle);
			}
		} catch (Exception e) {
			L.printStackTrace(e);
		}
		return vehicles;
	}
}
