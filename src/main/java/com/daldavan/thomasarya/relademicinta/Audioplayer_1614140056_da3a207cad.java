/*
 * Shows the current playlist in a two-column list and plays or describes its tracks. onCreate
 * listens for the playlist manager's broadcasts, asks it to load PLAYLIST_FILE and binds
 * AudioCacheService; a missing file leads to expandSamples, and a loaded or expanded playlist is
 * copied into tracks. A tap goes through TrackLoader and then starts AudioService with the
 * result's path. A long press shows dialog 3, arms a timeout and ends in dialog 2 or a toast. The
 * info fields carry values from the nested helpers into buildInfoText and onCreateDialog.
 */
package com.daldavan.thomasarya.relademicinta;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the current playlist's tracks in a grid; a tap plays a track, a long press
 * shows its info.
 */
public class Audioplayer_1614140056_da3a207cad extends Activity {

    static final String PLAYLIST_FILE = "playlist.dat";
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String EXTRA = "com.example.player.relademicinta.PlaylistManager.extra.";
    /**
     * How long dialog 3 may stay up before TrackInfoFailedTask replaces it with a toast.
     */
    private static final long INFO_TIMEOUT_MILLIS = 10000;

    /**
     * Package-private so the static nested listeners can write them; failedTrackPath wins over
     * playingTitle in showStatus.
     */
    String failedTrackPath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * Gates onCreateDialog for id 2, so the info dialog is built only once its text is ready.
     */
    boolean infoLoaded;

