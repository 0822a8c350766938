/*
 * Runs File.delete for one path on AsyncTask's background thread and hands the boolean result to a
 * callback on the main thread.
 */
package com.ixlevan.usakentucky;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread whether the file
 * is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    /** Told on the main thread whether the delete succeeded. */
    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; delete returns false for a missing file or a non-empty
        // directory.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        callback.onResult(ok);
    }
}
