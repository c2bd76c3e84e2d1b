package com.dorlavex.core.utils.volley;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.dorlavex.core.utils.L;

import java.io.File;

/**
 * Static helpers that pick storage locations and sizes by platform level, with fallbacks for older
 * API versions.
 */
public class CacheUtils {

  public static final String TAG = CacheUtils.class.getSimpleName();

  public static final int IO_BUFFER_SIZE = 8 * 1024;

  public static final String EXTERNAL_CACHE_DIRECTORY = "/acmestore/";

  public static void disableConnectionReuseIfNecessary() {
    // HTTP connection reuse which was buggy pre-froyo
    if (hasHttpConnectionBug()) {
      // A system property, so keep-alive is turned off for the whole process, not just one
      // connection.
      System.setProperty("http.keepAlive", "false");
    }
  }

  /**
   * Get the size in bytes of a bitmap.
   *
   * @param bitmap
   * @return size in bytes
   */
  public static int getBitmapSize(Bitmap bitmap) {
    // Bytes per row times rows. For example, a 100x50 ARGB_8888 bitmap with no row padding gives
    // 400 * 50 = 20000 bytes.
    return bitmap.getRowBytes() * bitmap.getHeight();
  }

  /**
   * Check whether the external storage is removable.
   *
   * @return true if removable, always true before Gingerbread
   */
  @SuppressLint("NewApi")
  public static boolean isExternalStorageRemovable() {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      return Environment.isExternalStorageRemovable();
    }

    // Pre Gingerbread devices
    return true;
  }

  /**
   * methods which returns the external cache directory on different platforms
   *
   * @param context
   * @return External cache directory
   */
  @SuppressLint("NewApi")
  public static File getExternalCacheDir(Context context) {
    if (hasExternalCacheDir()) {
      return context.getExternalCacheDir();
    }

    // Before froyo try to get file.
    final String cacheDir = "/Android/data/" + context.getPackageName() + EXTERNAL_CACHE_DIRECTORY;

    return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
  }

  /**
   * get usable space in the device.
   */
  @SuppressLint("NewApi")
  public static long getUsableSpace(File path) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      return path.getUsableSpace();
    }

    final StatFs stats = new StatFs(path.getPath());
    // Cast to long before multiplying so large volumes do not overflow int. For example, 4096 *
    // 1000000 is above the int maximum.
    return (long) stats.getBlockSize() * stats.getAvailableBlocks();
  }

  /**
   * return the Application memory Maximum size on that particular platform.
   */
  public static int getMemoryClass(Context context) {
    return ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
  }

  /**
   * If current android version is pre Froyo.
   */
  public static boolean hasHttpConnectionBug() {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
  }

  /**
   * return boolean whether ExternalCacheDirectory is available or not.
   */
  public static boolean hasExternalCacheDir() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
  }

  /**
   * returns boolean if platform is ActionBar.
   */
  public static boolean hasActionBar() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  /**
   * Get a cache directory inside the internal cache dir.
   *
   * @param context
   * @param uniqueName name of the entry in the cache dir.
   * @return cache directory
   */
  public static java.io.File getDiskCacheDir(Context context, String uniqueName) {
    final String cachePath = context.getCacheDir().getPath();

    // Only builds the path. Unlike getInternalFileCacheDir, the directory is not created here.
    return new File(cachePath + File.separator + uniqueName);
  }

  public static File getInternalFileCacheDir(Context mContext, String directory) {
    File fileDir = mContext.getFilesDir();

    File outputDir = new File(fileDir, directory);
    // The mkdirs result is not checked. The File is returned whether the directory was created,
    // already existed, or could not be made.
    outputDir.mkdirs();
    return outputDir;
  }

  public static long getAvailableInternalCacheSize() {
    File path = Environment.getDataDirectory();
    return getAvailableInternalCacheSize(path);
  }

  @SuppressLint("NewApi")
  public static long getAvailableInternalCacheSize(File path) {
    long availableSpace = 0;
    // Level 8 is Froyo. Above it, getUsableSpace counts the free bytes this app may use, as the
    // available blocks do below. 1048576 converts bytes to MB.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
      availableSpace = path.getUsableSpace();
      L.log(TAG + ": Internal Space Available in MB: " + availableSpace / 1048576);
    } else {
      StatFs stat = new StatFs(path.getPath());
      long blockSize = stat.getBlockSize();
      long availableBlocks = stat.getAvailableBlocks();
      availableSpace = availableBlocks * blockSize;
      L.log(TAG + ": Internal Space Available in MB: " + availableSpace / 1048576);
    }

    return availableSpace;
  }

  /**
   * Walks depth-first, logging each directory before its contents.
   */
  public static void logPathContent(File file) {
    if (file.isDirectory()) {
      L.log(TAG + "printCacheContent: DIRECTORY: " + file.getAbsolutePath());
      File[] childFile = file.listFiles();
      for (File f : childFile) {
        logPathContent(f);
      }
    } else {
      L.log(TAG + "printCacheContent: FILE: " + file.getAbsolutePath());
    }
  }
}
