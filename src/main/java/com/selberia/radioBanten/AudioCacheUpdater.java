/*
 * Records a finished download in a cache file whose map may not be in memory. The worker takes the
 * map from AudioCacheService's registry, else from the file, else starts a new one; it then sets
 * path, cached flag and status, writes the file and registers the map. Foreground handling matches
 * AudioCacheSaver: pendingRequests rises in onStartCommand on the main thread, falls in
 * onHandleIntent's finally, and the notification ends at 0.
 */
package com.selberia.radioBanten;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Foreground IntentService that marks a finished download in a cache file that is not the
 * current one: SET_DOWNLOADED records KEY as cached at PATH with status DOWNLOADED in the map of
 * AUDIO_CACHE_FILENAME, writes that file and publishes the map. It broadcasts SAVED with all the
 * request's extras, so autoplay information reaches AudioCacheService, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.selberia.radioBanten.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_KEY = "com.selberia.radioBanten.extra.KEY";
    private static final String EXTRA_PATH = "com.selberia.radioBanten.extra.PATH";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selberia.radioBanten.extra.AUDIO_CACHE_FILENAME";
    private static final String BROADCAST_SAVED = "com.selberia.radioBanten.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.selberia.radioBanten.AudioCacheUpdater.broadcast.ERROR";
    /**
     * Differs from AudioCacheService's and AudioCacheSaver's ids, so no service removes
     * another's notification.
     */
    private static final int NOTIFICATION_ID = 0x0ac6;

    private final Object foregroundLock = new Object();
    /**
     * Requests received and not yet handled; the foreground ends when it falls to 0.
     */
    private int pendingRequests;

    public AudioCacheUpdater() {
        // IntentService uses this name for its worker thread.
        super(AudioCacheUpdater.class.getSimpleName());
    }

    /**
     * Runs on the main thread for every request, so startForeground follows each
     * startForegroundService promptly even while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The notification shows only the file's name, so "/x/song.mp3" shows "song.mp3".
        String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
        synchronized (foregroundLock) {
            pendingRequests++;
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this,
                    getString(R.string.status_downloading), path != null ? new File(path).getName() : ""));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Other actions are ignored but still counted down in finally.
            if (intent != null && ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
                setDownloaded(intent);
            }
        }
        finally {
            synchronized (foregroundLock) {
                pendingRequests--;
                if (pendingRequests <= 0) {
                    pendingRequests = 0;
                    stopForeground(true);
                }
            }
        }
    }

    private void setDownloaded(Intent request) {
        String key = request.getStringExtra(EXTRA_KEY);
        String path = request.getStringExtra(EXTRA_PATH);
        String fileName = request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        // All three extras are required; a missing or empty one ends in ERROR and nothing is
        // written.
        if (key == null || key.length() == 0 || path == null || path.length() == 0
                || fileName == null || fileName.length() == 0) {
            broadcastError(key, fileName);
            return;
        }
        try {
            // The map held in memory is the newest; otherwise the file, and a missing file
            // starts a new map.
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                try {
                    // A corrupt file throws IOException and ends in ERROR. Only a missing file
                    // starts a new map.
                    cache = AudioCacheLoader.readCache(this, fileName);
                }
                catch (FileNotFoundException e) {
                    // A new map has no DeleteListener, so its evictions are not reported.
                    cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // On a full map, adding this key evicts the least recently used entry and deletes its
            // file.
            cache.setPath(key, path);
            // Flagged cached before the status turns DOWNLOADED, as AudioCacheService does.
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // Written before putCache, so a new map is registered only after its file holds it. A
            // map taken from the registry already carries the changes even if this write fails.
            AudioCacheSaver.writeCache(this, fileName, cache);
            AudioCacheService.putCache(fileName, cache);

            Intent intent = new Intent(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            if (request.getExtras() != null) {
                // Copies every extra, including KEY, PATH and AUDIO_CACHE_FILENAME, so receivers
                // read the same keys as in the request.
                intent.putExtras(request.getExtras());
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        catch (IOException e) {
            broadcastError(key, fileName);
        }
    }

    private void broadcastError(String key, String fileName) {
        // ERROR carries KEY and the cache file name, but not PATH.
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
