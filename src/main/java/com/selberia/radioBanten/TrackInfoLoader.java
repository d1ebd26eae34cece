/*
 * Runs a subclass's load on AsyncTask's worker thread and reports back on the main thread.
 * doInBackground turns every failure, a missing argument or a null result into an exception kept
 * in error. onPostExecute then picks onFailed or onLoaded from it.
 */
package com.selberia.radioBanten;

import android.os.AsyncTask;

/**
 * Reads a track's metadata off the main thread from the first execute() argument. The outcome is
 * handed to the subclass's listener in onPostExecute, which a cancelled task never reaches, so a
 * cancelled task calls no listener.
 */
abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has returned.
     */
    private Exception error;

    /** Runs on the worker thread. */
    protected abstract TrackMetadata load(Params source) throws Exception;

    protected abstract void onLoaded(TrackMetadata trackMetadata);

    protected abstract void onFailed(Exception error);

    @SafeVarargs
    @Override
    protected final TrackMetadata doInBackground(Params... params) {
        try {
            // Only the first argument is used; any further ones are ignored.
            if (params == null || params.length == 0 || params[0] == null)
                throw new IllegalArgumentException("No track to read");
            TrackMetadata result = load(params[0]);
            // A null result is turned into an error, so onLoaded never receives null.
            if (result == null)
                throw new IllegalStateException("No track information");
            return result;
        }
        catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(TrackMetadata result) {
        // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so this check
        // is a second guard against calling a listener.
        if (isCancelled())
            return;
        if (error != null)
            onFailed(error);
        else
            onLoaded(result);
    }
}
