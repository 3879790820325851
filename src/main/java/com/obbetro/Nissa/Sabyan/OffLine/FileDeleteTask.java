/*
 * Deletes the given paths inside AsyncTask's doInBackground and reports one combined boolean to
 * the callback in onPostExecute.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether all of
 * them are gone. A file that is already missing counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A failed delete counts against the result only if the file is still there. A missing
            // file passes, and one failure does not stop the loop from trying the remaining paths.
            if (!file.delete() && file.exists()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the main thread, and only with a non-null callback.
        callback.onResult(success);
    }
}
