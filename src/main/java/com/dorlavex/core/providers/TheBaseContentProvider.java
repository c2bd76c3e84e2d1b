/*
 * Abstract content provider base that answers read queries over routes, directions, stops, paths,
 * points and an FTS suggestions table, all in one SQLiteDatabase. query matches the URI through
 * the static uriMatcher to one of the int codes below. It then either calls db.query directly or
 * hands off to a private helper, which reads ids from URI path segments and joins through
 * routes_stops or directions_stops. getType maps the same codes to list or single-row MIME types.
 * Nothing here assigns uriMatcher or db, so both must be set before getType or query is called;
 * insert, update and delete each end in Assert.fail.
 */
package com.dorlavex.core.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dorlavex.core.models.Route;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

import java.util.Arrays;
import java.util.Locale;

import junit.framework.Assert;

/* Base for the main provider class of each project, which is registered in the manifest file */
public abstract class TheBaseContentProvider extends ContentProvider {

    /**
     * Match codes returned by uriMatcher, grouped by tens per table; the *_SINGLE and *_AT_* codes
     * expect ids in specific URI path segments, read by the helpers below.
     */
    protected static final int ROUTES = 10;
    protected static final int ROUTES_SINGLE = 11;
    protected static final int ROUTES_AT_STOP = 12;

    protected static final int DIRECTIONS = 22;
    protected static final int DIRECTIONS_SINGLE = 21;
    protected static final int DIRECTIONS_AT_ROUTE = 20;
    protected static final int DIRECTIONS_AT_STOP = 23;


    protected static final int STOPS = 31;
    protected static final int STOPS_SINGLE = 32;
    protected static final int STOPS_AT_ROUTE = 33;
    protected static final int STOPS_AT_DIRECTION = 30;
    protected static final int STOPS_AT_DIRECTION_AT_ROUTE = 34;


    protected static final int PATHS = 40;
    protected static final int PATHS_SINGLE = 41;

    protected static final int POINTS = 50;
    protected static final int POINTS_SINGLE = 51;

    protected static final int SAVED_ITEMS = 61;
    protected static final int SEARCH_SUGGEST_QUERY = 80;


    // Helpers
    protected static UriMatcher uriMatcher;

    /**
     * Shared by every query path; it is dereferenced without a null check.
     */
    protected SQLiteDatabase db;

    /**
     * Reports success without opening or assigning the database.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * List-style codes map to vnd.android.cursor.dir types and single-row codes to
     * vnd.android.cursor.item; the search code also maps to an item type, and an unmatched URI
     * throws IllegalArgumentException.
     */
    @Override
    public String getType(Uri uri) {
        L.log();
        switch (uriMatcher.match(uri)) {
            case ROUTES:
            case ROUTES_AT_STOP:
                return "vnd.android.cursor.dir/vnd.ralratra.transitbus.routes";
            case ROUTES_SINGLE:
                return "vnd.android.cursor.item/vnd.ralratra.transitbus.routes";

            case DIRECTIONS:
            case DIRECTIONS_AT_ROUTE:
            case DIRECTIONS_AT_STOP:
                return "vnd.android.cursor.dir/vnd.ralratra.transitbus.directions";

            case DIRECTIONS_SINGLE:
                return "vnd.android.cursor.item/vnd.ralratra.transitbus.directions";


            case STOPS:
            case STOPS_AT_ROUTE:
            case STOPS_AT_DIRECTION:
            case STOPS_AT_DIRECTION_AT_ROUTE:
                return "vnd.android.cursor.dir/vnd.ralratra.transitbus.stops";

            case STOPS_SINGLE:
                return "vnd.android.cursor.item/vnd.ralratra.transitbus.stops";

            case PATHS:
                return "vnd.android.cursor.dir/vnd.ralratra.transitbus.paths";

            case PATHS_SINGLE:
                return "vnd.android.cursor.item/vnd.ralratra.transitbus.paths";

            case POINTS:
                return "vnd.android.cursor.dir/vnd.ralratra.transitbus.points";

            case POINTS_SINGLE:
                return "vnd.android.cursor.item/vnd.ralratra.transitbus.points";

            case SAVED_ITEMS:
                return "vnd.android.cursor.dir/vnd.ralratra.transitbus.saved_items";

            case SEARCH_SUGGEST_QUERY:
                return "vnd.android.cursor.item/vnd.ralratra.transitbus.search";

            default:
                throw new IllegalArgumentException("invalid uri %@#blah-blah-tc$");
        }
    }


