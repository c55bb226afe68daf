/*
 * Keeps a map of cached audio items for one chosen cache file and runs loading, saving and
 * downloading through other services and local broadcasts. setCurrentFile saves the old map
 * through AudioCacheSaver, then reuses a map held in the static cacheMaps table or starts
 * AudioCacheLoader. Start commands and AudioCacheApi calls download, cancel or delete items and
 * hand downloads to FileDownloader. Four inner receivers take results from the downloader, saver,
 * loader and updater, update item status and broadcast again. An operation counter keeps the
 * service in the foreground until the last operation ends, and a change time compared with a save
 * time decides whether a save is needed.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.daldavan.thomasarya.relademicinta.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach it both by binding and by start commands, and both paths share the same current
 * map, pending set and operation counter.
 */
public class AudioCacheService extends Service
    implements AudioCacheApi
{

  /**
   * First constructor argument for every AudioCacheMap created in this class.
   */
  static int getDefaultCacheSize () {
    return 1024;
  }

  /**
   * Counts one more operation before entering the foreground, so finishOperation can tell when the
   * last one ends. startDownload calls this for every request not already pending, including ones
   * that end at once.
   */
  private void showForegroundNotification (Notification notification)
  {
    activeOperations++;
    // Uses one fixed notification id, so repeated calls replace the same notification instead of
    // adding more.
    startForeground(R.id.audio_download_notification, notification);
  }

  /**
   * Frees the set once it is empty; isDownloadPending treats a null set as empty.
   */
  private void removePendingDownload (String fromURI)
  {
    if (pendingDownloads != null) {
      pendingDownloads.remove(fromURI);
      if (pendingDownloads.isEmpty()) {
        pendingDownloads = null;
      }
    }
  }

  /**
   * Ends one foreground operation; when none are left, saves pending
   * changes and leaves the foreground state.
   */
  private void finishOperation ()
  {
    activeOperations--;
    // The clamp keeps the counter from going below zero when more finishes arrive than starts, so
    // the next start counts from one again.
    if (activeOperations <= 0) {
      activeOperations = 0;
      // Saving before leaving the foreground sends changes from finished downloads to
      // AudioCacheSaver. It does nothing unless lastChangeTime is newer than lastSaveTime.
      saveIfChanged();
      // Passing true also removes the notification.
      stopForeground(true);
    }
  }

  /**
   * Returns the part after the last slash and tries a backslash only when there is no forward
   * slash. For example, a/b\c.mp3 gives b\c.mp3, x.mp3 comes back unchanged, and null gives an
   * empty string.
   */
  static String fileNameFromPath (String path)
  {
    if (path == null) {
      return "";
    }
    int lst_slash = path.lastIndexOf('/');
    if (lst_slash < 0) {
      lst_slash = path.lastIndexOf('\\');
    }
    if (lst_slash >= 0) {
      path = path.substring(lst_slash + 1);
    }
    return path;
  }

  /**
   * Static table keyed by cache file name, not tied to one service instance. It is created on
   * first use, a null map removes the entry, and a null or empty name is ignored.
   */
  public static void registerCacheMap (String filename, AudioCacheMap cacheMap)
  {
    if (filename != null && filename.length() > 0) {
      if (cacheMaps == null) {
        cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
      }
      if (cacheMaps != null) {
        if (cacheMap != null) {
          cacheMaps.put(filename, cacheMap);
        } else {
          cacheMaps.remove(filename);
        }
      }
    }
  }

  /**
   * Returns null for a null or empty name and before any map has been registered.
   */
  public static AudioCacheMap getCacheMap (String filename)
  {
    if (filename != null && filename.length() > 0 && cacheMaps != null) {
      return cacheMaps.get(filename);
    }
    return null;
  }

  /**
   * Remembers that the given cache file does not exist, so it is not
   * loaded again for merging.
   */
  private static void markNotFound (Context context, String filename)
  {
    if (filename != null && filename.length() > 0) {
      SharedPreferences prefs =
          context.getSharedPreferences("AudioCacheService",
              Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
          // The key is the file name with a notfound_ prefix, and startMergeAndDelete reads the
          // same key to skip loading. Nothing in this class clears the flag.
          edit.putBoolean("notfound_" + filename, true);
          // apply updates the in-memory preferences at once and writes to disk in the background.
          edit.apply();
        }
      }
    }
  }

  /**
   * Registers the map under the name and then starts AudioCacheSaver as a foreground service. A
   * request for the file already being saved is dropped until a saver result clears
   * savingFileName.
   */
  private void startSaving (String filename, AudioCacheMap cacheMap)
  {
    if (filename != null && filename.length() > 0 && cacheMap != null) {
      if (!filename.equals(savingFileName)) {
        Intent saveIntent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cacheMap);
        saveIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        // Set before starting, so a second save of the same file is ignored and
        // AudioCacheSaverReceiver accepts only results for this file.
        savingFileName = filename;
        ContextCompat.startForegroundService(this, saveIntent);
      }
    }
  }

  /**
   * Makes the map registered for the file current. With none registered, a fresh empty map becomes
   * current and AudioCacheLoader is asked to fill the file. With one registered, the listeners
   * move onto it, and if mergeOld is true the previous current map's items are merged into it.
   */
  private void switchCacheMap (String filename, boolean mergeOld)
  {
    AudioCacheMap newMap = getCacheMap(filename);
    if (newMap == null) {
      // The previous map is replaced without merging. setCurrentFile registers a named old map
      // before calling here, so its items stay reachable under the old name.
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
      cacheMap.itemStatusListener = statusListener;
      // Registered before loading, so getCacheMap finds a map for this name while the load runs.
      registerCacheMap(filename, cacheMap);
      startLoading(filename);
    } else {
      newMap.deleteListener = mapDeleteListener;
      newMap.itemStatusListener = statusListener;
      if (cacheMap != null && newMap != cacheMap) {
        if (mergeOld) {
          newMap.merge(cacheMap);
        }
      }
      cacheMap = newMap;
    }
    currentFileName = filename;
  }

  /**
   * Merges the current map into the map loaded from the given file, makes
   * it current and deletes the loaded file.
   */
  private boolean mergeAndDelete (String filename)
  {
    boolean deleted = false;
    // The current file is never merged into itself. A file with no registered map returns false
    // and nothing changes.
    if (filename != null && filename.length() > 0
        && !filename.equals(currentFileName)) {
      AudioCacheMap otherMap = getCacheMap(filename);
      if (otherMap != null) {
        otherMap.deleteListener = mapDeleteListener;
        otherMap.itemStatusListener = statusListener;
        // Items from the current map are merged into the loaded one, so after the swap the current
        // map holds both sets.
        if (otherMap != cacheMap && cacheMap != null) {
          otherMap.merge(cacheMap);
        }
        cacheMap = otherMap;
        // The merged map takes the current file's name, and the other name is dropped below, so
        // only the current file keeps the merged data.
        registerCacheMap(currentFileName, cacheMap);
        File f = getFileStreamPath(filename);
        String path = f.getAbsolutePath();
        if (f.exists()) {
          // The delete result is ignored, because MergedFileDeleteCallback has an empty
          // onDeleteResult.
          AsyncFileDeleter deleter =
              new AsyncFileDeleter(new MergedFileDeleteCallback(this, path));
          deleter.execute(path);
        }
        // The flag keeps startMergeAndDelete from loading this file again.
        markNotFound(this, filename);
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
          // After this, getCacheMap no longer returns a map for the merged file.
          cacheMaps.remove(filename);
        }
        deleted = true;
      }
    }
    return deleted;
  }

  private void saveIfChanged ()
  {
    if (hasUnsavedChanges()) {
      startSaving(currentFileName, cacheMap);
    }
  }

  private void broadcastAlreadyInCache (String fromURI, String filepath)
  {
    // Tells listeners that the URI needs no download because its file already exists at filepath.
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
    in.putExtra("com.example.audioapp.extra.TO_PATH", filepath);
    localBroadcastManager.sendBroadcast(in);
  }

  private boolean hasUnsavedChanges ()
  {
    // Both times come from System.currentTimeMillis and start at zero. A change and a save in the
    // same millisecond count as saved.
    return (lastChangeTime > lastSaveTime);
  }

  private NotificationCompat.Builder getNotificationBuilder ()
  {
    // Built once and reused, so progress updates change one silent, ongoing notification. The
    // channel id matches the one created in onCreate on Android O and later.
    if (notificationBuilder == null) {
      notificationBuilder =
          new NotificationCompat.Builder(AudioCacheService.this
              .getApplicationContext(),
              "audio_cache")
                  .setContentTitle(getString(R.string.status_downloading))
                  .setCategory(Notification.CATEGORY_SERVICE)
                  .setSmallIcon(android.R.drawable.stat_sys_download)
                  .setTicker("").setOnlyAlertOnce(true).setOngoing(true)
                  .setShowWhen(false);
    }
    return notificationBuilder;
  }

  private void addPendingDownload (String fromURI)
  {
    if (pendingDownloads == null) {
      pendingDownloads = new ArraySet<String>();
    }
    // ArraySet ignores duplicates, so a URI added twice needs only one removal.
    pendingDownloads.add(fromURI);
  }

  private void saveCache (String filename)
  {
    startSaving(filename, cacheMap);
  }

  /**
   * Asks AudioCacheLoader to read the file unless that same file is already loading.
   * AudioCacheLoaderReceiver resets loadingFileName when it handles the result. A file queued as
   * nextFileName is unqueued because its load has now started.
   */
  void startLoading (String filename)
  {
    if (filename != null && filename.length() > 0) {
      if (!filename.equals(loadingFileName)) {
        Intent load_intent = new Intent(this, AudioCacheLoader.class);
        load_intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        loadingFileName = filename;
        startService(load_intent);
        if (filename.equals(nextFileName)) {
          nextFileName = "";
        }
      }
    }
  }

  /**
   * These setters forward to the current map and do nothing while there is no map, as after
   * onDestroy.
   */
  @Override
  public void setItemSize (String key, int size)
  {
    if (cacheMap != null) {
      cacheMap.setItemSize(key, size);
    }
  }

  @Override
  public void setItemStatusWithSize (String key, int size, ItemStatus status)
  {
    if (cacheMap != null) {
      cacheMap.setItemStatusWithSize(key, size, status);
    }
  }

  @Override
  public void setItemStatus (String key, ItemStatus status)
  {
    if (cacheMap != null) {
      cacheMap.setItemStatus(key, status);
    }
  }

  void broadcastDownloaded (String fromURI, String filepath)
  {
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
    in.putExtra("com.example.audioapp.extra.TO_PATH", filepath);
    localBroadcastManager.sendBroadcast(in);
  }

  @Override
  public void setItemFlag (String key, boolean flag)
  {
    if (cacheMap != null) {
      cacheMap.setItemDownloaded(key, flag);
    }
  }

  /**
   * Returns true when the URI is already pending, already present in the cache, or a
   * FileDownloader request was sent. Returns false when there is no map, the URI is empty, or
   * NetworkChecker refuses. Each non-pending call counts one operation first and releases it below
   * unless the URI ended up pending.
   */
  @Override
  public boolean startDownload (String fromURI, boolean overwrite,
      boolean autoplay, PendingIntent autoplayIntent)
  {
    boolean downloadStarted = false;
    // A repeated request while one is in flight neither counts an operation nor starts a second
    // download.
    if (isDownloadPending(fromURI)) {
      downloadStarted = true;
    } else {
      Notification notification =
          getNotificationBuilder().setContentText("").build();
      // The foreground is entered before any check. The matching finish happens below, or in a
      // receiver when the download ends.
      showForegroundNotification(notification);
      if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
        // Unless overwrite is set, a downloaded item whose file still exists is reported as
        // already in the cache. If the file is gone, the code goes on to a new download.
        if (!overwrite && cacheMap.isItemDownloaded(fromURI)) {
          String path = cacheMap.getItemPath(fromURI);
          if ((new File(path)).exists()) {
            cacheMap.setItemStatus(fromURI, ItemStatus.READY);
            broadcastAlreadyInCache(fromURI, path);
            downloadStarted = true;
          }
        }
        if (!downloadStarted && NetworkChecker.canDownload()) {
          // The status goes to QUEUED first, and the mkdirs result is ignored.
          cacheMap.setItemStatus(fromURI, ItemStatus.QUEUED);
          (new File(cacheMap.getDirectory())).mkdirs();
          // A fresh file name is stored on the item, and getItemPath then builds the download
          // target from it.
          String filename = cacheMap.makeNewFileName(fromURI);
          cacheMap.setItemFilename(fromURI, filename);
          Intent download_intent = new Intent(this, FileDownloader.class);
          download_intent.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
          download_intent.putExtra("com.example.audioapp.extra.TO_PATH",
              cacheMap.getItemPath(fromURI));
          download_intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER",
              "audio/*");
          download_intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
          // The cache file name travels with the request and returns in the downloader broadcasts.
          // That lets FileDownloaderReceiver tell whether a result belongs to the current map.
          download_intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
              currentFileName);
          download_intent.putExtra("com.example.audioapp.extra.TIMESTAMP",
              System.currentTimeMillis());
          if (autoplayIntent != null) {
            download_intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT",
                autoplayIntent);
          }
          download_intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);

          // Responses of type text/html are listed as unacceptable for the downloader.
          ArrayList<String> unacceptedTypes = new ArrayList<String>();
          unacceptedTypes.add("text/html");
          download_intent.putStringArrayListExtra(
              "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES",
              unacceptedTypes);

          startService(download_intent);
          // Marked pending after the start call, so the check below sees it and keeps the
          // operation open.
          addPendingDownload(fromURI);
          downloadStarted = true;
        }
      }
      // A call that started no download (already in cache, or refused) ends its operation here.
      if (!isDownloadPending(fromURI)) {
        finishOperation();
      }
    }
    return downloadStarted;
  }

  @Override
  public String getCacheDirectory ()
  {
    // Returns an empty string while there is no map.
    if (cacheMap != null) {
      return cacheMap.getDirectory();
    }
    return "";
  }

  void broadcastDeleted (String fromURI, String path)
  {
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
    in.putExtra("com.example.audioapp.extra.TO_PATH", path);
    localBroadcastManager.sendBroadcast(in);
  }

  /**
   * Loads another cache file only to merge it into the current one. The result returns as a LOADED
   * broadcast with MERGE_AND_DELETE set, which mergeAndDelete handles. Files flagged as not found
   * and the current file are skipped, and filename must not be null.
   */
  @Override
  public void startMergeAndDelete (String filename)
  {
    if (filename.length() > 0) {
      boolean not_found = false;
      SharedPreferences prefs =
          this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
      if (prefs != null) {
        // A missing entry reads as false, so any file not yet flagged gets tried.
        not_found = prefs.getBoolean("notfound_" + filename, false);
      }
      if (!not_found && !filename.equals(currentFileName)) {
        Intent load_intent = new Intent(this, AudioCacheLoader.class);
        load_intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        load_intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", true);
        startService(load_intent);
      }
    }
  }

  void broadcastError ()
  {
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FILE", "");
    localBroadcastManager.sendBroadcast(in);
  }

  /**
   * Saves the old map under its old name, then switches. mergeOld is true only when there was no
   * named current map, so items gathered before any file was chosen are carried into the new
   * file's map. Asking again for the current file while a map exists does nothing, and filename
   * must not be null.
   */
  @Override
  public void setCurrentFile (String filename)
  {
    if (filename.length() > 0) {
      if (cacheMap != null && filename.equals(currentFileName)) {
        // do nothing, already set
      } else {
        boolean replace_start_from_new_map = true;
        if (cacheMap != null && currentFileName != null
            && currentFileName.length() > 0) {
          registerCacheMap(currentFileName, cacheMap);
          saveCache(currentFileName);
          replace_start_from_new_map = false;
        }
        switchCacheMap(filename, replace_start_from_new_map);
      }
    }
  }

  /**
   * Returns false for a null URI or an empty pending set.
   */
  boolean isDownloadPending (String fromURI)
  {
    return (pendingDownloads != null && fromURI != null
        && pendingDownloads.contains(fromURI));
  }

  @Override
  public boolean download (String fromURI)
  {
    return startDownload(fromURI, false, false, null);
  }

  /**
   * Sends a CANCEL action to FileDownloader only for items that are QUEUED or DOWNLOADING in the
   * current map. A CANCELLED broadcast from the downloader is handled in FileDownloaderReceiver.
   * Other states, a missing map or an empty URI do nothing.
   */
  @Override
  public void cancelDownload (String fromURI)
  {
    if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
      ItemStatus status = cacheMap.getItemStatus(fromURI);
      if (status == ItemStatus.QUEUED || status == ItemStatus.DOWNLOADING) {
        final Intent intent =
            new Intent("com.example.audioapp.FileDownloader.action.CANCEL", null,
                this.getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
        intent.putExtra("com.example.audioapp.extra.TIMESTAMP",
            System.currentTimeMillis());
        intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
            currentFileName);
        startService(intent);
      }
    }
  }

  /**
   * Returns true whenever the item is marked downloaded, even before the file delete has finished.
   * Returns false when there is no map, the URI is empty, NetworkChecker.canDownload is false, or
   * the item is not downloaded.
   */
  @Override
  public boolean deleteCachedFile (String fromURI)
  {
    boolean toReturn = false;
    if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
      if (NetworkChecker.canDownload()) {
        if (cacheMap.isItemDownloaded(fromURI)) {
          final String path = cacheMap.getItemPath(fromURI);
          if (path != null && path.length() > 0) {
            if ((new File(path)).exists()) {
              AsyncFileDeleter deleter =
                  new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                    @Override
                    public void onDeleteResult (boolean deleted)
                    {
                      // Only a successful delete changes the item and broadcasts DELETED. A
                      // failure leaves the item marked downloaded and sends an error message
                      // naming the path.
                      if (deleted) {
                        cacheMap.setItemDownloaded(fromURI, false);
                        cacheMap.setItemStatus(fromURI, ItemStatus.READY);
                        broadcastDeleted(fromURI, path);
                      } else {
                        broadcastErrorMessage(
                            fromURI,
                            getString(R.string.unable_to_delete_file,
                                path));
                      }
                    }
                  });
              deleter.execute(path);
            } else {
              // If the file is already gone, the item is just reset to not downloaded and READY,
              // with no DELETED broadcast.
              cacheMap.setItemDownloaded(fromURI, false);
              cacheMap.setItemStatus(fromURI, ItemStatus.READY);
            }
          }
          toReturn = true;
        }
      }
    }
    return toReturn;
  }

  @Override
  public CacheItem getItem (String fromURI)
  {
    // Returns CacheItem.empty() rather than null while there is no map.
    if (cacheMap != null) {
      return cacheMap.getItem(fromURI);
    }
    return CacheItem.empty();
  }

  @Override
  public boolean isItemCached (String fromURI)
  {
    // These queries return false or an empty string while there is no map.
    if (cacheMap != null) {
      return cacheMap.isItemCached(fromURI);
    }
    return false;
  }

  @Override
  public boolean isItemDownloaded (String fromURI)
  {
    if (cacheMap != null) {
      return cacheMap.isItemDownloaded(fromURI);
    }
    return false;
  }

  @Override
  public String getItemPath (String fromURI)
  {
    if (cacheMap != null) {
      return cacheMap.getItemPath(fromURI);
    }
    return "";
  }

  @Override
  public String getItemName (String fromURI)
  {
    if (cacheMap != null) {
      return cacheMap.getItemName(fromURI);
    }
    return "";
  }

  void broadcastErrorMessage (String filename, String message)
  {
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", message);
    in.putExtra("com.example.audioapp.extra.FILE", filename);
    localBroadcastManager.sendBroadcast(in);
  }

  void broadcastLoaded (String filename)
  {
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(in);
  }

  void broadcastCancelled (String filename)
  {
    Intent in = new Intent();
    in.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
    in.addCategory(Intent.CATEGORY_DEFAULT);
    in.putExtra("com.example.audioapp.extra.FILENAME", filename);
    localBroadcastManager.sendBroadcast(in);
  }

  @Override
  public IBinder onBind (Intent intent)
  {
    // Each bind gets a new ServiceBinder wrapping this instance.
    return new ServiceBinder<AudioCacheService>(this);
  }

  /**
   * Sets up broadcasting, the notification channel, the current map and the four receivers. Each
   * receiver is registered only while its field is still null.
   */
  @Override
  public void onCreate ()
  {
    super.onCreate();
    NetworkChecker.setContext(this);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    notificationManager =
        (NotificationManager) this
            .getSystemService(Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O on, and the audio_cache id must match
    // getNotificationBuilder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel =
          new NotificationChannel(
              "audio_cache",
              getString(R.string.audio_manager_notification_channel),
              NotificationManager.IMPORTANCE_LOW);
      channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
      channel.setShowBadge(false);
      channel.enableLights(false);
      channel.enableVibration(false);
      notificationManager.createNotificationChannel(channel);
    }
    // The field initializer has already made a map, so this replaces it only when it is null or
    // the shared DUMMY_CACHE_MAP. The status listener is attached either way.
    if (cacheMap == null || cacheMap == AudioCacheMap.DUMMY_CACHE_MAP) {
      cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    }
    cacheMap.itemStatusListener = statusListener;
    if (downloaderReceiver == null) {
      IntentFilter downloaderFilter =
          new IntentFilter(
              "com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter
          .addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter
          .addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
      downloaderFilter
          .addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
      downloaderFilter
          .addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      downloaderReceiver = new FileDownloaderReceiver();
      if (downloaderReceiver != null) {
        localBroadcastManager.registerReceiver(downloaderReceiver,
            downloaderFilter);
      }
    }
    if (saverReceiver == null) {
      IntentFilter saverFilter =
          new IntentFilter( "com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
      saverReceiver = new AudioCacheSaverReceiver();
      if (saverReceiver != null) {
        localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
        // The names of files being saved and loaded have no initializer, so they start empty here.
        // The save and load requests compare against them.
        savingFileName = "";
      }
    }
    if (loaderReceiver == null) {
      IntentFilter loaderFilter =
          new IntentFilter(
              "com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
      loaderFilter
          .addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
      loaderFilter
          .addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter
          .addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
      loaderReceiver = new AudioCacheLoaderReceiver();
      if (loaderReceiver != null) {
        localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
        loadingFileName = "";
      }
    }
    if (updaterReceiver == null) {
      IntentFilter updaterFilter =
          new IntentFilter( "com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
      updaterFilter
          .addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
      updaterFilter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
      updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
      updaterReceiver = new AudioCacheUpdaterReceiver();
      if (updaterReceiver != null) {
        localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
      }
    }
  }

  @Override
  public void onDestroy ()
  {
    if (downloaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      localBroadcastManager.unregisterReceiver(saverReceiver);
      saverReceiver = null;
      savingFileName = "";
    }
    if (loaderReceiver != null) {
      localBroadcastManager.unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loadingFileName = "";
    }
    if (updaterReceiver != null) {
      localBroadcastManager.unregisterReceiver(updaterReceiver);
      updaterReceiver = null;
    }
    saveIfChanged();
    if (cacheMap != null) {
      cacheMap.itemStatusListener = null;
      cacheMap.deleteListener = null;
    }
    cacheMap = null;
    super.onDestroy();
  }

  @Override
  public void onLowMemory ()
  {
    super.onLowMemory();
  }

  /**
   * Dispatches start commands by action. START_NOT_STICKY means the system does not restart the
   * service with a null intent after killing it, and rcvdIntent and its action are taken as
   * non-null. START and SET_ITEM only keep the service started.
   */
  @Override
  public int onStartCommand (Intent rcvdIntent, int flags,
      int startId)
  {
    int result = START_NOT_STICKY;
    final String intentAction = rcvdIntent.getAction();
    if (intentAction.equals("com.example.audioapp.AudioCache.action.START")) {
      // nothing to do
    } else if (intentAction.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
      String filename =
          rcvdIntent.getStringExtra("com.example.audioapp.extra.FILENAME");
      // A missing or empty FILENAME falls back to the current file.
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      boolean save_if_changed =
          rcvdIntent.getBooleanExtra(
              "com.example.audioapp.extra.ONLY_IF_CHANGED", false);
      // With ONLY_IF_CHANGED set, a save is asked for only when there are unsaved changes. Without
      // it, a save is asked for regardless.
      if (!save_if_changed || hasUnsavedChanges()) {
        saveCache(filename);
      }
    } else if (intentAction.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
      String filename =
          rcvdIntent.getStringExtra("com.example.audioapp.extra.FILENAME");
      if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
        filename = currentFileName;
      }
      startLoading(filename);
    } else if (intentAction.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
      // nothing to do
    } else if (intentAction.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
      String fromURI =
          rcvdIntent.getStringExtra("com.example.audioapp.extra.FROM_URI");
      boolean overwrite =
          rcvdIntent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE",
              false);
      boolean autoplay =
          rcvdIntent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY",
              false);
      PendingIntent autoplayIntent =
          rcvdIntent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
      // The return value is ignored, and results reach callers through the broadcasts.
      startDownload(fromURI, overwrite, autoplay, autoplayIntent);
    } else if (intentAction.equals("com.example.audioapp.AudioCache.action.DELETE")) {
      String fromURI =
          rcvdIntent.getStringExtra("com.example.audioapp.extra.FROM_URI");
      deleteCachedFile(fromURI);
    }
    return result;
  }

  @Override
  public void onTaskRemoved (Intent rootIntent)
  {
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind (Intent intent)
  {
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }
  
  /**
   * Shared by all instances and keyed by cache file name.
   */
  private static Map<String,AudioCacheMap>  cacheMaps;
  LocalBroadcastManager localBroadcastManager;
  private NotificationManager notificationManager;
  private String currentFileName = "";
  /**
   * A file queued to load once the current save finishes. It is cleared when its load starts.
   */
  private String nextFileName = "";
  /**
   * Name of the file AudioCacheSaver is working on, or empty when no save is running.
   */
  private String savingFileName;
  private String loadingFileName;
  private NotificationCompat.Builder notificationBuilder;
  /**
   * URIs whose downloads are still awaited. The set is null when empty.
   */
  private Set<String>  pendingDownloads;
  /**
   * Reports deletions made by the map itself as DELETED, or as an error message naming the path.
   */
  private AudioCacheMap.MapDeleteListener mapDeleteListener =
      new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onDelete (String filename, String path, boolean deleted)
        {
          if (deleted) {
            broadcastDeleted(filename, path);
          } else {
            broadcastErrorMessage(
                filename,
                getString(R.string.unable_to_delete_file, path));
          }
        }
      };
  /**
   * The map used before any file is chosen. It has no entry in cacheMaps until setCurrentFile
   * registers it.
   */
  private AudioCacheMap cacheMap =
      new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
  /**
   * lastChangeTime is set on each status change and after loads and merges. lastSaveTime is set
   * when the saver reports SAVED for the file being saved.
   */
  private long lastChangeTime;
  private long lastSaveTime;
  private StatusListener externalStatusListener;

  /**
   * Number of started operations not yet finished, kept at zero or above by finishOperation.
   */
  private int activeOperations;
  
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheUpdaterReceiver updaterReceiver;
  /**
   * Each status change marks the map as changed, broadcasts STATUS_CHANGE with the status name,
   * and is passed to externalStatusListener when one is set.
   */
  private StatusListener statusListener = new StatusListener() {
    @Override
    public void onStatusChanged (String fromURI, ItemStatus status)
    {
      lastChangeTime = System.currentTimeMillis();
      Intent in = new Intent();
      in.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
      in.addCategory(Intent.CATEGORY_DEFAULT);
      in.putExtra("com.example.audioapp.extra.STATUS", status.name());
      in.putExtra("com.example.audioapp.extra.FILE", fromURI);
      localBroadcastManager.sendBroadcast(in);
      if (externalStatusListener != null) {
        externalStatusListener.onStatusChanged(fromURI, status);
      }
    }
  };

  /**
   * A result is applied when it is tagged with the current cache file, or when the current map
   * already knows the URI. DOWNLOADED is tested with its own if rather than else-if, but the
   * action strings differ, so at most one branch runs.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final String rcvdFilename =
          intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
      // isCurrentMap is false when the file name is null, so such results depend on the URI being
      // in the current map.
      boolean isCurrentMap = (rcvdFilename != null && rcvdFilename.equals(currentFileName));
      if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromURI =
            intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0  && (isCurrentMap || cacheMap.isItemCached(fromURI))) {
          final String filepath =
              intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
          cacheMap.setItemStatus(fromURI, ItemStatus.DOWNLOADING);
          // This also covers downloads started elsewhere. Because ArraySet ignores duplicates, a
          // download started by startDownload stays one entry.
          addPendingDownload(fromURI);
          Intent in = new Intent();
          in.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
          in.addCategory(Intent.CATEGORY_DEFAULT);
          in.putExtra("com.example.audioapp.extra.FROM_URI", fromURI);
          in.putExtra("com.example.audioapp.extra.TO_PATH", filepath);
          localBroadcastManager.sendBroadcast(in);
        }
      }
      if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromURI =
            intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentMap || cacheMap.isItemCached(fromURI)) {
            final String filepath =
                intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            cacheMap.setItemDownloaded(fromURI, true);
            cacheMap.setItemStatus(fromURI, ItemStatus.DOWNLOADED);
            boolean autoplay =
                intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY",
                    false);
            if (autoplay) {
              final PendingIntent autoplay_intent =
                  intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
              if (autoplay_intent != null) {
                try {
                  autoplay_intent.send();
                } catch (PendingIntent.CanceledException e) {
                  // ignore
                }
              }
            }
            // Read before the removal below. For the current file the operation ends even if the
            // URI was not pending.
            final boolean isThisPending = isDownloadPending(fromURI) || isCurrentMap;
            removePendingDownload(fromURI);
            broadcastDownloaded(fromURI, filepath);
            if (isThisPending) {
              finishOperation();
            }
          }
          if (!isCurrentMap) {
            String toPath =
                intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
            // the download belongs to another cache file: let the updater record it there
            if (rcvdFilename != null && rcvdFilename.length() > 0
                && fromURI != null && fromURI.length() > 0 && toPath != null
                && toPath.length() > 0) {
              // All extras of the downloader broadcast, including the autoplay ones, are copied
              // first, then the file, key and path are set on top.
              Intent updatedSetIntent =
                  new Intent("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this
                      .getApplicationContext(), AudioCacheUpdater.class);
              if (intent != null) {
                updatedSetIntent.putExtras(intent.getExtras());
              }
              updatedSetIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME",
                  rcvdFilename);
              updatedSetIntent.putExtra("com.example.audioapp.extra.KEY", fromURI);
              updatedSetIntent.putExtra("com.example.audioapp.extra.PATH", toPath);
              ContextCompat.startForegroundService(AudioCacheService.this,
                  updatedSetIntent);
            }
          }
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromURI =
            intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0
            && (isCurrentMap || cacheMap.isItemCached(fromURI))) {
          final long progress_bytes =
              intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
          final long total_bytes =
              intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
          final String filepath =
              intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
          final String filename =
              (filepath != null ? fileNameFromPath(filepath) : "");
          // Byte counts are cast to int for setProgress, and the text shows the target file's
          // name.
          Notification notification =
                getNotificationBuilder().setContentText(filename)
                    .setProgress((int) total_bytes, (int) progress_bytes,
                        false).build();
          // Same id as startForeground, so this updates the foreground notification in place.
          notificationManager.notify(R.id.audio_download_notification,
              notification);
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromURI =
            intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentMap || cacheMap.isItemCached(fromURI)) {
            // The status is set first. For the current file the operation ends even if the URI was
            // never pending.
            cacheMap.setItemStatus(fromURI, ItemStatus.CANCELLED);
            if (isCurrentMap || isDownloadPending(fromURI)) {
              removePendingDownload(fromURI);
              finishOperation();
            }
          }
        }
      } else if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromURI =
            intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if (fromURI != null && fromURI.length() > 0) {
          if (isCurrentMap || cacheMap.isItemCached(fromURI)) {
            cacheMap.setItemStatus(fromURI, ItemStatus.ERROR);
            // A message from the downloader is passed on. Without one, the generic error broadcast
            // is sent instead.
            String error_msg =
                intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
            if (error_msg != null && error_msg.length() > 0) {
              Intent in = new Intent();
              in.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
              in.addCategory(Intent.CATEGORY_DEFAULT);
              in.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error_msg);
              localBroadcastManager.sendBroadcast(in);
            } else {
              broadcastError();
            }
            if (isCurrentMap || isDownloadPending(fromURI)) {
              removePendingDownload(fromURI);
              finishOperation();
            }
          }
        }
      }
    }
  }

  /**
   * Only results for savingFileName are handled. SAVED, CANCELLED and ERROR each clear it so later
   * saves can start, and each starts a queued nextFileName load. Only SAVED updates lastSaveTime,
   * so after a cancel or error the map still counts as changed.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          lastSaveTime = System.currentTimeMillis();
          Intent in = new Intent();
          in.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
          in.addCategory(Intent.CATEGORY_DEFAULT);
          in.putExtra("com.example.audioapp.extra.FILENAME", filename);
          localBroadcastManager.sendBroadcast(in);
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            startLoading(nextFileName);
            nextFileName = "";
          }
        }
      } else if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastCancelled(filename);
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            startLoading(nextFileName);
            nextFileName = "";
          }
        }
      } else if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(savingFileName)) {
          broadcastError();
          savingFileName = "";
          if (nextFileName != null && nextFileName.length() > 0) {
            startLoading(nextFileName);
            nextFileName = "";
          }
        }
      }
    }
  }

  /**
   * A LOADED result with MERGE_AND_DELETE goes to mergeAndDelete. Otherwise it is applied only
   * when it is for the current file. A load for a file the caller has since left is dropped and
   * leaves loadingFileName as it is.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.length() > 0) {
          boolean merge_and_delete =
              intent.getBooleanExtra(
                  "com.example.audioapp.extra.MERGE_AND_DELETE", false);
          if (merge_and_delete) {
            if (mergeAndDelete(filename)) {
              // A successful merge marks the map changed, so the merged items are saved later.
              lastChangeTime = System.currentTimeMillis();
              broadcastLoaded(filename);
            }
          } else if (filename.equals(currentFileName)) {
            // The map registered under this name becomes current, with the interim current map
            // merged into it.
            switchCacheMap(filename, true);
            if (filename.equals(nextFileName)) {
              nextFileName = "";
            }
            lastChangeTime = System.currentTimeMillis();
            broadcastLoaded(filename);
            loadingFileName = "";
          }

        }
      } else if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        if (filename != null && filename.equals(loadingFileName)) {
          broadcastCancelled(filename);
          loadingFileName = "";
        }
      } else if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        boolean merge_and_delete =
            intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                false);
        // For a merge load, a missing file is only recorded, with no error broadcast, so
        // startMergeAndDelete will not try it again.
        if (merge_and_delete) {
          markNotFound(AudioCacheService.this, filename);
        } else {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      } else if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename =
            intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        boolean merge_and_delete =
            intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                false);
        // Errors while loading a file for merging send no broadcast.
        if (!merge_and_delete) {
          if (filename != null && filename.equals(loadingFileName)) {
            broadcastError();
            loadingFileName = "";
          }
        }
      }
    }
  }

  /**
   * Handles the updater's results for downloads recorded into another cache file. SAVED fires the
   * autoplay intent when asked and broadcasts DOWNLOADED either way. SAVED, CANCELLED and ERROR
   * end an operation only when the key is still pending here.
   */
  public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
        final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        if (key != null && key.length() > 0) {
          final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
          final boolean autoplay =
              intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
          if (autoplay) {
            final PendingIntent autoplay_intent =
                intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            if (autoplay_intent != null) {
              try {
                autoplay_intent.send();
              } catch (PendingIntent.CanceledException e) {
                // ignore
              }
            }
          }
          // Only a pending key ends an operation, but DOWNLOADED is broadcast in both cases.
          if (isDownloadPending(key)) {
            removePendingDownload(key);
            broadcastDownloaded(key, path);
            finishOperation();
          } else {
            broadcastDownloaded(key, path);
          }
        }
      } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
        final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        if (key != null && key.length() > 0 && isDownloadPending(key)) {
          removePendingDownload(key);
          finishOperation();
        }
      } else if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
        final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        if (key != null && key.length() > 0 && isDownloadPending(key)) {
          removePendingDownload(key);
          finishOperation();
        }
      }
    }
  }

}
