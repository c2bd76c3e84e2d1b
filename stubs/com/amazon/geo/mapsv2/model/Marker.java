// Stand-in for Amazon Maps' Marker (com.amazon.geo.mapsv2): a marker's state on the stand-in AmazonMap.
package com.amazon.geo.mapsv2.model;

import java.util.List;

public final class Marker {

    private final List<Marker> onMap;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private boolean visible = true;

    /** Made by the stand-in AmazonMap.addMarker, which passes the list of markers it keeps. */
    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.onMap = onMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        onMap.remove(this);
    }
}
