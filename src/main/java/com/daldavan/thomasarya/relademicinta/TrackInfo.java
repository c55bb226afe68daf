/*
 * Holds the artist, album and year tags of a track's file, and reads them on a background thread.
 * read hands its result back through a handler on the main looper, so TrackInfoListener and
 * onError always run on the main thread.
 */
package com.daldavan.thomasarya.relademicinta;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The tags of a track's file.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    public TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the file's tags off the main thread. The listener gets them on the main thread, or
     * null when the file has none; onError runs there instead when the file can't be read.
     */
    static void read(final String path, final TrackInfoListener listener, final Runnable onError) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // setDataSource throws a runtime exception for a path it can't open, which the
                // catch turns into onError.
                retriever.setDataSource(path);
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Any one tag present yields a TrackInfo whose other fields may be null; only when
                // all three are missing is the result null.
                final TrackInfo info = (artist == null && album == null && year == null)
                        ? null : new TrackInfo(artist, album, year);
                main.post(() -> listener.onTrackInfo(info));
            } catch (RuntimeException e) {
                main.post(onError);
            } finally {
                try {
                    // Released on every path, whether the read succeeded or failed.
                    retriever.release();
                } catch (IOException e) {
                    // nothing more to free
                }
            }
        }, "TrackInfo").start();
    }
}
