/*
 * Covers the Favorites screen opened from MainActivity's drawer. Items are starred on a route
 * detail screen and a stop detail screen, then shown with arrivals. They can be renamed,
 * recoloured from a popup, opened, refreshed and deleted after a confirmation. Shared helpers
 * build that state, reopen the list from storage, and find rows and arrival slots by title and
 * view id. withArrivals makes SavedItems directly, so the adapter's view recycling can be checked
 * without the app running. Tests that need repeatable arrival text fix the feed's clock, and
 * realClock resets it after each test.
 */
package com.dorlavex.core.f.fav;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorlavex.brooklyn.R;
import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;
import com.dorlavex.core.models.DrawerItem;
import com.dorlavex.core.models.Prediction;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.SharedPreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FavoritesFragmentTest extends AppTest {

    /**
     * The stop the B41 route item was starred at; once the item is renamed this title no longer
     * matches any row, which the rename check relies on.
     */
    private static final String ROUTE_TITLE = "Flatbush Av/Av J";
    private static final String STOP_TITLE = "Flatbush Av/Nostrand Av";
    /**
     * A fixed starting instant, so the arrival text rendered under it is the same each time it is
     * drawn.
     */
    private static final Instant T0 = Instant.parse("2024-05-06T14:00:00Z");

    @After
    public void realClock() {
        // Runs after every test, even one that fails while the clock is fixed, so later tests do
        // not run with a frozen clock.
        feed.setClock(Clock.systemUTC());
    }

    /** Starts the app and stars B41 northbound at Flatbush Av/Av J and the stop Flatbush Av/Nostrand Av on their screens. */
    static MainActivity startAndStarTwoItems() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the drawer", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) main.findViewById(R.id.left_drawer)).getAdapter() != null;
            }
        });
        // The arguments 1, 1 and 3 come back as routeId, directionId and stopRowId when the saved
        // item is opened later.
        IntentHelper.startRouteDetailActivity(main, 1, 1, 3);
        // The detail screen is built from the intent that main recorded, so it receives the same
        // extras the app sent.
        RouteDetailActivity route = Robolectric.buildActivity(RouteDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((CheckBox) route.findViewById(R.id.checkbox_star_route_detail)).performClick();
        // Stop row 8 is saved with the id "1008", the id that
        // theRenameDialogKeepsItsItemWhenTheScreenIsTurned stores directly for the same title.
        IntentHelper.startStopDetailActivity(main, 8);
        StopDetailActivity stop = Robolectric.buildActivity(StopDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((CheckBox) stop.findViewById(R.id.checkbox_star_stop_detail)).performClick();
        return main;
    }

    /** Clicks the drawer's Favorites row and waits until every row shows arrivals. */
    static RecyclerView openFavorites(final MainActivity main, final int rows) throws Exception {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // The loop does not stop at a match, and calling the helper again reopens the list; the
        // tests do this to reload it from storage.
        for (int r = 0; r < drawer.getCount(); r++) {
            if ("Favorites".equals(((DrawerItem) drawer.getItemAtPosition(r)).title)) {
                drawer.performItemClick(drawer.getAdapter().getView(r, null, drawer), r, drawer.getItemIdAtPosition(r));
            }
        }
        // Holds only when exactly rows cards are present and each card's first arrival slot has
        // text; fewer or more cards keep it false.
        idleUntil(rows + " favourites with arrivals", new Callable<Boolean>() {
            public Boolean call() {
                RecyclerView list = (RecyclerView) main.findViewById(R.id.favorites_recycler_view);
                if (list == null || list.getChildCount() != rows) {
                    return false;
                }
                for (int c = 0; c < rows; c++) {
                    if (arrival(list.getChildAt(c), 0).isEmpty()) {
                        return false;
                    }
                }
                return true;
            }
        });
        // Looked up again after the wait instead of reusing the view found inside the callable.
        return (RecyclerView) main.findViewById(R.id.favorites_recycler_view);
    }

    /** The row whose title ends with the given text (a route item's title starts with its direction). */
    static View row(RecyclerView list, String title) {
        // Searches only the children the RecyclerView has attached, and returns null when no title
        // matches; the tests use that null to show a title is gone.
        for (int c = 0; c < list.getChildCount(); c++) {
            View row = list.getChildAt(c);
            if (((TextView) row.findViewById(R.id.favorite_listview_row_txtTitle)).getText().toString().endsWith(title)) {
                return row;
            }
        }
        return null;
    }

    static String arrivals(View row) {
        // The four slots are joined with no separator, so "5 min", "6 min" and two empty slots
        // give "5 min6 min".
        return arrival(row, 0) + arrival(row, 1) + arrival(row, 2) + arrival(row, 3);
    }

    static String arrival(View row, int slot) {
        // slot must be 0 to 3; any other value is outside this array.
        int[] ids = {R.id.favorites_routes_result0, R.id.favorites_routes_result1,
                R.id.favorites_routes_result2, R.id.favorites_routes_result3};
        return ((TextView) row.findViewById(ids[slot])).getText().toString();
    }

    @Test
    public void savedItemsShowArrivalsAndAreRenamedRecolouredOpenedAndDeleted() throws Exception {
        MainActivity main = startAndStarTwoItems();
        RecyclerView list = openFavorites(main, 2);
        // the route row shows minutes only, the stop row route and minutes for both of its routes
        assertTrue(arrival(row(list, ROUTE_TITLE), 0).matches("\\d+ min|due"));
        // A stop row starts with the route, B41 or B44, followed by a newline and the minutes.
        assertTrue(arrival(row(list, STOP_TITLE), 0).matches("B4[14]\\n(\\d+ min|due)"));

        // rename the route item
        row(list, ROUTE_TITLE).findViewById(R.id.btn_edit).performClick();
        // Lets the dialog fragment's transaction commit, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment rename = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(RenameFavoriteDialogFragment.TAG);
        ((EditText) rename.getDialog().findViewById(R.id.favorite_rename_edittext)).setText("  To work ");
        // The trailing space in "  To work " must be dropped when the name is saved, or the
        // endsWith lookups for "To work" below would find no row.
        rename.getDialog().findViewById(R.id.favorite_rename_button).performClick();

        // colour the stop item
        row(list, STOP_TITLE).findViewById(R.id.btn_color).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.option_color_3).performClick();
        // Choosing a colour also closes the popup.
        assertFalse(popup.isShowing());

        // both survive reopening the list from storage
        list = openFavorites(main, 2);
        assertNull(row(list, ROUTE_TITLE));
        int blue = main.getResources().getColor(R.color.fav_color_3);
        // Option 3 in the popup must give a card the fav_color_3 background.
        assertEquals(blue, ((CardView) row(list, STOP_TITLE)).getCardBackgroundColor().getDefaultColor());

        // open goes to the screens the items were saved from
        row(list, "To work").findViewById(R.id.btn_open).performClick();
        // Each open starts the screen the item was saved from, with the same extras it was starred
        // with: 1, 1 and 3 for the route and 8 for the stop.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getLongExtra("routeId", 0));
        assertEquals(1, opened.getLongExtra("directionId", 0));
        assertEquals(3, opened.getLongExtra("stopRowId", 0));
        row(list, STOP_TITLE).findViewById(R.id.btn_open).performClick();
        opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StopDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(8, opened.getLongExtra("stopRowId", 0));

        // delete asks first
        row(list, "To work").findViewById(R.id.btn_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling leaves both items stored.
        assertEquals(2, SharedPreferenceHelper.getSavedItems(main).size());
        row(list, "To work").findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, the reopened list must hold just one card, so this waits for exactly
        // one.
        list = openFavorites(main, 1);
        assertNull(row(list, "To work"));
        assertEquals(1, SharedPreferenceHelper.getSavedItems(main).size());
    }

    @Test
    public void refreshButtonRefreshesItsRowAndTheMenuClosesThePopupAndRefreshesAll() throws Exception {
        // With the clock fixed, the arrival text changes only when the clock is moved.
        feed.setClock(Clock.fixed(T0, ZoneOffset.UTC));
        final MainActivity main = startAndStarTwoItems();
        final RecyclerView list = openFavorites(main, 2);
        final String route = arrivals(row(list, ROUTE_TITLE));
        final String stop = arrivals(row(list, STOP_TITLE));

        // Three minutes on, only a row that has been refreshed can show new text.
        feed.setClock(Clock.fixed(T0.plus(Duration.ofMinutes(3)), ZoneOffset.UTC));
        row(list, ROUTE_TITLE).findViewById(R.id.btn_refresh).performClick();
        idleUntil("the route row refreshed", new Callable<Boolean>() {
            public Boolean call() {
                return !arrivals(row(list, ROUTE_TITLE)).equals(route);
            }
        });
        // The stop row keeps its old text, so the button refreshed only its own row.
        assertEquals(stop, arrivals(row(list, STOP_TITLE)));

        row(list, STOP_TITLE).findViewById(R.id.btn_color).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction returns true only when the item was handled; handling it must
        // also close the open colour popup.
        assertTrue(menu.performIdentifierAction(R.id.menu_item_refresh, 0));
        assertFalse(popup.isShowing());
        // The clock is still three minutes on, so a refreshed stop row must differ from the text
        // captured at the start.
        idleUntil("the stop row refreshed", new Callable<Boolean>() {
            public Boolean call() {
                return !arrivals(row(list, STOP_TITLE)).equals(stop);
            }
        });
    }

    /** A B41 item with the given arrivals in minutes; with none, its arrivals are not loaded yet. */
    public static SavedItem withArrivals(String... minutes) {
        SavedItem item = new SavedItem();
        item.setAsRouteItem("B41", "B41_N", "1003", "B41", 0);
        // With no minutes, predictions is null rather than an empty list, which stands for
        // arrivals that are not loaded yet.
        item.predictions = minutes.length == 0 ? null : new ArrayList<Prediction>();
        for (String m : minutes) {
            Prediction p = new Prediction();
            p.minutes = m;
            item.predictions.add(p);
        }
        return item;
    }

    @Test
    public void aRecycledCardShowsOnlyItsOwnItemsArrivals() {
        // The theme wrapper gives the inflated cards the app theme's attributes.
        FavoritesAdapter adapter = new FavoritesAdapter(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme),
                Arrays.asList(withArrivals("1", "2", "3", "4"), withArrivals("5", "6"), withArrivals()), null);
        // One holder is bound to each item in turn, as a RecyclerView does when it reuses a card.
        FavoritesAdapter.FavoritesViewHolder card = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(card, 0);
        adapter.onBindViewHolder(card, 1);
        // Item 0 filled all four slots; after item 1 binds, slots 2 and 3 must be cleared, giving
        // "5 min6 min" rather than "5 min6 min3 min4 min".
        assertEquals("5 min6 min", arrivals(card.itemView));
        adapter.onBindViewHolder(card, 2);
        // Item 2 has null predictions, so binding it must hide the result area rather than keep
        // item 1's arrivals.
        assertEquals(View.GONE, card.resultContainer.getVisibility());
    }

    @Test
    public void theListBackFromTheBackStackShowsTheStoredFavourites() throws Exception {
        MainActivity main = startAndStarTwoItems();
        openFavorites(main, 2);
        main.getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new Fragment())
                .addToBackStack(null).commit();
        // Runs the replace at once, so the list is off screen when an item is deleted from
        // storage.
        main.getSupportFragmentManager().executePendingTransactions();
        SharedPreferenceHelper.deleteFavorites(main, SharedPreferenceHelper.getSavedItems(main).get(0));
        // Brings the list back from the back stack; it must show the one item left in storage, not
        // the two it held before.
        main.getSupportFragmentManager().popBackStackImmediate();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.favorites_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void theRenameDialogKeepsItsItemWhenTheScreenIsTurned() throws Exception {
        SavedItem stop = new SavedItem();
        stop.setAsStopItem("1008", STOP_TITLE, 0);
        // Stored before MainActivity starts, so the list opens with this one item.
        SharedPreferenceHelper.putFavorites(RuntimeEnvironment.getApplication(), stop);
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntil("the drawer", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) controller.get().findViewById(R.id.left_drawer)).getAdapter() != null;
            }
        });
        row(openFavorites(controller.get(), 1), STOP_TITLE).findViewById(R.id.btn_edit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroys and rebuilds the activity with the dialog open; the dialog is then found by its
        // tag in the new activity's fragment manager.
        controller.recreate();
        DialogFragment rename = (DialogFragment) controller.get().getSupportFragmentManager().findFragmentByTag(RenameFavoriteDialogFragment.TAG);
        ((EditText) rename.getDialog().findViewById(R.id.favorite_rename_edittext)).setText("Home");
        rename.getDialog().findViewById(R.id.favorite_rename_button).performClick();
        // Saving from the restored dialog must still update the same stored item.
        assertEquals("Home", SharedPreferenceHelper.getSavedItems(controller.get()).get(0).customTitle);
    }
}
