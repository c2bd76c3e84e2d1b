/*
 * Adds a platform SearchView, set up from MainActivity's searchable meta-data, and drives it as a
 * user would. Typing fills its suggestion cursor. Picking a suggestion sends a VIEW intent whose
 * data string is route/ or stop/ followed by an id, and submitting sends a SEARCH intent. Each
 * sent intent is handed back to the same activity through the controller's newIntent. The test
 * then checks which screen that starts, or how the routes list is filtered.
 */
package com.dorlavex.core;

import android.app.SearchableInfo;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SearchView;

import com.dorlavex.core.f.stops.StopDetailActivity;
import com.dorlavex.core.f.wizard.WizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search box is the platform's SearchView set up from MainActivity's searchable meta-data, as
 * the search dialog does it; what it sends goes back to MainActivity as a new intent.
 */
public class SearchTest extends AppTest {

    /**
     * Kept so sent intents can be delivered to this same activity instance rather than to a new
     * one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SearchView searchBox;

    private void startWithSearchBox() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idleUntil("routes", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                return list != null && list.getCount() == 3;
            }
        });
        // Reads the searchable configuration attached to MainActivity in the manifest, as the
        // platform search dialog does.
        SearchableInfo searchable = SearchableInfo.getActivityMetaData(activity, activity.getPackageManager()
                .getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA), 0);
        searchBox = new SearchView(activity);
        searchBox.setSearchableInfo(searchable);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(searchBox);
        // Expanding the box makes its text field and suggestions adapter live.
        searchBox.setIconified(false);
    }

    /** Types the text and picks the suggestion with the given title; returns what the box sends. */
    private Intent pick(String typed, String title) throws Exception {
        // Suggestions arrive as a new cursor swapped into the adapter, so remembering the old one,
        // null before the first query, lets the wait tell a fresh result from a stale one.
        final Cursor before = searchBox.getSuggestionsAdapter().getCursor();
        // false sets the text without submitting it.
        searchBox.setQuery(typed, false);
        idleUntil("suggestions", new Callable<Boolean>() {
            public Boolean call() {
                Cursor now = searchBox.getSuggestionsAdapter().getCursor();
                return now != null && now != before;
            }
        });
        Cursor suggestions = searchBox.getSuggestionsAdapter().getCursor();
        List<String> titles = new ArrayList<String>();
        for (suggestions.moveToFirst(); !suggestions.isAfterLast(); suggestions.moveToNext()) {
            titles.add(suggestions.getString(suggestions.getColumnIndex("suggest_text_1")));
        }
        assertTrue(titles.toString(), titles.contains(title));
        // The query field is a platform-internal view, so it is found by the framework's own id
        // name.
        AutoCompleteTextView text = (AutoCompleteTextView) searchBox.findViewById(
                Resources.getSystem().getIdentifier("search_src_text", "id", "android"));
        // Calling the field's item-click listener at the title's position runs the same path a tap
        // on that suggestion would; the views are passed as null.
        text.getOnItemClickListener().onItemClick(null, null, titles.indexOf(title), 0);
        // The box sends its intent through the activity, so it is the activity's next started
        // intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void suggestionsOpenTheRouteWizardOrTheStopsArrivals() throws Exception {
        startWithSearchBox();

        // Example: "nostrand" must list "B44 Nostrand Av", whose pick carries data "route/2";
        // MainActivity then starts the wizard with routeId 2.
        Intent route = pick("nostrand", "B44 Nostrand Av");
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("route/2", route.getDataString());
        controller.newIntent(route);
        Intent wizard = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        assertEquals(2, wizard.getLongExtra("routeId", 0));

        Intent stop = pick("flatbush nos", "Flatbush Av/Nostrand Av");
        assertEquals("stop/8", stop.getDataString());
        controller.newIntent(stop);
        Intent arrivals = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopDetailActivity.class.getName(), arrivals.getComponent().getClassName());
        assertEquals(8, arrivals.getLongExtra("stopRowId", 0));
    }

    @Test
    public void plainSearchFiltersTheRoutesList() throws Exception {
        startWithSearchBox();
        // true submits the query, giving an ACTION_SEARCH intent instead of a suggestion pick.
        searchBox.setQuery("B63", true);
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        controller.newIntent(search);
        idleUntil("filtered routes", new Callable<Boolean>() {
            public Boolean call() {
                ListView list = (ListView) activity.findViewById(android.R.id.list);
                // A count of one is not enough; the single remaining row's tag column must also
                // read B63.
                if (list.getCount() != 1) {
                    return false;
                }
                Cursor row = (Cursor) list.getItemAtPosition(0);
                return "B63".equals(row.getString(row.getColumnIndex("tag")));
            }
        });
    }
}