    private String infoText = "";
    private String playingTitle;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending timeout, kept so a result arriving in time can remove it.
     */
    private Runnable infoTimeout;
    /**
     * Null until the service connects and after it disconnects; localFile checks for that.
     */
    private AudioCacheApi cache;
    private TextView status;
    private final List<AudioItem> tracks = new ArrayList<AudioItem>();
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end in showTracks, so the sample tracks
            // appear once expansion finishes.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                expandSamples();
            } else {
                showTracks();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
            // CACHE_FILE is made the cache's current file on every connection, including
            // reconnects.
            cache.setCurrentFile(CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        status = findViewById(R.id.status);
        RecyclerView grid = findViewById(R.id.tracks);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        grid.setAdapter(adapter);
        String prefix = Audioplayer_1614140056_da3a207cad_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load request is sent, so the reply cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audioplayer_1614140056_da3a207cad_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
        // BIND_AUTO_CREATE creates the cache service if needed; the binding lasts until onDestroy
        // unbinds.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        // Drops the pending timeout and any posted info task so they cannot touch a finished
        // activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * No playlist file yet: an empty playlist is made current and expanded with the app's sample
     * tracks, then saved.
     */
    private void expandSamples() {
        Audioplayer_1614140056_da3a207cad_PlaylistManager.setCurrentPlaylist(
                new Playlist("samples", getString(R.string.app_name)));
        Intent expand = new Intent(this, Audioplayer_1614140056_da3a207cad_PlaylistManager.class);
        expand.setAction(Audioplayer_1614140056_da3a207cad_PlaylistManager.getActionPrefix() + "action.EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        // The expanded playlist is to be saved under PLAYLIST_FILE, the same name onCreate loads.
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks() {
        Playlist playlist = Audioplayer_1614140056_da3a207cad_PlaylistManager.getCurrentPlaylist();
        // The list is rebuilt from scratch each time; a null current playlist leaves it empty.
        tracks.clear();
        if (playlist != null) {
            tracks.addAll(playlist.tracks);
        }
        adapter.notifyDataSetChanged();
    }

    private void showStatus() {
        // With neither a failure nor a playing title set, the status text is left as it is.
        if (failedTrackPath != null) {
            status.setText(getString(R.string.status_failed, failedTrackPath));
        } else if (playingTitle != null) {
            status.setText(getString(R.string.status_playing, playingTitle));
        }
    }

    private void play(AudioItem item) {
        // showStatus is handed to the loader as a callback, and PlayOnLoadListener carries the
        // tapped item through to playTrack.
        new TrackLoader(this, cache, this::showStatus).load(item, new PlayOnLoadListener(this, item));
    }

    private void playTrack(AudioItem item, TrackResult result) {
        // Clears an earlier failure so the next showStatus reports this track.
        failedTrackPath = null;
        playingTitle = item.title;
        startService(new Intent(this, AudioService.class)
                .putExtra(AudioService.EXTRA_PATH, result.path)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    /**
     * The file of a track on the device, or null while a remote track is not downloaded.
     */
    private String localFile(String path) {
        if (!TrackLoader.isRemote(path)) {
            return path;
        }
        // A remote track counts as local only when the cache is bound, marks it downloaded and its
        // file still exists; a downloaded item whose file was removed yields null.
        String file = (cache != null && cache.isItemDownloaded(path) ? cache.getItemPath(path) : null);
        return (file != null && new File(file).exists() ? file : null);
    }

    private void showTrackInfo(AudioItem item) {
        infoLoaded = false;
        showDialog(3);
        // Also kept in a final local so the error callback below runs this same task even if
        // infoTimeout has since been replaced.
        final Runnable timeout = new TrackInfoFailedTask(this);
        infoTimeout = timeout;
        handler.postDelayed(timeout, INFO_TIMEOUT_MILLIS);
        String file = localFile(item.path);
        if (file == null) {
            // Remote tracks get no tag read; posting makes the task run after this method returns,
            // on a later pass of the main loop.
            handler.post(new ShowRemoteTrackInfoTask(this, item));
        } else {
            // On a read error the timeout is removed and run at once, so the toast appears
            // immediately rather than after ten seconds.
            TrackInfo.read(file, new ShowTrackInfoListener(this, item), () -> {
                cancelInfoTimeout();
                timeout.run();
            });
        }
    }

    private void cancelInfoTimeout() {
        // Removes only the most recently armed timeout.
        handler.removeCallbacks(infoTimeout);
    }

    private static String text(String s) {
        // Keeps null fields from appearing as text in the formatted info string.
        return (s == null ? "" : s);
    }

    private void buildInfoText() {
        infoText = getString(R.string.track_info, text(infoTitle), text(infoArtist), text(infoAlbum),
                text(infoYear), text(infoComment), text(infoPath));
    }

    /**
     * Managed dialogs are built once per id and then reused; removing dialog 2 makes the next
     * showDialog(2) call onCreateDialog again with the current infoText.
     */
    private void dropInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
        }
        // Without loaded info the id falls through to super, which creates no dialog.
        if (id == 2 && infoLoaded) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Holds the activity explicitly and carries the tapped item to playTrack once the loader
     * reports a result.
     */
    static final class PlayOnLoadListener implements TrackLoader.LoadListener {
        final AudioItem item;
        final Audioplayer_1614140056_da3a207cad outer;
        PlayOnLoadListener(Audioplayer_1614140056_da3a207cad outer, AudioItem audioitem) {
            this.outer = outer;
            item = audioitem;
        }
        @Override
        public final void onLoaded(final TrackResult result) {
            // Hands the loaded result to the outer class together with the item this listener was
            // created for.
            outer.playTrack(item, result);
        }
        @Override
        public final void onStatus(final String path, final int resCode) {
            // Only codes -3 and -1 record the path. Every other code is ignored.
            if ((resCode == -3) || (resCode == -1)) {
                outer.failedTrackPath = path;
            }
        }
    }

    /**
     * Receives tags read from a local file, ends the wait and shows the info dialog.
     */
    static final class ShowTrackInfoListener implements TrackInfoListener {
        final AudioItem item;
        final Audioplayer_1614140056_da3a207cad outer;

        ShowTrackInfoListener(final Audioplayer_1614140056_da3a207cad outer, final AudioItem audioitem) {
            this.outer = outer;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed before dialog 2 is shown with the new values.
            outer.removeDialog(3);
            outer.cancelInfoTimeout();
            outer.infoTitle = item.title;
            // A null info gives empty strings rather than nulls. The comment field is always cleared.
            if (info != null) {
                outer.infoArtist = info.artist;
                outer.infoAlbum = info.album;
                outer.infoYear = info.year;
            } else {
                outer.infoArtist = "";
                outer.infoAlbum = "";
                outer.infoYear = "";
            }
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.buildInfoText();
            outer.infoLoaded = true;
            outer.dropInfoDialog();
            outer.showDialog(2);
        }
    }

    /**
     * Same ending as ShowTrackInfoListener, but only the title and path are filled in.
     */
    static final class ShowRemoteTrackInfoTask implements Runnable {
        final AudioItem item;
        final Audioplayer_1614140056_da3a207cad outer;

        ShowRemoteTrackInfoTask(Audioplayer_1614140056_da3a207cad outer, AudioItem audioitem) {
            this.outer = outer;
            item = audioitem;
        }
        @Override
        public final void run() {
            outer.removeDialog(3);
            outer.cancelInfoTimeout();
            outer.dropInfoDialog();
            outer.infoTitle = item.title;
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
            outer.infoComment = "";
            outer.infoPath = item.path;
            outer.buildInfoText();
            outer.infoLoaded = true;
            outer.showDialog(2);
        }
    }

    /**
     * Runs when INFO_TIMEOUT_MILLIS passes, or at once on a read error.
     */
    static final class TrackInfoFailedTask implements Runnable {
        final Audioplayer_1614140056_da3a207cad outer;
        TrackInfoFailedTask(Audioplayer_1614140056_da3a207cad outer) {
            this.outer = outer;
        }
        @Override
        public final void run() {
            outer.removeDialog(3);
            // Dialog 3 is closed first, so only the message remains.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View view) {
            super(view);
        }
    }

    /**
     * An inner class, so it can read tracks and call play and showTrackInfo.
     */
    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, so a recycled view always acts on the item now at
            // its position.
            holder.itemView.setOnClickListener(v -> play(item));
            holder.itemView.setOnLongClickListener(v -> {
                // Returning true consumes the long press so no click follows it.
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
