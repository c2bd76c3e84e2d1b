/*
 * Fetches vehicle locations for one route in the background. It wraps the converted vehicles with
 * the timestamp to send on the next request. Callers pass the route tag, agency tag and
 * last-checked time as the first three parameters, in that order.
 */
package com.dorlavex.core.f.shared.asynctasks;

import android.os.AsyncTask;

import com.dorlavex.core.models.Vehicle;
import com.dorlavex.core.nextbus.data.CommandVehicleLocations;
import com.dorlavex.core.nextbus.webservice.NBRestClient;
import com.dorlavex.core.utils.L;

import java.util.ArrayList;
import java.util.List;

public class VehicleLocationAsyncTask extends AsyncTask<String, Void, VehicleLocations> {

	@Override
	protected VehicleLocations doInBackground(String... params) {
		L.log();

		// Parameter order differs from the client call below, which takes the agency before the
		// route.
		final String routeTag = params[0];
		final String agencyTag = params[1];
		String lastChecked = params[2];

		final List<Vehicle> vehicles = new ArrayList<Vehicle>();
		VehicleLocations locations;

		try {
			final CommandVehicleLocations commandVehicleLocations = NBRestClient.getCommandVehicleLocations(agencyTag, routeTag, lastChecked);

			// Set before any vehicle is converted, so if a later step throws, the fallback still
			// carries the new timestamp along with the vehicles converted so far.
			lastChecked = commandVehicleLocations.getLastTime().getTime();

			final List<CommandVehicleLocations.VehicleResponse> vehiclesResponse = commandVehicleLocations.getVehicles();

			for (final CommandVehicleLocations.VehicleResponse vr : vehiclesResponse) {
				final Vehicle v = Vehicle.fromVehicleResponse(vr);
				vehicles.add(v);
			}

			locations = new VehicleLocations(vehicles, lastChecked);
		} catch (final Exception e) {
			L.printStackTrace(e);
			// Fall back to whatever was collected, keeping the previous timestamp if none was read
			locations = new VehicleLocations(vehicles, lastChecked);
		}

		return locations;
	}
}
