// Stand-in for Google Maps' CameraUpdateFactory (Play services maps).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        return new CameraUpdate(cameraPosition, null, Float.NaN);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(null, latLng, Float.NaN);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(null, latLng, zoom);
    }

    /**
     * Centres on the bounds at the largest zoom (at most 21) at which they fit in width x height
     * pixels less the padding on each side, on the scale Projection uses.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        LatLng centre = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
        double degreesPerPixel = Math.max((ne.longitude - sw.longitude) / (width - 2 * padding),
                (ne.latitude - sw.latitude) / (height - 2 * padding));
        float zoom = 21;
        if (degreesPerPixel > 0) {
            zoom = (float) Math.min(21, Math.log(360 / (Projection.TILE_SIZE * degreesPerPixel)) / Math.log(2));
        }
        return new CameraUpdate(null, centre, zoom);
    }
}
