// Stand-in for Google Maps' Projection (Play services maps): a flat view of VIEW_SIZE x VIEW_SIZE
// pixels centred on the camera target, at TILE_SIZE * 2^zoom pixels per 360 degrees on both axes.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    static final int TILE_SIZE = 256;
    static final int VIEW_SIZE = 256;

    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    /**
     * Latitude is scaled linearly like longitude here, while Google Maps uses Web Mercator, so
     * away from the equator points and regions differ from the real map's.
     */
    private double pixelsPerDegree() {
        return TILE_SIZE * Math.pow(2, camera.zoom) / 360;
    }

    public VisibleRegion getVisibleRegion() {
        double halfSpan = VIEW_SIZE / 2.0 / pixelsPerDegree();
        LatLng target = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(target.latitude - halfSpan, target.longitude - halfSpan),
                new LatLng(target.latitude + halfSpan, target.longitude + halfSpan)));
    }

    public Point toScreenLocation(LatLng location) {
        double scale = pixelsPerDegree();
        return new Point(
                (int) Math.round(VIEW_SIZE / 2.0 + (location.longitude - camera.target.longitude) * scale),
                (int) Math.round(VIEW_SIZE / 2.0 - (location.latitude - camera.target.latitude) * scale));
    }

    public LatLng fromScreenLocation(Point point) {
        double scale = pixelsPerDegree();
        return new LatLng(camera.target.latitude - (point.y - VIEW_SIZE / 2.0) / scale,
                camera.target.longitude + (point.x - VIEW_SIZE / 2.0) / scale);
    }
}
