/*
 * Robolectric tests of the player screen that drive the app as a user would: tapping a tile of the
 * track grid, long-pressing it for track info, and reading the status text through AppRunner.
 * setUp starts Host's HTTP server on port 8765 before the activity, and tearDown stops it and
 * calls host.close before destroying the activity. Each test then uses host.waitFor, which starts
 * queued services and runs the looper, until the screen or a service reaches the expected state.
 */
package com.daldavan.thomasarya.relademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * The first sample track's address on the local server; the cache service is asked about its
     * item by this same string.
     */
    private static final String MORNING = "http://localhost:8765/tracks/morning.wav";

    private final Host host = new Host();
    private HttpServer server;
    private ActivityController<Audioplayer_1614140056_da3a207cad> controller;
    private Audioplayer_1614140056_da3a207cad activity;

    @Before
    public void setUp() throws Exception {
        server = host.serve(8765);
        controller = AppRunner.start(host);
        activity = controller.get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        host.close();
        controller.destroy();
    }

    private void tap(int track) {
        AppRunner.grid(activity).getChildAt(track).performClick();
    }

    private String info(int track) {
        AppRunner.grid(activity).getChildAt(track).performLongClick();
        // infoLoaded turns true once the activity has the track info; only then is the latest
        // dialog the info dialog.
        host.waitFor(() -> activity.infoLoaded);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void firstStartShowsTheSampleTracksAndSavesThemForTheNext() {
        assertEquals("status: \ntracks: [Morning] [River] [Night]", AppRunner.screen(activity));
        // Waits for the playlist file and SAVED status before destroying the activity, so the next
        // start finds a saved list.
        host.waitFor(() -> activity.getFileStreamPath(Audioplayer_1614140056_da3a207cad.PLAYLIST_FILE).exists()
                && Audioplayer_1614140056_da3a207cad_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
        controller.destroy();
        String prefix = Audioplayer_1614140056_da3a207cad_PlaylistManager.getActionPrefix() + "broadcast.";
        // Recording starts before the second start, so the load broadcasts it sends are caught.
        List<Intent> got = host.record(prefix + "PLAYLIST_LOADED", prefix + "PLAYLIST_NOT_LOADED");
        controller = AppRunner.start(host);
        activity = controller.get();
        assertTrue(Host.has(got, "PLAYLIST_LOADED"));
        assertFalse(Host.has(got, "PLAYLIST_NOT_LOADED"));
        assertEquals("status: \ntracks: [Morning] [River] [Night]", AppRunner.screen(activity));
    }

    @Test
    public void aTapDownloadsTheTrackThroughTheCacheAndPlaysIt() {
        tap(0);
        host.waitFor(() -> AppRunner.status(activity).equals("Playing: Morning"));
        // The track counts as downloaded once playback has begun, showing it came through the
        // cache service.
        assertTrue(host.service(AudioCacheService.class).isItemDownloaded(MORNING));
        // Waits for the app to create AudioService; calling host.service first would create the
        // instance itself.
        host.waitFor(() -> host.services.containsKey(AudioService.class));
        AudioService player = host.service(AudioService.class);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.player).getState());
        // android.title is the notification's title extra.
        assertEquals("Audio Player", shadowOf(player).getLastForegroundNotification().extras.getString("android.title"));
    }

    @Test
    public void aTapOnATrackThatAnswers404ShowsItFailed() {
        // The third tile's track answers 404, so its download fails and no player may start.
        host.missing.add("/tracks/night.wav");
        tap(2);
        host.waitFor(() -> AppRunner.status(activity).equals("Failed: http://localhost:8765/tracks/night.wav"));
        assertFalse(host.services.containsKey(AudioService.class));
    }

    @Test
    public void aLongPressShowsTheTrackInfo() {
        tap(0);
        host.waitFor(() -> AppRunner.status(activity).startsWith("Playing"));
        String file = host.service(AudioCacheService.class).getItemPath(MORNING);
        // The shadow retriever returns metadata registered for the cached file's path, so the info
        // dialog shows these values.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann Lee");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        assertEquals("Morning\nArtist: Ann Lee\nAlbum: Tones\nYear: 2020\n\n" + MORNING, info(0));

        // not downloaded yet: title and path only
        assertEquals("River\nArtist: \nAlbum: \nYear: \n\nhttp://localhost:8765/tracks/river.wav", info(1));

        // Registers an exception for that file, so reading its info fails and the activity shows a
        // toast instead of the dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        // Long-clicks directly instead of using info, which would wait for an infoLoaded that
        // stays false here.
        AppRunner.grid(activity).getChildAt(0).performLongClick();
        host.waitFor(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.infoLoaded);
    }
}
