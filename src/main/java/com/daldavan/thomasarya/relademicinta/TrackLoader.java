/*
 * Resolves an AudioItem's path to a playable file, reports one outcome to a LoadListener, then
 * runs whenDone. Local paths are checked at once. For a remote path it registers a receiver for
 * the audio cache's broadcasts and asks the cache to download. It finishes when a matching
 * broadcast arrives or when the request is refused.
 */
package com.daldavan.thomasarya.relademicinta;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Makes a track ready to play: a file on the device at once, a remote one through the audio
 * cache, which downloads it or finds it already there.
 */
public class TrackLoader {

    interface LoadListener {
        void onLoaded(TrackResult result);

        /** A load that ended without a file: NOT_FOUND, CANCELLED or DOWNLOAD_FAILED. */
        void onStatus(String path, int resCode);
    }

    static final int NOT_FOUND = -1;
    static final int CANCELLED = -2;
    static final int DOWNLOAD_FAILED = -3;

    private final Context context;
    private final AudioCacheApi cache;
    private final Runnable whenDone;

    /**
     * whenDone runs after the listener has heard the outcome.
     */
    TrackLoader(Context context, AudioCacheApi cache, Runnable whenDone) {
        this.context = context;
        this.cache = cache;
        this.whenDone = whenDone;
    }

    static boolean isRemote(String path) {
        return path.startsWith("http://") || path.startsWith("https://");
    }

    private void loadFile(String path, String file, LoadListener listener) {
        // A path reported by the cache must still exist now, so a cache entry whose file is gone
        // yields NOT_FOUND.
        if (file != null && new File(file).exists()) {
            listener.onLoaded(new TrackResult(file));
        } else {
            listener.onStatus(path, NOT_FOUND);
        }
        whenDone.run();
    }

    void load(AudioItem item, final LoadListener listener) {
        final String path = item.path;
        if (!isRemote(path)) {
            loadFile(path, path, listener);
            return;
        }
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // Status changes are matched by the FILE extra, and only ERROR or CANCELLED end
                // the load; other statuses leave the receiver waiting.
                if (intent.getAction().endsWith("STATUS_CHANGE")) {
                    String status = intent.getStringExtra("com.example.audioapp.extra.STATUS");
                    if (path.equals(intent.getStringExtra("com.example.audioapp.extra.FILE"))
                            && ("ERROR".equals(status) || "CANCELLED".equals(status))) {
                        broadcasts.unregisterReceiver(this);
                        listener.onStatus(path, "ERROR".equals(status) ? DOWNLOAD_FAILED : CANCELLED);
                        whenDone.run();
                    }
                } else if (path.equals(intent.getStringExtra("com.example.audioapp.extra.FROM_URI"))) {
                    // Unregistering before reporting keeps a later broadcast for the same URI from
                    // reporting this load twice.
                    broadcasts.unregisterReceiver(this);
                    loadFile(path, intent.getStringExtra("com.example.audioapp.extra.TO_PATH"), listener);
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before download is called, so a DOWNLOADED or ALREADY_IN_CACHE broadcast for
        // this path can't be missed.
        broadcasts.registerReceiver(receiver, filter);
        // A null cache or a refused download ends the load with DOWNLOAD_FAILED at once, and the
        // receiver is removed so it can't report later.
        if (cache == null || !cache.download(path)) {
            broadcasts.unregisterReceiver(receiver);
            listener.onStatus(path, DOWNLOAD_FAILED);
            whenDone.run();
        }
    }
}
