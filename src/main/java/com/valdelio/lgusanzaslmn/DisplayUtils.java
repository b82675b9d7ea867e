/*
 * Both helpers read the context's resources on every call, so they follow the current display and
 * configuration.
 */
package com.valdelio.lgusanzaslmn;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen measurements for layouts that fit their columns to the screen.
 */
final class DisplayUtils {
  private DisplayUtils() {
  }

  /**
   * The screen's width in pixels in portrait: the narrower side of the display.
   */
  static int getScreenWidth(Context context) {
    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    // On a 1080 × 1920 screen this gives 1080 in either orientation.
    return Math.min(metrics.widthPixels, metrics.heightPixels);
  }

  /**
   * True when the configuration reports the screen's width, which column counts are fitted to.
   */
  static boolean supportsAdaptiveColumns(Context context) {
    // SCREEN_WIDTH_DP_UNDEFINED marks a width the configuration doesn't know.
    return context.getResources().getConfiguration().screenWidthDp != Configuration.SCREEN_WIDTH_DP_UNDEFINED;
  }
}
