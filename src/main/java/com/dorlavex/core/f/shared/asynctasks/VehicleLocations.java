package com.dorlavex.core.f.shared.asynctasks;

import com.dorlavex.core.models.Vehicle;

import java.util.List;

/**
 * Result of one vehicleLocations request: the vehicles and the feed's last time, which is sent
 * with the next request.
 */
public class VehicleLocations {

    private final List<Vehicle> vehicles;
    private final String lastTime;

    public VehicleLocations(List<Vehicle> vehicles, String lastTime) {
        this.vehicles = vehicles;
        this.lastTime = lastTime;
    }

    public List<Vehicle> getVehicles() {
        return vehicles;
    }

    public String getLastTime() {
        return lastTime;
    }
}
