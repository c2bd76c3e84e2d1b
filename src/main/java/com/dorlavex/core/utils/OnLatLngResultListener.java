/*
 * Callback that receives a list of map coordinates as a result.
 */
package com.dorlavex.core.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface OnLatLngResultListener {
    void onResult(List<LatLng> result);
}
