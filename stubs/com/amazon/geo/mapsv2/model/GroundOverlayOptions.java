// Stand-in for Amazon Maps' GroundOverlayOptions (com.amazon.geo.mapsv2): an image laid on the map.
package com.amazon.geo.mapsv2.model;

public final class GroundOverlayOptions {

    private BitmapDescriptor image;
    private LatLng location;
    /** In metres. */
    private float width;

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions position(LatLng location, float width) {
        this.location = location;
        this.width = width;
        return this;
    }
}
