/*
 * Reads a saved cache map on IntentService's worker thread and hands it to AudioCacheService's
 * registry under its file name. It then reports the outcome with one local broadcast whose action
 * ends in the result word. AudioCacheUpdater also uses readMap.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a map and registers it with AudioCacheService under that name.
 * LOADED, FILE_NOT_FOUND or ERROR carry FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
  public AudioCacheLoader ()
  {
    super("AudioCacheLoader");
  }

  /**
   * The map in the app file; a missing file is a FileNotFoundException.
   */
  static AudioCacheMap readMap (Context context, String filename) throws IOException
  {
    // The stream is closed on return or error; the map's capacity is the service's default size,
    // not anything stored in the file.
    try (FileInputStream in = context.openFileInput(filename)) {
      return AudioCacheMap.read(in, AudioCacheService.getDefaultCacheSize());
    }
  }

  @Override
  protected void onHandleIntent (Intent intent)
  {
    if (intent == null) {
      return;
    }
    String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
    String result = "LOADED";
    try {
      AudioCacheService.registerCacheMap(filename, readMap(this, filename));
    } catch (FileNotFoundException e) {
      result = "FILE_NOT_FOUND";
    } catch (IOException | RuntimeException e) {
      result = "ERROR";
    }
    Intent in = new Intent("com.example.audioapp.AudioCacheLoader.broadcast." + result);
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FILENAME", filename);
    // The merge flag is passed back unchanged, and is false when the request lacked it.
    in.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
        intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
  }
}
