/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeping the result in a static current playlist that all three share. Each step records its
 * status both in a volatile field and in private SharedPreferences, so other components can poll
 * it through readStatus and the is... helpers without binding to the service. Outcomes go out as
 * local broadcasts whose actions start with getActionPrefix, and loaded or expanded playlists are
 * also handed to AudioService. EXPAND needs a current playlist from an earlier LOAD or
 * setCurrentPlaylist, and SAVE writes whatever is current. CANCEL is acted on in onStartCommand,
 * ahead of the queue.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the playlist.
 */
public class Audioplayer_1614140056_da3a207cad_PlaylistManager extends IntentService {

    public Audioplayer_1614140056_da3a207cad_PlaylistManager() {
        super("Audioplayer_1614140056_da3a207cad_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so an
     * existing file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Audioplayer_1614140056_da3a207cad_PlaylistManager.class);
        intent.setAction("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.action.LOAD");
        intent.putExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.example.player.relademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Static so it outlives the service instance, which an IntentService loses once its queue
     * empties; EXPAND and SAVE read it, and successful LOAD and EXPAND requests replace it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFileHandler loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Reads the header first to judge freshness and reads the body only if the file is new enough;
     * returns null for stale, missing, unreadable, cancelled or errored files. When the header
     * read reports cancellation or an error, no status is set here, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFileHandler();
        if (loader != null) {
            try {
                // Taken before the header read so the file's time is compared with the moment the
                // request started.
                final long now = System.currentTimeMillis();
                loader.readHeader(this, fileName);
                if (!loader.isCancelled() && !loader.hasError()) {
                    final long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any file; otherwise age must lie between 0
                    // and the limit. With the default 86400000 ms (24 hours), a file written 1000
                    // ms ago loads, one written 25 hours ago is STALE, and a future timestamp
                    // (negative age) is STALE too.
                    if (maxAgeInMilliseconds <= 0l || (age >= 0l && age <= maxAgeInMilliseconds)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file gets its own status
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty name before touching storage. Otherwise it writes
     * through a new file handler, which also becomes loader so onDestroy can see the save in
     * progress.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFileHandler(playlist);
        if (loader != null) {
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Broadcast actions are this prefix plus "broadcast." and a name; incoming request actions use
     * the same prefix followed by "action.".
     */
    public static String getActionPrefix() {
        return "com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by setStatus, so it reflects the last step taken even after the
     * service has stopped; with nothing stored it returns UNKNOWN. A stored string that names no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts both as loading here and as saving in isSavingOrExpanding, so both checks
     * report true while an expansion runs.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Broadcast an error together with the current status
     */
    private void broadcastError(String whatFileName, String whatPlaylistId) {
        // Reads the status field, so callers must call setStatus with the failure first; receivers
        // tell failures apart by that extra. The file name and playlist id are added only when
        // known.
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.relademicinta.PlaylistManager.extra.STATUS", status.name());
        if (whatFileName != null) {
            intent.putExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME", whatFileName);
        }
        if (whatPlaylistId != null) {
            intent.putExtra("com.example.player.relademicinta.PlaylistManager.extra.PLAYLIST_ID", whatPlaylistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcast that the playlist was saved
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Obtain the local broadcaster
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here because the broadcast senders run later on the worker thread and need it
        // ready.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Terminate the PlaylistManager service
     */
    @Override
    public void onDestroy() {
        // If we're currently saving the playlist, let it keep going; otherwise, if we're currently
        // loading the playlist, cancel that operation
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isQueued())) {
            loader.cancelMode = Playlist.PlaylistFileHandler.CancelMode.CANCELLED;
        }
        // An expansion is stopped even during a save, because the save runs through loader, not
        // expander.
        if (expander != null && (expander.isRunning() || expander.isQueued())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Update and persist the status value
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds this instance's broadcasts; the preference copy feeds readStatus in
        // other components.
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editorSettings = sp.edit();
            if (editorSettings != null) {
                editorSettings.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the next step or
                // broadcast happens.
                editorSettings.commit();
            }
        }
    }

    /**
     * {@link IntentService#onHandleIntent} implementation
     *
     * @param intent LOAD, EXPAND or SAVE request
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName =
                    intent.getStringExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME");
            // Without this extra, files older than 86400000 ms are refused as STALE.
            final long maxAgeInMilliseconds =
                    intent.getLongExtra("com.example.player.relademicinta.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            86400000L);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxAgeInMilliseconds);
                // Cancellation wins over success: a playlist read before the CANCEL arrived is
                // dropped and currentPlaylist is left unchanged.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    Intent in = new Intent();
                    in.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    // The loaded playlist becomes current only on this path, so later EXPAND and
                    // SAVE requests work on it.
                    currentPlaylist = playlist;
                    in.putExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME", fileName);
                    in.putExtra("com.example.player.relademicinta.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcaster.sendBroadcast(in);
                } else {
                    Intent in = new Intent();
                    in.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    in.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or LOADING when the header read itself reported an error.
                    in.putExtra("com.example.player.relademicinta.PlaylistManager.extra.STATUS", status.name());
                    in.putExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(in);
                }
            }
        } else if ("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist; without a prior load or
            // setCurrentPlaylist there is nothing to expand.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            Playlist expandedPlaylist = null;
            // Resource ids of four parallel string arrays (files, titles, descriptions, track type
            // numbers); any missing extra defaults to 0.
            final int filesResId =
                    intent.getIntExtra("com.example.player.relademicinta.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId =
                    intent.getIntExtra("com.example.player.relademicinta.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descsResId =
                    intent.getIntExtra("com.example.player.relademicinta.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int typesResId =
                    intent.getIntExtra("com.example.player.relademicinta.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String fileNameAfterExpanding =
                    intent.getStringExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME");
            // An empty file name turns saving off, but a null one leaves the flag as sent, and
            // savePlaylist then fails it with ERROR_SAVING.
            final boolean saveAfterExpanding = ("".equals(fileNameAfterExpanding) ? false :
                    intent.getBooleanExtra("com.example.player.relademicinta.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            // Catches a CANCEL that arrived while this request was still queued, before any
            // resources are read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else {
                // Expand the playlist with the tracks listed in the string-array resources
                Playlist playlistIn = playlist;
                if (playlistIn != null) {
                    Resources r = getResources();
                    if (r != null) {
                        expander = new Playlist.PlaylistExpander(playlistIn.id, playlistIn.name);
                        if (expander != null) {
                            final String[] fileNames = r.getStringArray(filesResId);
                            final String[] titles = r.getStringArray(titlesResId);
                            final String[] descriptions = r.getStringArray(descsResId);
                            final String[] trackTypeNumbers = r.getStringArray(typesResId);
                            // The builder is seeded with the current playlist's id, name, author,
                            // creation time, artwork and options, and the arrays supply the
                            // tracks.
                            expander.author = playlistIn.author;
                            expander.createdAt = playlistIn.createdAt;
                            expander.artwork = playlistIn.artwork;
                            expander.options = playlistIn.options;
                            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypeNumbers).build();
                        }
                    }
                }
            }
            // Checked before the result, so an expansion cancelled mid-build is reported as
            // cancelled even if build returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // Notify the audio service
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // Broadcast a PLAYLIST_EXPANDED message
                Intent in = new Intent();
                in.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                in.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced only after AudioService has been told and before the optional save,
                // which writes expandedPlaylist itself.
                currentPlaylist = expandedPlaylist;
                in.putExtra("com.example.player.relademicinta.PlaylistManager.extra.PLAYLIST_ID",
                        expandedPlaylist.id);
                broadcaster.sendBroadcast(in);

                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, fileNameAfterExpanding);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if ("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.action.SAVE".equals(action)) {
            // Set here and again inside savePlaylist; while it holds, onDestroy leaves the file
            // handler running.
            setStatus(PlaylistStatus.SAVING);
            String fileName =
                    intent.getStringExtra("com.example.player.relademicinta.PlaylistManager.extra.FILENAME");
            // Saves whatever is current, which is null unless a load, an expansion or
            // setCurrentPlaylist supplied one, giving ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if ("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so CANCEL
     * can flag the running loader or expander at once instead of waiting behind them. stopSelf
     * then leads to onDestroy, and the CANCEL intent is still passed on to the queue, where
     * onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.example.player.relademicinta.Audioplayer_1614140056_da3a207cad.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFileHandler.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
