package com.selberia.radioBanten;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and then tells its callback, on the main
 * thread, whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    /**
     * A file that is already missing counts as deleted; null or empty paths are skipped. Every
     * path is tried even after one fails.
     */
    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        if (paths != null) {
            for (String path : paths) {
                if (path == null || path.length() == 0) {
                    continue;
                }
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    deleted = false;
                }
            }
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (callback != null) {
            callback.onResult(deleted != null && deleted);
        }
    }
}
