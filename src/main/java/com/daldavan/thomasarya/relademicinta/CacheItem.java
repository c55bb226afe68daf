/*
 * A mutable record whose fields AudioCacheMap changes in place and writes out one by one.
 */
package com.daldavan.thomasarya.relademicinta;

/**
 * One entry of an AudioCacheMap: the cached file's name in the map's directory, its size, its
 * status and whether the download finished.
 */
public class CacheItem
{
  public enum ItemStatus
  {
    READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
  }

  /**
   * Empty means no file yet; getItemPath and eviction both check for it.
   */
  public String filename = "";
  public int size;
  public ItemStatus status = ItemStatus.READY;
  public boolean downloaded;

  /**
   * A fresh item that belongs to no map.
   */
  static CacheItem empty ()
  {
    return new CacheItem();
  }
}
