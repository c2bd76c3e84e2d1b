// Stand-in for Google Maps' GroundOverlay (Play services maps): an image laid on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {

    private final GroundOverlayOptions options;
    private final List<GroundOverlay> onMap;

    /** Made by the stand-in GoogleMap.addGroundOverlay, which passes the list of overlays it keeps. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
