// Stand-in for Amazon Maps' OnMapReadyCallback (com.amazon.geo.mapsv2).
package com.amazon.geo.mapsv2;

public interface OnMapReadyCallback {

    void onMapReady(AmazonMap map);
}
