// Stand-in for Amazon Maps' SupportMapFragment (com.amazon.geo.mapsv2): a support-library Fragment
// showing a plain View, whose one stand-in AmazonMap getMapAsync hands out on the main thread.
package com.amazon.geo.mapsv2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final AmazonMap map = new AmazonMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.deliverTo(callback);
    }
}
