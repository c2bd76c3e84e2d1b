/*
 * Tests StopDetailActivity, the arrivals screen of one stop, against the test feed: opened from a
 * search suggestion or from IntentHelper's intent, it must list every route's arrivals, show the
 * stop and vehicles on its map, record a recent item, toggle the stop's favourite and hand the
 * vehicles map its routes. Two tests first rewrite a stop's stopId directly in the app's SQLite
 * copy and then drop Helper's singleton, so the changed row is read again. The @After method drops
 * it after every test too, so no test sees stops cached by another.
 */
package com.dorlavex.core.f.stops;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.MainActivity;
import com.dorlavex.core.R;
import com.dorlavex.core.f.shared.PredictionAdapter;
import com.dorlavex.core.f.shared.VehiclesMapActivity;
import com.dorlavex.core.f.wizard.WizardTest;
import com.dorlavex.core.models.RecentItem;
import com.dorlavex.core.models.SavedItem;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.DbAssetHelper;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.IntentHelper;
import com.dorlavex.core.utils.SharedPreferenceHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StopDetailTest extends AppTest {

    static PredictionAdapter predictions(StopDetailActivity activity) {
        return WizardTest.predictions(activity);
    }

    static StopDetailActivity arrivals(Intent intent) throws Exception {
        final StopDetailActivity activity = Robolectric.buildActivity(StopDetailActivity.class, intent).setup().get();
        // More than one prediction is required, so a screen showing a single row does not yet
        // count as loaded.
        idleUntil("arrivals", new Callable<Boolean>() {
            public Boolean call() {
                return predictions(activity).getCount() > 1;
            }
        });
        return activity;
    }

    static Intent stopIntent(long stopRowId) {
        // Starting from the application context records the intent on its shadow instead of
        // launching anything; the next started activity is exactly that intent.
        IntentHelper.startStopDetailActivity(RuntimeEnvironment.getApplication(), stopRowId);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Set<String> routeTags(PredictionAdapter predictions) {
        // A set, so a route with several arrivals counts once.
        Set<String> tags = new HashSet<String>();
        for (int i = 0; i < predictions.getCount(); i++) {
            tags.add(predictions.getItem(i).routeTag);
        }
        return tags;
    }

    /** Gives a stop another stopId in the app's copy of the transit data. */
    void setStopId(long stopRowId, String stopId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The query's result is discarded; it runs only for what touching the content provider
        // does before the database file is opened directly.
        app.getContentResolver().query(ContentUriHelper.getRouteUri(app), null, null, null, null).close();
        File file = new File(DbAssetHelper.getDbDirectoryPath(app), app.getString(R.string.dbName));
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Bound arguments; the update changes only the stop whose _id is stopRowId.
        db.execSQL("UPDATE stops SET stopId = ? WHERE _id = ?", new Object[]{stopId, stopRowId});
        db.close();
        // Without this the app would keep answering with the stop as it was read before the
        // update.
        forgetCachedStops();
    }

    /** The app keeps the stops it read for its process's life; a new process starts without them. */
    @After
    public void forgetCachedStops() throws Exception {
        Field helper = Helper.class.getDeclaredField("singletonHelper");
        helper.setAccessible(true);
        // The field is static, so it is set with a null instance, clearing it.
        helper.set(null, null);
    }

    @Test
    public void stopDetailShowsEveryRoutesArrivalsMapStarShareAndVehicles() throws Exception {
        // a search suggestion for the stop, picked in the app's search box
        Robolectric.buildActivity(MainActivity.class).setup()
                .newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("stop/8")));
        StopDetailActivity activity = arrivals(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        assertEquals("Flatbush Av/Nostrand Av", ((TextView) activity.findViewById(R.id.stop_detail_stop_title)).getText().toString());
        PredictionAdapter predictions = predictions(activity);
        assertEquals(new HashSet<String>(Arrays.asList("B41", "B44")), routeTags(predictions));
        // Pairwise from index 1: each row's minutes are at most the next row's, so arrivals of
        // both routes are merged in ascending time.
        for (int i = 1; i < predictions.getCount(); i++) {
            assertTrue(Integer.parseInt(predictions.getItem(i - 1).minutes) <= Integer.parseInt(predictions.getItem(i).minutes));
        }

        // the map: the stop, then the vehicles of both routes
        final GoogleMap map = WizardTest.map(activity);
        idleUntil("vehicles of both routes", new Callable<Boolean>() {
            public Boolean call() {
                Set<String> snippets = new HashSet<String>();
                for (Marker marker : map.getMarkers()) {
                    if (marker.getSnippet() != null) {
                        // Keeping only the text from "Route:" on collapses one route's markers to
                        // a single entry, so two entries mean vehicles of both routes are shown.
                        snippets.add(marker.getSnippet().substring(marker.getSnippet().indexOf("Route:")));
                    }
                }
                return snippets.size() == 2;
            }
        });
        assertEquals(40.63283, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        SavedItem stop = new SavedItem();
        // The stop item for row 8 uses the stop tag "1008"; the recent item and later the
        // favourite must equal it.
        stop.setAsStopItem("1008", "Flatbush Av/Nostrand Av", 0);
        List<RecentItem> recents = SharedPreferenceHelper.getRecentItems(activity);
        assertEquals(1, recents.size());
        assertEquals(stop, recents.get(0).mSavedItem);

        ((CheckBox) activity.findViewById(R.id.checkbox_star_stop_detail)).performClick();
        // Clicking the star stores the stop as the only favourite, titled with the stop's own
        // title.
        List<SavedItem> favourites = SharedPreferenceHelper.getSavedItems(activity);
        assertEquals(Arrays.asList(stop), favourites);
        assertEquals("Flatbush Av/Nostrand Av", favourites.get(0).customTitle);

        assertTrue(WizardTest.sharedText(activity).endsWith("/deeplink/a/brooklyn/s/1008"));

        activity.findViewById(R.id.btnMaximize).performClick();
        Intent vehicles = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehiclesMapActivity.class.getName(), vehicles.getComponent().getClassName());
        // The extra carries the route tags in the order B41 then B44, without surrounding spaces.
        assertArrayEquals(new String[]{"B41", "B44"}, vehicles.getStringArrayExtra("routes tag string array for vehicle map activity"));
        assertEquals(8, vehicles.getLongExtra("stopRowId", 0));
    }

    @Test
    public void theStarIsTheStopsOwnFavouriteNotARoutesAtTheStop() throws Exception {
        SavedItem route = new SavedItem();
        // A route favourite at the same stop, stored before the screen opens.
        route.setAsRouteItem("B41", "B41_N", "1008", "B41 at Flatbush Av/Nostrand Av", -1);
        SharedPreferenceHelper.putFavorites(RuntimeEnvironment.getApplication(), route);

        StopDetailActivity activity = Robolectric.buildActivity(StopDetailActivity.class, stopIntent(8)).setup().get();
        CheckBox star = (CheckBox) activity.findViewById(R.id.checkbox_star_stop_detail);
        // The route's favourite must not check the stop's star; the first click adds the stop's
        // own item beside it (2 items) and the second removes only that item.
        assertFalse(star.isChecked());
        star.performClick();
        assertEquals(2, SharedPreferenceHelper.getSavedItems(activity).size());
        star.performClick();
        assertEquals(Arrays.asList(route), SharedPreferenceHelper.getSavedItems(activity));
    }

    @Test
    public void aStopWithoutStopIdGetsEveryRouteByTheMultiStopRequest() throws Exception {
        // Row 49 gets an empty stopId; the screen must still find both routes' arrivals, the first
        // with stop tag "1049".
        setStopId(49, "");
        StopDetailActivity activity = arrivals(stopIntent(49));
        assertEquals("", Helper.getInstance().getStopObjectForRowId(49, activity).stopId);
        assertEquals(new HashSet<String>(Arrays.asList("B41", "B44")), routeTags(predictions(activity)));
        assertEquals("1049", predictions(activity).getItem(0).stopTag);
    }

    @Test
    public void aStopIdTheFeedDoesNotKnowShowsTheFeedsMessage() throws Exception {
        // "39999" is an id the feed rejects; the feed's message must appear as it comes, with the
        // list's swipe container hidden.
        setStopId(30, "39999");
        StopDetailActivity activity = Robolectric.buildActivity(StopDetailActivity.class, stopIntent(30)).setup().get();
        final TextView error = (TextView) activity.findViewById(R.id.tvErrorTextView);
        idleUntil("the error", new Callable<Boolean>() {
            public Boolean call() {
                return error.getText().length() > 0;
            }
        });
        assertEquals("stopId \"39999\" is not a valid stop id for agency \"brooklyn\".", error.getText().toString());
        assertFalse(activity.findViewById(R.id.swipe_container).isShown());
    }
}
