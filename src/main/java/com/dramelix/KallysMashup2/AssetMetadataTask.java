/*
 * Reads a track's tags off the main thread. doInBackground hands the asset's descriptor, with its
 * offset and length, to a MediaMetadataRetriever and lets FileMetadataTask read the tags.
 * onPostExecute then passes the first four entries to the callback.
 */
package com.dramelix.KallysMashup2;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, like FileMetadataTask, from the asset's file descriptor, which
 * it closes when done.
 */
public class AssetMetadataTask extends BackgroundTask<AssetFileDescriptor, Void, String[]> {
    private final FileMetadataTask.FileMetadataLoaderCallback callback;

    public AssetMetadataTask(FileMetadataTask.FileMetadataLoaderCallback callback) {
        this.callback = callback;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor fd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure of the retriever gives four null tags, so the callback still
            // runs, with nothing known.
            return new String[4];
        } finally {
            // This runs on both paths, so the retriever is released even when reading fails.
            FileMetadataTask.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        callback.onMetadataLoaded(tags[0], tags[1], tags[2], tags[3]);
    }
}
