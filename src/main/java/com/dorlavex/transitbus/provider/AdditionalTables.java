package com.dorlavex.transitbus.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorlavex.transitbus.utilities.Helper;
import com.dorlavex.core.utils.L;
import com.dorlavex.transitcore.R;

/**
 * Creates the tables this app maintains on top of the asset database: the FTS3 Suggestions table
 * used for search and the SavedItem table. The context supplies the package name for the icon
 * URIs.
 */
public class AdditionalTables {


    Context context;
	public AdditionalTables(Context context){
		this.context = context;
	}
	
	/**
	 * createOtherTables picks these statements by index, so their order matters. Index 0 has no IF
	 * NOT EXISTS and fails if Suggestions already exists, which is why every caller drops it or
	 * checks for it first. Index 1 can run on every call.
	 */
	private final String[] CREATE_TABLES = {
        "CREATE VIRTUAL TABLE Suggestions USING FTS3 (id INTEGER NOT NULL, "
        + "idType VARCHAR(45) NOT NULL,"
        + "subTitle VARCHAR(45) NOT NULL,"
        + "idIcon VARCHAR(150) NULL,"
        + "directionIcon VARCHAR(150) NULL,"
        + "title VARCHAR(145) NULL" + ")",

		"CREATE TABLE IF NOT EXISTS SavedItem (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
		"saved_item_type VARCHAR(45) NOT NULL," +
        "title VARCHAR(45) NULL," +
        "route_tag VARCHAR(45) NULL," +
        "direction_tag VARCHAR(45) NULL," +
        "stop_tag VARCHAR(45) NULL);"};

        
    /**
     * Runs before every provider query. A rise in the database version drops Suggestions and
     * forces the first-run branch, which rebuilds it. Otherwise Suggestions is created if absent
     * and refilled when short. For example, 120 stops plus 15 routes expect 135 rows, so 134 rows
     * triggers a refill.
     */
    public void createOtherTables(SQLiteDatabase db, Context ctx)
    {
        L.log();
    	
        //ALWAYS creating 2nd table, since it doesn't change ever
        db.execSQL(CREATE_TABLES[1]);

        int currentDbVersion = db.getVersion();
        int previousDBVersion = Helper.getLastKnownDbVersion(ctx);

        // Recording the new version stops the drop from repeating. The first-run flag makes the
        // branch below recreate and refill the table in this same call.
        if(currentDbVersion>previousDBVersion)
        {
            //then this is an update from a previous version
            db.execSQL("DROP TABLE IF EXISTS 'Suggestions'");
            Helper.setLastKnownDbVersion(ctx,db.getVersion());//Respect DB version
            Helper.setAppRunFirstTime(ctx, true);
        }


        //check if it's the first time run after installation
        if (Helper.isAppRunFirstTimeAfterInstall(ctx))
        {

            //if so, go ahead and delete any prior table and recreate
            db.execSQL("DROP TABLE IF EXISTS 'Suggestions'");
            db.execSQL(CREATE_TABLES[0]);

            //also refill the table
            if (isTableExists(db, "Suggestions")) {
                refillVirtualTableSuggestion(db);
            }

            //set first time install to false because it has now been run
            Helper.setAppRunFirstTime(ctx, false);
        }
        else//not first time run after install, but might be first ever run of Suggestions table!
        {
            //check if Suggestion table exists
            if (!Helper.isTableExists(db, "Suggestions")) {
                //create it
                db.execSQL(CREATE_TABLES[0]);
            }

            //check if #rows in Suggestions covers #rows in the stops + routes tables
            int numberOfStops = getRowCount(db, "stops");
            int numberOfRoutes = getRowCount(db, "routes");
            int numberOfSuggestions = getRowCount(db, "Suggestions");
            //if not, go ahead and refill the table
            if (numberOfSuggestions < (numberOfStops + numberOfRoutes)) {
                refillVirtualTableSuggestion(db);
            }
        }
    }

    /**
     * Check if given table is present in active database.
     *
     * @param database database to check
     * @param tableName table name to check
     * @return {@code true} if table exists, {@code false} otherwise
     */
    private boolean isTableExists(SQLiteDatabase database, String tableName) {
        L.log();
        Cursor cursor = database.rawQuery(
                "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'",
                null
        );
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        return false;
    }
    /**
     * Return number of rows in given table name.
     *
     * @param database database to use
     * @param tableName table name to check
     * @return number of rows in table
     */
    private int getRowCount(SQLiteDatabase database, String tableName) {
        // count(*) always yields one row. The method returns 0 only if no row comes back.
        Cursor cursor = database.rawQuery("select count(*) from " + tableName, null);

        int count = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        }
        cursor.close();

