/*
 * Builds the older hotstop chooser, hotstop list fragment and activity-detection intent service
 * directly under Robolectric, with location permissions granted before each test. Host gives the
 * list fragment a platform Material theme and empty share and GPS callbacks. simulateFix pushes
 * one GPS location through the shadow LocationManager. field reads private fields by reflection so
 * tests can check that Play-services clients end up disconnected. The main looper is idled after
 * each step so posted work and broadcasts run before the asserts.
 */
package com.dorlavex.transitbus;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.dorlavex.core.AppTest;
import com.dorlavex.transitbus.reminder.hotspot.ActivityDetectIntentService;
import com.dorlavex.transitbus.reminder.hotspot.ChooseHotstopActivity;
import com.dorlavex.transitbus.reminder.hotspot.HotstopFragment;
import com.dorlavex.transitcore.R;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older hotstop screens and activity-detection service, built directly: nothing in the app
 * reaches them. The hotstop list calls getActionBar(), so its host has a platform theme.
 */
public class OlderHotspotTest extends AppTest {

    /** Hosts the older fragments, which need a platform action bar and these callbacks. */
    public static class Host extends FragmentActivity
            implements MyInterfaces.OnShareMenuItemSelectedListener, MyInterfaces.OnHotstopActive {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate, so the window already has a platform action
            // bar when the fragment calls getActionBar().
            setTheme(android.R.style.Theme_Material_Light);
            super.onCreate(savedInstanceState);
        }

        /**
         * This has no body, because the tests only need the host to implement the callback.
         */
        @Override
        public void shareMenuItemClicked(MenuItem itemShare) {
        }

        /**
         * This has no body, so a missing GPS raises no alert during the tests.
         */
        @Override
        public void buildAlertMessageIfNoGps() {
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void grantLocation() {
        // Both fine and coarse location are granted, so location requests made by the screens are
        // not refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** A fix at the Flatbush Av/Av U stop. */
    private void simulateFix() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.60971);
        here.setLongitude(-73.92153);
        here.setTime(System.currentTimeMillis());
        // The fix goes to listeners registered on the shadow LocationManager, so it reaches only
        // components already listening.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared on a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void chooserWaitsForAFixAndKeepsOneMarkerPerStopOverPauses() {
        // connected before any fix: the map opens where it is
        ActivityController<ChooseHotstopActivity> controller = Robolectric.buildActivity(ChooseHotstopActivity.class).setup();
        // Idling lets the map setup that the activity posted run to completion.
        shadowOf(getMainLooper()).idle();
        List<Marker> markers = ((MapView) controller.get().findViewById(R.id.hot_stop_map)).getMap().getMarkers();
        // No fix has arrived yet, so no stop markers are drawn. The same list is read after later
        // steps and must reflect markers added since.
        assertTrue(markers.isEmpty());

        simulateFix();
        // The fix comes before the pause and resume, so the screen picks it up when it resumes.
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        int stops = markers.size();
        assertTrue(stops > 0);
        controller.pause().resume();
        shadowOf(getMainLooper()).idle();
        // A second pause and resume must not add markers again, so each stop keeps exactly one.
        assertEquals(stops, markers.size());
    }

    @Test
    public void hotstopsShowTheGeofenceErrorAndLetTheirClientGo() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The fragment is created with null arguments.
        Fragment hotstops = HotstopFragment.newInstance(null);
        // commitNow attaches the fragment at once, so its views and clients exist before the
        // looper is idled.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, hotstops).commitNow();
        shadowOf(getMainLooper()).idle();
        // the activity-detection request is made, and its client let go
        assertFalse(((ActivityRecognitionClient) field(hotstops, "mActivityRecognitionClient")).isConnected());

        // The status value 1000 must produce the dialog text asserted below.
        LocalBroadcastManager.getInstance(host).sendBroadcast(new Intent("com.example.android.geofence.ACTION_GEOFENCES_ERROR")
                .putExtra("com.example.android.geofence.EXTRA_GEOFENCE_STATUS", 1000));
        shadowOf(getMainLooper()).idle();
        // This gets the most recently shown alert dialog. It is null if the broadcast showed none.
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no error dialog", error);
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Geofence service is not available now."));

        // asked for again, with its arguments
        Bundle arguments = new Bundle();
        // assertSame checks that the fragment holds the very bundle passed in.
        assertSame(arguments, HotstopFragment.newInstance(arguments).getArguments());
    }

    @Test
    public void activityDetectionLetsItsLocationClientGoAfterTheFix() throws Exception {
        // The intent carries the detected activity type and its confidence under the
        // ActivityRecognitionResult keys.
        Intent detected = new Intent().putExtra(ActivityRecognitionResult.EXTRA_TYPE, DetectedActivity.IN_VEHICLE)
                .putExtra(ActivityRecognitionResult.EXTRA_CONFIDENCE, 90);
        // The service is created, then handles this one intent.
        ActivityDetectIntentService service =
                Robolectric.buildIntentService(ActivityDetectIntentService.class, detected).create().handleIntent().get();
        shadowOf(getMainLooper()).idle();
        simulateFix();
        shadowOf(getMainLooper()).idle();
        // Once the fix is delivered, the service's location client must be disconnected.
        assertFalse(((LocationClient) field(service, "locationClient")).isConnected());
    }
}
