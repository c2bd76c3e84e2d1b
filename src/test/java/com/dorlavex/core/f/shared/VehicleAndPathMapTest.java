/*
 * Exercises the two map screens against the test feed: VehiclesMapActivity opened as a stop's
 * arrivals screen opens it, and RoutePathMapActivity opened from a route row of MainActivity. Each
 * test builds the activity from the intent the app itself recorded, gets the GoogleMap from its
 * SupportMapFragment, then runs the main looper until markers and polylines reach the expected
 * state. Vehicle positions are compared with what NBRestClient gets from the same feed, so the
 * feed's clock is shared state: the first test fixes it and the @After method puts the system
 * clock back. Listener and polyline state is read from the map by reflection.
 */
package com.dorlavex.core.f.shared;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.WizardTest;
import com.dorlavex.core.nextbus.data.CommandVehicleLocations;
import com.dorlavex.core.nextbus.webservice.NBRestClient;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class VehicleAndPathMapTest extends AppTest {

    @After
    public void realClock() {
        // Restores the real clock after every test, since the first test fixes it and later tests
        // expect the feed at the current time.
        feed.setClock(Clock.systemUTC());
    }

    @Test
    public void vehiclesMapShowsStopAndMovingVehicles() throws Exception {
        Instant start = Instant.now();
        // A fixed clock makes the activity's first request and feedVehicles see the same feed
        // moment, so their positions can be compared.
        feed.setClock(Clock.fixed(start, ZoneOffset.UTC));
        Application app = RuntimeEnvironment.getApplication();
        // what the map button of stop 8's arrivals screen sends (its routesCsv split on commas)
        IntentHelper.startVehiclesMapActivity(app, "B41, B44".split(","), 8, StopDetailActivity.class.getName());
        // The split leaves the second tag as " B44", leading space included, so the activity gets
        // the tags exactly as that screen sends them; getNextStartedActivity returns the intent
        // IntentHelper recorded on the application.
        VehiclesMapActivity activity = Robolectric.buildActivity(VehiclesMapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final GoogleMap map = map(activity, "mapFragment");
        final Map<String, LatLng> buses = feedVehicles("B41", "B44");
        // Frames rather than a single idle are needed because markers reach their positions
        // through animations; the wait ends once every feed vehicle has a marker close enough for
        // near.
        idleFramesUntil("the feed's vehicles", () -> near(vehicles(map), buses));
        // The stop's marker is expected first in the map's list, ahead of the vehicles; both it
        // and the camera target sit at latitude 40.63283.
        Marker stop = map.getMarkers().get(0);
        assertEquals("Flatbush Av/Nostrand Av", stop.getTitle());
        assertEquals(40.63283, stop.getPosition().latitude, 1e-9);
        assertEquals(40.63283, map.getCameraPosition().target.latitude, 1e-9);

        // the scheduled refresh moves the buses to where the feed has them a minute later
        feed.setClock(Clock.fixed(start.plusSeconds(60), ZoneOffset.UTC));
        // With the clock 60 seconds ahead, the same request returns the later positions the
        // refresh should show.
        final Map<String, LatLng> later = feedVehicles("B41", "B44");
        AlarmManager alarms = (AlarmManager) activity.getSystemService(AlarmManager.class);
        // Firing the next scheduled alarm runs the activity's refresh; the assertion after the
        // wait checks that the refresh scheduled another alarm, so refreshes keep repeating.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        idleFramesUntil("vehicles moved", () -> near(vehicles(map), later));
        assertTrue(shadowOf(alarms).peekNextScheduledAlarm() != null);

        // tapping a bus draws its route
        for (Marker marker : map.getMarkers()) {
            // Only vehicle markers carry a snippet ending in "Route:B44"; the first one is tapped
            // through the click listener the activity registered, read from the map's private
            // field, and the loop stops there.
            if (marker.getSnippet() != null && marker.getSnippet().endsWith("Route:B44")) {
                ((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(marker);
                break;
            }
        }
        // The number of path ids Helper holds for B44 is the number of polylines the tap should
        // draw, one per path.
        final int paths = Helper.getInstance().getPathIdsForRoute(activity, "B44").length;
        idleUntil("B44 path", () -> ((List<?>) field(map, "polylines")).size() == paths);
    }

    @Test
    public void tappingTwoRoutesBusesInARowDrawsOnlyTheSecondPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IntentHelper.startVehiclesMapActivity(app, "B41, B44".split(","), 8, StopDetailActivity.class.getName());
        VehiclesMapActivity activity = Robolectric.buildActivity(VehiclesMapActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final GoogleMap map = map(activity, "mapFragment");
        // Both routes' buses must be present before tapping, so each click lands on a real vehicle
        // marker.
        idleUntil("buses of both routes", () -> !withSnippet(map, "Route:B44").isEmpty() && !withSnippet(map, "Route:B41").isEmpty());
        GoogleMap.OnMarkerClickListener click = (GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener");
        click.onMarkerClick(withSnippet(map, "Route:B44").get(0));
        // The B41 tap follows at once, while the B44 path may still be loading.
        click.onMarkerClick(withSnippet(map, "Route:B41").get(0));
        final int paths = Helper.getInstance().getPathIdsForRoute(activity, "B41").length;
        // ">=" lets the wait end as soon as B41's paths are there, even if stray B44 lines were
        // added too; the exact count is checked afterwards.
        idleUntil("B41 path", () -> ((List<?>) field(map, "polylines")).size() >= paths);
        // The real-time sleep gives background work a chance to finish and the idle delivers
        // whatever it posted, so a late B44 result would show up as extra polylines before the
        // equality check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(paths, ((List<?>) field(map, "polylines")).size());
    }

    @Test
    public void routePathMapFromRoutesList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Location permissions are granted before MainActivity starts, so it starts as a user who
        // has allowed location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = WizardTest.startMain();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Scans every row for the one whose cursor has tag B63; getView with a null convertView
        // inflates a fresh row, and clicking its image button starts the path map.
        for (int i = 0; i < list.getCount(); i++) {
            Cursor route = (Cursor) list.getItemAtPosition(i);
            if ("B63".equals(route.getString(route.getColumnIndex("tag")))) {
                list.getAdapter().getView(i, null, list).findViewById(R.id.route_image_button).performClick();
            }
        }
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutePathMapActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<RoutePathMapActivity> controller = Robolectric.buildActivity(RoutePathMapActivity.class, intent).setup();
        RoutePathMapActivity activity = controller.get();
        assertEquals("B63 5th Av", ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString());
        final GoogleMap map = map(activity, SupportMapFragment.class.getSimpleName());
        final String tapHere = activity.getString(R.string.tap_here_for_schedules);
        final int paths = Helper.getInstance().getPathIdsForRoute(activity, "B63").length;
        // Ready means 20 stop markers (their snippet is the tap-for-schedules text), one polyline
        // per B63 path, and more than one B63 vehicle.
        idleUntil("stops, path and buses", () -> withSnippet(map, tapHere).size() == 20
                && ((List<?>) field(map, "polylines")).size() == paths && withSnippet(map, "Route:B63").size() > 1);

        // the route's bounds, centred and as large as the screen allows
        assertEquals((40.62177 + 40.69080) / 2, map.getCameraPosition().target.latitude, 1e-9);
        // The camera target is the midpoint of the route's bounds, e.g. latitude (40.62177 +
        // 40.69080) / 2 = 40.656285.
        assertEquals((-74.02590 + -73.97718) / 2, map.getCameraPosition().target.longitude, 1e-9);
        // Screen y grows downwards, so the southwest corner has the larger y and the northeast
        // corner the larger x.
        Point sw = map.getProjection().toScreenLocation(new LatLng(40.62177, -74.02590));
        Point ne = map.getProjection().toScreenLocation(new LatLng(40.69080, -73.97718));
        int w = activity.getResources().getDisplayMetrics().widthPixels;
        int h = activity.getResources().getDisplayMetrics().heightPixels;
        // Neither span may exceed the screen by more than a pixel of rounding, and at least one
        // must fill its side within a pixel, so the zoom is as close as the screen allows.
        assertTrue(ne.x - sw.x <= w + 1 && sw.y - ne.y <= h + 1 && (ne.x - sw.x >= w - 1 || sw.y - ne.y >= h - 1));

        // the info window of stop 35 (5 Av/9 St, southbound) opens its arrivals
        for (Marker marker : withSnippet(map, tapHere)) {
            // The exact latitude match picks stop 35's marker among the stop markers; its
            // info-window listener is invoked as the map would on a tap.
            if (marker.getPosition().latitude == 40.67052) {
                ((GoogleMap.OnInfoWindowClickListener) field(map, "onInfoWindowClickListener")).onInfoWindowClick(marker);
            }
        }
        Intent arrivals = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopDetailActivity.class.getName(), arrivals.getComponent().getClassName());
        // The default of 0 makes a missing stopRowId extra fail the assertion.
        assertEquals(35, arrivals.getLongExtra("stopRowId", 0));
        controller.pause(); // ends the map's reload loop
    }

    private static GoogleMap map(FragmentActivity activity, final String tag) throws Exception {
        // Waits until the fragment is attached under the tag, then again for the getMapAsync
        // callback; the one-slot array lets the lambda hand the map back.
        idleUntil("map fragment", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getMapAsync(m -> map[0] = m);
        idleUntil("map", () -> map[0] != null);
        return map[0];
    }

    /** Vehicle id to position, as the feed answers a first request now. */
    private static Map<String, LatLng> feedVehicles(String... routes) throws Exception {
        Map<String, LatLng> vehicles = new HashMap<>();
        for (String route : routes) {
            // Each route's vehicles are requested from the feed for agency "brooklyn"; lat and lon
            // come as strings and are parsed to doubles.
            for (CommandVehicleLocations.VehicleResponse v : NBRestClient.getCommandVehicleLocations("brooklyn", route, null).getVehicles()) {
                vehicles.put(v.getId(), new LatLng(Double.parseDouble(v.getLat()), Double.parseDouble(v.getLon())));
            }
        }
        // near returns true for an empty expectation, so requiring more than one vehicle keeps the
        // map checks from passing on an empty feed.
        assertTrue(vehicles.size() > 1);
        return vehicles;
    }

    /** Vehicle id to marker position, read from the markers' snippets "Vehicle ID:<id>, Route:<tag>". */
    private static Map<String, LatLng> vehicles(GoogleMap map) {
        Map<String, LatLng> vehicles = new HashMap<>();
        for (Marker marker : withSnippet(map, "Vehicle ID:")) {
            // "Vehicle ID:" is 11 characters, so the id runs from index 11 to the first comma:
            // "Vehicle ID:123, Route:B44" gives "123".
            vehicles.put(marker.getSnippet().substring(11, marker.getSnippet().indexOf(',')), marker.getPosition());
        }
        return vehicles;
    }

    /** Every expected vehicle has a marker within about 20 m of its position. */
    private static boolean near(Map<String, LatLng> markers, Map<String, LatLng> expected) {
        for (Map.Entry<String, LatLng> e : expected.entrySet()) {
            LatLng at = markers.get(e.getKey());
            // Each axis is allowed 2e-4 degrees, a box rather than a circle; a vehicle with no
            // marker fails at once, while extra markers are ignored.
            if (at == null || Math.abs(at.latitude - e.getValue().latitude) > 2e-4
                    || Math.abs(at.longitude - e.getValue().longitude) > 2e-4) {
                return false;
            }
        }
        return true;
    }

    private static List<Marker> withSnippet(GoogleMap map, String part) {
        List<Marker> found = new ArrayList<>();
        // A snapshot of the marker list is iterated; the part may occur anywhere in the snippet,
        // and markers without a snippet are skipped.
        for (Marker marker : new ArrayList<>(map.getMarkers())) {
            if (marker.getSnippet() != null && marker.getSnippet().contains(part)) {
                found.add(marker);
            }
        }
        return found;
    }

    private static Object field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own runtime class, not its superclasses, and
        // throws NoSuchFieldException when the field is not declared there.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /** Like idleUntil, but lets the main looper's clock run by frames so marker animations play. */
    private static void idleFramesUntil(String what, Callable<Boolean> condition) throws Exception {
        // The 20-second limit is wall-clock time; each pass advances the looper's clock 16 ms,
        // about one frame, checks, then sleeps 10 ms of real time so background threads can
        // progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Reaching the deadline fails the test, naming what was awaited.
        fail("timed out waiting for " + what);
    }
}
