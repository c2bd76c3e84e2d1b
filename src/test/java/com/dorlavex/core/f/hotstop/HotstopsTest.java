/*
 * Drives hotstops through MainActivity's drawer. Clicking the add menu item starts
 * HotstopChooseStopActivity for a result. A marker's info-window click is fired through the
 * chooser's private listener, and the chooser's result is handed back to MainActivity. After each
 * change the stored hotstops are read back and compared with the registered geofences. Expiry is
 * simulated by moving a hotstop's private creation time back by reflection. Other tests cover the
 * two-hotstop limit, the chooser's markers across pause and resume, the fragment releasing its
 * receiver and client, and the location permission request.
 */
package com.dorlavex.core.f.hotstop;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.brooklyn.R;
import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.models.DrawerItem;
import com.dorlavex.core.models.Hotstop;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10 from MainActivity: hotstops added on the chooser map, listed with their expiry and deleted;
 * the two-hotstop limit; the chooser's location permission.
 */
public class HotstopsTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() throws Exception {
        freshProcess();
    }

    /**
     * Robolectric keeps static singletons from test to test, where a device starts each process without
     * them: the stand-in would keep its geofences.
     */
    static void freshProcess() throws Exception {
        LocationServices.GeofencingApi.getGeofences().clear();
    }

    private MainActivity openHotstops() throws Exception {
        // Built and set up fresh on each call, so a second call (as at 685) reads storage again.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        idleUntil("the drawer", new Callable<Boolean>() {
            public Boolean call() {
                return drawer.getAdapter() != null;
            }
        });
        for (int i = 0; i < drawer.getCount(); i++) {
            if ("Hotstops".equals(((DrawerItem) drawer.getItemAtPosition(i)).title)) {
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, drawer.getItemIdAtPosition(i));
            }
        }
        // Commits the fragment switch from the drawer click, so the hotstop list exists before it
        // is looked up.
        main.getSupportFragmentManager().executePendingTransactions();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.listview_hotstops);
    }

    private static View row(MainActivity main, int position) {
        // Asks the adapter for a new view with no view to reuse, so a row can be read whether or
        // not it is on screen.
        return list(main).getAdapter().getView(position, null, list(main));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The add item, as the app starts the chooser for its result. */
    private static ShadowActivity.IntentForResult clickAdd(MainActivity main) {
        // Returns null when the app started no activity for a result, which the tests use to show
        // the add was refused.
        shadowOf(main).clickMenuItem(R.id.menu_item_add_new_hotstop);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    private static GoogleMap map(Activity chooser) {
        return ((MapView) chooser.findViewById(R.id.hot_stop_map)).getMap();
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : new ArrayList<Marker>(map.getMarkers())) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    /** Add item, chooser map, the stop's info window, and the result back to the app as Android hands it. */
    private void addHotstop(final MainActivity main, final String title) throws Exception {
        // The count before the add lets the wait below require exactly one new row.
        final int before = list(main).getCount();
        ShadowActivity.IntentForResult request = clickAdd(main);
        assertEquals(HotstopChooseStopActivity.class.getName(), request.intent.getComponent().getClassName());
        HotstopChooseStopActivity chooser =
                Robolectric.buildActivity(HotstopChooseStopActivity.class, request.intent).setup().get();
        final GoogleMap map = map(chooser);
        idleUntil("the stop's marker", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, title) != null;
            }
        });
        // The listener sits in a private field and the test cannot tap the map, so it is read by
        // reflection and called with the stop's marker.
        Field listener = HotstopChooseStopActivity.class.getDeclaredField("onInfoWindowClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnInfoWindowClickListener) listener.get(chooser)).onInfoWindowClick(marker(map, title));
        // The chooser finishes once the stop is picked, and its result code and intent are then
        // read from it.
        assertTrue(chooser.isFinishing());
        // Passes the chooser's result to MainActivity's onActivityResult for the original request,
        // as Android would when the chooser closes.
        shadowOf(main).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        idleUntil("the new row", new Callable<Boolean>() {
            public Boolean call() {
                return list(main).getCount() == before + 1;
            }
        });
    }

    private static void assertAt(double lat, double lon, GoogleMap map) {
        LatLng target = map.getCameraPosition().target;
        // The camera target must match to within 1e-9 degrees in each coordinate.
        assertEquals(lat, target.latitude, 1e-9);
        assertEquals(lon, target.longitude, 1e-9);
    }

    /** Moves the hotstop's creation back, as if it had been made that long ago. */
    static void age(Hotstop hotstop, long millis) throws Exception {
        Field created = Hotstop.class.getDeclaredField("created");
        created.setAccessible(true);
        // A positive millis makes the hotstop older; 10800000 moves it back three hours, which is
        // exactly when it expires.
        created.setLong(hotstop, created.getLong(hotstop) - millis);
    }

    private List<String> storedIds() {
        List<String> ids = new ArrayList<String>();
        for (Hotstop hotstop : SharedPreferenceHelper.getHotstops(app)) {
            ids.add(hotstop.getGeofenceId());
        }
        return ids;
    }

    @Test
    public void addAsksForLocationWhenOffThenAddsTwoAndDeletesOne() throws Exception {
        final MainActivity main = openHotstops();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(false);
        // With location off, no chooser is started and the app shows a dialog instead.
        assertNull(clickAdd(main));
        assertEquals("Location service is off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        shadowOf(locationManager).setLocationEnabled(true);

        addHotstop(main, "Nostrand Av/Church Av");
        addHotstop(main, "Rogers Av/Church Av");
        // Stored in the order they were added: Nostrand Av/Church Av is "1009" and Rogers
        // Av/Church Av is "1048".
        assertEquals(Arrays.asList("1009", "1048"), storedIds());
        assertEquals(new HashSet<String>(storedIds()), LocationServices.GeofencingApi.getGeofences().keySet());
        View first = row(main, 0);
        assertEquals("Nostrand Av/Church Av", text(first, R.id.hotstop_title));
        // A newly added hotstop shows the full three hours.
        assertEquals("Expires in about 3 hr", text(first, R.id.hotstop_details));

        first.findViewById(R.id.hotstop_delete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this hotstop?", shadowOf(confirm).getMessage());
        // Deleting needs this confirmation; the row count is then waited on, since the list
        // updates after the click.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil("one row", new Callable<Boolean>() {
            public Boolean call() {
                return list(main).getCount() == 1;
            }
        });
        assertEquals("Rogers Av/Church Av", text(row(main, 0), R.id.hotstop_title));
        assertEquals(Arrays.asList("1048"), storedIds());
        // Removing the hotstop also removes its geofence.
        assertEquals(new HashSet<String>(storedIds()), LocationServices.GeofencingApi.getGeofences().keySet());
    }

    @Test
    public void twoLiveHotstopsStopTheAddButExpiredOnesDoNot() throws Exception {
        List<Hotstop> two = new ArrayList<Hotstop>();
        two.add(new Hotstop(Helper.getInstance().getStopObjectForRowId(1, app)));
        two.add(new Hotstop(Helper.getInstance().getStopObjectForRowId(2, app)));
        // Two live hotstops are stored before the screen opens, so the limit applies as soon as
        // the list shows.
        SharedPreferenceHelper.setHotstops(app, two);
        MainActivity main = openHotstops();
        assertEquals(2, list(main).getCount());
        // The third add starts no chooser and shows a toast instead.
        assertNull(clickAdd(main));
        assertEquals("Only two alarms at a time. Remove one to create another.", ShadowToast.getTextOfLatestToast());

        // three hours later
        for (Hotstop hotstop : two) {
            // The aging changes these objects only in memory, so they are written back to storage
            // on the next line.
            age(hotstop, 10800000L);
        }
        SharedPreferenceHelper.setHotstops(app, two);
        main = openHotstops();
        // Expired hotstops are not listed, and the limit no longer blocks the add.
        assertEquals(0, list(main).getCount());
        assertNotNull(clickAdd(main));
    }

    @Test
    public void chooserPausedAndResumedKeepsOneMarkerPerStopAndItsInfoWindowWorks() throws Exception {
        ActivityController<HotstopChooseStopActivity> controller =
                Robolectric.buildActivity(HotstopChooseStopActivity.class, clickAdd(openHotstops()).intent).setup();
        final GoogleMap map = map(controller.get());
        idleUntil("the stops' markers", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, "Rogers Av/Church Av") != null;
            }
        });
        // The sleep and idle let marker additions still under way finish, so the count below is
        // the full set.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        final int markers = map.getMarkers().size();
        // Pausing and resuming must not add a second marker for any stop; the wait allows the
        // count to return, then the settle and equality check rule out duplicates.
        controller.pause().resume();
        idleUntil("the markers again", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() >= markers;
            }
        });
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(markers, map.getMarkers().size());
        // The info window must still pick a stop after the resume.
        Field listener = HotstopChooseStopActivity.class.getDeclaredField("onInfoWindowClickListener");
        listener.setAccessible(true);
        ((GoogleMap.OnInfoWindowClickListener) listener.get(controller.get())).onInfoWindowClick(marker(map, "Rogers Av/Church Av"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void leftHotstopsScreenLetsGoOfItsReceiverAndClient() throws Exception {
        MainActivity main = openHotstops();
        HotstopFragment fragment = (HotstopFragment) main.getSupportFragmentManager().findFragmentByTag(HotstopFragment.class.getName());
        ListView left = list(main);
        Object adapter = left.getAdapter();
        // commitNow swaps the fragment out at once, so the hotstop screen has been left before the
        // broadcast is sent.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new Fragment()).commitNow();
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("ASZXVL GEOFENCE ADDED"));
        shadowOf(getMainLooper()).idle();
        // The list's adapter is unchanged, so nothing in the fragment that was left reacted to the
        // broadcast.
        assertSame(adapter, left.getAdapter());
        Field client = HotstopFragment.class.getDeclaredField("mGoogleApiClient");
        client.setAccessible(true);
        // Leaving the screen must also disconnect the fragment's client.
        assertFalse(((GoogleApiClient) client.get(fragment)).isConnected());
    }

    @Test
    public void chooserAsksForLocationPermissionBeforeUsingLocation() throws Exception {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.60971);
        here.setLongitude(-73.92153);
        // The fix is timestamped now, so it is the location offered to the chooser once permission
        // is granted.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        ActivityController<HotstopChooseStopActivity> controller =
                Robolectric.buildActivity(HotstopChooseStopActivity.class, clickAdd(openHotstops()).intent).setup();
        shadowOf(getMainLooper()).idle();
        HotstopChooseStopActivity chooser = controller.get();
        // without permission the map opens on the default city, and the permission is asked for
        assertAt(40.6501, -73.9496, map(chooser));
        assertNotNull("no permission asked", shadowOf(chooser).getLastRequestedPermission());
        assertTrue(Arrays.asList(shadowOf(chooser).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));

        // granted: Android resumes the screen, which now goes to the user's location
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Granting the permission by itself does nothing; the chooser reads the location again
        // only when it resumes, after which the camera must be on the simulated fix.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertAt(40.60971, -73.92153, map(chooser));
    }
}