    /**
     * Returns a Cursor object referring to one or more rows in a particular table in database,
     * depending on the uri & arguments supplied.
     *
     * @param uri                The URI to query. This can potentially have a record ID if this is a request for a specific record.
     * @param columns            The list of columns to put into the cursor.
     * @param selection          A selection criteria to apply when filtering rows. If null then all rows are included.
     * @param selectionArguments You may include ?s in selection,values will  replace them.
     *                           Eg. selection = "age > ?" selectionArguments = {18}
     * @param sortOrder          How the rows in the cursor should be sorted. If null then the provider is free to define the sort order.
     * @return the matching rows, or null for saved items
     */
    @Override
    public Cursor query(Uri uri, String[] columns, String selection,
                        String[] selectionArguments, String sortOrder) {
        L.log();
        L.log(uri.toString());
        Cursor cursor = null;
        // Each case assigns cursor; SAVED_ITEMS leaves it null, so callers get null for that code.
        switch (uriMatcher.match(uri)) {

            case ROUTES:
                cursor = db.query("routes", columns, selection, selectionArguments, null, null, sortOrder);
                break;
            case ROUTES_SINGLE:
                cursor = getCursorForRoutes_Single(uri, columns, selection, selectionArguments, sortOrder);
                break;
            case ROUTES_AT_STOP:
                cursor = getCursorForRoutes_At_Stop(uri, columns);
                break;

            case DIRECTIONS_SINGLE:
                cursor = getCursorForDIRECTIONS_SINGLE(uri, columns, selection, selectionArguments, sortOrder);
                break;
            case DIRECTIONS:
                cursor = db.query("directions", columns, selection, selectionArguments, null, null, sortOrder);
                break;
            case DIRECTIONS_AT_ROUTE:
                cursor = getCursorForDIRECTIONS_AT_ROUTE(uri, columns, selection, selectionArguments);
                break;
            case DIRECTIONS_AT_STOP:
                cursor = getCursorForDirections_AT_STOP(uri, columns);
                break;
            case STOPS_SINGLE:
                cursor = getCursorForStops_single(uri, columns, selection, selectionArguments, sortOrder);
                break;

            case STOPS:
                cursor = db.query("stops", columns, selection, selectionArguments, null, null, sortOrder);
                break;

            case STOPS_AT_DIRECTION:
                cursor = getCursorForStops_AT_direction(uri, columns, selection, selectionArguments);
                break;

            case STOPS_AT_ROUTE:
                cursor = getCursorForStops_at_route(uri, columns);
                break;
            case STOPS_AT_DIRECTION_AT_ROUTE:
                cursor = getCursorForStops_At_Direction_At_Route(uri);
                break;

            case PATHS:
                // The eight-argument query with a null limit returns the same rows as the
                // seven-argument form.
                cursor = db.query("paths", columns, selection, selectionArguments, null, null, sortOrder, null);
                break;
            case POINTS:
                cursor = db.query("points", columns, selection, selectionArguments, null, null, sortOrder, null);
                break;
            case SAVED_ITEMS:
                break;
            case SEARCH_SUGGEST_QUERY:
                L.log(uri.toString());
                // The aliases rename suggestion columns to the SearchManager column names, and
                // rowid is exposed as _id because cursor adapters require an _id column.
                String search_columns[] = new String[]{
                        "rowid as _id",
                        "title" + " as " + SearchManager.SUGGEST_COLUMN_TEXT_1,
                        "subTitle" + " as " + SearchManager.SUGGEST_COLUMN_TEXT_2,
                        "idType" + " as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA,
                        "idIcon" + " as " + SearchManager.SUGGEST_COLUMN_ICON_1,
                        "directionIcon" + " as " + SearchManager.SUGGEST_COLUMN_ICON_2,
                        "id" + " as "
                                + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                };

                // The typed search text is the first selection argument; a null or empty array
                // throws here.
                final String query = selectionArguments[0];

                // Append wildcard to each word of the query so that it does a prefix search
                String queryWithWildcard = getAppendedWildcardSelectionArgs(query);

                // The caller's selection is passed through unchanged with a single bound argument,
                // so it must contain exactly one placeholder.
                cursor = db.query("Suggestions", search_columns, selection,
                        new String[]{queryWithWildcard}, null, null, null);
                break;

            default:
                throw new IllegalArgumentException("invalid uri " + uri);
        }

        L.log("columns=" + Arrays.toString(columns));
        L.log(selection);
        L.log("selectionArguments=" + Arrays.toString(selectionArguments));

        return cursor;
    }

