/*
 * Calls keyed by the source URI, mirroring AudioCacheMap's setters and queries. The player screen
 * gets this interface by casting AudioCacheService's binder, then calls setCurrentFile,
 * isItemDownloaded and getItemPath, and passes it on to TrackLoader.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.PendingIntent;

import com.daldavan.thomasarya.relademicinta.CacheItem.ItemStatus;

/**
 * What a bound client may ask of the audio cache.
 */
public interface AudioCacheApi
{
  void setItemSize (String key, int size);

  void setItemStatusWithSize (String key, int size, ItemStatus status);

  void setItemStatus (String key, ItemStatus status);

  void setItemFlag (String key, boolean flag);

  boolean startDownload (String fromURI, boolean overwrite, boolean autoplay,
      PendingIntent autoplayIntent);

  String getCacheDirectory ();

  void startMergeAndDelete (String filename);

  void setCurrentFile (String filename);

  boolean download (String fromURI);

  void cancelDownload (String fromURI);

  boolean deleteCachedFile (String fromURI);

  CacheItem getItem (String fromURI);

  boolean isItemCached (String fromURI);

  boolean isItemDownloaded (String fromURI);

  String getItemPath (String fromURI);

  String getItemName (String fromURI);
}
