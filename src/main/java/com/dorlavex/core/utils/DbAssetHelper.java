package com.dorlavex.core.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.dorlavex.core.providers.AdditionalTables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The database content comes from a bundled asset file. A newer version is applied by copying that
 * asset over the on-device file, not by migrations.
 */
public class DbAssetHelper extends SQLiteOpenHelper
{
    private String mDbName;
    private int mDbVersion;
    private Context mContext;

    public DbAssetHelper(Context context, String _dbName, int knownCurrentDbVersion) {
        super(
                context,
                _dbName,
                null,
                knownCurrentDbVersion,
                new DatabaseErrorHandler() {
                    @Override
                    public void onCorruption(SQLiteDatabase dbObj) {
                        L.log("database corrupted detected");
                    }
                }
        );

        L.log("dbName:"+_dbName+" version:"+knownCurrentDbVersion);
        mContext = context;
        mDbName = _dbName;
        mDbVersion = knownCurrentDbVersion;
    }

    /**
     * Create, upgrade and downgrade do nothing; content changes arrive only through the asset copy
     * in onOpen.
     */
    public void onCreate(SQLiteDatabase db) { }
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) { }
    public void onOpen(SQLiteDatabase db){
        //check database version automatically:
        int systemDbVersion = db.getVersion();
        //look for db asset that has higher version number
        AssetDbInfo assetDbInfo = getAssetDbInfoFromFile(mContext);
        if(assetDbInfo != null) {
            L.log("assetDbVersion:" + assetDbInfo.dbVersion + " systemDbVersion" + systemDbVersion);
            // The copy runs only when the asset version is strictly greater than the stored
            // version. For example, asset 2017120501 against stored 2017120500 triggers a copy,
            // but equal versions do not.
            if (assetDbInfo.dbVersion > systemDbVersion) {
                //replace system db
                SQLiteDatabase db1 = null;
                try {
                    String path = replaceSystemDbWithAssetDb(assetDbInfo.dbFilename);
                    if (path != null){
                        // A separate handle on the copied file receives the extra tables and is
                        // always closed in finally.
                        db1 = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
                        createOtherTables(db1);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    //close the opened db
                    if (db1 != null && db1.isOpen()) {
                        L.log("closing db1");
                        db1.close();
                    }
                }
            }
        }else{
            L.log("assetDbInfo was null :(");
        }
    }

    private void createOtherTables(SQLiteDatabase db){
        L.log();
        //create other tables (and indices) that don't physically exist in the asset db but are appended in the system db
        AdditionalTables additionalTables = new AdditionalTables(mContext.getPackageName());
        additionalTables.createOtherTablesIfNecessary(db);
    }

    public static AssetDbInfo getAssetDbInfoFromFile(Context context){
        AssetDbInfo assetDbInfo=null;
        // Lists the asset root. The first name starting with "20", in the order the list returns,
        // is taken as the database asset.
        String[] fileList = listFiles(context, "");
        for(String filename:fileList){
            L.log(filename);
            // Group 1 is the run of digits only. For example, "2017120501.db" gives version
            // 2017120501. Integer.valueOf throws NumberFormatException for digit runs above
            // 2147483647.
            Pattern pattern = Pattern.compile("^(20[0-9]+).*$");//filename should start with '20' followed by the version digits
            Matcher matcher = pattern.matcher(filename);
            boolean dbAssetFound = matcher.find();
            if (dbAssetFound == false) {
                L.log("db asset not found");
                continue;
            }else {
                String dbFilename = matcher.group();
                int dbVersion = Integer.valueOf(matcher.group(1));
                L.log("match dbFilename:"+dbFilename+" dbVersion: "+dbVersion);//example group (0) 2017120501.db ;(1) 2017120501

                assetDbInfo = new AssetDbInfo(dbFilename, dbVersion);
                break;
            }
        }
        // Null when the list is empty, cannot be read, or no name matches.
        return assetDbInfo;
    }

    //gets the filename like '2017120501.db', copies it from the assets
    // to the system database folder and returns its absolute path.
    private String replaceSystemDbWithAssetDb(String assetFilename) throws IOException {
        L.log();

        // The target keeps the name given to the constructor, not the asset's dated filename.
        File sysDbFile = new File(getDbDirectoryPath(mContext), mDbName);//typical sys db path: /data/data/<package name>/databases/<db name>

        InputStream assetInputStream=null;
        //check db filename from asset dir
        try {
            assetInputStream = mContext.getAssets().open(assetFilename);
        }catch (IOException e){
            L.log("could not open asset "+mDbName);
            e.printStackTrace();
        }

        sysDbFile.getParentFile().mkdirs();//this will take care of the directory folder if not yet existing
        //if the file exists, this will still proceed to overwrite the old one
        FileOutputStream fos = new FileOutputStream(sysDbFile);
        try {
            copyFile(assetInputStream, fos);
        }catch (IOException e){
            L.log("error copying...");
            e.printStackTrace();
            sysDbFile.delete();//a partial copy is no database
        }finally{
            if(fos!=null){
                fos.flush();
                fos.close();
            }
            if(assetInputStream != null){//in case copying fails, this ensures that the asset stream is closed in any case
                assetInputStream.close();
            }
        }
        // File existence is the only check here; a copy error was logged above and removed the
        // partial file.
        if(sysDbFile.exists()){
            return sysDbFile.getAbsolutePath();
        }else{
            return null;
        }
    }

    public static String getDbDirectoryPath(Context context){
        String pathString="";
        // From API 17 the path is based on the app's dataDir; older releases build it from the
        // package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
             pathString = context.getApplicationInfo().dataDir + "/databases/";
        }else {
            context.getFilesDir().getPath();
            pathString = "/data/data/" + context.getPackageName() + "/databases/";
        }
        return pathString;
    }

    /**
     * Splits a path on '/' into {directory, last segment}. For example, "a/b/c.db" gives {"a/b",
     * "c.db"}.
     */
    private static String[] splitToFilename(File path){
        L.log();
        String pathString = path.getPath();
        String[] pathSplit = pathString.split("/");
        StringBuffer sbDirPath = new StringBuffer();
        int last_index = pathSplit.length-1;
        for(int i=0; i< last_index;i++){
            sbDirPath.append(pathSplit[i]);
            sbDirPath.append(File.separator);
        }
        if (sbDirPath.length() > 0) {
            sbDirPath.deleteCharAt(sbDirPath.length() - 1);//delete last file separator
        }
        String filename = pathSplit[last_index];
        L.log("dirPath:"+sbDirPath);
        L.log("filename:"+filename);
        return new String[] {sbDirPath.toString(), filename};
    }

    private static void copyFile(InputStream _in, OutputStream _out) throws IOException
    {
        L.log();
        // Transfer bytes from _in to _out
        byte[] buf = new byte[1024];
        int len;
        // read returns -1 only at end of stream. Only len bytes are written, because the last read
        // can fill part of the buffer.
        while ((len = _in.read(buf)) != -1)
        {
            _out.write(buf, 0, len);
        }
    }

    private static String[] listFiles(Context c, String dirFrom)
    {
        AssetManager am= c.getAssets();
        String[] fileList={};
        // On IOException the empty array is returned, so the caller's loop runs zero times.
        try {
            fileList = am.list(dirFrom);
            return fileList;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return fileList;
    }
}
