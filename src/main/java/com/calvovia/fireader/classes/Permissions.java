/*
 * Lists the runtime permissions needed to save images and tells whether all of them are granted.
 */
package com.calvovia.fireader.classes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permissions the app asks for (API 23+).
 */
public final class Permissions {

  /** Needed to write images to the public Pictures folder. */
  public static final String[] SAVE_IMAGES_PERMISSIONS = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  private Permissions() {
  }

  public static boolean canSaveImages(Context context) {
    // Returns false on the first permission not granted, and true only when every entry in the
    // array is granted.
    for (String permission : SAVE_IMAGES_PERMISSIONS) {
      if (ContextCompat.checkSelfPermission(context, permission)
          != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }
}
