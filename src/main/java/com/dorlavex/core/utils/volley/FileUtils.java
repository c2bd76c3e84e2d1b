package com.dorlavex.core.utils.volley;

import android.graphics.Bitmap;

import com.dorlavex.core.utils.L;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers for the image disk cache.
 */
public class FileUtils {

  public static final String TAG = FileUtils.class.getSimpleName();

  /**
   * A file-name-safe key for a URL: the hex MD5 of the key, or its hashCode if MD5 is missing.
   */
  public static String hashKeyForDisk(String key) {
    try {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      digest.update(key.getBytes());
      byte[] bytes = digest.digest();
      StringBuilder sb = new StringBuilder();
      for (byte b : bytes) {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      return String.valueOf(key.hashCode());
    }
  }

  /**
   * Writes the bitmap to the file as PNG. A write error is only logged.
   */
  public static void saveBitmap(Bitmap bitmap, File file) {
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      L.log(TAG + ": saveBitmap: IOException: " + e);
      L.printStackTrace(e);
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          L.printStackTrace(e);
        }
      }
    }
  }
}
