/*
 * Robolectric tests for the recent-items screen. The first test fixes the clock the arrivals feed
 * uses and opens a stop screen and then a route screen the way the app does. It then opens
 * "Recent" from the drawer and checks the rows newest first, their arrivals, refresh and
 * reopening. The second test binds one view holder to three items in turn, so each row must show
 * only its own arrivals.
 */
package com.dorlavex.core.f.recent;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlavex.brooklyn.R;
import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.f.fav.FavoritesFragmentTest;
import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.RouteDetailActivity;
import com.dorlavex.core.models.DrawerItem;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.utils.IntentHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RecentFragmentTest extends AppTest {

    /**
     * A fixed instant, so the feed's arrivals do not depend on when the test runs.
     */
    private static final Instant T0 = Instant.parse("2024-05-06T14:00:00Z");

    @After
    public void realClock() {
        // The feed clock is put back after each test, so later tests see real time.
        feed.setClock(Clock.systemUTC());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * All four arrival slots joined into one string; a slot still loading shows a dash.
     */
    private static String arrivals(View row) {
        return text(row, R.id.favorites_routes_result0) + text(row, R.id.favorites_routes_result1)
                + text(row, R.id.favorites_routes_result2) + text(row, R.id.favorites_routes_result3);
    }

    @Test
    public void recentsListTheOpenedScreensNewestFirstWithArrivalsAndOpenAndRefresh() throws Exception {
        feed.setClock(Clock.fixed(T0, ZoneOffset.UTC));
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleUntil("the drawer", new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) main.findViewById(R.id.left_drawer)).getAdapter() != null;
            }
        });
        // the stop screen, then B41 northbound at Flatbush Av/Av J, as the app opens them
        IntentHelper.startStopDetailActivity(main, 8);
        // The started intent is built into a real activity, so the screen runs as it would in the
        // app.
        Robolectric.buildActivity(StopDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // The short sleep keeps the two items apart in time, so the route ends up newest.
        Thread.sleep(5);
        IntentHelper.startRouteDetailActivity(main, 1, 1, 3);
        Robolectric.buildActivity(RouteDetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();

        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int r = 0; r < drawer.getCount(); r++) {
            if ("Recent".equals(((DrawerItem) drawer.getItemAtPosition(r)).title)) {
                // A real row view is created for the click, unlike the null view used by the map
                // test.
                drawer.performItemClick(drawer.getAdapter().getView(r, null, drawer), r, drawer.getItemIdAtPosition(r));
            }
        }
        final RecyclerView[] list = new RecyclerView[1];
        idleUntil("two recents with arrivals", new Callable<Boolean>() {
            public Boolean call() {
                list[0] = (RecyclerView) main.findViewById(R.id.recent_recycler_view);
                // rows show dashes until their arrivals come
                return list[0] != null && list[0].getChildCount() == 2
                        && !arrivals(list[0].getChildAt(0)).contains("-") && !arrivals(list[0].getChildAt(1)).contains("-");
            }
        });
        final View route = list[0].getChildAt(0);
        View stop = list[0].getChildAt(1);
        assertEquals("B41 Flatbush Av at Flatbush Av/Av J", text(route, R.id.recent_listview_row_txtTitle));
        assertEquals("Flatbush Av/Nostrand Av", text(stop, R.id.recent_listview_row_txtTitle));
        // The first slot holds a route, a newline, then minutes or "due", for example "B41\n3
        // min".
        assertTrue(text(stop, R.id.favorites_routes_result0).matches("B4[14]\\n(\\d+ min|due)"));

        // refresh asks the feed again
        final String before = arrivals(route);
        // Moving the clock 180 s makes the feed give different arrivals, so a refresh shows a
        // change.
        feed.setClock(Clock.fixed(T0.plusSeconds(180), ZoneOffset.UTC));
        route.findViewById(R.id.btn_refresh).performClick();
        idleUntil("the refreshed route row", new Callable<Boolean>() {
            public Boolean call() {
                return !arrivals(list[0].getChildAt(0)).equals(before);
            }
        });

        // open goes back to the screen
        list[0].getChildAt(1).findViewById(R.id.btn_open).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(StopDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(8, opened.getLongExtra("stopRowId", 0));
    }

    @Test
    public void aRecycledRowShowsOnlyItsOwnItemsArrivals() {
        // Items with four, two and no arrivals.
        RecentAdapter adapter = new RecentAdapter(RuntimeEnvironment.getApplication(), Arrays.asList(
                new RecentItem(FavoritesFragmentTest.withArrivals("1", "2", "3", "4"), 0),
                new RecentItem(FavoritesFragmentTest.withArrivals("5", "6"), 0),
                new RecentItem(FavoritesFragmentTest.withArrivals(), 0)), null);
        RecentAdapter.RecentsViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Only the second item's two arrivals appear; the first item's third and fourth values
        // must be cleared from the reused holder.
        assertEquals("5 min6 min", arrivals(row.itemView));
        adapter.onBindViewHolder(row, 2);
        // With no arrivals the whole result area is hidden.
        assertEquals(View.GONE, row.resultContainer.getVisibility());
    }
}
