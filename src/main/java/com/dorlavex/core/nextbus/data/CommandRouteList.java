package com.dorlavex.core.nextbus.data;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "body", strict = false)
public class CommandRouteList {

    /**
     * Has no initializer, so it stays null until Simple or setRoutes fills it.
     */
    @ElementList(entry = "route", inline = true)
    private List<RouteResponse> routes;

    public CommandRouteList() {
    }

    public void setRoutes(List<RouteResponse> routes) {
        this.routes = routes;
    }

    public List<RouteResponse> getRoutes() {
        return routes;
    }
}
