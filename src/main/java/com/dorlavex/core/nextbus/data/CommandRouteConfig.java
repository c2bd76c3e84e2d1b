/*
 * Maps a body element holding one required route element, parsed as a RouteFullResponse, with
 * unknown content ignored because strict is false.
 */
package com.dorlavex.core.nextbus.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "body", strict = false)
public class CommandRouteConfig {

    @Attribute
    private String copyright;

    /**
     * Required, so a body without a route child fails to parse.
     */
    @Element(name = "route")
    private RouteFullResponse routeFull;

    public CommandRouteConfig() {
    }

    public RouteFullResponse getRouteFull() {
        return routeFull;
    }
}
