/*
 * Builds an FTS4 search-suggestions table in a SQLite database the first time it is needed, and
 * fills it with one row per route and per stop taken from the existing routes and stops tables.
 * createOtherTablesIfNecessary checks sqlite_master for the table. If the table is missing, it
 * creates it and calls refillVirtualTableSuggestion, which clears the table and passes one cursor
 * per source table to doInsertsForSuggestionTable. The package name given to the constructor goes
 * into the android.resource URI stored as each stop's icon.
 */
package com.dorlavex.core.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlavex.core.R;
import com.dorlavex.core.utils.Helper;
import com.dorlavex.core.utils.L;

public class AdditionalTables {

    // Tables used: an FTS table for search suggestions and a table for saved items
    private final String[] CREATE_TABLES = new String[]
            {
                    "CREATE VIRTUAL TABLE Suggestions USING FTS4 (" +
                            "id INTEGER NOT NULL, " +
                            "idType VARCHAR(45) NOT NULL," +
                            "subTitle VARCHAR(45) NOT NULL," +
                            "idIcon VARCHAR(150) NULL," +
                            "directionIcon VARCHAR(150) NULL," +
                            "title VARCHAR(145) NULL" +
                            ")",

                    "CREATE TABLE IF NOT EXISTS SavedItem (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "saved_item_type VARCHAR(45) NOT NULL," + //route/stop
                            "title VARCHAR(45) NULL," +
                            "route_tag VARCHAR(45) NULL," +
                            "direction_tag VARCHAR(45) NULL," +
                            "stop_tag VARCHAR(45) NULL" + ");",
            };

    /**
     * Used as the authority part of the stop icon URI, so it must be the package that owns
     * R.drawable.ic_stop.
     */
    private String mPackageName;

    public AdditionalTables(String packageName) {
        mPackageName = packageName;
    }

    /**
     * The early return means an existing Suggestions table is never rebuilt here, so the fill
     * below runs only when the table is first created.
     */
    public void createOtherTablesIfNecessary(SQLiteDatabase db) {
        L.log();
        if (isTableExists(db, "Suggestions")) {
            L.log("Suggestions  table already exists..returning");
            return;
        } else {
            L.log("creating Suggestions table");
            db.execSQL(CREATE_TABLES[0]);

            // fill in the table from the already existing routes and stops
            refillVirtualTableSuggestion(db);
        }
    }

    private boolean isTableExists(SQLiteDatabase db, String tableName) {
        // Any sqlite_master row whose tbl_name equals the name counts, so the result is true when
        // count is above zero.
        String sql = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        L.log(sql);
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                L.log("yes..table " + tableName + " exists");
                return true;
            }
            cursor.close();
        }
        L.log("no..table " + tableName + " does not exists");
        return false;
    }

    /**
     * Returns count(*) of the table, or 0 when the cursor is null or has no row.
     */
    private int getRowCount(SQLiteDatabase db, String table) {
        String countQuery = "select count(*) from " + table;
        Cursor c = db.rawQuery(countQuery, null);
        int count = 0;
        if (c != null) {
            if (c.getCount() > 0) {
                c.moveToFirst();
                count = c.getInt(0);
            }
            c.close();
        }

        return count;
    }

    private void refillVirtualTableSuggestion(SQLiteDatabase db) {
        L.log();
        // The where clause " 1" is always true, so every row is removed first and a repeated
        // refill does not duplicate suggestions.
        db.delete("Suggestions", " 1", null);

        //FILL in routes
        Cursor c = db.query("routes", new String[]{"_id", "title"}, null, null, null, null, null);
        //FILL in stops
        Cursor cc = db.query("stops", new String[]{"_id", "title", "routesCsv", "directionName"}, null, null, null, null, null);

        // Routes are inserted before stops, and each call commits in its own transaction.
        doInsertsForSuggestionTable(db, c, "route");
        doInsertsForSuggestionTable(db, cc, "stop");

        c.close();
        cc.close();
    }

    private void doInsertsForSuggestionTable(SQLiteDatabase db, Cursor c, String idType) {
        L.log();
        // An empty cursor inserts nothing and opens no transaction.
        if (c.getCount() > 0) {
            c.moveToFirst();
            try {
                // All inserts for one cursor share a transaction; if a getter throws,
                // setTransactionSuccessful is skipped and endTransaction in the finally block
                // rolls back that cursor's rows.
                db.beginTransaction();
                while (!c.isAfterLast()) {
                    ContentValues contentValues = new ContentValues();

                    // idType is same for one cursor
                    contentValues.put("idType", idType);
                    if ("route".equalsIgnoreCase(idType)) {
                        contentValues.put("id", c.getLong(c.getColumnIndex("_id")));
                        // Routes store the raw drawable id here, while stops store an
                        // android.resource URI string in the same column.
                        contentValues.put("idIcon", R.drawable.ic_route);
                        contentValues.put("directionIcon", "");
                        contentValues.put("title", c.getString(c.getColumnIndex("title")));
                        // "-" fills subTitle, which is declared NOT NULL, since routes have no
                        // subtitle.
                        contentValues.put("subTitle", "-");
                    } else if ("stop".equalsIgnoreCase(idType)) {
                        long stopId = c.getLong(c.getColumnIndex("_id"));
                        contentValues.put("id", stopId);

                        String dirName = c.getString(c.getColumnIndex("directionName"));
                        int dirResId = Helper.getImageResourceForDirectionName(dirName);
                        contentValues.put("directionIcon", dirResId);

                        contentValues.put("idIcon", ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                                + mPackageName + "/" + R.drawable.ic_stop);
                        contentValues.put("title", c.getString(c.getColumnIndex("title")));
                        contentValues.put("subTitle", c.getString(c.getColumnIndex("routesCsv")));
                    }
                    // An idType other than route or stop inserts a row holding only idType.
                    db.insert("Suggestions", null, contentValues);
                    c.moveToNext();
                }
                db.setTransactionSuccessful();

            } finally {
                db.endTransaction();
            }
        }
    }
}
