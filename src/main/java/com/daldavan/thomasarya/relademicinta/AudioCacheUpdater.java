/*
 * Marks one download as finished in a named cache map and saves it, off the main thread and in the
 * foreground like AudioCacheSaver. The map comes from AudioCacheService's registry, else from the
 * app file through AudioCacheLoader.readMap, else a new empty one. That same map is then written
 * back with AudioCacheSaver.writeMap.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.daldavan.thomasarya.relademicinta.CacheItem.ItemStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: action.SET_DOWNLOADED
 * marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * one in its file, else a new one) and saves it. SAVED carries the request's extras; ERROR too.
 */
public class AudioCacheUpdater extends IntentService
{
  public AudioCacheUpdater ()
  {
    super("AudioCacheUpdater");
  }

  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    AudioCacheSaver.showSavingNotification(this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent (Intent intent)
  {
    // Intents with any other action are dropped with no broadcast.
    if (intent == null
        || !"com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
      return;
    }
    String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
    String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
    String result = "SAVED";
    try {
      AudioCacheMap map = AudioCacheService.getCacheMap(filename);
      if (map == null) {
        try {
          map = AudioCacheLoader.readMap(this, filename);
        } catch (FileNotFoundException e) {
          // Only a missing file starts a fresh map; other read errors fall through to ERROR.
          map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        }
      }
      // Filename and downloaded flag come first and status last, so a registered map's status
      // listener sees a complete item.
      map.setItemFilename(key, AudioCacheService.fileNameFromPath(path));
      map.setItemDownloaded(key, true);
      map.setItemStatus(key, ItemStatus.DOWNLOADED);
      AudioCacheSaver.writeMap(this, filename, map);
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    Intent in = new Intent("com.example.audioapp.AudioCacheUpdater.broadcast." + result);
    in.addCategory(Intent.CATEGORY_DEFAULT);
    // All request extras are copied, so receivers get the same file name, KEY and PATH back.
    in.putExtras(intent);
    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
  }
}
