/*
 * Draws a route's paths on a Google map as translucent polylines. addRoutePathsToMap skips work
 * when the same route tag was drawn last, otherwise removes the old lines, then on a new thread
 * fetches the route's path ids and asks for each path's points asynchronously. Each result is
 * posted through the Handler to the thread that built this helper, where the line is added only if
 * its route is still the current one. previousRouteTag is the state shared by the caller's thread
 * and those posted tasks.
 */
package com.dorlavex.core.f.shared;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.OnLatLngResultListener;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class MyMapHelper {

  /**
   * Bound to the looper of the constructing thread, so the helper must be built on a thread with a
   * Looper, normally the main one, where map calls belong.
   */
  private final Handler mHandler = new Handler();
  private final List<Polyline> polylines = new ArrayList<>();
  private String previousRouteTag;

  public void addRoutePathsToMap(@NotNull final Context context,
                                 @NotNull final Route route,
                                 @NotNull final GoogleMap map) {
    // Starts as null, so the first call always clears and draws; a null route tag would throw
    // here.
    if (!route.tag.equals(previousRouteTag)) {
      clearPolylines();
    } else {
      // polylines for this route are already on the map
      return;
    }
    previousRouteTag = route.tag;

    // load the paths off the main thread
    Runnable r = new Runnable() {
      @Override
      public void run() {
        long[] pathIds = Helper.getInstance().getPathIdsForRoute(context, route.tag);
        for (final long pathId : pathIds) {
          Helper.getInstance().getLatLngPointsForPathAsync(context, pathId, new OnLatLngResultListener() {
            @Override
            public void onResult(List<LatLng> latLngPointsForPath) {
              final PolylineOptions options = new PolylineOptions()
                  .addAll(latLngPointsForPath)
                  .width(3.0f)
                  .color(Color.parseColor("#33" + route.color));
              mHandler.post(new Runnable() {
                @Override
                public void run() {
                  // a path of a route no longer asked for is not drawn
                  if (!route.tag.equals(previousRouteTag)) {
                    return;
                  }
                  // The stale-route check and this add run together on the handler thread, so a
                  // line from an earlier route cannot slip in after a switch.
                  Polyline p = map.addPolyline(options);
                  polylines.add(p);
                }
              });
            }
          });
        }
      }
    };
    Thread t = new Thread(r);
    t.start();
  }

  /**
   * Takes each polyline drawn so far off the map.
   */
  private void clearPolylines() {
    // remove the existing polylines...
    for (Polyline polyline : polylines) {
      synchronized (polylines) {
        polyline.remove();
      }
    }
  }
}
