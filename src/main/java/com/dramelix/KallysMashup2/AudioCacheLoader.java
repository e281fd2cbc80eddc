/*
 * Loads a saved cache file on the service's worker thread. onHandleIntent takes the requested file
 * name, parses the file through read, and registers the result with AudioCacheService.putCacheMap
 * so that other code finds it under that name. The outcome goes back as a local broadcast whose
 * action names the result and which carries the request's file name and merge flag.
 */
package com.dramelix.KallysMashup2;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's private files and hands the map over in
 * AudioCacheService's registry under the file name, then reports LOADED, FILE_NOT_FOUND,
 * CANCELLED (no file name) or ERROR. FILENAME and MERGE_AND_DELETE are echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * AudioCacheUpdater also calls this. The try-with-resources closes the stream even when
     * readFrom throws, and a missing file comes out of openFileInput as FileNotFoundException.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            map.readFrom(in);
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        Intent result = new Intent();
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.example.audioapp.extra.FILENAME", fileName);
        result.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false));
        // An empty name counts as no name, so nothing is read or registered.
        if (fileName == null || fileName.length() <= 0) {
            result.setAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
        } else {
            try {
                AudioCacheService.putCacheMap(fileName, read(this, fileName));
                result.setAction("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            } catch (FileNotFoundException ex) {
                result.setAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            } catch (IOException ex) {
                result.setAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
