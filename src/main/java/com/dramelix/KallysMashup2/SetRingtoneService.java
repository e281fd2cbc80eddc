/*
 * Runs on the IntentService worker thread, one request at a time. It reads the track, asset folder
 * and sound type from the extras, then picks the matching public directory and MediaStore flag. It
 * copies the audio bytes there, inserts a MediaStore row for the copy and sets that row as the
 * system default for the type. It ends by sending a local broadcast: ACTION_RINGTONE_SET once the
 * row exists and the default is set, ACTION_ERROR otherwise.
 */
package com.dramelix.KallysMashup2;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, registers the copy in
 * the MediaStore and makes it the default sound of the requested RingtoneManager type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dramelix.KallysMashup2.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is a ringtone; any type other than notification or alarm also
        // keeps the Ringtones folder and the IS_RINGTONE flag.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        String flag = MediaStore.Audio.Media.IS_RINGTONE;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        }

        // Starts as the failure action and becomes the success action only after the default sound
        // has been set.
        String action = ACTION_ERROR;
        try {
            // An asset track lives in the playlist folder, a remote one in its downloaded copy; any
            // other track is a local file path.
            File source = new File(item.isCacheable() ? AudioCacheMap.getCachedFile(item.uri) : item.uri);
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // The copy keeps the source file's name, so copying the same track again writes over
            // the earlier copy.
            File target = new File(dir, source.getName());
            // Asset tracks are read from the app's assets under folder/uri, and every other track
            // from the source file; both streams close when the block ends.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(source);
                 OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }

            // The text after the last dot chooses the MIME type. For example, in "tone.ogg" the
            // dot is at index 4, so the extension is "ogg"; a name without a dot yields the whole
            // name.
            String extension = target.getName().substring(target.getName().lastIndexOf('.') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(flag, true);
            Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null row means no MediaStore entry was made, so the default is left alone and
            // ERROR is broadcast.
            if (row != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
                action = ACTION_RINGTONE_SET;
            }
        } catch (IOException e) {
            // action stays ERROR
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
