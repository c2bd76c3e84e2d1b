// Stand-in for Amazon Maps' GroundOverlay (com.amazon.geo.mapsv2): an image laid on the stand-in AmazonMap.
package com.amazon.geo.mapsv2.model;

import java.util.List;

public final class GroundOverlay {

    private final GroundOverlayOptions options;
    private final List<GroundOverlay> onMap;

    /** Made by the stand-in AmazonMap.addGroundOverlay, which passes the list of overlays it keeps. */
    public GroundOverlay(GroundOverlayOptions options, List<GroundOverlay> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
