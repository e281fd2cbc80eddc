package com.dramelix.KallysMashup2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The offline cache of remote tracks, through the audio screen's context menu, AudioCacheService
 * and its loader, saver and downloader services, against the stand-in radio server.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String REMOTE = "http://localhost:8765/remote.mp3";
    private static final String SHARED = "audio_cache.dat";
    private static final String PER_SCREEN = "Audio527207_cache.dat";

    private final Map<Class<?>, Service> services = new HashMap<>();
    private Application app;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<Audio527207> controller;
    private Audio527207 activity;

    @Before
    public void setUp() {
        RadioServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // LocalBroadcastManager and the registry of cache maps are static: drop what earlier tests left
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioCacheService.putCacheMap(SHARED, null);
        AudioCacheService.putCacheMap(PER_SCREEN, null);
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        bindTo(new Intent("com.dramelix.KallysMashup2.audio.action.START", null, app, AudioService.class), audio);
        bindTo(new Intent("com.example.audioapp.AudioCache.action.START", null, app, AudioCacheService.class), cache);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (Service service : services.values()) {
            service.onDestroy();
        }
        AudioCacheService.putCacheMap(SHARED, null);
    }

    @Test
    public void downloadKeepsFileMarksItemDownloadedAndSavesCache() throws Exception {
        start();
        assertNull(item(menu(2), "Delete download"));
        select(menu(2), "Download");

        waitFor(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.DOWNLOADED);
        CacheItem item = cache.getItem(REMOTE);
        assertTrue(item.cached);
        assertEquals(64 * 1024, new File(item.fileName).length());
        // the finished download is written to the shared cache file
        waitFor(() -> app.getFileStreamPath(SHARED).exists());
        AudioCacheMap saved = AudioCacheLoader.read(app, SHARED);
        assertTrue(saved.containsItem(REMOTE));
        assertEquals(item.fileName, saved.getFilePath(REMOTE));
        // and the menu now offers the downloaded copy
        assertNotNull(item(menu(2), "Delete download"));
        assertNull(item(menu(2), "Download"));
    }

    @Test
    public void downloadAndPlayPlaysTrackOnceDownloaded() throws Exception {
        start();
        select(menu(2), "Download and play");

        waitFor(() -> audio.getCurrentItem() != null);
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache.getItem(REMOTE).status);
        assertEquals(REMOTE, audio.getCurrentItem().uri);
        waitFor(() -> audio.isPlaying());
        // from the downloaded file, not from the network
        assertFalse(audio.isStreaming());
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        start();
        select(menu(2), "Download");
        // the download is queued: the menu offers only to cancel it
        assertNull(item(menu(2), "Download"));
        select(menu(2), "Cancel download");

        waitFor(() -> cache.getItem(REMOTE).status == CacheItem.ItemStatus.CANCELLED);
        CacheItem item = cache.getItem(REMOTE);
        assertFalse(item.cached);
        assertFalse(new File(item.fileName).exists());
        assertNotNull(item(menu(2), "Download"));
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        start();
        select(menu(2), "Download");
        waitFor(() -> cache.getItem(REMOTE).cached);
        File file = new File(cache.getItem(REMOTE).fileName);
        assertTrue(file.exists());

        select(menu(2), "Delete download");
        waitFor(() -> !file.exists() && cache.getItem(REMOTE).status == CacheItem.ItemStatus.READY);
        assertFalse(cache.getItem(REMOTE).cached);
        assertNotNull(item(menu(2), "Download"));
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        start();
        String page = "http://localhost:8765/page.html";
        assertTrue(cache.download(page, false, false, null));

        waitFor(() -> cache.getItem(page).status == CacheItem.ItemStatus.ERROR);
        assertFalse(cache.getItem(page).cached);
        assertFalse(new File(cache.getItem(page).fileName).exists());
    }

    @Test
    public void perScreenCacheIsMergedIntoSharedOneAndDeleted() throws Exception {
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setStatus("http://localhost:8765/a.mp3", CacheItem.ItemStatus.QUEUED);
        AudioCacheSaver.write(app, SHARED, shared);
        AudioCacheMap perScreen = new AudioCacheMap(null);
        perScreen.setFilePath(REMOTE, "/somewhere/remote.mp3");
        perScreen.setFlag(REMOTE, true);
        AudioCacheSaver.write(app, PER_SCREEN, perScreen);

        start();
        waitFor(() -> !app.getFileStreamPath(PER_SCREEN).exists());
        assertTrue(cache.isCached("http://localhost:8765/a.mp3"));
        assertTrue(cache.hasFile(REMOTE));
        assertEquals("/somewhere/remote.mp3", cache.getFilePath(REMOTE));
        assertSame(cache.currentCache, AudioCacheService.getCacheMap(SHARED));
    }

    @Test
    public void missingPerScreenCacheIsMarkedNotFound() throws Exception {
        assertFalse(AudioCacheService.wasNotFound(app, PER_SCREEN));
        start();
        assertTrue(AudioCacheService.wasNotFound(app, PER_SCREEN));
    }

    @Test
    public void syncOnReturnDropsCachedItemWhoseFileIsGone() throws Exception {
        File kept = new File(app.getFilesDir(), "kept.ogg");
        new FileOutputStream(kept).close();
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setFilePath("track1.ogg", kept.getPath());
        shared.setFlag("track1.ogg", true);
        shared.setFilePath(REMOTE, "/gone/remote.mp3");
        shared.setFlag(REMOTE, true);
        AudioCacheSaver.write(app, SHARED, shared);
        start();
        waitFor(() -> cache.hasFile(REMOTE));

        // back on the screen, the bound cache service is checked against the files, track by track
        controller.pause().stop();
        controller.start().resume();
        waitFor(() -> !cache.hasFile(REMOTE));
        assertTrue(cache.hasFile("track1.ogg"));
    }

    /** Starts the screen and waits for its playlist and for both cache files to be dealt with. */
    private void start() throws Exception {
        controller = Robolectric.buildActivity(Audio527207.class).setup();
        activity = controller.get();
        RecyclerView list = activity.findViewById(R.id.recycler);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4
                && AudioCacheService.wasNotFound(app, PER_SCREEN));
    }

    /** The context menu of a playlist row, as a long press creates it. */
    private Menu menu(int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        list.getLayoutManager().findViewByPosition(position).createContextMenu(menu);
        return menu;
    }

    private void select(Menu menu, String title) {
        MenuItem item = item(menu, title);
        assertNotNull(title, item);
        activity.onContextItemSelected(item);
    }

    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    private void bindTo(Intent intent, Service service) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Robolectric only records started services: hand each intent to the one instance of its
     * service, as Android does, until the condition holds.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("timed out");
    }
}
