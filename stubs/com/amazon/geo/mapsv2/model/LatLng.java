// Stand-in for Amazon Maps' LatLng (com.amazon.geo.mapsv2): a plain latitude/longitude value.
package com.amazon.geo.mapsv2.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
