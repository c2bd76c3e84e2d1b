/*
 * Maps the full configuration of one route for the Simple XML framework: colors, a latitude and
 * longitude bounding box, the route's stops, its directions and its drawn paths. Tag and title
 * come from RouteResponse.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class RouteFullResponse extends RouteResponse {

    /**
     * Both colors and the four bounds are required attributes and stay unparsed strings.
     */
    @Attribute
    private String color = "";

    @Attribute
    private String oppositeColor = "";

    @Attribute
    private String latMin = "";

    @Attribute
    private String latMax = "";

    @Attribute
    private String lonMin = "";

    @Attribute
    private String lonMax = "";

    /**
     * Inline stop children with full stop data, in document order.
     */
    @ElementList(entry = "stop", inline = true)
    private List<StopResponse> stops = new ArrayList<StopResponse>();

    /**
     * Inline direction children, each listing stops by tag alone.
     */
    @ElementList(entry = "direction", inline = true)
    private List<DirectionResponse> directions = new ArrayList<DirectionResponse>();

    /**
     * Inline path children, each an ordered run of points.
     */
    @ElementList(entry = "path", inline = true)
    private List<PathResponse> paths = new ArrayList<PathResponse>();

    public RouteFullResponse() {
    }

    public String getColor() {
        return color;
    }

    public String getOppositeColor() {
        return oppositeColor;
    }

    public String getLatMin() {
        return latMin;
    }

    public String getLatMax() {
        return latMax;
    }

    public String getLonMin() {
        return lonMin;
    }

    public String getLonMax() {
        return lonMax;
    }

    public List<StopResponse> getStops() {
        return stops;
    }

    public List<DirectionResponse> getDirections() {
        return directions;
    }

    public List<PathResponse> getPaths() {
        return paths;
    }
}
