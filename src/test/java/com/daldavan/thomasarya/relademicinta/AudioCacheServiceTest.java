/*
 * Exercises the audio cache service in Robolectric against a local HTTP server run by Host,
 * checking the broadcasts Host records. setUp gives each test a fresh cache file and a service
 * bound in process. It then waits out the ERROR a new file causes, so each test starts with an
 * empty broadcast list. Requests reach the service either through AudioCacheApi calls or through
 * command, which hands action intents to onStartCommand. The last test drives AudioCacheMap
 * directly to check its least-recently-used eviction.
 */
package com.daldavan.thomasarya.relademicinta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.daldavan.thomasarya.relademicinta.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String A = "com.example.audioapp.AudioCache.";
    /**
     * Static so it keeps counting across the instances JUnit creates per test, giving each test
     * its own cache file name.
     */
    private static int fileNumber;

    private final Host host = new Host();
    private HttpServer server;
    private String base;
    private String file;
    private AudioCacheApi cache;
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        server = host.serve(0);
        base = "http://localhost:" + server.getAddress().getPort() + "/";
        file = "cache" + (++fileNumber) + ".dat";
        // Recording starts before the service exists, so the broadcasts sent while it opens its
        // first file are caught.
        got = host.record(A + "broadcast.DOWNLOADING", A + "broadcast.DOWNLOADED", A + "broadcast.ALREADY_IN_CACHE",
                A + "broadcast.ERROR", A + "broadcast.DELETED", A + "broadcast.SAVED", A + "broadcast.LOADED",
                A + "broadcast.STATUS_CHANGE", "com.example.audioapp.FileDownloader.broadcast.PROGRESS");
        AudioCacheService service = host.service(AudioCacheService.class);
        cache = (AudioCacheApi) ((ServiceBinder<?>) service.onBind(new Intent())).getService();
        cache.setCurrentFile(file);
        host.waitFor(() -> Host.has(got, "ERROR")); // a new cache file is not found
        // After this clear, each test's broadcast checks see only what its own actions caused.
        got.clear();
    }

    @After
    public void tearDown() {
        host.close();
        server.stop(0);
    }

    private void command(String action, String extra, Object value) {
        Intent in = new Intent(A + "action." + action);
        // Boolean values go in as boolean extras; anything else is cast to String, so other types
        // fail with ClassCastException.
        if (value instanceof Boolean) {
            in.putExtra(extra, (Boolean) value);
        } else {
            in.putExtra(extra, (String) value);
        }
        // Called directly with start id 1, without going through startService.
        host.service(AudioCacheService.class).onStartCommand(in, 0, 1);
    }

    private void downloadNow(String uri) {
        assertTrue(cache.download(uri));
        // Both the item status and the broadcast must be seen, since they are separate signals.
        host.waitFor(() -> cache.getItem(uri).status == ItemStatus.DOWNLOADED && Host.has(got, "DOWNLOADED"));
    }

    /** A call that started no download leaves no "Downloading" notification and no foreground state. */
    private void assertNotDownloading() {
        assertNull(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification));
        assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void downloadsTracksIntoTheCacheAndAnswersAlreadyInCacheAfter() {
        String one = base + "slow-one.wav";
        command("DOWNLOAD", "com.example.audioapp.extra.FROM_URI", one);
        // The slow file's response is held until host.slow is counted down, so the download is
        // still running when the notification is checked.
        host.waitFor(() -> Host.has(got, "PROGRESS"));
        Notification n = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        // The notification's maximum equals the 40000-byte length of the served file.
        assertEquals(40000, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        host.slow.countDown();
        downloadNow(base + "two.wav?x=1");
        host.waitFor(() -> cache.isItemDownloaded(one));
        File f1 = new File(cache.getItemPath(one));
        File f2 = new File(cache.getItemPath(base + "two.wav?x=1"));
        assertEquals(40000, f1.length());
        assertEquals(40000, f2.length());
        assertNotEquals(f1, f2);
        assertEquals(new File(cache.getCacheDirectory()), f1.getParentFile());
        List<String> statuses = new ArrayList<>();
        for (Intent i : got) {
            if (i.getAction().endsWith("STATUS_CHANGE") && one.equals(i.getStringExtra("com.example.audioapp.extra.FILE"))) {
                statuses.add(i.getStringExtra("com.example.audioapp.extra.STATUS"));
            }
        }
        // The item's STATUS_CHANGE broadcasts arrive in this order, each exactly once.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);

        got.clear();
        assertTrue(cache.download(one));
        // A second request for a downloaded URI is answered with ALREADY_IN_CACHE and the same
        // TO_PATH, and starts no download.
        host.waitFor(() -> Host.has(got, "ALREADY_IN_CACHE"));
        assertEquals(f1.getPath(), Host.find(got, "ALREADY_IN_CACHE").getStringExtra("com.example.audioapp.extra.TO_PATH"));
        assertNotDownloading();
    }

    @Test
    public void refusesWhatIsNotAudioAndWithoutNetwork() {
        host.missing.add("/missing.wav");
        // An HTML page and a path the server answers as missing both end in ERROR with no file
        // left behind.
        for (String uri : new String[] {base + "page.html", base + "missing.wav"}) {
            assertTrue(cache.download(uri));
            host.waitFor(() -> cache.getItem(uri).status == ItemStatus.ERROR);
            assertFalse(cache.isItemDownloaded(uri));
            assertFalse(new File(cache.getItemPath(uri)).exists());
        }
        assertTrue(Host.has(got, "ERROR"));
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, NetworkChecker.canDownload is false, so download refuses at once
        // and the URI is not even added to the cache.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(cache.download(base + "three.wav"));
        assertFalse(cache.isItemCached(base + "three.wav"));
        assertNotDownloading();
    }

    @Test
    public void cancelsARunningDownloadAndDeletesACachedFile() {
        String slow = base + "slow.wav";
        assertTrue(cache.download(slow));
        // The cancel comes before host.startRequested and before the held response is released,
        // and the item then ends CANCELLED with no file.
        cache.cancelDownload(slow);
        host.startRequested();
        host.slow.countDown();
        host.waitFor(() -> cache.getItem(slow).status == ItemStatus.CANCELLED);
        assertFalse(new File(cache.getItemPath(slow)).exists());

        String one = base + "one.wav";
        downloadNow(one);
        File f = new File(cache.getItemPath(one));
        // DELETE removes both the file and the downloaded mark.
        command("DELETE", "com.example.audioapp.extra.FROM_URI", one);
        host.waitFor(() -> Host.has(got, "DELETED"));
        assertFalse(f.exists());
        assertFalse(cache.isItemDownloaded(one));
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() {
        String one = base + "one.wav";
        downloadNow(one);
        command("SAVE_CACHE", "com.example.audioapp.extra.FILENAME", file);
        host.waitFor(() -> Host.has(got, "SAVED"));
        assertTrue(host.app.getFileStreamPath(file).exists());

        // the other file is new; the first is saved under its own name and comes back
        cache.setCurrentFile("other" + file);
        host.waitFor(() -> Host.has(got, "ERROR"));
        assertFalse(cache.isItemCached(one));
        cache.setCurrentFile(file);
        // Checked at once with no wait for a load, after switching back to the first file.
        assertTrue(cache.isItemDownloaded(one));

        // a new process: the service starts without the registered map and loads the file
        List<Intent> saver = host.record("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
        // onDestroy may start a saver service; saving records whether it did, so the wait expects
        // a SAVED broadcast only in that case.
        host.service(AudioCacheService.class).onDestroy();
        boolean saving = shadowOf(host.app).peekNextStartedService() != null;
        host.waitFor(() -> !saving || !saver.isEmpty());
        // Clearing the registered map for the file and dropping the old instance makes the next
        // service read the file from disk.
        AudioCacheService.registerCacheMap(file, null);
        host.services.clear();
        AudioCacheService restarted = host.service(AudioCacheService.class);
        restarted.setCurrentFile(file);
        host.waitFor(() -> Host.has(got, "LOADED"));
        assertTrue(restarted.isItemDownloaded(one));
        assertEquals(ItemStatus.DOWNLOADED, restarted.getItem(one).status);
    }

    @Test
    public void reportsAMissingOrBadCacheFile() throws Exception {
        // A missing file and a file with bad content both report ERROR, and the bad one never
        // reports LOADED.
        command("LOAD_CACHE", "com.example.audioapp.extra.FILENAME", "missing" + file);
        host.waitFor(() -> Host.has(got, "ERROR"));
        got.clear();
        try (FileOutputStream out = host.app.openFileOutput("bad" + file, Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        command("LOAD_CACHE", "com.example.audioapp.extra.FILENAME", "bad" + file);
        host.waitFor(() -> Host.has(got, "ERROR"));
        assertFalse(Host.has(got, "LOADED"));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        // The first argument is the item limit, as the eviction test shows.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemFilename("http://elsewhere/x.wav", "x.wav");
        other.setItemDownloaded("http://elsewhere/x.wav", true);
        // Puts the map in an app file, which startMergeAndDelete reads, merges into the current
        // map and removes.
        AudioCacheSaver.writeMap(host.app, "merge" + file, other);
        cache.startMergeAndDelete("merge" + file);
        host.waitFor(() -> Host.has(got, "LOADED") && !host.app.getFileStreamPath("merge" + file).exists());
        assertTrue(cache.isItemDownloaded("http://elsewhere/x.wav"));
        // The merge also leaves a true flag in the service's preferences under "notfound_" plus
        // the merged file's name.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
                .getBoolean("notfound_merge" + file, false));
    }

    @Test
    public void recordsADownloadForACacheFileThatIsNoLongerCurrent() throws Exception {
        String slow = base + "slow.wav";
        assertTrue(cache.download(slow));
        host.startRequested();
        // The current file changes while the slow download is held, so the finished download must
        // be recorded in the earlier file.
        cache.setCurrentFile("next" + file);
        host.slow.countDown();
        host.waitFor(() -> Host.has(got, "DOWNLOADED") && Host.has(got, "SAVED"));
        assertFalse(cache.isItemCached(slow));
        try (java.io.FileInputStream in = host.app.openFileInput(file)) {
            // Reads the earlier file as saved on disk, with the same limit of 10 items.
            AudioCacheMap saved = AudioCacheMap.read(in, 10);
            assertTrue(saved.isItemDownloaded(slow));
            assertTrue(new File(saved.getItemPath(slow)).exists());
        }
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The map holds at most 2 items, and the listener records each evicted key with its ok
        // flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> deleted.add(key + " " + ok));
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"a", "b"}) {
            // Each key gets a real empty file, so eviction has a file to delete.
            map.setItemFilename(key, map.makeNewFileName("http://h/" + key + ".wav"));
            new FileOutputStream(map.getItemPath(key)).close();
        }
        File a = new File(map.getItemPath("a"));
        File b = new File(map.getItemPath("b"));
        // Reading a marks it as used, leaving b the least recently used.
        map.getItem("a"); // a is now used more recently than b
        // A third key exceeds the limit of 2, so b is evicted: its file is deleted and the
        // listener reports "b true".
        map.setItemStatus("c", ItemStatus.QUEUED);
        assertEquals(List.of("b true"), deleted);
        assertFalse(b.exists());
        assertTrue(a.exists());
        // a's file is removed by hand because the map directory outlives the test.
        a.delete();
    }
}
