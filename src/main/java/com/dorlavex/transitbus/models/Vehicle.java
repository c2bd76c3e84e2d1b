/*
 * Holds one vehicle's reported position, heading and report age, with a one-line debug string.
 */
package com.dorlavex.transitbus.models;

public class Vehicle {
	public String _id;
	public String routeTag;
	public String dirTag;
	public double lat;
	public double lon;
	public int secsSinceReport;
	public boolean predictable;
	public int heading;

	@Override
	public String toString(){
		// The labels are joined with no separators, except for a line break before lon.
		return "id:" + this._id
				+ "routeTag:" + this.routeTag
				+ "dirTag:" + this.dirTag
				+ "lat:" + this.lat
				+ "\nlon:" + this.lon
				+ "secSinceReport:" + this.secsSinceReport
				+ "predictable:" + this.predictable
				+ "heading:" + this.heading;
	}
}
