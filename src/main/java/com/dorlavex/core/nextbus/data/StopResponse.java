package com.dorlavex.core.nextbus.data;

import org.simpleframework.xml.Attribute;

/**
 * A stop element of the routeConfig feed. Tag, title and coordinates are required; the public
 * stopId is missing for some stops. Coordinates are kept as strings.
 */
public class StopResponse {

    @Attribute
    private String tag;

    @Attribute
    private String title;

    @Attribute
    private String lat;

    @Attribute
    private String lon;

    @Attribute(required = false)
    private String stopId;

    public StopResponse() {
    }
}
