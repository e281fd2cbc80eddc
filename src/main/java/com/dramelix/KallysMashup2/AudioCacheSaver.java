/*
 * Saves a registered cache map to the app's private storage on a worker thread. Each start puts
 * the service in the foreground with a notification. onHandleIntent then looks up the map in
 * AudioCacheService by the requested file name, writes it through write and broadcasts the outcome
 * locally. AudioCacheUpdater reuses both write and createNotification.
 */
package com.dramelix.KallysMashup2;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered in AudioCacheService under FILENAME to that private file, then
 * reports SAVED, CANCELLED (no map registered) or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Shown while the saver or updater runs in the foreground, on AudioCacheService's channel.
     */
    static Notification createNotification(Context context) {
        // On Android 8 and later the notification only shows if a channel with this id has been
        // created.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    static void write(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any existing file, so the file ends up holding just this map's
        // items. The stream is flushed and closed even when writeTo throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            map.writeTo(out);
        }
    }

    /**
     * Started with startForegroundService, so every start enters the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, createNotification(this));
        // The call goes through so that IntentService queues the intent for onHandleIntent and
        // stops the service once its queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        // With no map registered under that name, nothing is written and the existing file stays
        // as it was.
        if (map == null) {
            result.setAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                write(this, fileName, map);
                result.setAction("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            } catch (IOException ex) {
                result.setAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
