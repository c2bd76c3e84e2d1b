/*
 * Robolectric tests that open the near-me map from MainActivity's drawer and check what appears on
 * it. They cover the Google map fragment and, with Build.MANUFACTURER set to "Amazon", the Amazon
 * map fragment. Each test gets the map through getMapAsync, then polls with idleUntil until the
 * markers, camera or marker dialog reach the expected state. Map fields that have no getter are
 * read by reflection through field. Stops load on background threads, so checks that something
 * does not appear go through idleAWhile. The camera carries over between activities through the
 * default SharedPreferences keys last_camera_pos_*, which saveCamera writes directly.
 */
package com.dorlavex.core.f.map;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.geo.mapsv2.AmazonMap;
import com.dorlavex.core.AppTest;
import com.dorlavex.core.DrawerAdapter;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.utils.ContentUriHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NearmeMapTest extends AppTest {

    /** The default centre (R.string.default_city_*) shows these two stops at zoom 15. */
    private static final List<String> CHURCH_AV = Arrays.asList("Nostrand Av/Church Av", "Rogers Av/Church Av");
    /** Stops 27, 28, 31, 32 around Atlantic Av/Court St. */
    private static final LatLng ATLANTIC = new LatLng(40.6896, -73.9935);
    /**
     * Four markers but only two distinct titles: each title belongs to two stops, so after
     * titles() sorts them each appears twice in a row.
     */
    private static final List<String> ATLANTIC_STOPS = Arrays.asList("Atlantic Av/Columbia St",
            "Atlantic Av/Columbia St", "Atlantic Av/Court St", "Atlantic Av/Court St");
    /**
     * The order matters: the test compares this as a list against what the fragment requested.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void nearMeShowsStopsAndOpensArrivals() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Location permission has not been granted yet, so opening the screen makes the fragment
        // ask for it.
        NearmeMapFragment fragment = (NearmeMapFragment) openNearMe(activity);
        // the map asks for location; the user grants it
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(request.requestedPermissions));
        // The grant must come before the result callback, so that a permission check made while
        // handling the result sees it granted.
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        activity.onRequestPermissionsResult(request.requestCode, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        final GoogleMap map = map(fragment);
        // titles() sorts, so this matches however the markers were added.
        idleUntil("stops in view", () -> titles(map.getMarkers()).equals(CHURCH_AV));
        assertEquals(true, field(map, "myLocationEnabled"));
        // One ground overlay per stop marker, so two stops give two overlays.
        assertEquals("a route label per stop", 2, ((List<?>) field(map, "groundOverlays")).size());

        Marker rogers = map.getMarkers().get(titles(map.getMarkers()).indexOf("Rogers Av/Church Av"));
        ((GoogleMap.OnMarkerClickListener) field(map, "onMarkerClickListener")).onMarkerClick(rogers);
        // Waits until the dialog's arrivals text starts with "B44 ", and checks it holds exactly
        // two B44 arrivals.
        View dialog = arrivalsDialog(activity, "B44 ");
        assertEquals("Rogers Av/Church Av", text(dialog, R.id.tvStopTitle));
        assertEquals("B44", text(dialog, R.id.tvRoutes));
        dialog.findViewById(R.id.btnMore).performClick();
        Intent more = started(activity, StopDetailActivity.class);
        // A missing extra would read as the default 0 and fail here.
        assertEquals(48, more.getLongExtra("stopRowId", 0));
    }

    @Test
    public void nearMeOnAmazonDevice() throws Exception {
        String maker = Build.MANUFACTURER;
        // MANUFACTURER is static and shared by every test in the JVM, so the old value is saved
        // above and put back in the finally block.
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            NearmeAmazonMapFragment fragment = (NearmeAmazonMapFragment) openNearMe(activity);
            // One-element holder, because the lambda can only capture an effectively final
            // variable.
            final AmazonMap[] map = new AmazonMap[1];
            fragment.getMapAsync(m -> map[0] = m);
            idleUntil("stops in view", () -> map[0] != null && amazonTitles(map[0]).equals(CHURCH_AV));
            assertEquals("a route label per stop", 2, ((List<?>) field(map[0], "groundOverlays")).size());

            com.amazon.geo.mapsv2.model.Marker nostrand = map[0].getMarkers().get(amazonTitles(map[0]).indexOf("Nostrand Av/Church Av"));
            ((AmazonMap.OnMarkerClickListener) field(map[0], "onMarkerClickListener")).onMarkerClick(nostrand);
            View dialog = arrivalsDialog(activity, "B44 ");
            assertEquals("Nostrand Av/Church Av", text(dialog, R.id.tvStopTitle));
            dialog.findViewById(R.id.btnMore).performClick();
            assertEquals(9, started(activity, StopDetailActivity.class).getLongExtra("stopRowId", 0));

            // Track me: each fix moves the camera to the user until it is unchecked
            shadowOf(activity.getApplication()).grantPermissions(LOCATION);
            Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
            menu.performIdentifierAction(R.id.checkbox_showposition, 0);
            assertTrue(menu.findItem(R.id.checkbox_showposition).isChecked());
            shadowOf(locationManager(activity)).simulateLocation(location(ATLANTIC));
            // Exact latitude is used as the wait condition; longitude and zoom are then checked
            // with their own tolerances.
            idleUntil("camera on the user", () -> map[0].getCameraPosition().target.latitude == ATLANTIC.latitude);
            assertEquals(ATLANTIC.longitude, map[0].getCameraPosition().target.longitude, 1e-9);
            assertEquals(15, map[0].getCameraPosition().zoom, 0);
            // Unchecking tracking should make the next fix leave the camera where it is.
            menu.performIdentifierAction(R.id.checkbox_showposition, 0);
            assertFalse(menu.findItem(R.id.checkbox_showposition).isChecked());
            shadowOf(locationManager(activity)).simulateLocation(location(new LatLng(40.6505, -73.9495)));
            // This checks that nothing moves, so there is no state to poll for; a fixed wait is
            // used instead.
            idleAWhile();
            assertEquals(ATLANTIC.latitude, map[0].getCameraPosition().target.latitude, 1e-9);
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    @Test
    public void menuTogglesTrafficMapTypeAndTracking() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        final GoogleMap map = map((NearmeMapFragment) openNearMe(activity));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();

        // Items are found by title because the traffic item's title changes to "Hide traffic" once
        // traffic is on.
        MenuItem traffic = item(menu, "Show traffic");
        menu.performIdentifierAction(traffic.getItemId(), 0);
        idleUntil("traffic on", () -> map.isTrafficEnabled());
        assertEquals("Hide traffic", traffic.getTitle().toString());
        menu.performIdentifierAction(traffic.getItemId(), 0);
        idleUntil("traffic off", () -> !map.isTrafficEnabled());

        int type = item(menu, "Toggle map type").getItemId();
        menu.performIdentifierAction(type, 0);
        // Each press of the item switches the map type, going from 1 to 4 and back to 1.
        idleUntil("hybrid map", () -> map.getMapType() == 4);
        menu.performIdentifierAction(type, 0);
        idleUntil("normal map", () -> map.getMapType() == 1);

        // tracking: each fix recentres the map on the user and shows the stops there
        menu.performIdentifierAction(R.id.checkbox_showposition, 0);
        assertTrue(menu.findItem(R.id.checkbox_showposition).isChecked());
        shadowOf(locationManager(activity)).simulateLocation(location(ATLANTIC));
        // Tracking both moves the camera and reloads the stops at the new centre.
        idleUntil("stops around the user", () -> titles(map.getMarkers()).equals(ATLANTIC_STOPS));
        assertCamera(map, ATLANTIC, 15);
        menu.performIdentifierAction(R.id.checkbox_showposition, 0);
        assertFalse(menu.findItem(R.id.checkbox_showposition).isChecked());
        shadowOf(locationManager(activity)).simulateLocation(location(new LatLng(40.6505, -73.9495)));
        idleAWhile();
        assertCamera(map, ATLANTIC, 15);
    }

    @Test
    public void stopsInViewOnlyFromZoom15() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The saved zoom is just under 15, so no stops should load.
        saveCamera(activity, new LatLng(40.6501, -73.9496), 14.9f);
        final GoogleMap map = map((NearmeMapFragment) openNearMe(activity));
        // Waits for the saved camera to be applied first, so the empty marker list below is not
        // checked too early.
        idleUntil("saved camera", () -> map.getCameraPosition().zoom == 14.9f);
        idleAWhile();
        assertEquals(0, map.getMarkers().size());

        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.6501, -73.9496), 15));
        idleUntil("stops at zoom 15", () -> titles(map.getMarkers()).equals(CHURCH_AV));
        // newLatLng keeps zoom 15, and the Church Av markers must be replaced, not added to.
        map.moveCamera(CameraUpdateFactory.newLatLng(ATLANTIC));
        idleUntil("only the stops in the new view", () -> titles(map.getMarkers()).equals(ATLANTIC_STOPS));
        // 14.99 is still below 15, so the markers already shown must be removed.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(ATLANTIC, 14.99f));
        idleAWhile();
        assertEquals(0, map.getMarkers().size());
    }

    @Test
    public void stationAndStopMarkers() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the app's own database, as its provider has it open
        activity.getContentResolver().query(ContentUriHelper.getStopUri(activity), null, null, null, null).close();
        SQLiteDatabase db = (SQLiteDatabase) field(activity.getContentResolver()
                .acquireContentProviderClient(ContentUriHelper.getStopUri(activity)).getLocalContentProvider(), "db");
        // Stops 27, 28, 31 and 32 get new titles for this test only. Of the two titles containing
        // "Station", only "Columbia St STATION" is expected to get the station icon; "Station
        // Plaza" should get the plain stop icon.
        String[][] titles = {{"27", "Court St Center"}, {"28", "Station Plaza"}, {"31", "Columbia St STATION"},
                {"32", "Atlantic Av/Court St"}};
        for (String[] t : titles) {
            db.execSQL("UPDATE stops SET title = ? WHERE _id = ?", new Object[]{t[1], t[0]});
        }
        try {
            saveCamera(activity, ATLANTIC, 15);
            final GoogleMap map = map((NearmeMapFragment) openNearMe(activity));
            idleUntil("stops in view", () -> map.getMarkers().size() == 4);
            for (Marker marker : map.getMarkers()) {
                boolean station = marker.getTitle().equals("Court St Center") || marker.getTitle().equals("Columbia St STATION");
                // The marker's icon object holds the drawable id in its resourceId field.
                assertEquals(marker.getTitle(), station ? R.drawable.ic_bus_station_marker : R.drawable.ic_bus_stop_marker,
                        field(field(marker, "icon"), "resourceId"));
            }
        } finally {
            // The titles go back to their ATLANTIC_STOPS values because this database is the app's
            // own and other tests check those titles.
            db.execSQL("UPDATE stops SET title = ? WHERE _id IN (27, 32)", new Object[]{"Atlantic Av/Court St"});
            db.execSQL("UPDATE stops SET title = ? WHERE _id IN (28, 31)", new Object[]{"Atlantic Av/Columbia St"});
        }
    }

    @Test
    public void cameraKeptInPreferences() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(LOCATION);
        LatLng user = new LatLng(40.6839, -73.9773);
        // A last-known GPS fix exists, yet the first camera below is the default centre, not this
        // point.
        shadowOf(locationManager(activity)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(user));
        final GoogleMap map = map((NearmeMapFragment) openNearMe(activity));
        // nothing saved and no fix yet: Brooklyn
        idleUntil("stops at the default centre", () -> titles(map.getMarkers()).equals(CHURCH_AV));
        // With no saved camera the map starts at the default centre at zoom 15.
        assertCamera(map, new LatLng(40.6501, -73.9496), 15);
        // nothing saved, back on the map once the fix is known: the user's location
        controller.pause().resume();
        idleUntil("camera on the user", () -> map.getCameraPosition().target.latitude == user.latitude);
        assertCamera(map, user, 15);
        // the camera the user leaves is saved and the next visit starts there
        LatLng moved = new LatLng(40.6712345678, -73.9612345678);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(moved, 16.5f));
        // Leaving the screen writes the current camera to preferences.
        controller.pause().stop().destroy();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Latitude is kept as a string. String.valueOf on a double prints enough digits to read
        // back the same value, so all ten decimals survive.
        assertEquals(String.valueOf(moved.latitude), prefs.getString("last_camera_pos_latitude", null));
        assertEquals(16.5f, prefs.getFloat("last_camera_pos_zoom", 0), 0);

        // A new activity with no running fragment can only get this camera from preferences.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GoogleMap next = map((NearmeMapFragment) openNearMe(again));
        idleUntil("saved camera", () -> next.getCameraPosition().zoom == 16.5f);
        assertCamera(next, moved, 16.5f);
    }

    @Test
    public void quickCameraMovesLeaveOneMarkerAndLabelPerStop() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GoogleMap map = map((NearmeMapFragment) openNearMe(activity));
        idleUntil("stops in view", () -> titles(map.getMarkers()).equals(CHURCH_AV));
        // Two moves in a row start two stop loads that overlap.
        map.moveCamera(CameraUpdateFactory.newLatLng(ATLANTIC));
        map.moveCamera(CameraUpdateFactory.newLatLng(ATLANTIC));
        idleAWhile(); // both loads run before either one's markers are added
        // Waits for at least four, so a duplicate set still stops the wait and is caught by the
        // exact checks below.
        idleUntil("stops in the new view", () -> map.getMarkers().size() >= 4);
        idleAWhile();
        assertEquals(ATLANTIC_STOPS, titles(map.getMarkers()));
        // Four overlays means one label per stop; a second load adding its results again would
        // give eight.
        assertEquals(4, ((List<?>) field(map, "groundOverlays")).size());
    }

    @Test
    public void quickCameraMovesLeaveOneMarkerAndLabelPerStopOnAmazonDevice() throws Exception {
        String maker = Build.MANUFACTURER;
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "Amazon");
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            NearmeAmazonMapFragment fragment = (NearmeAmazonMapFragment) openNearMe(activity);
            final AmazonMap[] map = new AmazonMap[1];
            fragment.getMapAsync(m -> map[0] = m);
            idleUntil("stops in view", () -> map[0] != null && amazonTitles(map[0]).equals(CHURCH_AV));
            com.amazon.geo.mapsv2.model.LatLng atlantic = new com.amazon.geo.mapsv2.model.LatLng(ATLANTIC.latitude, ATLANTIC.longitude);
            // The Amazon map has its own LatLng and CameraUpdateFactory types, so the point is
            // converted first.
            map[0].moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(atlantic, 15));
            map[0].moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(atlantic, 15));
            idleAWhile(); // both loads run before either one's markers are added
            idleUntil("stops in the new view", () -> map[0].getMarkers().size() >= 4);
            idleAWhile();
            assertEquals(ATLANTIC_STOPS, amazonTitles(map[0]));
            assertEquals(4, ((List<?>) field(map[0], "groundOverlays")).size());
        } finally {
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        }
    }

    /** Gives stop loads on background threads time to end, for checks that nothing appears. */
    private static void idleAWhile() throws Exception {
        // Runs the main-thread work already queued, sleeps 300 ms so background loads can finish,
        // then runs the results they posted.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for the drawer adapter, clicks every row whose id is the near-me item, and returns the
     * map fragment found by tag.
     */
    static Fragment openNearMe(MainActivity activity) throws Exception {
        final ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        idleUntil("drawer", () -> drawer.getAdapter() != null);
        DrawerAdapter adapter = (DrawerAdapter) drawer.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).id == MainActivity.NEARME_DRAWERITEM) {
                // No row view is passed; only the position and id are used.
                drawer.performItemClick(null, i, i);
            }
        }
        // The fragment tag is its class name, chosen on the same manufacturer check the test can
        // set.
        String tag = "Amazon".equals(Build.MANUFACTURER) ? NearmeAmazonMapFragment.class.getName()
                : NearmeMapFragment.class.getName();
        idleUntil("near me", () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * getMapAsync delivers the map through a callback, so this polls until the holder is filled.
     */
    static GoogleMap map(NearmeMapFragment fragment) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        idleUntil("map", () -> map[0] != null);
        return map[0];
    }

    /** A private field of a stand-in map object (or of the app's provider), for what the real map would show. */
    static Object field(Object object, String name) throws Exception {
        // The loop has no end condition. It walks up from the object's own class and stops by
        // returning the first field with that name, or by rethrowing NoSuchFieldException once the
        // class with no superclass has been searched.
        for (Class<?> cls = object.getClass(); ; cls = cls.getSuperclass()) {
            try {
                Field field = cls.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                if (cls.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Sorted so that comparisons do not depend on the order markers were added; the marker list is
     * copied before it is read.
     */
    private static List<String> titles(List<Marker> markers) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : new ArrayList<>(markers)) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    /**
     * Does the same as titles for Amazon markers.
     */
    private static List<String> amazonTitles(AmazonMap map) {
        List<String> titles = new ArrayList<>();
        for (com.amazon.geo.mapsv2.model.Marker marker : new ArrayList<>(map.getMarkers())) {
            titles.add(marker.getTitle());
        }
        Collections.sort(titles);
        return titles;
    }

    /** The marker dialog's view, once its next arrivals (starting with the given text) are in. */
    private static View arrivalsDialog(MainActivity activity, String arrivalsStart) throws Exception {
        idleUntil("next arrivals", () -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag(NearmeMarkerDialogFragment.TAG);
            return dialog != null && dialog.getView() != null
                    && text(dialog.getView(), R.id.tvNextrides).startsWith(arrivalsStart);
        });
        String arrivals = text(activity.getSupportFragmentManager().findFragmentByTag(NearmeMarkerDialogFragment.TAG).getView(), R.id.tvNextrides);
        // Two arrivals, each "due" or minutes, with a trailing space, for example "B44 3min, B44
        // due ".
        assertTrue(arrivals, arrivals.matches("B44 (due|\\d+min), B44 (due|\\d+min) "));
        return activity.getSupportFragmentManager().findFragmentByTag(NearmeMarkerDialogFragment.TAG).getView();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Takes started intents off the queue, skipping any for other activities, and fails if none
     * match. Skipped intents are used up.
     */
    private static Intent started(MainActivity activity, Class<?> cls) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null || !intent.getComponent().getClassName().equals(cls.getName())));
        assertTrue(cls.getSimpleName() + " started", intent != null);
        return intent;
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        // Fails the test when the menu has no item with exactly this title.
        throw new AssertionError("no menu item " + title);
    }

    private static void saveCamera(MainActivity activity, LatLng target, float zoom) {
        // commit() writes at once, so a map opened right after reads these values; the keys match
        // the ones checked in cameraKeptInPreferences.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("last_camera_pos_latitude", String.valueOf(target.latitude))
                .putString("last_camera_pos_longitude", String.valueOf(target.longitude))
                .putFloat("last_camera_pos_zoom", zoom).commit();
    }

    private static void assertCamera(GoogleMap map, LatLng target, float zoom) {
        CameraPosition camera = map.getCameraPosition();
        // Coordinates are compared within 1e-9 and zoom exactly.
        assertEquals(target.latitude, camera.target.latitude, 1e-9);
        assertEquals(target.longitude, camera.target.longitude, 1e-9);
        assertEquals(zoom, camera.zoom, 0);
    }

    private static LocationManager locationManager(MainActivity activity) {
        return (LocationManager) activity.getSystemService(LocationManager.class);
    }

    private static Location location(LatLng position) {
        // A GPS fix at the given point, stamped with the current time.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(position.latitude);
        location.setLongitude(position.longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
