// Stand-in for Google Maps' Polyline (Play services maps): a line on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

    private final PolylineOptions options;
    private final List<Polyline> onMap;

    /** Made by the stand-in GoogleMap.addPolyline, which passes the list of lines it keeps. */
    public Polyline(PolylineOptions options, List<Polyline> onMap) {
        this.options = options;
        this.onMap = onMap;
    }

    public void remove() {
        onMap.remove(this);
    }
}