    /**
     * Return selection arguments for Cursor query.
     */
    private String getAppendedWildcardSelectionArgs(String query) {

        // Null or empty text is returned unchanged; otherwise each space-separated word gets a
        // trailing asterisk, so "main st" becomes "main* st*" for a prefix match.
        if (!TextUtils.isEmpty(query)) {
            StringBuilder builder = new StringBuilder();
            String[] splits = TextUtils.split(query, " ");
            for (String s : splits) {
                // Add a asterisk to make it a wildcard
                builder.append(s).append("*").append(" ");
            }
            query = builder.toString().trim();
        }
        return query;
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No case does any work, so every URI reaches Assert.fail below, which throws
        // AssertionFailedError; the return is not reached.
        switch (uriMatcher.match(uri)) {
            case ROUTES:
            case DIRECTIONS:
            case STOPS:
            case PATHS:
            case POINTS:
                break;
            default:
                break;
        }
        Assert.fail("not implemented");
        return null;
    }


    /**
     * Assert.fail throws AssertionFailedError, so no row is changed and 0 is never returned.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        Assert.fail("not implemented");
        return 0;
    }


    /**
     * Assert.fail throws AssertionFailedError, so no row is removed and 0 is never returned.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Assert.fail("not implemented");
        return 0;
    }

    // Helpers

    private Cursor getCursorForRoutes_Single(Uri uri, String[] columns,
                                             String selection, String[] selectionArguments, String sortOrder) {

        L.log();
        // The second path segment holds the row id and is bound as a string argument.
        String id = uri.getPathSegments().get(1);
        // The id condition is ANDed after any caller selection, so with selection "title=?",
        // arguments {"A"} and id "5" the query runs "title=? AND (_id=?)" with {"A","5"}.
        String s = selection == null ? "_id" + "=?"
                : selection + " AND (" + "_id" + "=?)";

        return db.query("routes", columns, s, appendSelectionArg(selectionArguments, id),
                null, null, sortOrder);
    }

    /**
     * Returns a new array with arg last, so it lines up with the id placeholder added at the end
     * of the selection; a null input gives a one-element array.
     */
    private static String[] appendSelectionArg(String[] selectionArguments, String arg) {
        if (selectionArguments == null) {
            return new String[]{arg};
        }
        String[] result = Arrays.copyOf(selectionArguments, selectionArguments.length + 1);
        result[selectionArguments.length] = arg;
        return result;
    }


    private Cursor getCursorForRoutes_At_Stop(Uri uri, String[] columns) {
        L.log();
        String stopIdString = uri.getPathSegments().get(1);

        String tmp = "";
        // Joins the requested columns with commas, or uses * when columns is null; an empty array
        // makes tmp empty and the substring below throws StringIndexOutOfBoundsException.
        for (String str : columns == null ? new String[]{"*"} : columns) {
            tmp = tmp + str + ",";
        }
        String projection = tmp.substring(0, tmp.length() - 1);
        // Selects routes whose tag is listed in routes_stops next to the tag of the stop with the
        // given _id, ordered by routes._id; selection and sortOrder are not used.
        String sqlForRoutesAtStop = new StringBuilder()
                .append("SELECT ")
                .append(projection)
                .append(" FROM ")
                .append("routes")
                .append(" \t")
                .append("WHERE tag IN (")
                .append("SELECT ")
                .append("route__tag")
                .append(" FROM ").append("routes_stops")
                .append(" \t\t\t\t\t\t")
                .append("WHERE ")
                .append("stop__tag")
                .append(" IN (SELECT tag FROM ")
                .append("stops")
                .append(" WHERE _id = ?") // stop id is bound as an argument
                .append("))")
                .append(" ORDER BY ")
                .append("_id")
                .toString();

        L.log("sqlForRoutesAtStop=" + sqlForRoutesAtStop);
        return db.rawQuery(sqlForRoutesAtStop, new String[]{stopIdString});
    }

