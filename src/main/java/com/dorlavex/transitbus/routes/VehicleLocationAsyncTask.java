package com.dorlavex.transitbus.routes;

import android.os.AsyncTask;

import com.dorlavex.core.nextbus.data.CommandVehicleLocations;
import com.dorlavex.core.nextbus.webservice.NBRestClient;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitbus.models.Vehicle;
import com.google.gson.Gson;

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
				// the current Vehicle reads the feed's answer and has this older class's fields
				Vehicle vehicle = new Gson().fromJson(com.dorlavex.core.models.Vehicle.fromVehicleResponse(vr).toJson(), Vehicle.class);
				vehicles.add(vehicle);
			}
		} catch (Exception e) {
			L.printStackTrace(e);
		}
		return vehicles;
	}
}
