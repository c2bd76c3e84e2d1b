// Stand-in for Amazon Maps' Projection (com.amazon.geo.mapsv2): a flat view of VIEW_SIZE x VIEW_SIZE
// pixels centred on the camera target, at TILE_SIZE * 2^zoom pixels per 360 degrees on both axes.
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.model.CameraPosition;
import com.amazon.geo.mapsv2.model.LatLng;
import com.amazon.geo.mapsv2.model.LatLngBounds;
import com.amazon.geo.mapsv2.model.VisibleRegion;

public final class Projection {

    private static final int TILE_SIZE = 256;
    private static final int VIEW_SIZE = 256;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        double halfSpan = VIEW_SIZE / 2.0 / (TILE_SIZE * Math.pow(2, camera.zoom) / 360);
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfSpan, target.longitude - halfSpan),
                new LatLng(target.latitude + halfSpan, target.longitude + halfSpan)));
    }
}
