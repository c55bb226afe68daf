/*
 * Keeps cache entries keyed by source URI in an access-ordered LinkedHashMap, so lookups move an
 * entry to the end and the front holds the least recently used one. Adding a key beyond the
 * capacity evicts the front entry, deletes its file in getDirectory() and reports through
 * deleteListener. Setters create missing entries on demand, and status changes also go to
 * itemStatusListener outside the lock. write and read serialize entries in iteration order, so a
 * saved and reloaded map keeps its usage order. Access to items is guarded by the map's own lock.
 */
package com.daldavan.thomasarya.relademicinta;

import com.daldavan.thomasarya.relademicinta.CacheItem.ItemStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI, least recently used first. Past its size the least recently used item
 * is dropped and its file deleted. The files live in one folder that the app may write; its items
 * are stored in an app file by AudioCacheSaver and AudioCacheUpdater and read by AudioCacheLoader
 * (write and read below).
 */
public class AudioCacheMap
{
  /**
   * Told after an evicted item's file was found and a delete attempted; deleted is File.delete's
   * result.
   */
  public interface MapDeleteListener
  {
    void onDelete (String key, String path, boolean deleted);
  }

  /**
   * Placeholder that is never filled; AudioCacheService replaces it in onCreate.
   */
  static final AudioCacheMap DUMMY_CACHE_MAP = new AudioCacheMap(0, null);

  /**
   * Header written first by write and checked by read; a stream starting with any other string is
   * rejected.
   */
  private static final String FORMAT = "AudioCacheMap 1";

  /**
   * Read once per setItemStatus into a local, so another thread may swap or clear it between the
   * check and the call.
   */
  public StatusListener itemStatusListener;
  public MapDeleteListener deleteListener;
  /**
   * Capacity is the most entries kept; with 0, as in DUMMY_CACHE_MAP, each new key is evicted as
   * soon as it is added.
   */
  private final int size;
  private final LinkedHashMap<String, CacheItem> items;

