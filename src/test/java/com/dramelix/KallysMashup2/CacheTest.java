/*
 * Runs the offline cache of remote tracks end to end. Each test opens the audio screen through
 * AudioScreenHarness, picks entries from the context menu of playlist row 2, whose actions apply
 * to REMOTE, and then polls with waitFor. waitFor runs every recorded service start on a single
 * instance per service class until the condition holds. Results are read from the bound
 * AudioCacheService (status, cached flag, file path), from the files on disk, and from the shared
 * cache file read back with AudioCacheLoader. The static registry of cache maps is cleared before
 * and after each test, so no map carries over into the next test.
 */
package com.dramelix.KallysMashup2;

import static com.dramelix.KallysMashup2.AudioScreenHarness.item;
import static com.dramelix.KallysMashup2.AudioScreenHarness.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The offline cache of remote tracks, through the audio screen's context menu, AudioCacheService
 * and its loader, saver and downloader services, against the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The remote track behind row 2. It is served by RadioServer, which setUp starts before every
     * test.
     */
    private static final String REMOTE = "http://localhost:8765/remote.mp3";
    /**
     * Shared cache file in the app's files directory. The cache is saved here once a download
     * finishes.
     */
    private static final String SHARED = "audio_cache.dat";
    /**
     * Per-screen cache file. start() waits until the service reports it as not found, and one test
     * seeds it to check that it is merged into the shared file and then deleted.
     */
    private static final String PER_SCREEN = "Audio527207_cache.dat";

    private Application app;
    private AudioScreenHarness screen;
    private AudioService audio;
    private AudioCacheService cache;
    private Audio527207 activity;

    @Before
    public void setUp() {
        RadioServer.start();
        // External storage is reported as mounted before the harness creates the services.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the registry of cache maps is static: drop what earlier tests left
        AudioCacheService.putCacheMap(SHARED, null);
        AudioCacheService.putCacheMap(PER_SCREEN, null);
        // Created only after the maps are cleared, because the constructor creates and binds the
        // audio and cache services at once.
        screen = new AudioScreenHarness();
        app = screen.app;
        audio = screen.audio;
        cache = screen.cache;
    }

    @After
    public void tearDown() {
        screen.tearDown();
        // Cleared again so the map loaded during this test cannot reach a later one.
        AudioCacheService.putCacheMap(SHARED, null);
    }

    @Test
    public void downloadKeepsFileMarksItemDownloadedAndSavesCache() throws Exception {
        start();
        // Before anything is downloaded, the row offers no downloaded copy to delete.
        assertNull(item(menu(activity, 2), "Delete download"));
        select(menu(activity, 2), "Download");

        // The download finishes only inside waitFor, because that is where the recorded starts of
        // the loader, downloader and saver services are actually run.
        screen.waitFor(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.DOWNLOADED);
        CacheItem item = cache.getItem(REMOTE);
        assertTrue(item.cached);
        // The served track is 64 * 1024 bytes, so a partial or truncated file fails this check.
        assertEquals(64 * 1024, new File(item.fileName).length());
        // the finished download is written to the shared cache file
        screen.waitFor(() -> app.getFileStreamPath(SHARED).exists());
        AudioCacheMap saved = AudioCacheLoader.read(app, SHARED);
        assertTrue(saved.containsItem(REMOTE));
        assertEquals(item.fileName, saved.getFilePath(REMOTE));
        // and the menu now offers the downloaded copy
        assertNotNull(item(menu(activity, 2), "Delete download"));
        assertNull(item(menu(activity, 2), "Download"));
    }

    @Test
    public void downloadWithoutNetworkQueuesNothingAndLeavesNoForeground() throws Exception {
        start();
        // The current network info is kept so it can be restored after the offline step.
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        // With no active network, the device looks offline to the cache service.
        network.setActiveNetworkInfo(null);
        select(menu(activity, 2), "Download");
        // Offline, the item is neither queued nor is the service brought to the foreground.
        assertNotEquals(CacheItem.ItemStatus.QUEUED, cache.getItem(REMOTE).status);
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // once the network is back, a download ends with the cache saved and the foreground left
        network.setActiveNetworkInfo(online);
        select(menu(activity, 2), "Download");
        screen.waitFor(() -> app.getFileStreamPath(SHARED).exists());
        assertTrue(AudioCacheLoader.read(app, SHARED).containsItem(REMOTE));
        // After the download and save, the service has left the foreground again.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTrackOnceDownloaded() throws Exception {
        start();
        select(menu(activity, 2), "Download and play");

        // A current item appears only after the file is DOWNLOADED, so playback waits for the
        // download.
        screen.waitFor(() -> audio.getCurrentItem() != null);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(REMOTE).status);
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        // Checked in a second wait, because playback can start later than the item is set.
        screen.waitFor(() -> audio.isPlaying());
        // from the downloaded file, not from the network
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        start();
        select(menu(activity, 2), "Download");
        // the download is queued: the menu offers only to cancel it
        assertNull(item(menu(activity, 2), "Download"));
        // No waitFor runs between the two selects, so the recorded service starts have not run yet
        // and the download is cancelled while still queued.
        select(menu(activity, 2), "Cancel download");

        screen.waitFor(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.CANCELLED);
        CacheItem item = cache.getItem(REMOTE);
        assertFalse(item.cached);
        // A cancelled download leaves no partial file behind.
        assertFalse(new File(item.fileName).exists());
        assertNotNull(item(menu(activity, 2), "Download"));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        start();
        select(menu(activity, 2), "Download");
        screen.waitFor(() -> cache.getItem(REMOTE).cached);
        File file = new File(cache.getItem(REMOTE).fileName);
        assertTrue(file.exists());

        select(menu(activity, 2), "Delete download");
        // Both conditions are checked, because the file removal and the status reset to READY may
        // land in different steps.
        screen.waitFor(() -> !file.exists() && cache.getItem(REMOTE).status == CacheItem.ItemStatus.READY);
        assertFalse(cache.getItem(REMOTE).cached);
        assertNotNull(item(menu(activity, 2), "Download"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        start();
        String page = "http://localhost:8765/page.html";
        // The call returns true, meaning the request was accepted; the refusal only shows later as
        // an ERROR status.
        assertTrue(cache.download(page, false, false, null));

        screen.waitFor(() -> cache.getItem(page).status == CacheItem.ItemStatus.ERROR);
        assertFalse(cache.getItem(page).cached);
        // A refused answer keeps no file on disk.
        assertFalse(new File(cache.getItem(page).fileName).exists());
    }

    @Test
    public void perScreenCacheIsMergedIntoSharedOneAndDeleted() throws Exception {
        // Both cache files are written before the screen opens, so the service finds them on its
        // first load.
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus("http://localhost:8765/a.mp3", CacheItem.ItemStatus.QUEUED);
        AudioCacheSaver.write(app, SHARED, shared);
        AudioCacheMap perScreen = new AudioCacheMap(null);
        perScreen.setFilePath(REMOTE, "/somewhere/remote.mp3");
        perScreen.setFlag(REMOTE, true);
        AudioCacheSaver.write(app, PER_SCREEN, perScreen);

        start();
        // The per-screen file disappearing marks that the merge has completed.
        screen.waitFor(() -> !app.getFileStreamPath(PER_SCREEN).exists());
        // Entries from both maps now answer through the one service.
        assertTrue(cache.isCached("http://localhost:8765/a.mp3"));
        assertTrue(cache.hasFile(REMOTE));
        assertEquals("/somewhere/remote.mp3", cache.getFilePath(REMOTE));
        // The service works on the very map registered under the shared name, not on a copy.
        assertSame(cache.currentCache, AudioCacheService.getCacheMap(SHARED));
    }

    @Test
    public void missingPerScreenCacheIsMarkedNotFound() throws Exception {
        // Nothing has looked for the per-screen file yet, so it is not marked.
        assertFalse(AudioCacheService.wasNotFound(app, PER_SCREEN));
        start();
        // The file was never written, so opening the screen marks it as not found.
        assertTrue(AudioCacheService.wasNotFound(app, PER_SCREEN));
    }

    @Test
    public void syncOnReturnDropsCachedItemWhoseFileIsGone() throws Exception {
        // An empty file is enough for this entry to count as having a file.
        File kept = new File(app.getFilesDir(), "kept.ogg");
        new FileOutputStream(kept).close();
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setFilePath("track1.ogg", kept.getPath());
        shared.setFlag("track1.ogg", true);
        // This path does not exist on disk.
        shared.setFilePath(REMOTE, "/gone/remote.mp3");
        shared.setFlag(REMOTE, true);
        AudioCacheSaver.write(app, SHARED, shared);
        start();
        // Right after opening, REMOTE still reports a file, so the first load does not check paths
        // against the disk.
        screen.waitFor(() -> cache.hasFile(REMOTE));

        // back on the screen, the bound cache service is checked against the files, track by track
        screen.controller.pause().stop();
        screen.controller.start().resume();
        screen.waitFor(() -> !cache.hasFile(REMOTE));
        // The entry whose file exists is kept.
        assertTrue(cache.hasFile("track1.ogg"));
    }

    /** Starts the screen and waits for its playlist and for both cache files to be dealt with. */
    private void start() throws Exception {
        // A plain start, with no intent.
        activity = screen.open(null);
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Four rows plus the per-screen file marked as not found mean both the playlist and the
        // cache load have finished, which every test relies on.
        screen.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && AudioCacheService.wasNotFound(app, PER_SCREEN));
    }

    private void select(Menu menu, String title) {
        MenuItem item = item(menu, title);
        // The title is used as the failure message when the menu lacks the entry.
        assertNotNull(title, item);
        // Calls the screen's handler directly, as a tap on the entry would.
        activity.onContextItemSelected(item);
    }
}
