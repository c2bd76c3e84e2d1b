package com.dorlavex.core.f.shared;

import com.dorlavex.core.models.Stop;

import java.util.List;

/**
 * Callback that delivers the stops loaded by Helper, possibly on a worker thread.
 */
public interface OnStopsLoadListener {
    void onFinish(List<Stop> stops);
}