        return count;
    }
    

    
	/**
     * Rebuild the Suggestions table from the routes and stops tables.
     * 
     * All existing rows are deleted first, then one row is inserted
     * for every route and every stop.
     */
    public void refillVirtualTableSuggestion(SQLiteDatabase db)
    {
    	L.log();
    	
        // The clause "1" is true for every row, so the table is emptied before the refill.
        db.delete("Suggestions", " 1", null);
        Cursor c = db.query(
        		"routes", 
    				new String[] {"_id", "title"}, 
    				null, 
    				null, 
    				null, 
    				null, 
    				null);
        Cursor cc = db.query(
        		"stops", 
    				new String[] {"_id", 
    							  "title",
    							  "routesCsv",
    							  "directionName"}, 
    				null, 
    				null, 
    				null, 
    				null, 
    				null);

        // Routes are inserted before stops, and each batch runs in its own transaction.
        doInsertsForSuggestionTable(db, c, "route");
        doInsertsForSuggestionTable(db, cc, "stop");
        
        c.close();
        cc.close();
    }


    private void doInsertsForSuggestionTable(SQLiteDatabase db, Cursor c, String idType) 
    {
    	L.log();
    	
        // An empty cursor inserts nothing and opens no transaction.
        if (c.getCount() > 0) 
        {
            c.moveToFirst();
            try 
            {
            	// If an insert throws, endTransaction runs without setTransactionSuccessful and
            	// the batch is rolled back.
            	db.beginTransaction();
                while (c.isAfterLast() == false) {

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("idType", idType);

                    if (idType.equalsIgnoreCase("route")) 
                    {
                        contentValues.put("id", c.getInt(c.getColumnIndex("_id")));
                        
                        String resource_uri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        		+ context.getPackageName() + "/"
                        		+ R.drawable.ic_route;
                        contentValues.put("idIcon", resource_uri);
                        contentValues.put("directionIcon", new String());
                        contentValues.put("title", c.getString(c.getColumnIndex("title")));
                        // subTitle is NOT NULL, so routes get "-" in place of a route list.
                        contentValues.put("subTitle", "-");
                    } 
                    else if (idType.equalsIgnoreCase("stop")) 
                    {
                        contentValues.put("id", c.getInt(c.getColumnIndex("_id")));
                        
                        String dir = c.getString(c.getColumnIndex("directionName"));
                        // An unknown or null direction gives 0, so that URI ends in "/0".
                        int dirResId = getDirectionResourceIdForDirectionName(dir);
                        String dirIconResourceUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        		+ context.getPackageName() + "/"
                        		+ dirResId;
                        contentValues.put("directionIcon", dirIconResourceUri);
                        
                        String idIconResourceUri = ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                        		+ context.getPackageName() + "/"
                        		+ R.drawable.ic_stop;
                        
                        contentValues.put("idIcon", idIconResourceUri);
                        contentValues.put("title", c.getString(c.getColumnIndex("title")));
                        contentValues.put("subTitle", c.getString(c.getColumnIndex("routesCsv")));

                    }

                    // A failed insert returns -1 and the loop continues.
                    db.insert("Suggestions", null, contentValues);
                    c.moveToNext();
                }
                db.setTransactionSuccessful();
            } 
            finally 
            {
                db.endTransaction();
            }
        }
    }
    
    
    /**
     * Matches English and French direction names without regard to case. Null or any other name
     * gives 0.
     */
    private int getDirectionResourceIdForDirectionName(String dir)
    {
    	int ret = 0;
    	
    	if(dir!=null)
    	{
	        if(dir.equalsIgnoreCase("north") || dir.equalsIgnoreCase("nord")) ret = R.drawable.ic_north;
	        else if(dir.equalsIgnoreCase("south") || dir.equalsIgnoreCase("sud")) ret = R.drawable.ic_south;
	        else if(dir.equalsIgnoreCase("east") || dir.equalsIgnoreCase("est")) ret = R.drawable.ic_east;
	        else if(dir.equalsIgnoreCase("west") || dir.equalsIgnoreCase("ouest")) ret = R.drawable.ic_west;
        }
        
        return ret;
    }
    

}
