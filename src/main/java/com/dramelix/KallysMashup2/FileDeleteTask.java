package com.dramelix.KallysMashup2;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener whether it went.
 */
public class FileDeleteTask extends BackgroundTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onDeleteResult(result);
    }
}
