package com.dorlavex.core.utils;

/**
 * The transit database asset found by DbAssetHelper: its file name and the version its name
 * starts with.
 */
public class AssetDbInfo {
    public final String dbFilename;
    public final int dbVersion;

    public AssetDbInfo(String dbFilename, int dbVersion) {
        this.dbFilename = dbFilename;
        this.dbVersion = dbVersion;
    }
}
