package com.dramelix.KallysMashup2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The audio screen and its services, for the tests that open it. Robolectric only records started
 * services: settle() hands the recorded intents to {@link #handlers}, waitFor() runs every started
 * service for real, as Android would.
 */
class AudioScreenHarness {
    final Application app = RuntimeEnvironment.getApplication();
    /** One instance of each service, created when first needed. */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    final AudioService audio;
    final AudioCacheService cache;
    final Audio527207_PlaylistManager manager;
    /**
     * What settle() does with a started service's intent, by the service's class name: the audio
     * service and the playlist manager (on this thread) run theirs; other intents are dropped.
     */
    final Map<String, Consumer<Intent>> handlers = new HashMap<>();
    ActivityController<Audio527207> controller;

    /** Drops what earlier tests left in static state and binds the services the screen binds. */
    AudioScreenHarness() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio527207_PlaylistManager.setLoadedPlaylist(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audio = bound(AudioService.class, "com.dramelix.KallysMashup2.audio.action.START");
        cache = bound(AudioCacheService.class, "com.example.audioapp.AudioCache.action.START");
        manager = service(Audio527207_PlaylistManager.class);
        handlers.put(AudioService.class.getName(), intent -> audio.onStartCommand(intent, 0, 1));
        handlers.put(Audio527207_PlaylistManager.class.getName(), manager::onHandleIntent);
    }

    private <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.computeIfAbsent(cls, key -> Robolectric.buildService(cls).create().get()));
    }

    private <T extends Service> T bound(Class<T> cls, String action) {
        T service = service(cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, cls),
                new ComponentName(app, cls), service.onBind(null));
        return service;
    }

    /** Starts the screen with the intent (null: a plain start). */
    Audio527207 open(Intent intent) {
        controller = Robolectric.buildActivity(Audio527207.class, intent).setup();
        return controller.get();
    }

    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    /** Closes the screen and destroys the services. */
    void tearDown() {
        close();
        services.values().forEach(Service::onDestroy);
    }

    /** Hands the recorded service starts on, until nothing is left. */
    void settle() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            handlers.getOrDefault(intent.getComponent().getClassName(), dropped -> { }).accept(intent);
        }
    }

    /** Runs each started service's intent on the one instance of its service until the condition holds. */
    void waitFor(BooleanSupplier condition) throws Exception {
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

    /** A playlist row, laid out. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** The context menu of a playlist row, as a long press creates it. */
    static Menu menu(Activity activity, int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu;
    }

    static MenuItem item(Menu menu, int group) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        return null;
    }
}