    private Cursor getCursorForDIRECTIONS_AT_ROUTE(Uri uri, String[] columns,
                                                   String selection, String[] selectionArguments) {
        L.log();
        String routeIdString = uri.getPathSegments().get(1);
        // parseInt throws NumberFormatException on a non-numeric segment, and the parsed number is
        // written into the SQL text rather than bound.
        final int routeId = Integer.parseInt(routeIdString);
        // A null or empty selection gets no AND, so only the route condition applies; otherwise
        // "x=?" becomes "x=? AND Directions.route__tag IN (...)". SQLite matches the table name
        // Directions case-insensitively.
        selection = (null == selection ? "" : selection) + ((null == selection || selection.isEmpty()) ? "" : " AND ") + "Directions.route__tag IN (SELECT routes.tag FROM routes WHERE _id =" + routeId + ")";
        L.log(Arrays.toString(columns) + " --  " + selection + " --->" + Arrays.toString(selectionArguments));
        return db.query("directions", columns, selection, selectionArguments, null, null, null);
    }

    private Cursor getCursorForDirections_AT_STOP(Uri uri, String[] columns) {
        L.log();
        // The stop id comes from the third path segment, not the second as in the other helpers;
        // the int parse rejects non-numeric text before it is bound.
        int stopId = Integer.valueOf(uri.getPathSegments().get(2));
        String tmp_d = "";
        for (String str : columns == null ? new String[]{"*"} : columns) {
            tmp_d = tmp_d + str + ",";
        }
        String projection_d = tmp_d.substring(0, tmp_d.length() - 1);
        // Joins directions to directions_stops and keeps rows whose stop__tag equals the tag of
        // the first stop with that _id.
        String sqlDirectionForStop = new StringBuilder()
                .append("select ")
                .append(projection_d)
                .append(" from ").append("directions")
                .append(" join ").append("directions_stops")
                .append(" on ").append("directions").append(".").append("tag")
                .append("=").append("directions_stops").append(".").append("direction__tag")
                .append(" where ")
                .append("directions_stops").append(".").append("stop__tag")
                .append(" = (select ").append("tag").append(" from ").append("stops").append(" where ").append("_id").append("=? limit 1)")
                .toString();

        L.log("sqlDirectionForStop=" + sqlDirectionForStop + "   stopId=" + stopId);
        return db.rawQuery(sqlDirectionForStop, new String[]{String.valueOf(stopId)});
    }

    /**
     * Same pattern as getCursorForRoutes_Single, applied to the directions table.
     */
    private Cursor getCursorForDIRECTIONS_SINGLE(Uri uri, String[] columns, String selection, String[] selectionArguments, String sortOrder) {
        L.log();
        String id = uri.getPathSegments().get(1);
        String s = selection == null ? "_id" + "=?"
                : selection + " AND (" + "_id" + "=?)";

        return db.query("directions", columns, s, appendSelectionArg(selectionArguments, id), null, null, sortOrder);
    }


