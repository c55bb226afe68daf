/*
 * Answers whether a download can start. It is false until setContext has stored the application
 * context, and after that true only while the active network reports connected.
 */
package com.daldavan.thomasarya.relademicinta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device is connected to a network now. AudioCacheService hands it the
 * application context when it is created.
 */
public class NetworkChecker
{
  private static Context context;

  static void setContext (Context ctx)
  {
    // The application context is kept rather than ctx itself, so this static field holds no
    // shorter-lived component.
    context = ctx.getApplicationContext();
  }

  public static boolean canDownload ()
  {
    if (context == null) {
      return false;
    }
    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = (cm != null ? cm.getActiveNetworkInfo() : null);
    return (info != null && info.isConnected());
  }
}
