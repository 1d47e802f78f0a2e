/*
 * Wraps Build.VERSION.SDK_INT comparisons in named checks. Each method returns true on the named
 * level and every later one.
 */
package com.calvovia.fireader.classes;

import android.os.Build;

/**
 * Platform level checks; each guard sits by code that needs that API level.
 */
public final class Versions {

  /**
   * Only static checks; no instances.
   */
  private Versions() {
  }

  /** API 11. */
  public static boolean isHoneycomb() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }

  /** API 12. */
  public static boolean isHoneycombMR1() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
  }

  /** API 14. */
  public static boolean isIceCreamSandwich() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
  }

  /** API 16. */
  public static boolean isJellyBean() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
  }

  /** API 19. */
  public static boolean isKitKat() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  }

  /** API 21. */
  public static boolean isLollipop() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
  }

  /** API 23. */
  public static boolean isMarshmallow() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
  }
}
