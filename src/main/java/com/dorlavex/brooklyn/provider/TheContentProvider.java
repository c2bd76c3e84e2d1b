/*
 * Exposes routes, directions, stops, paths, points and search suggestions through content URIs
 * backed by a SQLite database managed by DbAssetHelper. A static block registers each URI pattern
 * with the inherited uriMatcher under a match code from TheBaseContentProvider. onCreate only
 * reads the version stored in any existing database file so it can configure the helper. query
 * opens the database on its first call, then hands every request to the inherited query logic.
 */
package com.dorlavex.brooklyn.provider;

import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dorlavex.brooklyn.R;
import com.dorlavex.core.providers.TheBaseContentProvider;
import com.dorlavex.core.utils.DbAssetHelper;
import com.dorlavex.core.utils.L;

import java.io.File;

public class TheContentProvider extends TheBaseContentProvider {

    protected static String providerAuthority = "com.dorlavex.brooklyn.provider";

    static {
        // Filled once when the class loads. Each '#' segment matches a numeric id, and a URI that
        // fits no pattern yields NO_MATCH.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(providerAuthority, "routes/#/directions/#/stops", STOPS_AT_DIRECTION_AT_ROUTE);

        uriMatcher.addURI(providerAuthority, "routes/#/directions", DIRECTIONS_AT_ROUTE);

        uriMatcher.addURI(providerAuthority, "routes/#/stops", STOPS_AT_ROUTE);
        uriMatcher.addURI(providerAuthority, "stops/#/routes", ROUTES_AT_STOP);
        uriMatcher.addURI(providerAuthority, "directions/#/stops", STOPS_AT_DIRECTION);


        uriMatcher.addURI(providerAuthority, "directions/stops/#", DIRECTIONS_AT_STOP);
        uriMatcher.addURI(providerAuthority, "directions/#", DIRECTIONS_SINGLE);
        uriMatcher.addURI(providerAuthority, "routes/#", ROUTES_SINGLE);
        uriMatcher.addURI(providerAuthority, "paths/#", PATHS_SINGLE);
        uriMatcher.addURI(providerAuthority, "points/#", POINTS_SINGLE);
        uriMatcher.addURI(providerAuthority, "stops/#", STOPS_SINGLE);

        uriMatcher.addURI(providerAuthority, "routes", ROUTES);
        uriMatcher.addURI(providerAuthority, "directions", DIRECTIONS);
        uriMatcher.addURI(providerAuthority, "stops", STOPS);
        uriMatcher.addURI(providerAuthority, "paths", PATHS);
        uriMatcher.addURI(providerAuthority, "points", POINTS);
        uriMatcher.addURI(providerAuthority, "search_suggest_query",
                SEARCH_SUGGEST_QUERY);

    }

    private DbAssetHelper dbInitializer;

    @SuppressWarnings("ConstantConditions")
    @Override
    public boolean onCreate() {
        L.log();
        DbAssetHelper.getAssetDbInfoFromFile(getContext());


        String dbName = getContext().getString(R.string.dbName);

        File file = new File(DbAssetHelper.getDbDirectoryPath(getContext()), dbName);
        // Defaults to 1 when the file is absent or stores version 0. For example, a file stamped
        // with version 3 hands 3 to the helper, while a missing file hands it 1.
        int dbVersion = 1;
        if (file.exists()) {
            // Opened read-only and closed right away, only to read the stored user version before
            // the helper takes over the file.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);

            if (db.getVersion() != 0) {
                dbVersion = db.getVersion();
            }
            db.close();
        }
        dbInitializer = new DbAssetHelper(getContext(), dbName, dbVersion);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The database is opened on the first query rather than in onCreate; later queries reuse
        // the inherited db field.
        if (db == null) {
            db = dbInitializer.getWritableDatabase();
        }

        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }
}
