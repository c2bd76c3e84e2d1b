// Stand-in for Amazon Maps' VisibleRegion (com.amazon.geo.mapsv2): holds the bounds of what the map shows.
package com.amazon.geo.mapsv2.model;

public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