  public AudioCacheMap (int size, MapDeleteListener deleteListener)
  {
    this.size = size;
    this.deleteListener = deleteListener;
    // With accessOrder true, get and put reorder entries by use, while containsKey and iteration
    // do not. Example: with size 2 holding a then b, get(a) makes the order b, a; putting c gives
    // three entries, so b, now eldest, is evicted and its file deleted.
    items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry (Map.Entry<String, CacheItem> eldest)
      {
        if (size() > AudioCacheMap.this.size) {
          evict(eldest.getKey(), eldest.getValue());
          return true;
        }
        return false;
      }
    };
  }

  private void evict (String key, CacheItem item)
  {
    // An empty filename means no file was ever assigned, so nothing is deleted or reported; the
    // listener also stays silent when the file is already gone.
    if (item.filename.length() > 0) {
      File f = new File(getDirectory(), item.filename);
      if (f.exists()) {
        boolean deleted = f.delete();
        if (deleteListener != null) {
          deleteListener.onDelete(key, f.getPath(), deleted);
        }
      }
    }
  }

  /**
   * Returns the entry for key, inserting a default one (no file, size 0, READY, not downloaded)
   * when absent; that insertion may evict the eldest, and callers hold the lock.
   */
  private CacheItem item (String key)
  {
    CacheItem item = items.get(key);
    if (item == null) {
      item = new CacheItem();
      items.put(key, item);
    }
    return item;
  }

  /**
   * Takes the other map's items that this one lacks, or that are downloaded where this one's are
   * not.
   */
  public synchronized void merge (AudioCacheMap other)
  {
    synchronized (other) {
      for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
        CacheItem mine = items.get(e.getKey());
        // Example: if mine is not downloaded and the other's is, the other's replaces mine; if
        // both or neither are downloaded, mine stays. Each new key added can evict this map's
        // eldest entry.
        if (mine == null || (!mine.downloaded && e.getValue().downloaded)) {
          items.put(e.getKey(), e.getValue());
        }
      }
    }
  }

  public synchronized void setItemSize (String key, int size)
  {
    item(key).size = size;
  }

  public void setItemStatusWithSize (String key, int size, ItemStatus status)
  {
    // Size is stored before status, so it is in place by the time the status listener fires; the
    // two steps take the lock separately.
    setItemSize(key, size);
    setItemStatus(key, status);
  }

  public void setItemStatus (String key, ItemStatus status)
  {
    synchronized (this) {
      item(key).status = status;
    }
    // The listener is called outside the lock.
    StatusListener listener = itemStatusListener;
    if (listener != null) {
      listener.onStatusChanged(key, status);
    }
  }

  public synchronized void setItemDownloaded (String key, boolean downloaded)
  {
    item(key).downloaded = downloaded;
  }

  public synchronized void setItemFilename (String key, String filename)
  {
    item(key).filename = filename;
  }

  public synchronized boolean isItemDownloaded (String key)
  {
    CacheItem item = items.get(key);
    // get counts as a use, moving the entry to the most recently used end.
    return (item != null && item.downloaded);
  }

  public synchronized boolean isItemCached (String key)
  {
    // containsKey leaves the usage order unchanged, unlike the other lookups.
    return items.containsKey(key);
  }

  public synchronized CacheItem getItem (String key)
  {
    CacheItem item = items.get(key);
    // An unknown key yields a detached default item: no entry is created, and changes to the
    // returned item do not reach the map.
    return (item != null ? item : CacheItem.empty());
  }

  public ItemStatus getItemStatus (String key)
  {
    return getItem(key).status;
  }

  /**
   * The item's file in getDirectory(), or an empty string before it has a file name.
   */
  public String getItemPath (String key)
  {
    String name = getItemName(key);
    return (name.length() > 0 ? new File(getDirectory(), name).getPath() : "");
  }

  public String getItemName (String key)
  {
    return getItem(key).filename;
  }

  /**
   * The "audio_cache" folder in java.io.tmpdir, which Android points at the app's cache folder.
   */
  public String getDirectory ()
  {
    return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
  }

  /**
   * The last part of the URI's path, numbered when another item or a file in the folder has it.
   */
  public synchronized String makeNewFileName (String fromURI)
  {
    // Query and fragment are cut off first, so "...?a=1" and "...#t" give the same base as the
    // bare URI. Example: if "song.mp3" is taken, the loop tries "1_song.mp3", then "2_song.mp3",
    // and returns the first free one.
    String base = AudioCacheService.fileNameFromPath(fromURI.replaceAll("[?#].*$", ""));
    if (base.length() == 0) {
      base = "audio";
    }
    String name = base;
    for (int i = 1; isNameTaken(name); i++) {
      name = i + "_" + base;
    }
    return name;
  }

  private boolean isNameTaken (String name)
  {
    for (CacheItem item : items.values()) {
      if (name.equals(item.filename)) {
        return true;
      }
    }
    // Names held by entries and files already in the folder both count, so a leftover file is not
    // reused.
    return new File(getDirectory(), name).exists();
  }

  public synchronized void write (OutputStream out) throws IOException
  {
    DataOutputStream data = new DataOutputStream(out);
    data.writeUTF(FORMAT);
    // Layout: header, count, then for each entry its key, filename, size, status name and
    // downloaded flag, least recently used first.
    data.writeInt(items.size());
    for (Map.Entry<String, CacheItem> e : items.entrySet()) {
      CacheItem item = e.getValue();
      data.writeUTF(e.getKey());
      data.writeUTF(item.filename);
      data.writeInt(item.size);
      data.writeUTF(item.status.name());
      data.writeBoolean(item.downloaded);
    }
    // out is left open for the caller to close.
    data.flush();
  }

  /**
   * Reads what write wrote, oldest item first; anything else is an IOException.
   */
  public static AudioCacheMap read (InputStream in, int size) throws IOException
  {
    DataInputStream data = new DataInputStream(in);
    if (!FORMAT.equals(data.readUTF())) {
      throw new IOException("not an audio cache file");
    }
    // The new map has no delete listener; entries are added in file order, which restores their
    // usage order.
    AudioCacheMap map = new AudioCacheMap(size, null);
    for (int n = data.readInt(); n > 0; n--) {
      CacheItem item = new CacheItem();
      String key = data.readUTF();
      item.filename = data.readUTF();
      item.size = data.readInt();
      try {
        item.status = ItemStatus.valueOf(data.readUTF());
      } catch (IllegalArgumentException e) {
        // An unknown status name becomes an IOException, so callers see a single failure type.
        throw new IOException(e);
      }
      item.downloaded = data.readBoolean();
      map.items.put(key, item);
    }
    return map;
  }
}
