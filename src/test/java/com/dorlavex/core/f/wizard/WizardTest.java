/*
 * Drives the routes list, the route-direction-stop wizard and RouteDetailActivity, and supplies
 * helpers other tests reuse: startMain waits for the routes list, predictions unwraps an arrivals
 * list's adapter, map gets a screen's GoogleMap and sharedText reads what the share item offers.
 * Navigation clicks the views a user would, then takes the intent the activity recorded and builds
 * the next activity from it. Clicks in RecyclerViews need the main looper idled around them, and
 * the test that moves the feed's clock restores it in a finally block.
 */
package com.dorlavex.core.f.wizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.PredictionAdapter;
import com.dorlavex.core.f.shared.RoutePathMapActivity;
import com.dorlavex.core.f.shared.VehiclesMapActivity;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.KeyboardStyle;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Clock;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WizardTest extends AppTest {

    public static MainActivity startMain() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("routes", new Callable<Boolean>() {
            public Boolean call() {
                // The list may not exist yet right after setup, hence the null check; 3 rows is
                // the full, unfiltered list.
                return routes(main) != null && routes(main).getCount() == 3;
            }
        });
        return main;
    }

    static ListView routes(MainActivity main) {
        return (ListView) main.findViewById(android.R.id.list);
    }

    static void clickRow(RecyclerView list, int position) {
        // Idling first lets the RecyclerView bind its rows, since findViewHolderForAdapterPosition
        // has no holder for an unbound position; idling after runs what the click posted.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cardview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(RecyclerView list, int position, int id) {
        // Same precondition as clickRow: the row must be laid out, or the holder lookup gives
        // null.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Routes item -> route row; the wizard it opens. */
    static WizardActivity wizard(int routeRow) throws Exception {
        MainActivity main = startMain();
        ListView routes = routes(main);
        // performItemClick gets the row view, its position and the adapter's id for it, the
        // arguments the list would pass on a real tap.
        routes.performItemClick(routes.getAdapter().getView(routeRow, null, routes), routeRow, routes.getAdapter().getItemId(routeRow));
        return Robolectric.buildActivity(WizardActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Routes item -> route row -> direction row -> stop filter -> stop row; the intent the wizard sends. */
    static Intent routeDetailIntentFromStart(int routeRow, int directionRow, String filter, int stopRow) throws Exception {
        WizardActivity wizard = wizard(routeRow);
        // Order matters: the direction tap shows the stops, the filter then narrows them, and
        // stopRow counts within the filtered list.
        clickRow((RecyclerView) wizard.findViewById(R.id.directionsRecyclerView), directionRow);
        ((EditText) wizard.findViewById(R.id.editTextFilterStops)).setText(filter);
        clickRow((RecyclerView) wizard.findViewById(R.id.stopsRecyclerView), stopRow);
        return shadowOf(wizard).getNextStartedActivity();
    }

    public static PredictionAdapter predictions(FragmentActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.listViewPredictions);
        // The predictions list has a header, so its adapter is a HeaderViewListAdapter wrapping
        // the PredictionAdapter.
        return (PredictionAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    static RouteDetailActivity arrivals(Intent intent) throws Exception {
        final RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class, intent).setup().get();
        idleUntil("arrivals", new Callable<Boolean>() {
            public Boolean call() {
                return predictions(activity).getCount() > 1;
            }
        });
        return activity;
    }

    public static GoogleMap map(FragmentActivity activity) {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag(SupportMapFragment.class.getName()))
                .getMapAsync(new OnMapReadyCallback() {
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** The text the share menu item hands to its share provider (the support library's chooser model). */
    public static String sharedText(FragmentActivity activity) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // Selecting the share item first lets the activity set its share intent before it is read.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_item_share));
        // ActivityChooserModel is not public, so its static get(context, history file name) and
        // getIntent are reached by reflection; "custom_share_history.xml" names the model the
        // share provider works with.
        Class<?> model = Class.forName("android.support.v7.widget.ActivityChooserModel");
        java.lang.reflect.Method get = model.getDeclaredMethod("get", android.content.Context.class, String.class);
        get.setAccessible(true);
        java.lang.reflect.Method getIntent = model.getDeclaredMethod("getIntent");
        getIntent.setAccessible(true);
        Intent shared = (Intent) getIntent.invoke(get.invoke(null, activity, "custom_share_history.xml"));
        return shared.getStringExtra(Intent.EXTRA_TEXT);
    }

    static Intent routeDetailIntent(long routeId, long directionId, long stopRowId) {
        // A plain Activity, built but not set up, serves only as the context that records the
        // started intent.
        Activity from = Robolectric.buildActivity(Activity.class).get();
        IntentHelper.startRouteDetailActivity(from, routeId, directionId, stopRowId);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void routesListFiltersAndKeepsKeyboardStyle() throws Exception {
        final MainActivity main = startMain();
        EditText filter = (EditText) main.findViewById(R.id.editTextFilterRoutesListView);
        // "Nostrand" leaves one route, B44, whose path map intent carries routeId 2.
        filter.setText("Nostrand");
        idleUntil("filtered routes", new Callable<Boolean>() {
            public Boolean call() {
                return routes(main).getCount() == 1;
            }
        });
        ListView routes = routes(main);
        assertEquals("B44 Nostrand Av", ((TextView) routes.getAdapter().getView(0, null, routes)
                .findViewById(R.id.textViewRouteName)).getText().toString());

        // the route row's map image opens the route's path map
        routes.getAdapter().getView(0, null, routes).findViewById(R.id.route_image_button).performClick();
        Intent path = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutePathMapActivity.class.getName(), path.getComponent().getClassName());
        assertEquals(2, path.getLongExtra("routeId", 0));

        main.findViewById(R.id.keyboardSetting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Picking the number style turns the filter field into numeric input; a second startMain
        // must show the same input type, so the choice outlives the activity.
        shadowOf(dialog).clickOnItem(KeyboardStyle.NUMBER_STYLE.getId());
        assertEquals(InputType.TYPE_CLASS_NUMBER, filter.getInputType());
        // a later start keeps the chosen style
        EditText again = (EditText) startMain().findViewById(R.id.editTextFilterRoutesListView);
        assertEquals(InputType.TYPE_CLASS_NUMBER, again.getInputType());
    }

    @Test
    public void wizardGoesFromRouteThroughDirectionAndStopFilterToArrivals() throws Exception {
        // Route row 2 is B63, with the two directions asserted below.
        WizardActivity wizard = wizard(2);

        RecyclerView directions = (RecyclerView) wizard.findViewById(R.id.directionsRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, directions.getAdapter().getItemCount());
        assertEquals("Northbound to Cobble Hill Pier 6", text(directions, 0, R.id.textViewTitle));
        assertEquals("Southbound to Bay Ridge", text(directions, 1, R.id.textViewTitle));
        // The direction icon's content description is the badge name, "north" for the northbound
        // row.
        assertEquals("north", directions.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.directionIconImageView).getContentDescription());

        clickRow(directions, 0);
        RecyclerView stops = (RecyclerView) wizard.findViewById(R.id.stopsRecyclerView);
        // Northbound has 10 stops; "Atlantic" leaves 3, and the second of them is tapped.
        assertEquals(10, stops.getAdapter().getItemCount());
        assertEquals("5 Av/86 St", text(stops, 0, R.id.textViewStopTitle));

        ((EditText) wizard.findViewById(R.id.editTextFilterStops)).setText("Atlantic");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, stops.getAdapter().getItemCount());
        assertEquals("Atlantic Av/Court St", text(stops, 1, R.id.textViewStopTitle));

        clickRow(stops, 1);
        Intent detail = shadowOf(wizard).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(3, detail.getLongExtra("routeId", 0));
        assertEquals(5, detail.getLongExtra("directionId", 0));
        // The intent names route 3, direction 5 and stop row 27, the row ids the arrivals screen
        // opens with.
        assertEquals(27, detail.getLongExtra("stopRowId", 0));
    }

    @Test
    public void directionsCheckedByLongPressGoOnTogether() throws Exception {
        WizardActivity wizard = wizard(2);
        RecyclerView directions = (RecyclerView) wizard.findViewById(R.id.directionsRecyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // A long press checks direction 0; tapping direction 1 then goes on with both, so the next
        // fragment's arguments hold direction ids 5 and 6 in order.
        directions.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardview).performLongClick();
        clickRow(directions, 1);
        // Executing pending transactions puts the next fragment in the container before its
        // arguments are read.
        wizard.getSupportFragmentManager().executePendingTransactions();
        long[] chosen = wizard.getSupportFragmentManager().findFragmentById(R.id.flContainer).getArguments()
                .getLongArray("directions" + " sdlks flk sjfsj flsk");
        assertArrayEquals(new long[]{5, 6}, chosen);
    }

    @Test
    public void routeDetailShowsArrivalsMapStarShareAndButtons() throws Exception {
        // Route row 0, first direction, filter "Plaza", first stop: B41 northbound at Flatbush
        // Av/Grand Army Plaza, where the feed gives 5 arrivals.
        RouteDetailActivity activity = arrivals(routeDetailIntentFromStart(0, 0, "Plaza", 0));
        assertEquals("B41 at Flatbush Av/Grand Army Plaza", ((TextView) activity.findViewById(R.id.labelRoute)).getText().toString());
        PredictionAdapter predictions = predictions(activity);
        assertEquals(5, predictions.getCount());
        assertEquals("B41", predictions.getItem(0).routeTag);
        assertEquals("Flatbush Av/Grand Army Plaza", predictions.getItem(0).stopTitle);

        // the map: the stop, then the route's vehicles
        final GoogleMap map = map(activity);
        idleUntil("vehicles", new Callable<Boolean>() {
            public Boolean call() {
                // More than two markers means the stop plus at least two vehicles; the first
                // marker is the stop and every later one must be a B41 vehicle.
                return map.getMarkers().size() > 2;
            }
        });
        assertEquals(40.67430, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        for (Marker vehicle : map.getMarkers().subList(1, map.getMarkers().size())) {
            assertTrue(vehicle.getSnippet(), vehicle.getSnippet().endsWith("Route:B41"));
        }

        // refresh: the feed an hour later gives later arrivals
        final long first = Long.parseLong(predictions.getItem(0).epochTime);
        // With the feed's clock an hour ahead, the refreshed first arrival must lie more than 50
        // minutes (3,000,000 ms) after the old one, a bound that leaves room below the full hour.
        feed.setClock(Clock.offset(Clock.systemUTC(), Duration.ofHours(1)));
        try {
            shadowOf(activity).clickMenuItem(R.id.menu_item_refresh);
            final PredictionAdapter adapter = predictions;
            idleUntil("refreshed arrivals", new Callable<Boolean>() {
                public Boolean call() {
                    return Long.parseLong(adapter.getItem(0).epochTime) > first + 50 * 60 * 1000;
                }
            });
        } finally {
            // The clock is put back even when the wait fails, so later steps and tests see the
            // feed at the real time.
            feed.setClock(Clock.systemUTC());
        }

        // the visit is stored as a recent item
        List<RecentItem> recents = SharedPreferenceHelper.getRecentItems(activity);
        assertEquals(1, recents.size());
        SavedItem visited = new SavedItem();
        // The recent item is keyed by route, direction tag and stop tag "1016", with no custom
        // title.
        visited.setAsRouteItem("B41", "B41_N", "1016", null, 0);
        assertEquals(visited, recents.get(0).mSavedItem);

        // the star stores the favourite, titled with the direction and the stop
        ((CheckBox) activity.findViewById(R.id.checkbox_star_route_detail)).performClick();
        List<SavedItem> favourites = SharedPreferenceHelper.getSavedItems(activity);
        assertEquals(Arrays.asList(visited), favourites);
        // The title is the upper-cased direction title, " \n ", then the stop title; the favourite
        // still equals the untitled recent item, so the comparison does not depend on the title.
        assertEquals("NORTHBOUND TO DOWNTOWN BROOKLYN CADMAN PLAZA \n Flatbush Av/Grand Army Plaza", favourites.get(0).customTitle);

        assertTrue(sharedText(activity).endsWith("/deeplink/a/brooklyn/r/B41/d/B41_N/s/1016"));

        activity.findViewById(R.id.imageButtonRouteDetail).performClick();
        Intent path = shadowOf(activity).getNextStartedActivity();
        assertEquals(RoutePathMapActivity.class.getName(), path.getComponent().getClassName());
        // The route image button opens the path map for route id 1; the maximize button opens the
        // vehicles map with only B41 and stop row 16.
        assertEquals(1, path.getLongExtra("routeId", 0));

        activity.findViewById(R.id.btnMaximize).performClick();
        Intent vehicles = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehiclesMapActivity.class.getName(), vehicles.getComponent().getClassName());
        assertArrayEquals(new String[]{"B41"}, vehicles.getStringArrayExtra("routes tag string array for vehicle map activity"));
        assertEquals(16, vehicles.getLongExtra("stopRowId", 0));
    }

    @Test
    public void openingAFavouriteKeepsItsNameAndTheStarTurnsItOff() throws Exception {
        SavedItem named = new SavedItem();
        // 0xff3366cc is an opaque ARGB colour; both it and the custom name must survive opening
        // the item.
        named.setAsRouteItem("B44", "B44_S", "1049", "To work", 0xff3366cc);
        SharedPreferenceHelper.putFavorites(RuntimeEnvironment.getApplication(), named);

        // opened as the favourites list opens it
        MainActivity main = startMain();
        // onOpenSavedItem is what the favourites list calls; the route screen it starts must find
        // the favourite and check its star.
        main.onOpenSavedItem(named);
        ActivityController<RouteDetailActivity> controller =
                Robolectric.buildActivity(RouteDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(((CheckBox) controller.get().findViewById(R.id.checkbox_star_route_detail)).isChecked());
        List<SavedItem> favourites = SharedPreferenceHelper.getSavedItems(controller.get());
        assertEquals(1, favourites.size());
        assertEquals("To work", favourites.get(0).customTitle);
        assertEquals(0xff3366cc, favourites.get(0).backgroundColor);

        // after the screen is recreated (e.g. turned), the star still finds its favourite
        controller.recreate();
        CheckBox star = (CheckBox) controller.get().findViewById(R.id.checkbox_star_route_detail);
        assertTrue(star.isChecked());
        star.performClick();
        assertTrue(SharedPreferenceHelper.getSavedItems(controller.get()).isEmpty());
    }

    @Test
    public void aStopTheRouteDoesNotServeShowsTheFeedsMessage() throws Exception {
        // B63 northbound with stop 1001, which only B41 serves
        final RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class, routeDetailIntent(3, 5, 1)).setup().get();
        // The error must replace the list: the feed's message shown, the swipe container hidden
        // and no predictions.
        final TextView error = (TextView) activity.findViewById(R.id.errorMessage);
        idleUntil("the error", new Callable<Boolean>() {
            public Boolean call() {
                return error.getText().length() > 0;
            }
        });
        assertEquals("Stop \"1001\" is not a valid stop for route \"B63\".", error.getText().toString());
        assertFalse(activity.findViewById(R.id.swipe_container).isShown());
        assertEquals(0, predictions(activity).getCount());
    }

    @Test
    public void directionBadgeNames() {
        // The badge comes from the direction name, and for loops from the title: clockwise or
        // counterclockwise, and "none" when the title names neither.
        assertEquals("north", Helper.getDirectionNameForDirection("North", "Northbound to Downtown Brooklyn Cadman Plaza"));
        assertEquals("south", Helper.getDirectionNameForDirection("South", "Southbound to Kings Plaza"));
        assertEquals("clockwise", Helper.getDirectionNameForDirection("Loop", "Clockwise loop"));
        assertEquals("counterclockwise", Helper.getDirectionNameForDirection("Loop", "Counterclockwise loop"));
        assertEquals("none", Helper.getDirectionNameForDirection("Loop", "Loop"));
    }

    @Test
    public void theRoutesListOnTheBackStackLetsTheScreenSaveItsState() throws Exception {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("routes", new Callable<Boolean>() {
            public Boolean call() {
                return routes(controller.get()) != null;
            }
        });
        // The routes list is replaced by an empty fragment on the back stack, then the screen is
        // paused, stopped and asked to save its state; the test passes if none of this throws.
        controller.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_container, new Fragment()).addToBackStack(null).commit();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        controller.pause().stop().saveInstanceState(new Bundle());
    }

    @Test
    public void arrivalsPausedAndResumedEndTheIndexingTheyStarted() throws Exception {
        // Setup starts indexing once, pause ends it and resume starts it again, so the log holds 2
        // starts and 1 end: ended = started - 1. Every AppIndex message not starting with "start"
        // counts as an end.
        Robolectric.buildActivity(RouteDetailActivity.class, routeDetailIntent(1, 1, 3)).setup().pause().resume();
        int started = 0;
        int ended = 0;
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("AppIndex")) {
            if (log.msg.startsWith("start")) {
                started++;
            } else {
                ended++;
            }
        }
        assertEquals(started - 1, ended);
    }
}
