/*
 * Deletes the file at the first path passed to execute on AsyncTask's worker thread. It then hands
 * the true or false from File.delete to the callback on the main thread.
 */
package com.mivorio.dev455392.app946063;

import android.os.AsyncTask;

import java.io.File;

/** Deletes one file off the main thread and reports the result back on it. */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used, and any further paths are ignored.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
