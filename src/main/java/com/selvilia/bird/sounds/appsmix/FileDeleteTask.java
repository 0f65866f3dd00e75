/*
 * Deletes the given paths on a background thread, then tells the callback on the main thread
 * whether each one is now absent.
 */
package com.selvilia.bird.sounds.appsmix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that was already missing counts as success, and a single failure makes the
            // whole result false.
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteFinished(deleted);
    }
}
