/*
 * Persists one registered AudioCacheMap per request. The map must already be in
 * AudioCacheService's registry under the requested file name. The worker looks it up, writes it
 * with writeCache and reports the result by local broadcast. onStartCommand on the main thread
 * counts pendingRequests up and onHandleIntent on the worker counts it down, both under
 * foregroundLock, so the notification stays while any request is queued. writeCache and
 * buildNotification are static helpers that AudioCacheUpdater also uses.
 */
package com.selberia.radioBanten;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Foreground IntentService that writes the map AudioCacheService holds for FILENAME to the app's
 * private file of that name, then broadcasts SAVED or ERROR with FILENAME. It is started with
 * ContextCompat.startForegroundService, so it enters the foreground as soon as each request
 * arrives and leaves it when no request is left.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.selberia.radioBanten.extra.FILENAME";
    private static final String BROADCAST_SAVED = "com.selberia.radioBanten.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.selberia.radioBanten.AudioCacheSaver.broadcast.ERROR";
    /**
     * R.id.audio_download_notification belongs to AudioCacheService, and AudioCacheUpdater has
     * its own id, so no service removes another's notification.
     */
    private static final int NOTIFICATION_ID = 0x0ac5;
    /**
     * The channel AudioCacheService creates.
     */
    static final String CHANNEL_ID = "audio_cache";
    /**
     * Cache files are written one at a time within the process, whichever service writes them.
     */
    private static final Object WRITE_LOCK = new Object();

    private final Object foregroundLock = new Object();
    /**
     * Requests received and not yet handled; the foreground ends when it falls to 0.
     */
    private int pendingRequests;

    public AudioCacheSaver() {
        // IntentService uses this name for its worker thread.
        super(AudioCacheSaver.class.getSimpleName());
    }

    /**
     * Runs on the main thread for every request, so startForeground follows each
     * startForegroundService promptly even while the worker is busy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The file name only labels the notification; a null intent leaves its text empty.
        String fileName = intent != null ? intent.getStringExtra(EXTRA_FILENAME) : null;
        synchronized (foregroundLock) {
            // Counted before super.onStartCommand queues the intent, so the worker's decrement for
            // a request always follows its increment.
            pendingRequests++;
            // Runs for every request; the same id updates the notification in place with the
            // latest file name.
            startForeground(NOTIFICATION_ID, buildNotification(this,
                    getString(R.string.audio_manager_notification_channel), fileName));
        }
        // IntentService's onStartCommand queues the intent for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (fileName == null || fileName.length() == 0 || cache == null) {
                // Nothing is published under that name, so there is nothing to write.
                broadcast(BROADCAST_ERROR, fileName);
                return;
            }
            try {
                writeCache(this, fileName, cache);
                broadcast(BROADCAST_SAVED, fileName);
            }
            catch (IOException e) {
                broadcast(BROADCAST_ERROR, fileName);
            }
        }
        finally {
            // Runs in finally, so every request is counted down, including a null intent or one
            // that throws.
            synchronized (foregroundLock) {
                pendingRequests--;
                if (pendingRequests <= 0) {
                    // Clamped at 0 so the count cannot go negative.
                    pendingRequests = 0;
                    // true also removes the notification; IntentService stops the service itself
                    // once its queue is empty.
                    stopForeground(true);
                }
            }
        }
    }

    private void broadcast(String action, String fileName) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Serializes the map into the app's private file. It is written under a temporary name and
     * then renamed, so a reader never sees a half-written file and a failed write leaves the
     * previous file in place.
     */
    static void writeCache(Context context, String fileName, AudioCacheMap cache) throws IOException {
        synchronized (WRITE_LOCK) {
            // Each file has one fixed temporary name, and WRITE_LOCK keeps two writers from using
            // it at once.
            String tempName = fileName + ".tmp";
            ObjectOutputStream output = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(tempName, Context.MODE_PRIVATE)));
            try {
                // AudioCacheMap.writeObject holds the map's lock during this call, so the map
                // cannot change mid-write.
                output.writeObject(cache);
            }
            finally {
                // Closed before the rename so that buffered bytes reach the temporary file.
                output.close();
            }
            File tempFile = context.getFileStreamPath(tempName);
            File file = context.getFileStreamPath(fileName);
            if (!tempFile.renameTo(file)) {
                // On failure the temporary file is removed, so no stray .tmp file is left behind.
                tempFile.delete();
                throw new IOException("Unable to replace " + file.getPath());
            }
        }
    }

    /**
     * The notification of the cache services that write files, on the "audio_cache" channel that
     * AudioCacheService, which starts them, creates.
     */
    static Notification buildNotification(Context context, CharSequence title, CharSequence text) {
        // The channel id takes effect on Android 8 and later, and the library ignores it on older
        // versions. setOnlyAlertOnce keeps repeated startForeground updates from alerting again.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(text != null ? text : "")
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
