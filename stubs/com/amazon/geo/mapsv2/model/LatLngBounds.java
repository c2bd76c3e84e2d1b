// Stand-in for Amazon Maps' LatLngBounds (com.amazon.geo.mapsv2): a plain south-west/north-east box.
package com.amazon.geo.mapsv2.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng point) {
        boolean latInside = southwest.latitude <= point.latitude && point.latitude <= northeast.latitude;
        // a box crossing the 180th meridian has its south-west longitude east of its north-east one
        boolean lonInside = southwest.longitude <= northeast.longitude
                ? southwest.longitude <= point.longitude && point.longitude <= northeast.longitude
                : southwest.longitude <= point.longitude || point.longitude <= northeast.longitude;
        return latInside && lonInside;
    }
}
