/*
 * Maps a path element to its ordered list of point children for the Simple XML framework.
 */
package com.dorlavex.core.nextbus.data;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class PathResponse {

    /**
     * Inline and required; point children keep document order.
     */
    @ElementList(entry = "point", inline = true)
    private List<PointResponse> points = new ArrayList<PointResponse>();

    public PathResponse() {
    }

    public List<PointResponse> getPoints() {
        return points;
    }
}
