/*
 * Saves a registered cache map to its app file on a worker thread while the service shows a
 * foreground notification. onStartCommand goes foreground on every start before IntentService
 * queues the intent. onHandleIntent fetches the map from AudioCacheService, writes it through
 * writeMap and always ends with one broadcast. AudioCacheUpdater reuses both static helpers.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Foreground service that writes the map registered under FILENAME to that app file, then
 * broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
  public AudioCacheSaver ()
  {
    super("AudioCacheSaver");
  }

  /**
   * Started with startForegroundService, a service must call startForeground soon after it starts
   * on API 26 and later.
   */
  static void showSavingNotification (Service service)
  {
    // Before API 26 nothing is shown; repeated calls reuse one notification id, so they update a
    // single notification.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification notification =
          new NotificationCompat.Builder(service, "audio_cache")
              .setContentTitle(service.getString(R.string.status_saving))
              .setSmallIcon(android.R.drawable.stat_sys_download).build();
      service.startForeground(R.id.audio_save_notification, notification);
    }
  }

  static void writeMap (Context context, String filename, AudioCacheMap map) throws IOException
  {
    // MODE_PRIVATE replaces any earlier contents; try-with-resources closes the stream even if
    // write throws.
    try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
      map.write(out);
    }
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    // Runs before super queues the intent, so the service is in the foreground before the worker
    // starts.
    showSavingNotification(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCacheMap(filename);
    String result = "SAVED";
    try {
      // A missing map becomes an IOException so it takes the same ERROR path as a failed write.
      if (map == null) {
        throw new IOException("no cache map named " + filename);
      }
      writeMap(this, filename, map);
    } catch (IOException e) {
      result = "ERROR";
    }
    Intent in = new Intent("com.example.audioapp.AudioCacheSaver.broadcast." + result);
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FILENAME", filename);
    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
  }
}
