/*
 * Runs the same playlist-manager tests against two manager classes that act alike but differ in
 * action prefix, extra prefix and the name of the status query. Each test drives a manager by
 * calling onStartCommand on the one instance Host keeps, then waits for the broadcast that ends
 * the request; the recorder set up in the constructor collects every broadcast the manager sends.
 * The current playlist lives in static state, so the constructor clears it and each test sets it
 * before the requests that need one. Results are checked through the recorded broadcasts, the
 * status query and the saved file.
 */
package com.daldavan.thomasarya.relademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Both versions of the playlist manager, each with its own names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * The first entry of each row, the version string, names the run in reports.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> versions() {
        // Row order must match the constructor's parameters: version, class, action prefix, extra
        // prefix, status query, setter, getter, then the three busy queries.
        return List.of(
                new Object[] {"1614140056", Audioplayer_1614140056_da3a207cad_PlaylistManager.class,
                        Audioplayer_1614140056_da3a207cad_PlaylistManager.getActionPrefix(),
                        "com.example.player.relademicinta.PlaylistManager.extra.",
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1614140056_da3a207cad_PlaylistManager::readStatus,
                        (Consumer<Playlist>) Audioplayer_1614140056_da3a207cad_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1614140056_da3a207cad_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1614140056_da3a207cad_PlaylistManager::isLoadingOrExpanding,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1614140056_da3a207cad_PlaylistManager::isSavingOrExpanding,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1614140056_da3a207cad_PlaylistManager::isExpanding},
                new Object[] {"1595917614", Audioplayer_1595917614_63e8cd066c_PlaylistManager.class,
                        Audioplayer_1595917614_63e8cd066c_PlaylistManager.getActionPrefix(),
                        "com.daldavan.thomasarya.relademicinta.PlaylistManager.extra.",
                        (Function<ContextWrapper, PlaylistStatus>) Audioplayer_1595917614_63e8cd066c_PlaylistManager::getStatus,
                        (Consumer<Playlist>) Audioplayer_1595917614_63e8cd066c_PlaylistManager::setCurrentPlaylist,
                        (Supplier<Playlist>) Audioplayer_1595917614_63e8cd066c_PlaylistManager::getCurrentPlaylist,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1595917614_63e8cd066c_PlaylistManager::isLoadingOrExpanding,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1595917614_63e8cd066c_PlaylistManager::isSavingOrExpanding,
                        (Function<ContextWrapper, Boolean>) Audioplayer_1595917614_63e8cd066c_PlaylistManager::isExpanding});
    }

    private final Host host = new Host();
    private final Class<? extends Service> manager;
    private final String prefix;
    private final String extra;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Consumer<Playlist> setCurrent;
    private final Supplier<Playlist> current;
    /**
     * Kept as a list so busy can test all three in one pass.
     */
    private final List<Function<ContextWrapper, Boolean>> queries;
    private final List<Intent> got;
    private final String file;

    public PlaylistManagerTest(String version, Class<? extends Service> manager, String prefix, String extra,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setCurrent, Supplier<Playlist> current,
            Function<ContextWrapper, Boolean> loadingOrExpanding, Function<ContextWrapper, Boolean> savingOrExpanding,
            Function<ContextWrapper, Boolean> expanding) {
        this.manager = manager;
        this.prefix = prefix;
        this.extra = extra;
        this.status = status;
        this.setCurrent = setCurrent;
        this.current = current;
        queries = List.of(loadingOrExpanding, savingOrExpanding, expanding);
        // The version is part of the name, so the two rows write different files.
        file = "playlist" + version + ".dat";
        // Registered once per test instance, before any request; Host.close unregisters it in
        // tearDown.
        got = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
        // Clears a playlist an earlier test may have left in the static state.
        setCurrent.accept(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private Intent request(String action) {
        // A request's action is the prefix, then action., then the verb, for example the prefix
        // followed by action.LOAD.
        return new Intent(prefix + "action." + action);
    }

    private Intent load(long maxAge) {
        // The max age is in milliseconds; these tests show that 0 loads a saved file of any age,
        // while 5 rejects a file 20 ms old as STALE.
        return request("LOAD").putExtra(extra + "FILENAME", file).putExtra(extra + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand() {
        // Builds the tracks from four array resources and saves to the file afterwards, so a
        // successful expand ends in PLAYLIST_SAVED, after PLAYLIST_EXPANDED.
        return request("EXPAND").putExtra(extra + "FILES_RES_ID", R.array.track_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(extra + "FILENAME", file).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
    }

    /** Sends the request and waits for the broadcast that ends it. */
    private Intent run(Intent request, String ending) {
        // Cleared first, so find and has see only the broadcasts of this request.
        got.clear();
        // Calls onStartCommand directly with startId 1 instead of going through startService.
        host.service(manager).onStartCommand(request, 0, 1);
        // waitFor runs the looper, which delivers the local broadcasts into got.
        host.waitFor(() -> Host.has(got, ending));
        return Host.find(got, ending);
    }

    private PlaylistStatus status() {
        return status.apply(host.app);
    }

    /** Whether any status query says an operation is under way. */
    private boolean busy() {
        // True when any of the loading, saving or expanding queries reports work in progress.
        return queries.stream().anyMatch(q -> q.apply(host.app));
    }

    private Playlist newPlaylist() {
        Playlist playlist = new Playlist("p1", "Morning list");
        playlist.author = "Ann";
        playlist.artwork = "cover.png";
        playlist.description = "tones";
        playlist.genre = "ambient";
        return playlist;
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // Expand works on the current playlist, which here carries the fields the later load must
        // restore.
        setCurrent.accept(newPlaylist());
        assertNotNull(run(expand(), "PLAYLIST_SAVED"));
        assertTrue(Host.has(got, "PLAYLIST_EXPANDED"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(file).exists());
        Playlist expanded = current.get();
        // The expanded playlist is the very object AudioService.playlist holds.
        assertSame(expanded, AudioService.playlist);
        assertEquals(3, expanded.tracks.size());
        assertEquals("River", expanded.tracks.get(1).title);
        assertEquals("http://localhost:8765/tracks/river.wav", expanded.tracks.get(1).path);

        // Cleared so the loaded playlist can only come from the file.
        setCurrent.accept(null);
        Intent loaded = run(load(0), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(extra + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        // Once the load has ended, no query may still report an operation.
        assertFalse(busy());
        Playlist back = current.get();
        assertEquals("Morning list", back.name);
        assertEquals("Ann", back.author);
        assertEquals("cover.png", back.artwork);
        assertEquals(3, back.tracks.size());
        assertEquals("A short night tone", back.tracks.get(2).description);
        assertEquals("Night", back.tracks.get(2).title);
    }

    @Test
    public void reportsAMissingAStaleAndAnUnsavablePlaylist() throws Exception {
        // No file has been written in this test yet, so the load reports NOT_FOUND.
        Intent notLoaded = run(load(0), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // With no current playlist the expansion ends in ERROR and the status becomes
        // ERROR_EXPANDING.
        run(expand(), "ERROR");
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());

        setCurrent.accept(newPlaylist());
        // A save without a FILENAME extra fails with ERROR_SAVING.
        run(request("SAVE"), "ERROR");
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        run(request("SAVE").putExtra(extra + "FILENAME", file), "PLAYLIST_SAVED");
        // Makes the saved file older than the 5 ms max age of the next load.
        Thread.sleep(20);
        assertEquals("STALE", run(load(5), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        // Yields the status only if the load succeeded, so a missing PLAYLIST_LOADED fails the
        // comparison with FRESH.
        assertEquals(PlaylistStatus.FRESH, run(load(60000), "PLAYLIST_LOADED") != null ? status() : null);
    }

    @Test
    public void aCancelWinsOverTheLoadAndTheExpansion() {
        Playlist playlist = newPlaylist();
        setCurrent.accept(playlist);
        run(request("SAVE").putExtra(extra + "FILENAME", file), "PLAYLIST_SAVED");
        // CANCEL is sent without waiting for any broadcast, and the load that follows ends in
        // ERROR with CANCELLED_LOADING.
        host.service(manager).onStartCommand(request("CANCEL"), 0, 1);
        run(load(0), "ERROR");
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        // the ERROR tells of the cancel
        run(expand(), "ERROR");
        // got.get(0) is the first broadcast of the expand request, since run cleared the list.
        assertEquals("CANCELLED_EXPANDING", got.get(0).getStringExtra(extra + "STATUS"));
        assertFalse(Host.has(got, "PLAYLIST_EXPANDED"));
        // The cancelled expansion leaves the current playlist as it was.
        assertEquals(playlist, current.get());
    }
}
