/*
 * Queries the app's content provider through the ContentResolver and Helper, and checks routes,
 * directions, stops, joins, area lookups, paths and points from the asset data. It then checks
 * each URI's MIME type and the error an unmatched URI raises. column walks a cursor from first to
 * past-last, collects one named column as strings, and closes the cursor. tags runs a one-column
 * query and reads it back as "tag".
 */
package com.dorlavex.core.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dorlavex.core.AppTest;
import com.dorlavex.core.models.Route;
import com.dorlavex.core.models.Stop;
import com.dorlavex.core.utils.ContentUriHelper;
import com.dorlavex.core.utils.Helper;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ProviderTest extends AppTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<String>();
        // On an empty cursor, moveToFirst fails and isAfterLast is already true, so the result is
        // an empty list.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            // The column is looked up by name, so a projection written as "stops.tag" is still
            // read back here under "tag".
            values.add(cursor.getString(cursor.getColumnIndex(name)));
        }
        // The cursor is closed here, so callers must not use it afterwards.
        cursor.close();
        return values;
    }

    private List<String> tags(Uri uri, String column) {
        // The projection may be table-qualified, but the result column is always read as "tag".
        return column(resolver.query(uri, new String[]{column}, null, null, null), "tag");
    }

    @Test
    public void answersRoutesDirectionsStopsPathsPointsAndJoinsFromTheAsset() {
        // The routes come back in tag order B41, B44, B63, so route row 3 is B63.
        assertEquals(Arrays.asList("B41", "B44", "B63"), tags(ContentUriHelper.getRouteUri(context), "tag"));
        assertEquals("B63 5th Av", Helper.getInstance().getRouteObject(context, 3).title);
        // getDirectionUri(1, context), with the id first, lists route 1's directions. The
        // (context, 1) form in the type table is a single direction.
        assertEquals(Arrays.asList("B41_N", "B41_S"), tags(ContentUriHelper.getDirectionUri(1, context), "tag"));
        assertEquals("Southbound to Sheepshead Bay", Helper.getInstance().getDirectionObjectForId(context, 4).title);

        List<String> b41North = Arrays.asList("1001", "1002", "1003", "1008", "1014", "1015", "1016", "1024", "1025", "1026");
        // getStopUri(1, context) gives direction 1's ten stops in order, the same as the
        // direction-at-route join with a null projection.
        assertEquals(b41North, tags(ContentUriHelper.getStopUri(1, context), "stops.tag"));
        assertEquals(b41North, column(resolver.query(ContentUriHelper.getStopsAtDirectionAtRoute(1, 1, context),
                null, null, null, null), "tag"));
        // Asking for the stops of the whole route gives 20 rows, against 10 for one direction.
        assertEquals(20, tags(ContentUriHelper.getStopsAtRoute(1, context), "stops.tag").size());

        // Stop row 8 is tag 1008, which both B41 and B44 serve.
        Stop shared = Helper.getInstance().getStopObjectForRowId(8, context);
        assertEquals("Flatbush Av/Nostrand Av", shared.title);
        List<String> routesAtStop = new ArrayList<String>();
        for (Route route : Helper.getInstance().getRoutesForStop(context, shared)) {
            routesAtStop.add(route.tag);
        }
        assertEquals(Arrays.asList("B41", "B44"), routesAtStop);
        // The stop reports one direction for each route that serves it, both northbound.
        assertEquals(Arrays.asList("B41_N", "B44_N"), tags(ContentUriHelper.getDirectionUriAtStop(8, context), "directions.tag"));

        List<String> inArea = new ArrayList<String>();
        // The box spans about 0.0005 degrees each way and catches only stops 1008 and 1049.
        for (Stop stop : Helper.getInstance().getStopsInArea(context,
                new LatLngBounds(new LatLng(40.6325, -73.9476), new LatLng(40.6330, -73.9471)))) {
            inArea.add(stop.tag);
        }
        assertEquals(Arrays.asList("1008", "1049"), inArea);

        // B44's path rows are 3 and 4.
        assertArrayEquals(new long[]{3, 4}, Helper.getInstance().getPathIdsForRoute(context, "B44"));
        // The points of path 1 are selected by path__id and ordered by _id, so the first row is
        // the path's first point.
        Cursor points = resolver.query(ContentUriHelper.getPointUri(context), new String[]{"lat", "lon"},
                "path__id=?", new String[]{"1"}, "_id");
        points.moveToFirst();
        assertEquals(40.60971, points.getDouble(0), 1e-9);
        assertEquals(-73.92153, points.getDouble(1), 1e-9);
        // Path 1 has 19 points.
        assertEquals(19, points.getCount());
        points.close();
    }

    @Test
    public void joinsAtAStopOrRouteAnswerAllColumnsForANullProjection() {
        // A null projection returns every column, so the join can still be read by "tag".
        assertEquals(Arrays.asList("B41", "B44"), column(resolver.query(ContentUriHelper.getRoutesAtStop(8, context),
                null, null, null, null), "tag"));
        assertEquals(Arrays.asList("B41_N", "B44_N"), column(resolver.query(ContentUriHelper.getDirectionUriAtStop(8, context),
                null, null, null, null), "tag"));
        assertEquals(20, column(resolver.query(ContentUriHelper.getStopsAtRoute(1, context), null, null, null, null), "tag").size());
    }

    @Test
    public void eachUriOfTheAppMatchesItsKindAndAnUnknownOneRaisesTheError() {
        // Each row holds a URI, whether it should type as a list ("dir") or a single row ("item"),
        // and its table suffix.
        Object[][] kinds = {
                {ContentUriHelper.getRouteUri(context), "dir", "routes"},
                {Uri.withAppendedPath(ContentUriHelper.getRouteUri(context), "1"), "item", "routes"},
                {ContentUriHelper.getRoutesAtStop(8, context), "dir", "routes"},
                {ContentUriHelper.getDirectionsUri(context), "dir", "directions"},
                {ContentUriHelper.getDirectionUri(context, 1), "item", "directions"},
                {ContentUriHelper.getDirectionUri(1, context), "dir", "directions"},
                {ContentUriHelper.getDirectionUriAtStop(8, context), "dir", "directions"},
                {ContentUriHelper.getStopUri(context), "dir", "stops"},
                {Uri.withAppendedPath(ContentUriHelper.getStopUri(context), "8"), "item", "stops"},
                {ContentUriHelper.getStopUri(1, context), "dir", "stops"},
                {ContentUriHelper.getStopsAtRoute(1, context), "dir", "stops"},
                {ContentUriHelper.getStopsAtDirectionAtRoute(1, 1, context), "dir", "stops"},
                {ContentUriHelper.getPathUri(context), "dir", "paths"},
                {ContentUriHelper.getPointUri(context), "dir", "points"},
        };
        for (Object[] kind : kinds) {
            // For the first row the expected type is
            // vnd.android.cursor.dir/vnd.ralratra.transitbus.routes. The URI string becomes the
            // failure message.
            assertEquals(kind[0].toString(), "vnd.android.cursor." + kind[1] + "/vnd.ralratra.transitbus." + kind[2],
                    resolver.getType((Uri) kind[0]));
        }

        // An item URI needs a numeric id, as "1" shows above, so "B41" matches no pattern.
        Uri unknown = Uri.withAppendedPath(ContentUriHelper.getRouteUri(context), "B41");
        try {
            resolver.query(unknown, null, null, null, null);
            fail("queried " + unknown);
        } catch (IllegalArgumentException e) {
            // The query error quotes the URI it rejected.
            assertEquals("invalid uri " + unknown, e.getMessage());
        }
        try {
            resolver.getType(unknown);
            fail("typed " + unknown);
        } catch (IllegalArgumentException e) {
            // getType fails with a fixed text that does not include the URI.
            assertEquals("invalid uri %@#blah-blah-tc$", e.getMessage());
        }
    }
}
