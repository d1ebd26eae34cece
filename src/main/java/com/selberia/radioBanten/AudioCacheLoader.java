/*
 * Loads a serialized AudioCacheMap on the service's worker thread and hands it over in two steps.
 * The map is registered in AudioCacheService under its file name, then a local broadcast names the
 * outcome. Every request ends in exactly one broadcast, and each echoes the request's file name
 * and merge flag so the receiver can match it. readCache is also called directly by
 * AudioCacheUpdater.
 */
package com.selberia.radioBanten;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * IntentService that reads the app's private cache file FILENAME into an AudioCacheMap and
 * publishes it through AudioCacheService.putCache. It broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and the request's MERGE_AND_DELETE flag, which tells AudioCacheService
 * whether the map is to become current or to be merged into the current one.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same extra name is used by the other cache services, so one receiver can read FILENAME
     * from any of them.
     */
    private static final String EXTRA_FILENAME = "com.selberia.radioBanten.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.selberia.radioBanten.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED = "com.selberia.radioBanten.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND = "com.selberia.radioBanten.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR = "com.selberia.radioBanten.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        // IntentService uses this name for its worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can redeliver a null intent on restart; there is nothing to do.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A request without the flag reads as false.
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (fileName == null || fileName.length() == 0) {
            // An empty name still gets an ERROR broadcast, so every request is answered.
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
            return;
        }
        try {
            AudioCacheMap cache = readCache(this, fileName);
            // Published before LOADED is sent, so the receiver finds it with getCache.
            AudioCacheService.putCache(fileName, cache);
            broadcast(BROADCAST_LOADED, fileName, mergeAndDelete);
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException is an IOException, so it must be caught before the broader
            // handler. This is how a missing file is told apart from a broken one.
            broadcast(BROADCAST_FILE_NOT_FOUND, fileName, mergeAndDelete);
        }
        catch (IOException e) {
            broadcast(BROADCAST_ERROR, fileName, mergeAndDelete);
        }
    }

    private void broadcast(String action, String fileName, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        // LocalBroadcastManager delivers only to receivers registered in this process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Reads a map written by AudioCacheSaver.writeCache. Throws FileNotFoundException when the
     * private file is missing, and IOException when it cannot be read or holds no map.
     */
    static AudioCacheMap readCache(Context context, String fileName) throws IOException {
        // A missing file throws here, before any stream exists, so nothing needs closing on that
        // path.
        FileInputStream file = context.openFileInput(fileName);
        ObjectInputStream input = null;
        try {
            // The ObjectInputStream constructor reads the stream header and can throw. input then
            // stays null, and the finally closes the raw file instead.
            input = new ObjectInputStream(new BufferedInputStream(file));
            Object cache = input.readObject();
            if (!(cache instanceof AudioCacheMap)) {
                throw new IOException(fileName + " holds no audio cache");
            }
            return (AudioCacheMap) cache;
        }
        catch (ClassNotFoundException | RuntimeException e) {
            // Deserialization failures, such as an unknown class or a runtime error on malformed
            // data, are wrapped so callers handle one exception type.
            throw new IOException("Unable to read " + fileName, e);
        }
        finally {
            if (input != null) {
                // Closing the outer stream also closes the buffered and file streams beneath it.
                input.close();
            }
            else {
                file.close();
            }
        }
    }
}
