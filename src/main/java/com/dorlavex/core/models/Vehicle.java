/*
 * Builds a vehicle position snapshot by parsing the string fields of a
 * CommandVehicleLocations.VehicleResponse into typed values, and round-trips it through Gson.
 */
package com.dorlavex.core.models;

import com.google.gson.Gson;
import com.dorlavex.core.nextbus.data.CommandVehicleLocations;
import com.dorlavex.core.utils.L;

public class Vehicle  {
  public String _id;
  public String dirTag;
  public int heading;
  public double lat;
  public double lon;
  public boolean predictable;
  public String routeTag;
  public int secsSinceReport;

  public String toJson() {
    Gson gson = new Gson();
    return gson.toJson(this);
  }

  public static Vehicle fromJson(String jsonVehicle) {
    Gson gson = new Gson();
    return gson.fromJson(jsonVehicle, Vehicle.class);
  }



  public static Vehicle fromVehicleResponse(CommandVehicleLocations.VehicleResponse vr) {
    Vehicle v = new Vehicle();
    // Fields are set in order, so a bad number such as heading "abc" leaves _id and dirTag filled
    // and every later field at its default, and the partial vehicle is still returned.
    try { 
      v._id = vr.getId();
      v.dirTag = vr.getDirTag();
      v.heading = Integer.parseInt(vr.getHeading());
      v.lat = Double.parseDouble(vr.getLat());
      v.lon = Double.parseDouble(vr.getLon());
      // Never throws; any text other than true, ignoring case, gives false.
      v.predictable = Boolean.parseBoolean(vr.getPredictable());
      v.routeTag = vr.getRouteTag();
      v.secsSinceReport = Integer.parseInt(vr.getSecsSinceReport());
    } catch (NumberFormatException e) {
      L.printStackTrace(e);
      e.printStackTrace();
    }
    return v;
  }
}
