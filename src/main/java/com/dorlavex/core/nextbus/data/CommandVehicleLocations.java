/*
 * Maps a vehicle location body for the Simple XML framework: a required lastTime element and any
 * number of vehicle elements, each with position, heading and report age. All values are Strings,
 * so coordinates and times must be parsed by callers.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "body", strict = false)
public class CommandVehicleLocations {

    @Attribute
    private String copyright;
    /**
     * Required; a body without a lastTime child fails to parse.
     */
    @Element
    private LastTimeResponse lastTime;

    /**
     * No entry name is given here, so the element name comes from VehicleResponse's Root
     * annotation; removing that annotation changes which children match.
     */
    @ElementList(inline = true, required = false)
    private List<VehicleResponse> vehicles = new ArrayList<VehicleResponse>();

    public CommandVehicleLocations() {
    }

    public String getCopyright() {
        return copyright;
    }

    public List<VehicleResponse> getVehicles() {
        return vehicles;
    }

    public LastTimeResponse getLastTime() {
        return lastTime;
    }

    /**
     * Holds the time attribute of the lastTime element as an unparsed string.
     */
    public static class LastTimeResponse {

        @Attribute
        private String time;

        public String getTime() {
            return time;
        }
    }

    /**
     * Names the element vehicle, which the inline list above relies on to match children.
     */
    @Root(name="vehicle")
    public static class VehicleResponse {

        @Attribute
        private String id;

        @Attribute
        private String routeTag;

        /**
         * The only optional vehicle attribute; it stays null when absent. Every other attribute is
         * required.
         */
        @Attribute(required = false)
        private String dirTag;

        @Attribute
        private String lat;

        @Attribute
        private String lon;

        @Attribute
        private String secsSinceReport;

        @Attribute
        private String predictable;

        @Attribute
        private String heading;

        public String getId() {
            return id;
        }

        public String getRouteTag() {
            return routeTag;
        }

        public String getDirTag() {
            return dirTag;
        }

        public String getLat() {
            return lat;
        }

        public String getLon() {
            return lon;
        }

        public String getSecsSinceReport() {
            return secsSinceReport;
        }

        public String getPredictable() {
            return predictable;
        }

        public String getHeading() {
            return heading;
        }
    }
}
