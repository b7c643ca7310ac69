package com.MileLix;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the listener on the main thread whether every one
 * of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onResult(boolean result);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Stays true when no paths are given.
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that is already gone counts as deleted; only a failed delete of an existing
            // file makes the result false.
            if (file.exists() && !file.delete()) {
                ok = false;
            }
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        listener.onResult(result);
    }
}
