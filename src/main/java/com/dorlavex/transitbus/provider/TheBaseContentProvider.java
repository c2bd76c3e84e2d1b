/*
 * Serves a transit database (routes, directions, stops, paths, points), plus saved items and
 * search suggestions, to other components through the ContentProvider interface. onCreate opens
 * the database through SQLiteAssetHelper under a name built from the agency tag, and on the first
 * run after install it marks the stored schema version as -1. getType, query, insert, delete and
 * update each dispatch on uriMatcher.match(uri) and throw for any code they do not handle. Before
 * dispatching, every query calls AdditionalTables.createOtherTables so that SavedItem and the
 * Suggestions full-text table exist and are filled. Writes are accepted only for SAVED_ITEMS;
 * every other URI is read-only.
 */
package com.dorlavex.transitbus.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.dorlavex.transitbus.CLocal;
import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;
import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public abstract class TheBaseContentProvider extends ContentProvider {

    //Android provides UriMatcher to assign numerical values to the URIs being used.
    // database declarations
    protected SQLiteAssetHelper mySQLiteOpenHelper;
    /**
     * Shared by all instances because it is static. match() returns one of the integer codes
     * below, or UriMatcher.NO_MATCH (-1) when no pattern fits, which falls to the default branches
     * and throws.
     */
    protected static UriMatcher uriMatcher;

    // URI matcher constants
    //Routes
    protected static final int ROUTES = 10;
    protected static final int ROUTES_SINGLE = 11;
    protected static final int ROUTES_AT_STOP = 12;

    //Directions
    protected static final int DIRECTIONS_AT_ROUTE = 20;
    protected static final int DIRECTIONS_SINGLE = 21;
    protected static final int DIRECTIONS = 22;
    protected static final int DIRECTIONS_AT_STOP = 23;

    //Stops
    protected static final int STOPS_WITH_DIRECTION = 30;
    protected static final int STOPS = 31;
    protected static final int STOPS_SINGLE = 32;
    protected static final int STOPS_AT_ROUTE = 33;

    //Points
    protected static final int POINTS = 50;
    protected static final int POINTS_SINGLE = 51;

    //Paths
    protected static final int PATHS = 40;
    protected static final int PATHS_SINGLE = 41;

    //Saved item
    protected static final int SAVED_ITEMS = 61;

    //Search suggestions
    protected static final int SEARCH_SUGGEST_QUERY = 80;


    @Override
    public boolean onCreate() {
        L.log();

        // Only a constructor exception can prevent mySQLiteOpenHelper from being non-null at the
        // check below, so onCreate otherwise returns true.
        boolean ret = false;
        int db_version = this.getContext().getResources().getInteger(R.integer.database_version);
        String agencyTag = getContext().getResources().getString(R.string.settings_default_agency_value);
        // The file name is the agency tag with "db" appended; for example, a tag of "abc" opens
        // "abcdb" at the configured db_version.
        mySQLiteOpenHelper = new SQLiteAssetHelper(getContext(), (agencyTag+"db"), null, db_version);

        //If this is the first run after install, reset the database version to -1
       if(Helper.isAppRunFirstTimeAfterInstall(getContext())) {
            // On a fresh install the database is opened once so its stored version can be forced
            // to -1, which is lower than any positive db_version.
            SQLiteDatabase check = null;
            try {
                check = mySQLiteOpenHelper.getWritableDatabase();// open the database
                // A -1 version differs from both db_version and the last version recorded by
                // Helper, so the next open and createOtherTables both see an older schema.
                check.setVersion(-1);
                check.close();
            } catch (Exception e) {
                //database could not be opened
                L.log("no database found..assuming first time install");
            } finally {
                // Any failure to open is only logged, so onCreate still finishes and reports
                // whether the helper exists.
                if (check != null) {
                    check.close();
                }
            }
        }

        if(mySQLiteOpenHelper != null) {
            ret = true;
        }

        return ret;
    }

    @Override
    public String getType(Uri uri)
    {
        L.log();

        String s;
        // Codes that can return many rows map to a vnd.android.cursor.dir type and single-row
        // codes map to vnd.android.cursor.item. ROUTES_AT_STOP, DIRECTIONS_AT_STOP and
        // STOPS_AT_ROUTE are lists, so they share the dir type of their entity.
        switch (uriMatcher.match(uri)) {
            case ROUTES:
            case ROUTES_AT_STOP:
            {
                s = "vnd.android.cursor.dir/vnd.ralratra.transitbus.routes";
                break;
            }
            case ROUTES_SINGLE:
            {
                s = "vnd.android.cursor.item/vnd.ralratra.transitbus.routes";
                break;
            }

            //Directions
            case DIRECTIONS_AT_ROUTE:
            case DIRECTIONS:
            case DIRECTIONS_AT_STOP:
            {
                s = "vnd.android.cursor.dir/vnd.ralratra.transitbus.directions";
                break;
            }
            case DIRECTIONS_SINGLE: {
                s = "vnd.android.cursor.item/vnd.ralratra.transitbus.directions";
                break;
            }

            //Stops
            case STOPS_WITH_DIRECTION:
            case STOPS:
            case STOPS_AT_ROUTE:
            {
                s = "vnd.android.cursor.dir/vnd.ralratra.transitbus.stops";
                break;
            }
            case STOPS_SINGLE: {
                s = "vnd.android.cursor.item/vnd.ralratra.transitbus.stops";
                break;
            }

            //Paths
            case PATHS:{
                s = "vnd.android.cursor.dir/vnd.ralratra.transitbus.paths";
                break;
            }
            case PATHS_SINGLE:{
                s = "vnd.android.cursor.item/vnd.ralratra.transitbus.paths";
                break;
            }

            //Points
            case POINTS:{
                s = "vnd.android.cursor.dir/vnd.ralratra.transitbus.points";
                break;
            }
            case POINTS_SINGLE:{
                s = "vnd.android.cursor.item/vnd.ralratra.transitbus.points";
                break;
            }

            case SAVED_ITEMS: {
                s = "vnd.android.cursor.dir/vnd.ralratra.transitbus.saved_items";
                break;
            }

            case SEARCH_SUGGEST_QUERY: {
                s = "vnd.android.cursor.item/vnd.ralratra.transitbus.search";
                break;
            }
            default: {
                throw new IllegalArgumentException("invalid uri %@#blah-blah-tc$");
            }
        }
        return s;
    }

    @Override
    public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String sortOrder) {

        L.log();
        L.log(uri.toString());
        Cursor cursor;
        // The database is opened writable because createOtherTables may drop, create and refill
        // tables. Because that runs on every query, each call also pays for the row-count checks
        // on stops, routes and Suggestions.
        SQLiteDatabase db = mySQLiteOpenHelper.getWritableDatabase();

        // Create the additional tables if they are missing
        AdditionalTables additionalTables = new AdditionalTables(getContext());
        additionalTables.createOtherTables(db, getContext());

        switch (uriMatcher.match(uri)) {
            case ROUTES: {
                cursor = db.query("routes", columns, selection, arguments, null, null, sortOrder);
                break;
            }
            case ROUTES_AT_STOP: {

                // Path segment 1 is the stop _id. It is bound as a parameter, and the nested
                // subqueries map it to a stop tag, then to route tags, then to route rows.
                String stopIdString = uri.getPathSegments().get(1);

                //Build the projection as a comma separated list
                String tmp = "";
                // This case requires a non-null, non-empty columns array. For example,
                // {"_id","title"} builds "_id,title," and the trailing comma is cut to give
                // "_id,title". The caller's selection, arguments and sortOrder are ignored, and
                // rows always come back ordered by _id.
                for (String tc: columns)
                {
                    tmp += tc + ",";
                }
                String projection = tmp.substring(0, tmp.length()-1);

                String sqlForRoutesWithStop = "SELECT " + projection +
                        " FROM routes " +
                        "	WHERE tag IN (SELECT route__tag FROM routes_stops " +
                        "						WHERE stop__tag IN (SELECT tag FROM stops WHERE _id = ?)) ORDER BY _id";

                cursor = db.rawQuery(sqlForRoutesWithStop, new String[]{stopIdString});
                break;
            }
            case ROUTES_SINGLE:
            {
                //The second segment is the id of this specific item
                String id = uri.getPathSegments().get(1);
                // The id from the URI is concatenated into the selection. For example, selection
                // "title='A'" with id 5 becomes "title='A' AND (_id=5)", and a null selection
                // becomes "_id=5".
                if (selection == null) {selection = "_id" + "=" + id;}
                else {selection += (" AND (" + "_id" + "=" + id + ")");}
                cursor = db.query("routes", columns, selection, arguments, null, null, sortOrder);
                break;
            }

            case DIRECTIONS_AT_ROUTE: {

                String routeIdString = uri.getPathSegments().get(1);
                // parseInt throws NumberFormatException for a non-numeric segment, so a bad id
                // fails here before any SQL runs.
                int routeId = Integer.parseInt(routeIdString);

                // A null selection contributes "", and " AND " is added only for a non-empty one.
                // So "x=1" gives "x=1 AND route__tag IN (...)". The caller's sortOrder is not
                // passed on.
                cursor = db.query("directions",
                        columns,
                        (selection != null ? selection : "") +
                                ((selection != null && !selection.isEmpty()) ? " AND " : "") +
                                "route__tag" + " IN (SELECT tag FROM routes WHERE _id =" + routeId + ")",
                        arguments,
                        null,
                        null,
                        null);

                break;
            }
            case DIRECTIONS_SINGLE:
            {
                String id = uri.getPathSegments().get(1);
                if (selection == null) {selection = "_id" + "=" + id;}
                else {selection += (" AND (" + "_id" + "=" + id + ")");}
                cursor = db.query("directions", columns, selection, arguments, null, null, sortOrder);
                break;
            }
            case DIRECTIONS: {
                cursor = db.query("directions", columns, selection, arguments, null, null, sortOrder);
                break;
            }
            case DIRECTIONS_AT_STOP:
            {
                // Parsing and then re-formatting the segment turns it into a plain integer string,
                // so "007" is bound as "7".
                int stopId = Integer.valueOf(uri.getPathSegments().get(1));

                String tmp_d = "";
                for (String tc: columns)
                {
                    tmp_d += tc + ",";
                }
                String projection_d = tmp_d.substring(0, tmp_d.length()-1);

                // Directions are reached through directions_stops. The subquery uses limit 1, so
                // only the first stop with that _id supplies the tag. Caller selection and
                // sortOrder are ignored.
                String sqlDirectionForStop = "select " + projection_d + " from directions " + "join directions_stops on directions.tag=directions_stops.direction__tag "
                        + "where directions_stops.stop__tag = (select tag from stops where _id=? limit 1)";

                cursor = db.rawQuery(sqlDirectionForStop, new String[]{String.valueOf(stopId)});
                break;
            }

            case STOPS_AT_ROUTE: {
                String routeIdString = uri.getPathSegments().get(1);


                String tmp1 = "";
                // As in ROUTES_AT_STOP, columns must be non-null and non-empty. The join can
                // return a stop once for each routes_stops row it shares with the route.
                for (String tc: columns)
                {
                    tmp1 += tc + ",";
                }
                String projection1 = tmp1.substring(0, tmp1.length()-1);

                final String query = "SELECT " + projection1 +
                        " FROM stops JOIN routes_stops ON stops.tag = routes_stops.stop__tag "
                        + "WHERE routes_stops.route__tag IN (select tag from routes where _id = ?)";


                cursor = db.rawQuery(query, new String[]{routeIdString});
                break;
            }


            case STOPS_WITH_DIRECTION: {

                String directionId = uri.getPathSegments().get(1);

                StringBuilder projection = new StringBuilder();
                // Unlike the other hand-built projections, a null columns array here falls back to
                // "*". Column names that exist in both joined tables may need a table prefix to
                // avoid ambiguity.
                if (columns != null) {
                    for (int i = 0; i < columns.length; ++i) {
                        projection.append(columns[i]);
                        if (i != columns.length - 1) {
                            projection.append(",");
                        }
                    }
                } else {
                    projection.append("*");
                }
                // Only the direction id is bound, so the caller's arguments array is never used.
                // Any appended selection therefore has to be written with literal values rather
                // than ? placeholders.
                String[] selectionArgs = new String[]{ directionId };

                //  - A given selection is appended to the WHERE clause with AND
                
                String andSelection = " AND ";
                // For example, selection "stops.title LIKE 'A%'" yields "... WHERE
                // directions_stops.direction__tag IN (...) AND stops.title LIKE 'A%' ORDER BY
                // stops._id;".
                if (selection == null) 
                {
                	andSelection = "";
                }
                else
                {
                	andSelection += selection;
                }
                
                cursor = db.rawQuery("SELECT " + projection + 
                                        " FROM stops JOIN directions_stops ON(stops.tag = directions_stops.stop__tag) " +
                                        "	WHERE directions_stops.direction__tag IN " +
                                        "		(SELECT directions.tag FROM directions WHERE directions._id = ?)"
                        + andSelection + " ORDER BY stops._id; ",
                        		selectionArgs);

                break;
            }
            case STOPS: {
                cursor = db.query("stops", columns, selection, arguments, null, null, sortOrder);
                break;
            }
            case STOPS_SINGLE: {
                String id = uri.getPathSegments().get(1);
                if (selection == null) {selection = "_id" + "=" + id;}
                else {selection += (" AND (" + "_id" + "=" + id + ")");}
                cursor = db.query("stops", columns, selection, arguments, null, null, sortOrder);
                break;
            }


            case PATHS: {
                cursor = db.query("paths", columns, selection, arguments, null, null, sortOrder, null);
                break;
            }
            case POINTS: {
                cursor = db.query("points", columns, selection, arguments, null, null, sortOrder, null);
                break;
            }

            case SAVED_ITEMS:{
                cursor = db.query("SavedItem", columns, selection, arguments, null, null, sortOrder, null);
                break;
            }

            case SEARCH_SUGGEST_QUERY: {
                L.log(uri.toString());

                // The aliases are the column names the search-suggestion framework reads: text
                // lines, intent data, icons and the id extra. The FTS3 Suggestions table has no
                // _id column, so rowid is exposed in its place.
                String[] search_columns = {
                        // use the rowid for the _id column (as "_id") required for CursorAdapter
                        "rowid as _id",
                        "title as suggest_text_1",
                        "subTitle as suggest_text_2",
                        "idType as suggest_intent_data",
                        "idIcon as suggest_icon_1",
                        "directionIcon as suggest_icon_2",
                        "id as suggest_intent_data_id"

                };

                // Only arguments[0] is used, so the caller must pass at least one argument; it is
                // the raw text the user typed. The caller's selection is applied against this
                // single wildcard argument.
                String queryWithWildcard = getAppendedWildcardSelectionArgs(arguments[0]);

                cursor = db.query("Suggestions", 			//table
                                    search_columns,					//columns
                                    selection,  					//selection
                                    new String[] { queryWithWildcard }, 					//selectionArgs
                                    null, 							//groupBy
                                    null,  						//having
                                    null); 							//orderBy

                L.log(cursor);

                break;
            }
            default: {
                throw new IllegalArgumentException("invalid uri " + uri);
            }
        }
        return cursor;
    }

    /**
     * Turns typed text into FTS prefix terms by suffixing every space-separated word with "*". For
     * example, "main st" becomes "main* st*", so partial words match while the user is still
     * typing. A null or empty query is returned unchanged.
     */
    private String getAppendedWildcardSelectionArgs(String query)
    {
        if (!TextUtils.isEmpty(query))
        {
            //we need to append a wildcard to query parameters so we search as we type
            StringBuilder builder = new StringBuilder();
            String[] splits = TextUtils.split(query, " ");
            for (String split : splits)
            {
                builder.append(split).append("*").append(" ");
            }
            query = builder.toString().trim();
        }
        return query;
    }
    
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        L.log();
        SQLiteDatabase db = mySQLiteOpenHelper.getReadableDatabase();
        switch (uriMatcher.match(uri)) {
            // Behaves as an upsert keyed on the pair (saved_item_type, stop_tag). Matching rows
            // are overwritten with all of the given values, and a new row is inserted only when no
            // row matched.
            case SAVED_ITEMS: {
                String saved_item_type = values.getAsString("saved_item_type");
                String stop_tag = values.getAsString("stop_tag");

                // Update an existing row with the same saved item type and stop tag;
                // insert a new row only if none was updated

                String sqlUpdate = "saved_item_type" + "=? AND " + "stop_tag" + "=?";
                int rowsUpdated = db.update("SavedItem", values, sqlUpdate, new String[]{saved_item_type, stop_tag});

                if (rowsUpdated == 0) {

                    // db.insert returns -1 on failure, and the result is narrowed to int. Only a
                    // positive id produces a new URI under the saved-items URI.
                    int rowId = (int) db.insert("SavedItem", null, values);
                    if (rowId > 0) {

                        uri = ContentUris.withAppendedId(CLocal.ContentUri.getSavedItemsUri(getContext()), rowId);
                    }
                }

                break;
            }
            default: {
                throw new UnsupportedOperationException("insert not implemented");
            }
        }
        // The caller gets the URI it passed in whenever an existing row was updated or the insert
        // failed. It gets an id-appended URI only for a newly inserted row.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        L.log();
        SQLiteDatabase db = mySQLiteOpenHelper.getReadableDatabase();

        // The -1 start value is never returned, because every code other than SAVED_ITEMS throws.
        // The result is the number of SavedItem rows that matched the selection.
        int rowsDeleted = -1;
        switch (uriMatcher.match(uri)) {
            case SAVED_ITEMS:{
                rowsDeleted = db.delete("SavedItem", selection, selectionArgs);
                break;
            }
            default: {
                throw new UnsupportedOperationException("delete not implemented");
            }
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        L.log();
        SQLiteDatabase db = mySQLiteOpenHelper.getReadableDatabase();

        // As in delete, only SAVED_ITEMS reaches the database, and the method returns the number
        // of SavedItem rows changed.
        int rowsUpdated = -1;
        switch (uriMatcher.match(uri)) {
            case SAVED_ITEMS:{
                rowsUpdated = db.update("SavedItem", values, selection, selectionArgs);
                break;
            }
            default: {
                throw new UnsupportedOperationException("update not implemented");
            }
        }

        return rowsUpdated;
    }

}
