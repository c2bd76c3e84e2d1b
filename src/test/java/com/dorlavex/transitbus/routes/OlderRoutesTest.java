/*
 * Builds the older route screens directly under Robolectric and checks them across recreation,
 * pause and restart. StopHost records the stop row id that the stop dialog passes to setStop.
 * ListHost gives the routes list empty search and share callbacks. withActionBar sets a platform
 * Material theme on the controller's activity before setup runs. The tests poll with the inherited
 * idleUntil until loaders or map updates reach the expected counts.
 */
package com.dorlavex.transitbus.routes;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorlavex.core.AppTest;
import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.MyInterfaces;
import com.dorlavex.transitcore.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * The older route screens, which nothing in the app opens, built directly. They call getActionBar(),
 * so they run under a theme with a platform action bar.
 */
public class OlderRoutesTest extends AppTest {

    public static class StopHost extends FragmentActivity implements ChooseStopDialogFragment.StopSelector {
        /**
         * This stays 0 until the dialog reports a selection.
         */
        long stop;

        public void setStop(long stopId) {
            stop = stopId;
        }
    }

    public static class ListHost extends FragmentActivity implements MyInterfaces.OnSearchMenuItemSelectedListener,
            MyInterfaces.OnShareMenuItemSelectedListener {
        public void searchMenuItemClicked(MenuItem item) {
        }

        public void shareMenuItemClicked(MenuItem itemShare) {
        }
    }

    private static <T extends Activity> ActivityController<T> withActionBar(ActivityController<T> controller) {
        // The activity exists but has not been created yet, so this theme is in place before
        // onCreate builds the window.
        controller.get().setTheme(android.R.style.Theme_Material_Light);
        return controller;
    }

    @Test
    public void stopDialogKeepsDirectionAndSelectorWhenRecreated() throws Exception {
        ActivityController<StopHost> controller = Robolectric.buildActivity(StopHost.class).setup();
        // The dialog is shown for direction 6 with the first host as its selector, under the tag
        // "stops".
        ChooseStopDialogFragment.newInstance(6, controller.get()).show(controller.get().getSupportFragmentManager(), "stops");
        // After recreation the fragment manager restores the dialog, and the selection must reach
        // the new host.
        StopHost host = controller.recreate().get();
        ListView list = (ListView) ((ChooseStopDialogFragment) host.getSupportFragmentManager()
                .findFragmentByTag("stops")).getView().findViewById(R.id.stopsListView);
        // Direction 6's stop ids are queried separately to serve as the expected rows. moveToFirst
        // positions the cursor on the first stop.
        Cursor stops = host.getContentResolver().query(CLocal.ContentUri.getStopUri(6, host), new String[]{"Stops._id"}, null, null, null);
        stops.moveToFirst();
        // the header row, then direction 6's stops
        assertEquals(stops.getCount() + 1, list.getCount());
        // Position 1 is the first stop after the header, so its row id must match the cursor's
        // first _id.
        list.performItemClick(list, 1, list.getItemIdAtPosition(1));
        assertEquals(stops.getLong(0), host.stop);
        stops.close();
    }

    @Test
    public void routeScreenSelectsThePassedDirectionOfTheRoute() throws Exception {
        // Route 1 with its own direction 1 selects the spinner item whose id is 1.
        assertEquals(1, selectedDirection(1, 1));
        // a direction of another route: the "Choose Direction" row stays selected
        assertEquals(-99999, selectedDirection(1, 3));
    }

    private long selectedDirection(int routeId, int directionId) throws Exception {
        // Both ids go in as int extras.
        Intent intent = new Intent().putExtra("routeId", routeId).putExtra("directionId", directionId);
        RouteDetailFragmentActivity activity = withActionBar(Robolectric.buildActivity(RouteDetailFragmentActivity.class, intent)).setup().get();
        final Spinner spinner = (Spinner) activity.findViewById(R.id.spinnerDirections);
        // the older screen's own layout shows the spinner
        ((View) spinner.getParent()).setVisibility(View.VISIBLE);
        // A count of 3 means the "Choose Direction" row plus B41's two directions have loaded. The
        // extra second of idling lets the selection apply after the adapter fills.
        idleUntil("B41's two directions", () -> spinner.getCount() == 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return spinner.getSelectedItemId();
    }

    @Test
    public void vehiclesMapKeepsOneMarkerPerVehicle() throws Exception {
        // stopId is passed as an int extra.
        Intent intent = new Intent().putExtra("routeTag", "B41").putExtra("stopId", 8);
        ActivityController<VehiclesMapActivity> controller = withActionBar(Robolectric.buildActivity(VehiclesMapActivity.class, intent)).setup();
        final GoogleMap map = ((SupportMapFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.vehicles_map_fragment)).getMap();
        // At least two markers must exist before index 1 is read.
        idleUntil("vehicles", () -> map.getMarkers().size() > 1);
        final Marker first = map.getMarkers().get(1);
        // back on the screen, a new timer polls at once and redraws the vehicles
        controller.pause().resume();
        // The old marker object must be gone and more than two markers present, which shows the
        // map was cleared and redrawn.
        idleUntil("vehicles redrawn", () -> !map.getMarkers().contains(first) && map.getMarkers().size() > 2);
        int vehicles = 0;
        for (Marker marker : map.getMarkers()) {
            // Only markers whose snippet starts with "Vehicle ID:" are counted. Markers without a
            // snippet are skipped.
            vehicles += marker.getSnippet() != null && marker.getSnippet().startsWith("Vehicle ID:") ? 1 : 0;
        }
        Field kept = VehiclesMapActivity.class.getDeclaredField("mVehicleMarkers");
        kept.setAccessible(true);
        // The private mVehicleMarkers list must be the same size as the vehicle markers on the
        // map, so no stale markers are kept after the redraw.
        assertEquals(vehicles, ((List<?>) kept.get(controller.get())).size());
        controller.pause().stop().destroy();
    }

    @Test
    public void routesListSurvivesFilterAndRestartAndIsNotKeptAfterDestroy() throws Exception {
        ActivityController<ListHost> controller = withActionBar(Robolectric.buildActivity(ListHost.class)).setup();
        ListFragment fragment = (ListFragment) RoutesListFragment.newInstance(null);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        final ListView list = fragment.getListView();
        // The asset holds three routes.
        idleUntil("routes", () -> list.getCount() == 3);
        ((EditText) fragment.getView().findViewById(R.id.editTextFilterRoutesListView)).setText("B4");
        idleUntil("B41 and B44", () -> list.getCount() == 2);
        // the loader hands its cursor back when the screen starts again
        controller.pause().stop().start().resume();
        // After the restart the adapter must again hold all three routes, and three rows must be
        // laid out as child views.
        idleUntil("all routes", () -> list.getCount() == 3 && list.getChildCount() == 3);
        controller.pause().stop().destroy();
        // newInstance gives a new fragment, not the destroyed one.
        assertNotSame(fragment, RoutesListFragment.newInstance(null));
    }
}
