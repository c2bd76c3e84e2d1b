// Stand-in for Amazon Maps' CameraUpdate (com.amazon.geo.mapsv2): the camera position CameraUpdateFactory made.
package com.amazon.geo.mapsv2;

import com.amazon.geo.mapsv2.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
