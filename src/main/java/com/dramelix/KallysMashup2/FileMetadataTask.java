package com.dramelix.KallysMashup2;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year tags of an audio file and hands them to the callback.
 * A file that cannot be read gives null tags.
 */
public class FileMetadataTask extends BackgroundTask<String, Void, String[]> {
    public interface FileMetadataLoaderCallback {
        void onMetadataLoaded(String title, String album, String artist, String year);
    }

    private final FileMetadataLoaderCallback callback;

    public FileMetadataTask(FileMetadataLoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(paths[0]);
            return readTags(retriever);
        } catch (RuntimeException e) {
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }

    /** The tags in the order of onMetadataLoaded. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
