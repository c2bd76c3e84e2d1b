package com.dorlavex.core.nextbus.data;

import org.simpleframework.xml.Attribute;

/**
 * A point element of a routeConfig path; both coordinates are required and kept as strings.
 */
public class PointResponse {

    @Attribute
    private String lat;

    @Attribute
    private String lon;

    public PointResponse() {
    }
}
