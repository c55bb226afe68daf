/*
 * Holds a playlist's header fields and tracks, plus two operations that produce or persist a
 * playlist; both track queued and running state through Operation. PlaylistFileHandler writes a
 * playlist to an app-private file with write. It reads one back with readHeader, then readPlaylist
 * on the same handler, and the two calls share the open stream. PlaylistExpander collects header
 * fields and tracks from parallel arrays and hands the result out through build. Both operations
 * can be cancelled from another thread, which is why their flags are volatile.
 */
package com.daldavan.thomasarya.relademicinta;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks.
 */
public class Playlist {

    private static final String FORMAT = "Playlist 1";

    public String id;
    public String name;
    public String author;
    public long createdAt;
    public String artwork;
    public String options;
    public String description;
    public String genre;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private static String text(String s) {
        // writeUTF throws on null, so absent fields are stored as empty strings and read back as
        // "" rather than null.
        return (s == null ? "" : s);
    }

    /**
     * Queued from its creation until it starts, then running until it ends.
     */
    private abstract static class Operation {
        private volatile boolean queued = true;
        private volatile boolean running;

        /**
         * Any call, even setRunning(false), ends the queued state for good, so an operation that
         * has finished reports neither queued nor running.
         */
        void setRunning(boolean running) {
            queued = false;
            this.running = running;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isQueued() {
            return queued;
        }
    }

    /**
     * Reads or writes a playlist app file: a header with the time it was written, then the
     * playlist. A read goes readHeader, then readPlaylist; a cancel stops it between tracks.
     */
    public static class PlaylistFileHandler extends Operation {

        public enum CancelMode { NONE, CANCELLED }

        /**
         * Checked only by readPlaylist, between tracks; write and readHeader never look at it.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /** When the file was written, set by readHeader. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Opened by readHeader and left open for readPlaylist, which closes it.
         */
        private DataInputStream in;
        private boolean error;

        public PlaylistFileHandler() {
            this(null);
        }

        public PlaylistFileHandler(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Opens the file and reads its header; a missing file is a FileNotFoundException, a
         * header it can't read sets hasError.
         */
        public void readHeader(Context context, String fileName) throws IOException {
            setRunning(true);
            try {
                in = new DataInputStream(context.openFileInput(fileName));
                // A wrong format string marks an error but the timestamp is still read; either way
                // an error leaves the handler closed and not running.
                error = !FORMAT.equals(in.readUTF());
                timestamp = in.readLong();
            } catch (IOException e) {
                // in is still null only when openFileInput failed. So a missing file is rethrown
                // after clearing running, while a failure after opening becomes hasError.
                if (in == null) {
                    setRunning(false);
                    throw e;
                }
                error = true;
            }
            if (error) {
                close();
            }
        }

        /**
         * Reads the playlist after readHeader; null once cancelled.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                // Java evaluates arguments left to right, so the id is read before the name, in
                // the order write stores them.
                Playlist p = new Playlist(in.readUTF(), in.readUTF());
                p.author = in.readUTF();
                p.createdAt = in.readLong();
                p.artwork = in.readUTF();
                p.options = in.readUTF();
                p.description = in.readUTF();
                p.genre = in.readUTF();
                // This is the count stored by write; with a count of 0 the tracks list stays
                // empty.
                for (int n = in.readInt(); n > 0; n--) {
                    if (isCancelled()) {
                        // A cancel discards the tracks read so far and yields null, and the
                        // finally still closes the stream.
                        return null;
                    }
                    p.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                return p;
            } finally {
                close();
            }
        }

        private void close() throws IOException {
            setRunning(false);
            in.close();
        }

        public void write(Context context, String fileName) throws IOException {
            setRunning(true);
            try (DataOutputStream out = new DataOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
                out.writeUTF(FORMAT);
                // The header timestamp is the time of writing, not createdAt; readHeader exposes
                // it as timestamp.
                out.writeLong(System.currentTimeMillis());
                out.writeUTF(text(playlist.id));
                out.writeUTF(text(playlist.name));
                out.writeUTF(text(playlist.author));
                out.writeLong(playlist.createdAt);
                out.writeUTF(text(playlist.artwork));
                out.writeUTF(text(playlist.options));
                out.writeUTF(text(playlist.description));
                out.writeUTF(text(playlist.genre));
                out.writeInt(playlist.tracks.size());
                for (AudioItem track : playlist.tracks) {
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.path));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.type));
                }
            } finally {
                // Running is cleared even when the write throws.
                setRunning(false);
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean hasError() {
            return error;
        }
    }

    /**
     * Builds a playlist with the given header fields from arrays of track files, titles,
     * descriptions and types; a cancel stops addTracks.
     */
    public static class PlaylistExpander extends Operation {

        public String author;
        public long createdAt;
        public String artwork;
        public String options;
        public String description;
        public String genre;
        private final Playlist playlist;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setRunning(true);
            // cancelled is checked before each track, so a cancel keeps the tracks added so far.
            // titles, descriptions and types must each hold at least files.length entries.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            setRunning(false);
            return this;
        }

        /**
         * Copies the header fields as they are at call time into the same Playlist on every call,
         * so later field changes need another build.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.createdAt = createdAt;
            playlist.artwork = artwork;
            playlist.options = options;
            playlist.description = description;
            playlist.genre = genre;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }
    }
}