    private Cursor getCursorForStops_AT_direction(Uri uri, String[] columns, String selection, String[] selectionArguments) {
        L.log();
        // The direction id is bound to the first placeholder, inside the subquery.
        String directionId = uri.getPathSegments().get(1);
        // Builds the projection without a trailing comma; a null columns array selects *, while an
        // empty one leaves the projection blank.
        StringBuilder projectionStopsAtDirection = new StringBuilder();
        if (null != columns) {
            String[] args = columns;
            final int len = args.length;
            for (int i = 0; i < len; ++i) {
                projectionStopsAtDirection.append(args[i]);
                if (i != len - 1) {
                    projectionStopsAtDirection.append(",");
                }
            }
        } else {
            projectionStopsAtDirection.append("*");
        }

        // The direction id goes first because its placeholder comes before the appended selection,
        // so direction "7" with arguments {"x"} binds {"7","x"}.
        String[] selectionArgs = new String[]{directionId};
        if (selectionArguments != null) {
            for (String arg : selectionArguments) {
                selectionArgs = appendSelectionArg(selectionArgs, arg);
            }
        }
        // A caller selection is attached with AND after the direction condition; with no selection
        // nothing is appended.
        String andSelection = " AND ";
        if (null == selection) {
            andSelection = "";
        } else {
            andSelection += selection;
        }
        String sql = new StringBuilder()
                .append("SELECT " + projectionStopsAtDirection + " FROM " + "stops"
                        + " JOIN " + "directions_stops"
                        + " ON(" + "stops" + "." + "tag" + " = " + "directions_stops" + "." + "stop__tag" + ")")
                .append(" \t")
                .append("WHERE " + "directions_stops" + "." + "direction__tag" + " IN \t\t")
                .append("(" + "SELECT " + "directions" + "." + "tag" + " FROM " + "directions" + " WHERE " + "directions" + "." + "_id" + " = ?)") // direction id is bound as an argument
                .append(andSelection) // Allow user to append more selection criteria.
                .append(" ")
                .append("ORDER BY " + "stops" + "." + "_id")
                .append("; ")
                .toString();

        L.log("sql=" + sql + "  directionId=" + directionId + "  andSelection" + andSelection);
        return db.rawQuery(sql, selectionArgs);
    }

    /**
     * The projection is fixed to stops.*, directions_stops.* and routes_stops.*, so no caller
     * columns, selection or sort apply.
     */
    private Cursor getCursorForStops_At_Direction_At_Route(Uri uri) {
        L.log();
        // The second and fourth path segments hold the route and direction ids; Long.valueOf
        // throws NumberFormatException on non-numeric text.
        long routeId = Long.valueOf(uri.getPathSegments().get(1));
        long directionId = Long.valueOf(uri.getPathSegments().get(3));
        // get route tag
        Route route = Helper.getInstance().getRouteObject(getContext(), routeId);
        // Locale.US keeps the formatted direction id in ASCII digits; stops with an empty tag are
        // excluded, and rows are ordered by routes_stops._id and then stops._id.
        String sql = String.format(Locale.US,
                "select stops.*, directions_stops.*, routes_stops.* from "
                        + "stops" + " join " + "directions_stops" + " on(stops.tag = directions_stops.stop__tag)"
                        + "\t      " + "join " + "routes_stops" + " on (routes_stops.stop__tag = directions_stops.stop__tag)"
                        + "\t               where stops.tag <> '' AND directions_stops.direction__tag in "
                        + "\t                  (select directions.tag from directions where directions._id = %d)"
                        + "\t                  and routes_stops.route__tag = ? order by routes_stops._id, stops._id",
                directionId
        );
        L.log("sql=" + sql);
        return db.rawQuery(sql, new String[]{route.tag});
    }

    /**
     * Joins stops to routes_stops for the route whose _id is bound below; there is no ORDER BY,
     * and selection and sortOrder are not accepted.
     */
    private Cursor getCursorForStops_at_route(Uri uri, String[] columns) {
        L.log();

        String routeId = uri.getPathSegments().get(1);
        String tmp = "";
        for (String str : columns == null ? new String[]{"*"} : columns) {
            tmp = tmp + str + ",";
        }
        String projection = tmp.substring(0, tmp.length() - 1);
        String sql = new StringBuilder()
                .append("SELECT " + projection + " FROM " + "stops" + " JOIN " + "routes_stops" + " ON " + "stops" + "." + "tag" + " = " + "routes_stops" + "." + "stop__tag")
                .append(" WHERE " + "routes_stops" + "." + "route__tag" + " IN (select " + "tag" + " from " + "routes" + " where " + "_id" + " = ?)")
                .toString();
        Cursor cursor = db.rawQuery(sql, new String[]{routeId});
        L.log("sql=" + sql + "   routeId1=" + routeId);
        return cursor;
    }

    private Cursor getCursorForStops_single(Uri uri, String[] columns, String selection, String[] selectionArguments, String sortOrder) {
        L.log();
        String id = uri.getPathSegments().get(1);
        // Same id-append pattern as the other single-row helpers, applied to the stops table.
        String s = selection == null ? "_id" + "=?" : selection + " AND (" + "_id" + "=?)";
        return db.query("stops", columns, s, appendSelectionArg(selectionArguments, id), null, null, sortOrder);
    }
}
