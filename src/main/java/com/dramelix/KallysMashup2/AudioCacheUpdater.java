package com.dramelix.KallysMashup2;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the one AudioCacheService has open: the registered map of that name if there is
 * one, else the file itself. Reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, fileName);
                } catch (FileNotFoundException ex) {
                    map = new AudioCacheMap(null);
                }
            }
            map.setFilePath(key, intent.getStringExtra("com.example.audioapp.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            AudioCacheSaver.write(this, fileName, map);
            result.setAction("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException ex) {
            result.setAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
