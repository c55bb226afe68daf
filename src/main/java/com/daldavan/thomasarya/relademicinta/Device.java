/*
 * Static helpers that read the current resource configuration and display metrics.
 */
package com.daldavan.thomasarya.relademicinta;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Facts about the screen the app runs on.
 */
public class Device {

    /** A large or extra large screen, such as a tablet's. */
    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        // SCREENLAYOUT_SIZE_LARGE and XLARGE are the two highest size values, so >= accepts both;
        // small and normal screens give false.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The device's own width in pixels, the same in either orientation: the display's shorter side. */
    static int getDeviceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a display reported as 1080x1920 in portrait or 1920x1080 in landscape returns
        // 1080 either way.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
