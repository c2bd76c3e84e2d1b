/*
 * Holds one arrival prediction as plain strings, all empty by default, and orders predictions by
 * their minutes value so a list can be sorted with the soonest first.
 */
package com.dorlavex.transitbus.models;

public class Prediction implements Comparable<Prediction> {
	public String epochTime = "";
	public String seconds = "";
	public String minutes = "";
	public String isDeparture = "";
	public String affectedByLayover = "";
	public String branch = "";
	public String dirTag = "";
	public String vehicle = "";
	public String block = "";
	public String tripTag = "";
	public String agencyTitle = "";
	public String routeTitle = "";
	public String routeTag = "";
	public String stopTitle = "";
	public String stopTag = "";
	public String directionTitle = "";
	
	
	/**
	 * Prints only the trip-level fields, separated by tabs; the route, stop and agency titles are
	 * left out.
	 */
	public String toString(){
		return "epochTime:" + this.epochTime
				+ "\tseconds:" + this.seconds
				+ "\tminutes:" + this.minutes
				+ "\tisDeparture:" + this.isDeparture
				+ "\taffectedByLayover:" + this.affectedByLayover
				+ "\tbranch:" + this.branch
				+ "\tdirTag:" + this.dirTag
				+ "\tvehicle:" + this.vehicle
				+ "\tblock:" + this.block
				+ "\ttriptag:" + this.tripTag;
	}
	
	@Override
	public int compareTo(Prediction another) {
		// > return > 0
		// == return 0
		// < return < 0
		
		int thisMin = Integer.parseInt(this.minutes);
		// Both minutes values must parse as integers; the empty default throws
		// NumberFormatException. Parsing sorts "3" before "12", which plain string order would
		// not.
		int anotherMin = Integer.parseInt(another.minutes);
		
		if (thisMin < anotherMin)
			return -1;
		else if (thisMin > anotherMin)
			return 1;
		else
			return 0;
	}
}
