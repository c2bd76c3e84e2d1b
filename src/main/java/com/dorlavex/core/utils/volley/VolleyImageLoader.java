package com.dorlavex.core.utils.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.dorlavex.core.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A singleton for handling image loading async from the internet.
 */
public class VolleyImageLoader {

  private static VolleyImageLoader pInstance;
  private RequestQueue mRequestQueue;
  private ImageLoader mImageLoader;
  private Context mContext;

  public static final String TAG = VolleyImageLoader.class.getSimpleName();

  public VolleyImageLoader(Context context) {
    // The default in-memory cache holds 20 bitmaps.
    this(context, 20);
  }

  public VolleyImageLoader(Context context, final int maxCacheSize) {
    mContext = context;

    /**
     * We use Volley and make use of its internal Cache.
     */
    mRequestQueue = getRequestQueue();

    /**
     * The cache is kept in memory using a least recently used (LRU)
     * strategy and also on disk.
     */
    mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {

      // sizeOf is not overridden, so maxCacheSize counts entries, not bytes.
      private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxCacheSize);

      @Override
      public Bitmap getBitmap(String url) {
        L.log(TAG + ": ImageLoader: getBitmap: url: " + url);

        // Memory is checked first, then a disk file named by the hashed URL. A disk hit is not
        // copied back into memory.
        Bitmap bt = cache.get(url);
        if (bt == null) {
          File file = CacheUtils.getDiskCacheDir(mContext,
              FileUtils.hashKeyForDisk(url));
          if (file != null) {
            bt = getBitmapFromFile(file);
          }
        }
        return bt;
      }

      @Override
      public void putBitmap(String url, Bitmap bitmap) {
        L.log(TAG + ": ImageLoader: putBitmap: url: " + url);

        File file = CacheUtils.getDiskCacheDir(mContext,
            FileUtils.hashKeyForDisk(url));

        if (file != null) {
          if (!file.exists()) {
            try {
              // If creating the file throws, the save is skipped, but the bitmap still goes into
              // the memory cache below.
              file.createNewFile();
              FileUtils.saveBitmap(bitmap, file);
            } catch (IOException e) {
              L.log(TAG + ": ImageLoader: IOException: " + e);
              L.printStackTrace(e);
            }

          } else {
            FileUtils.saveBitmap(bitmap, file);
          }
        }
        cache.put(url, bitmap);
      }
    });

    // Every constructor call replaces the shared instance, so getInstance returns the most
    // recently built loader.
    pInstance = this;
  }

  /**
   * Builds the shared loader with the default cache size on the first call. The context of later
   * calls is ignored.
   */
  public static VolleyImageLoader getInstance(Context context) {
    if (pInstance == null) {
      pInstance = new VolleyImageLoader(context);
    }

    return pInstance;
  }

  /**
   * For the RequestQueue.
   *
   * @return this class RequestQueue.
   */
  public RequestQueue getRequestQueue() {
    if (mRequestQueue == null) {
      // Uses the application context so the queue does not keep an Activity alive.
      mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
    }

    return mRequestQueue;
  }

  /**
   * Add a Request to the RequestQueue.
   * @param req
   * @param <T>
   */
  public <T> void addToRequestQueue(Request<T> req) {
    getRequestQueue().add(req);
  }

  /**
   * For the ImageLoader class located in the Volley library.
   *
   * @return what the library has.
   */
  public ImageLoader getImageLoader() {
    return mImageLoader;
  }

  /**
   * A utility method to help get a Bitmap from a File in an optimized way.
   *
   * @return Bitmap for a given File.
   */
  public Bitmap getBitmapFromFile(File file) {
    L.log(TAG + ": getBitmapFromFile");
    Bitmap bitmap = null;

    // A missing or empty file returns null, which the image cache treats as a miss.
    if (file != null && file.exists() && file.length() > 0) {
      try {
        L.log(TAG + ": Request image URL from file: " + file.getAbsolutePath());

        BitmapFactory.Options options = getImageOptions();
        final FileInputStream fis = new FileInputStream(file);
        bitmap = loadImage(new FlushedInputStream(fis), options);

        if (bitmap != null) {
          L.log(TAG + ": getBitmapFromFile: Width= " + bitmap.getWidth() + ", Height= "
              + bitmap.getHeight());
        }
      } catch (OutOfMemoryError e) {
        // Returns null instead of passing the OutOfMemoryError on to the caller.
        System.gc();
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return bitmap;
  }

  /**
   * Set the default Graphics options.
   */
  private BitmapFactory.Options getImageOptions() {

    BitmapFactory.Options myOptions = new BitmapFactory.Options();
    myOptions.inDither = true;
    myOptions.inScaled = true;
    // A 128 * 128 = 16384 byte scratch buffer used while decoding.
    myOptions.inTempStorage = new byte[128 * 128];
    myOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    myOptions.inPurgeable = true;

    return myOptions;
  }

  /**
   * Load the image using our optimized {@link FlushedInputStream}
   *
   * @param fis
   * @param options
   * @return the Optimized Bitmap image
   * @throws Exception
   */
  private Bitmap loadImage(final FlushedInputStream fis, BitmapFactory.Options options)
      throws Exception {
    try {

      final Bitmap bt = BitmapFactory.decodeStream(fis, null, options);
      // The stream is closed on the success path and on each failure path before returning or
      // rethrowing.
      fis.close();

      return bt;

    } catch (OutOfMemoryError ex) {
      System.gc();
      fis.close();
      L.log("...................... OUT OF MEMORY ................");
      throw ex;
    } catch (Exception ex) {
      System.gc();
      fis.close();
      throw ex;
    }
  }
}
