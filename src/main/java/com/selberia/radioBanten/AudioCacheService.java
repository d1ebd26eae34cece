/*
 * Runs the app's audio cache as an Android service: it keeps a map of cache entries keyed by
 * source URI, starts downloads through FileDownloader, and persists or restores that map through
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. Those services report back over local
 * broadcasts, which four inner receivers turn into map updates and into the service's own
 * AudioCache broadcasts. Shared state is the current map and its file name, the set of pending
 * keys, a count of active downloads that keeps the service in the foreground, and change and save
 * times that decide whether a save is needed. Maps are also published per file name in a static
 * table so other components can reach them.
 */
package com.selberia.radioBanten;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Keys written by markNotFound are this prefix followed by the cache file name, in the
     * "AudioCacheService" preferences.
     */
    private static final String CACHE_NOTFOUND_PREFIX = "notfound_"; // suffix = filename.

    /**
     * Carries every broadcast this service sends and receives; it is set in onCreate, so no
     * receiver or broadcast helper may run before it.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file whose save is running; "" means none. Saver results for any other
     * name are ignored.
     */
    private String savingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the cache file whose load is running; "" means none. loadFile refuses to start a
     * second load of the same name.
     */
    private String loadingFileName;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Wall-clock start time of the last save that reported SAVED; compared with lastChangeTime by
     * hasUnsavedChanges.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Set on every item status change and after each load or merge, so the next saveIfChanged
     * writes the map.
     */
    private long lastChangeTime;
    /**
     * Cache file the current map belongs to; "" until switchCache runs. Downloads are tagged with
     * it and the receivers compare it to decide whether a result belongs to this map.
     */
    String currentFileName = "";
    private String queuedFileName = "";
    /**
     * One map per cache file name, shared by all instances. It stays null until the first
     * putCache; putCache never stores a null key or value, because ConcurrentHashMap rejects both.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Keys whose download this service is waiting on. The set is created on first add and reset to
     * null whenever it empties, so null and empty mean the same thing; isPending handles both.
     */
    private Set<String> pendingDownloads;
    /**
     * One is added each time a download puts the service in the foreground; completion, cancel and
     * error handlers subtract one and clamp at zero. When it reaches zero the map is saved and the
     * foreground notification removed.
     */
    private int activeDownloads;

    /**
     * Given to each map this service creates or adopts; turns the map's delete outcome into a
     * DELETED broadcast or an ERROR broadcast naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built at construction, before onCreate; onCreate replaces it again if it is null or the
     * EMPTY map. onDestroy sets it to null, which is why the public accessors all check for null.
     */
    AudioCacheMap audioCache = new AudioCacheMap(defaultCacheSize(), mapListener);
    private ItemStatusListener listener;

    /**
     * Capacity passed to every new AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Builds the notification once and reuses it, so the text and progress set by one update stay
     * in place until the next one changes them; download() resets the text to "". The channel id
     * must match the channel created in onCreate on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String channelID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("") // removes "updating" message
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, keeping the rule that pendingDownloads is null only while no
     * key is pending.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Records that a cache file was not found, as a true boolean under "notfound_" plus the name;
     * e.g. "songs" gives the key "notfound_songs". Null or empty names are ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(CACHE_NOTFOUND_PREFIX.concat(String.valueOf(fileName)), true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this instance, giving bound clients
        // direct access to its methods.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first: every receiver registration below and every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; there the channel is low importance,
        // hidden on the lock screen, and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelID = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers an instance whose map was cleared or left as the EMPTY map, so the rest of
        // onCreate always has a real map to attach the listener to.
        if (audioCache == null || audioCache == AudioCacheMap.EMPTY) {
            audioCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // From here each status change in the current map stamps lastChangeTime and is rebroadcast
        // through cacheItemListener.
        audioCache.statusListener = cacheItemListener;

        // Each receiver is registered only when its field is null; onDestroy unregisters and nulls
        // them, so a later onCreate registers fresh ones and none is registered twice.
        if (fileDownloaderReceiver == null) {
            // Listens for all five FileDownloader results; they are handled by
            // FileDownloaderReceiver whatever cache file they were requested for.
            IntentFilter filter = new IntentFilter("com.selberia.radioBanten.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.selberia.radioBanten.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.selberia.radioBanten.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.selberia.radioBanten.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBanten.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioBanten.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.selberia.radioBanten.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBanten.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save is running yet, so the first save of any file is accepted by startSaver.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioBanten.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.selberia.radioBanten.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.selberia.radioBanten.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBanten.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // No load is running yet, so loadFile accepts any non-empty name.
                loadingFileName = "";
            }
        }

        // Receives results of AudioCacheUpdater runs, which FileDownloaderReceiver starts for
        // downloads that belong to another cache file.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.selberia.radioBanten.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.selberia.radioBanten.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.selberia.radioBanten.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results arriving during teardown no longer reach this instance.
        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before audioCache is nulled, since it passes the map to startSaver, which
        // ignores a null map. Its result broadcast will not be seen here, because the saver
        // receiver is already unregistered.
        saveIfChanged();
        if (audioCache != null) {
            // The map may stay reachable through the static caches table, so its listeners are
            // detached to stop it calling back into a destroyed service.
            audioCache.statusListener = null;
            audioCache.deleteListener = null;
        }
        audioCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; actions not listed fall through and only
        // START_NOT_STICKY is returned.
        String action = intent.getAction();

        if (action.equals("com.selberia.radioBanten.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.selberia.radioBanten.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current cache file; if that is empty
            // too, startSaver receives an empty name and does nothing.
            String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // With ONLY_IF_CHANGED false the save always starts; with true it starts only when a
            // change came after the last successful save started.
            boolean saveIfChanged = intent.getBooleanExtra("com.selberia.radioBanten.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.selberia.radioBanten.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as SAVE_CACHE; loadFile then ignores an empty name or a file that is
            // already loading.
            String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            loadFile(fileName);
        } else if (action.equals("com.selberia.radioBanten.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.selberia.radioBanten.AudioCache.action.DOWNLOAD")) {
            // The source URI doubles as the map key; the return value of download() is dropped
            // here, so failures show only through broadcasts.
            String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
            boolean overWrite = intent.getBooleanExtra("com.selberia.radioBanten.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.selberia.radioBanten.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.selberia.radioBanten.extra.AUTOPLAY_INTENT");
            download(addToCache, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.selberia.radioBanten.AudioCache.action.DELETE")) {
            String deleteFromCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
            deleteCachedFile(deleteFromCache);
        }

        // If the process is killed the system does not restart the service until another start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again.
        return true;
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started; returns false when the service is destroyed, the key is empty, or
     * ConnectivityChecker reports no connection.
     */
    public final boolean download(final String addToCache, final boolean overWrite, final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // Checked first so a second request for the same key starts no second download and does
        // not add to activeDownloads.
        if (isPending(addToCache)) {
            return true;
        }

        if (audioCache == null || addToCache == null || addToCache.length() <= 0) {
            return false;
        }

        // With overwrite off, a cached entry whose file still exists is only set READY and
        // reported as ALREADY_IN_CACHE; if the file is gone, the code falls through and downloads
        // again.
        if (!overWrite && audioCache.isCached(addToCache)) {
            String destPath = audioCache.getPath(addToCache);
            if (new File(destPath).exists()) {
                audioCache.setStatus(addToCache, CacheItem.Status.READY);
                broadcastAlreadyInCache(addToCache, destPath);
                return true;
            }
        }

        if (ConnectivityChecker.isAvailable()) {
            // immediately show the notification to the user that we're downloading
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Adds one to activeDownloads and enters the foreground; the handler that later sees
            // this key finish, cancel or fail subtracts it again.
            showForegroundNotification(notification);

            // QUEUED until the downloader's DOWNLOADING broadcast moves it on.
            audioCache.setStatus(addToCache, CacheItem.Status.QUEUED);

            File fileDir = new File(audioCache.getDirectory());
            fileDir.mkdirs();
            // The path is stored in the map before the intent is built, and TO_PATH reads it back
            // from there, so intent and map always agree.
            String destPath = audioCache.createPath(addToCache);
            audioCache.setPath(addToCache, destPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.selberia.radioBanten.extra.FROM_URI", addToCache);
            downloadIntent.putExtra("com.selberia.radioBanten.extra.TO_PATH", audioCache.getPath(addToCache));
            downloadIntent.putExtra("com.selberia.radioBanten.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.selberia.radioBanten.extra.AUTOPLAY", autoPlay);
            // Tags the request with the cache file current now; when the result arrives the
            // receiver compares this with currentFileName to pick the map it updates.
            downloadIntent.putExtra("com.selberia.radioBanten.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.selberia.radioBanten.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) {
                downloadIntent.putExtra("com.selberia.radioBanten.extra.AUTOPLAY_INTENT", autoPlayIntent);
            }
            downloadIntent.putExtra("com.selberia.radioBanten.extra.OVERWRITE", overWrite);
            ArrayList<String> unacceptable = new ArrayList<String>();
            unacceptable.add("text/html");
            downloadIntent.putStringArrayListExtra("com.selberia.radioBanten.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
            startService(downloadIntent);
            // Marked pending after the start request; the DOWNLOADING broadcast adds it again,
            // which the set ignores.
            addPendingDownload(addToCache);
            return true;
        }

        return false;
    }

    public final boolean queueDownload(final String addToCache) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return download(addToCache, false, false, null);
    }

    /**
     * Returns true for any key the map marks as cached, even when its stored path is empty and
     * nothing is done; false when the service is destroyed, the key is empty, ConnectivityChecker
     * reports no connection, or the key is not cached.
     */
    public final boolean deleteCachedFile(final String deleteFromCache) {
        if (audioCache == null || deleteFromCache == null || deleteFromCache.length() <= 0) {
            return false;
        }

        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }

        // Three cases: an existing file is deleted in the background and the map updated in the
        // callback; a missing file has its flags cleared at once; an empty path changes nothing.
        if (audioCache.isCached(deleteFromCache)) {
            String destPath = audioCache.getPath(deleteFromCache);
            if (destPath != null && destPath.length() > 0) {
                if (new File(destPath).exists()) {
                    // The map is held here, since onDestroy may clear audioCache before the
                    // deletion ends.
                    final AudioCacheMap cache = audioCache;
                    // do file deletion in background
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                // A successful delete leaves the entry in the map, no longer
                                // cached and READY, so it can be downloaded again.
                                cache.setCached(deleteFromCache, false);
                                cache.setStatus(deleteFromCache, CacheItem.Status.READY);
                                broadcastDeleted(deleteFromCache, destPath);
                            }
                            else {
                                // The entry keeps its cached flag when deletion fails.
                                broadcastErrorFor(deleteFromCache, getString(R.string.unable_to_delete_file, destPath));
                            }
                        }
                    }).execute(new String[]{destPath});
                }
                else {
                    // The file is already gone, so the entry is reset without starting a delete or
                    // sending a DELETED broadcast.
                    audioCache.setCached(deleteFromCache, false);
                    audioCache.setStatus(deleteFromCache, CacheItem.Status.READY);
                }
            }
            return true;
        }

        return false;
    }

    public final CacheItem getItem(final String fromCache) {
        if (audioCache != null) {
            // After onDestroy the caller gets CacheItem.empty() instead of null.
            return audioCache.getItem(fromCache);
        }
        return CacheItem.empty();
    }

    public final void setItemProgress(final String itemFileName, final int progress) {
        if (audioCache != null) {
            // Each of the setters below forwards to the current map and is a no-op once onDestroy
            // has cleared it.
            audioCache.setProgress(itemFileName, progress);
        }
    }

    public final void setItemProgressState(final String itemFileName, final int progress, final CacheItem.Status state) {
        if (audioCache != null) {
            audioCache.setProgressAndStatus(itemFileName, progress, state);
        }
    }

    public final void setItemFlag(final String flagFileName, final boolean isFlagged) {
        if (audioCache != null) {
            // The flag set here is the map's cached flag, the same one download() and the
            // receivers set.
            audioCache.setCached(flagFileName, isFlagged);
        }
    }

    public final void setItemStatus(final String itemFileName, final CacheItem.Status status) {
        if (audioCache != null) {
            audioCache.setStatus(itemFileName, status);
        }
    }

    public final boolean hasItem(final String fromCache) {
        if (audioCache != null) {
            // hasItem asks whether the map holds the key at all; isItemCached below asks whether
            // it is marked as downloaded.
            return audioCache.contains(fromCache);
        }
        return false;
    }

    public final boolean isItemCached(final String fromCache) {
        if (audioCache != null) {
            return audioCache.isCached(fromCache);
        }
        return false;
    }

    public final String getItemPath(final String fromCache) {
        if (audioCache != null) {
            return audioCache.getPath(fromCache);
        }
        // These path getters return "" rather than null after onDestroy.
        return "";
    }

    public final String getItemFileName(final String fromCache) {
        if (audioCache != null) {
            return audioCache.getFileName(fromCache);
        }
        return "";
    }

    public final String getCacheDirectory() {
        if (audioCache != null) {
            return audioCache.getDirectory();
        }
        return "";
    }

    /**
     * A relative path is resolved against getCacheDirectory(); an absolute one is returned as it is.
     */
    public final String getFilePath(final String path) {
        if (path == null || new File(path).isAbsolute()) {
            return path;
        }
        String directory = getCacheDirectory();
        // With no directory, as after onDestroy, the relative path comes back unchanged; with
        // "/data/cache" as the directory, "a.mp3" becomes "/data/cache/a.mp3".
        if (directory == null || directory.length() == 0) {
            return path;
        }
        return new File(directory, path).getPath();
    }

    final void saveCache(String fileName) {
        // startSaver does nothing if this file is already being saved, or if the name is empty or
        // the map null.
        startSaver(fileName, audioCache);
    }

    final void loadFile(String fileName) {
        // loadingFileName is set before startService, so a second call for the same name while the
        // first load runs is ignored.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.selberia.radioBanten.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            // A queued name that is now loading leaves the queue, so the saver receiver will not
            // start it a second time.
            if (fileName.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    // ItemStatusListener
    private ItemStatusListener cacheItemListener = (fileName, status) -> {
        // Every item change stamps lastChangeTime, which makes hasUnsavedChanges true, then is
        // rebroadcast as STATUS_CHANGE and passed to listener when one is set.
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusUpdate(fileName, status);
        if (listener != null) {
            listener.onStatusChanged(fileName, status);
        }
    };


    /**
     * Maps FileDownloader results onto the cache. Results tagged with the current cache file are
     * always handled; others only when the current map holds the key. Downloaded results for other
     * cache files are also forwarded to AudioCacheUpdater for the file that requested them.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.selberia.radioBanten.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested under the file that is still current. Example:
            // started while "a" was current, then switchCache("b") ran; now it is false and the
            // result is used only if map "b" holds the key.
            boolean firstPriority = (audioCacheFileName != null &&
                                     audioCacheFileName.equals(currentFileName));

            if ("com.selberia.radioBanten.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
                if (addToCache != null && addToCache.length() > 0) {
                    // The key must already be in the current map unless the download belongs to
                    // it; otherwise the result is left to the cache file that requested it.
                    if (firstPriority || audioCache.contains(addToCache)) {
                        String destPath = intent.getStringExtra("com.selberia.radioBanten.extra.TO_PATH");
                        audioCache.setStatus(addToCache, CacheItem.Status.DOWNLOADING);
                        // Makes sure the key is pending even if this broadcast came from a
                        // download started without download() in this instance.
                        addPendingDownload(addToCache);
                        broadcastDownloading(addToCache, destPath);
                    }
                }
            }
            if ("com.selberia.radioBanten.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
                if (addToCache != null && addToCache.length() > 0) {
                    if (firstPriority || audioCache.contains(addToCache)) {
                        String destPath = intent.getStringExtra("com.selberia.radioBanten.extra.TO_PATH");
                        // The cached flag is set before the status moves to DOWNLOADED.
                        audioCache.setCached(addToCache, true);

                        audioCache.setStatus(addToCache, CacheItem.Status.DOWNLOADED);

                        // auto-playing this track?
                        if (intent.getBooleanExtra("com.selberia.radioBanten.extra.AUTOPLAY", false)) {
                            // The autoplay intent fires only after the entry is marked cached; if
                            // the intent was cancelled the failure is ignored.
                            PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.selberia.radioBanten.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Must be computed before the key is removed from pendingDownloads, since
                        // isPending is false afterwards.
                        boolean wasCurrent = firstPriority || isPending(addToCache);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(addToCache);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(addToCache, destPath);
                        // Only downloads this instance counted reduce activeDownloads; when the
                        // last one ends the map is saved if changed and the foreground
                        // notification is removed.
                        if (wasCurrent) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the key was found in the current map, so a result for
                    // another cache file can update both maps.
                    if (!firstPriority) {
                        // mark the item as downloaded in the cache file that requested it
                        String destPath = intent.getStringExtra("com.selberia.radioBanten.extra.TO_PATH");
                        if (audioCacheFileName != null && audioCacheFileName.length() > 0 && addToCache != null && addToCache.length() > 0 && destPath != null && destPath.length() > 0) {
                            // All of the downloader's extras are copied, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and the file name, KEY and PATH are then set
                            // explicitly; the updater's SAVED result comes back to
                            // AudioCacheUpdaterReceiver.
                            Intent updaterIntent = new Intent("com.selberia.radioBanten.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.selberia.radioBanten.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.selberia.radioBanten.extra.KEY", addToCache);
                            updaterIntent.putExtra("com.selberia.radioBanten.extra.PATH", destPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.selberia.radioBanten.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
                if (addToCache != null && addToCache.length() > 0) {
                    if (firstPriority || audioCache.contains(addToCache)) {
                        long totalBytes = intent.getLongExtra("com.selberia.radioBanten.extra.TOTAL_BYTES", 0);
                        long progressBytes = intent.getLongExtra("com.selberia.radioBanten.extra.PROGRESS_BYTES", 0);

                        String destPath = intent.getStringExtra("com.selberia.radioBanten.extra.TO_PATH");
                        String destFile = "";
                        if (destPath != null) {
                            // Takes the text after the last '/', or after the last '\\' if there
                            // is no '/': "/music/a/song.mp3" gives "song.mp3", and a path with no
                            // separator is shown whole.
                            int slashIndex = destPath.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = destPath.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                destFile = destPath.substring(slashIndex + 1);
                            }
                            else {
                                destFile = destPath;
                            }
                        }

                        // setProgress takes ints, so the long byte counts are narrowed; the bar is
                        // exact only while both fit in an int. A total of 0 with progress 0 shows
                        // an empty bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(destFile)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.selberia.radioBanten.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
                if (addToCache != null && addToCache.length() > 0) {
                    if (firstPriority || audioCache.contains(addToCache)) {
                        // The status is set for any accepted key, but the pending set and counter
                        // change only for downloads this instance was tracking.
                        audioCache.setStatus(addToCache, CacheItem.Status.CANCELLED);
                        boolean wasCurrent = firstPriority || isPending(addToCache);
                        if (wasCurrent) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(addToCache);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.selberia.radioBanten.FileDownloader.broadcast.ERROR".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.FROM_URI");
                if (addToCache != null && addToCache.length() > 0) {
                    if (firstPriority || audioCache.contains(addToCache)) {
                        audioCache.setStatus(addToCache, CacheItem.Status.ERROR);
                        // A downloader message goes out as a keyed error; without one the generic
                        // error is sent, whose FILE extra is empty.
                        String errorMessage = intent.getStringExtra("com.selberia.radioBanten.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Carries the downloader's message and the key as broadcastErrorFor does.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.selberia.radioBanten.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.selberia.radioBanten.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.selberia.radioBanten.extra.FILE", addToCache);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        // Same teardown as for a cancelled download: drop the key from pending,
                        // reduce the count, and leave the foreground at zero.
                        boolean wasCurrent = firstPriority || isPending(addToCache);
                        if (wasCurrent) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(addToCache);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results; only the result for the file named in savingFileName
     * counts, so results of older saves are ignored. Each outcome clears savingFileName and then
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioBanten.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveTime, so cancelled or failed saves
                    // leave hasUnsavedChanges true. It takes the time the save started, so
                    // changes made while it ran still count as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(fileName);
                    savingFileName = "";
                    // The queued load starts only after a save finishes, whatever the outcome, so
                    // the file being written is not read at the same moment.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.selberia.radioBanten.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A cancelled save leaves lastSaveTime as it was, so the changes stay unsaved
                    // and the next saveIfChanged tries again.
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.selberia.radioBanten.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // A failed save sends the generic error, with an empty FILE extra, and also
                    // keeps the changes unsaved.
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A plain load is applied only if it is for the current
     * file. A MERGE_AND_DELETE load folds another file's map into the current one, then deletes
     * that file and marks it not found.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioBanten.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {

                    // In merge mode the loaded file must differ from the current one; the merged
                    // map then replaces the current map and is stored under currentFileName, not
                    // under the loaded name.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radioBanten.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean loaded = false;
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            // The loader's map is read from the static table under the loaded
                            // name; if none is stored, nothing is merged and no LOADED is sent.
                            AudioCacheMap loadedCache = getCache(fileName);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = mapListener;
                                loadedCache.statusListener = cacheItemListener;
                                if (loadedCache != audioCache && audioCache != null) {
                                    // The loaded map's merge is called with the current map, and
                                    // the loaded map then becomes current.
                                    loadedCache.merge(audioCache);
                                }
                                audioCache = loadedCache;
                                putCache(currentFileName, audioCache);

                                // do file deletion in background
                                File file = getFileStreamPath(fileName);
                                String fileNamePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    }).execute(new String[]{fileNamePath});
                                }
                                // The file is also marked not found and dropped from the static
                                // table, so it is not loaded or merged again from memory.
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(fileName);
                                }
                                loaded = true;
                            }
                        }
                        if (loaded) {
                            // Marks the merged map as changed so the next saveIfChanged writes it
                            // under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                        return;
                    }

                    if (fileName.equals(currentFileName)) {
                        // loadingFileName still holds this name here and is cleared only below, so
                        // if switchCache finds no stored map, its own loadFile call is refused and
                        // no second load starts.
                        switchCache(fileName, true);
                        if (fileName.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        // A fresh load counts as a change, so the next saveIfChanged writes the
                        // map.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    // A finished load of a file that is not current only frees loadingFileName;
                    // its map is not adopted.
                    if (fileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                }
            } else if ("com.selberia.radioBanten.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.selberia.radioBanten.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radioBanten.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // In merge mode a missing file is only recorded in preferences;
                    // loadingFileName and error broadcasts are left alone.
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.selberia.radioBanten.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.selberia.radioBanten.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.selberia.radioBanten.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Errors from a merge-mode load are dropped without any broadcast.
                    return;
                }

                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that belonged to another cache file; for
     * keys this instance still has pending it also finishes the download bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.selberia.radioBanten.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.KEY");
                if (addToCache != null && addToCache.length() > 0) {
                    String destPath = intent.getStringExtra("com.selberia.radioBanten.extra.PATH");

                    // auto-playing this track?
                    if (intent.getBooleanExtra("com.selberia.radioBanten.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = (PendingIntent) intent.getParcelableExtra("com.selberia.radioBanten.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    boolean wasCurrent = isPending(addToCache);
                    if (wasCurrent) {
                        // isPending returned true, so pendingDownloads is non-null here.
                        pendingDownloads.remove(addToCache);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        broadcastDownloaded(addToCache, destPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else {
                        // The DOWNLOADED broadcast is sent whether or not this instance was
                        // tracking the key.
                        broadcastDownloaded(addToCache, destPath);
                    }
                }
            } else if ("com.selberia.radioBanten.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.KEY");
                // Cancel and error results change state only for keys still pending; no broadcast
                // is sent for them.
                if (addToCache != null && addToCache.length() > 0 && isPending(addToCache)) {
                    pendingDownloads.remove(addToCache);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.selberia.radioBanten.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String addToCache = intent.getStringExtra("com.selberia.radioBanten.extra.KEY");
                if (addToCache != null && addToCache.length() > 0 && isPending(addToCache)) {
                    pendingDownloads.remove(addToCache);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    private void showForegroundNotification(Notification notification) {
        // Each call adds one even when the service is already in the foreground; repeated
        // startForeground calls with the same id just replace the notification.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    final boolean isPending(final String id) {
        // False for a null id and while no key is pending, so callers need no null checks of their
        // own.
        return pendingDownloads != null && id != null && pendingDownloads.contains(id);
    }

    /**
     * Both times are wall-clock milliseconds; equal times count as saved. lastSaveTime is the time
     * the last successful save started, so a change made while a save is running stays unsaved.
     */
    private boolean hasUnsavedChanges() {
        // Example: a save starts at 1000 and reports SAVED, so lastSaveTime becomes 1000; a change
        // at 1200 gives 1200 > 1000, which is unsaved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Always saves under currentFileName; when that is still "" startSaver ignores the call.
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, audioCache);
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // Only one save name is tracked: starting a save of another file replaces savingFileName,
        // and the result of the earlier save is then ignored by AudioCacheSaverReceiver.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is published in the static table under fileName before the saver starts,
            // which lets the saver service look it up with getCache.
            putCache(fileName, cache);
            saverIntent.putExtra("com.selberia.radioBanten.extra.FILENAME", fileName);
            savingFileName = fileName;
            // This start time, not the finish time, becomes lastSaveTime on success.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A null map removes the entry; a null or empty name is ignored. The table is created on first
     * use.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches == null) {
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                if (cache != null) {
                    AudioCacheService.caches.put(fileName, cache);
                }
                else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String fileName) {
        // Null when the name is empty, the table was never created, or no map is stored for the
        // name.
        return (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) ? AudioCacheService.caches.get(fileName) : null;
    }

    /**
     * With no stored map, a fresh empty map is stored under the new name and a load is started,
     * and the old map is dropped unmerged whatever saveCurrent says. With a stored map, it gets
     * this service's listeners and, when saveCurrent is true, its merge is called with the old
     * map.
     */
    final void switchCache(String newFileName, boolean saveCurrent) {
        AudioCacheMap newCache = getCache(newFileName);
        if (newCache == null) {
            audioCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            audioCache.statusListener = cacheItemListener;
            putCache(newFileName, audioCache);
            loadFile(newFileName);
        }
        else {
            newCache.deleteListener = mapListener;
            newCache.statusListener = cacheItemListener;
            if (saveCurrent && audioCache != null && newCache != audioCache) {
                newCache.merge(audioCache);
            }
            audioCache = newCache;
        }
        // Set last in both branches, so the loadFile call above still sees the old current name.
        currentFileName = newFileName;
    }


    /**
     * Generic error: FILE is the empty string and no ERROR_MESSAGE is set, which is how receivers
     * can tell it from a keyed error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keyed error with both a message and the affected key or file, sent on the same ERROR action
     * as broadcastError.
     */
    final void broadcastErrorFor(String file, String error) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.selberia.radioBanten.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status goes out as its enum name, so receivers parse it back with valueOf.
     */
    private void broadcastStatusUpdate(final String addToCache, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.STATUS", status.name());
        intent.putExtra("com.selberia.radioBanten.extra.FILE", addToCache);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String addToCache, final String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", addToCache);
        intent.putExtra("com.selberia.radioBanten.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String addToCache, final String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", addToCache);
        intent.putExtra("com.selberia.radioBanten.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the FILENAME extra, not FROM_URI, and serves both cancelled saves and cancelled loads.
     */
    final void broadcastCancelled(final String addToCache) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FILENAME", addToCache);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String addToCache, final String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", addToCache);
        intent.putExtra("com.selberia.radioBanten.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by download() when an existing file makes a new download unnecessary; the path sent is
     * the stored one.
     */
    private void broadcastAlreadyInCache(final String addToCache, final String destPath) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", addToCache);
        intent.putExtra("com.selberia.radioBanten.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a save of the file named in savingFileName that reported SAVED.
     */
    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a plain load of the current file and after a merge-and-delete load.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.selberia.radioBanten.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.selberia.radioBanten.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
}
