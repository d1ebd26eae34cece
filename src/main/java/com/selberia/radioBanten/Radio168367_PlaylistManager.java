/*
 * Loads, expands and saves playlists as queued work on an IntentService worker thread, handling
 * one intent at a time, and reports each outcome through local broadcasts. Every status change
 * goes through setStatus, which keeps the status in a volatile field and also commits it to a
 * private SharedPreferences file, so the static readStatus helpers can answer from any context
 * without the service. The current playlist lives in a static field shared across instances;
 * EXPAND builds on it and SAVE_PLAYLIST writes it out, so a successful load has to come first for
 * either to do useful work. A CANCEL intent is caught in onStartCommand on the main thread and
 * sets flags that the worker checks once its long steps return.
 */
package com.selberia.radioBanten;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio168367_PlaylistManager extends IntentService {

    /**
     * Builds an explicit LOAD_PLAYLIST intent for this service. The max age is set to 0, which
     * makes loadPlaylist skip the staleness check and accept a file of any age; an intent sent
     * without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent builderIntent =
                new Intent(Actions.LOAD_PLAYLIST,
                           null,
                           context,
                           Radio168367_PlaylistManager.class);

        builderIntent.putExtra(Extras.FILENAME, filename);
        builderIntent.putExtra(Extras.MAX_AGE_MILLISECS, (long) 0);

        return builderIntent;
    }

    /**
     * Reads the file, passes a fresh result to AudioService and returns it, or returns null after
     * recording why: a cancelled file (status left as LOADING), a FAILED file state, a stale
     * timestamp, a missing file or another IOException. Publishing the result to the static field
     * and broadcasting are left to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        // Kept in the field rather than a local so that onStartCommand and onDestroy can mark it
        // CANCELLED while load is still running.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile == null) return null;

        Playlist loadedPlaylist = null;

        try {
            // Taken before the load, so the age compares the file's timestamp with the moment
            // loading started.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // No status is set here; the caller sees the cancelled file and reports
            // CANCELLED_LOADING itself.
            if (playlistFile.isCancelled()) {
                // cancel loading
                return loadedPlaylist;
            }
            if (playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return loadedPlaylist;
            }
            // A negative age (a timestamp in the future) counts as stale, and a limit of 0 or less
            // accepts any age. Example: with a limit of 86400000 and a file stamped 90000000 ms
            // before now, the status becomes STALE and the result is null.
            long age = now - playlistFile.timestamp;
            if (maxAgeMilliSecs > 0 &&  (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);
            } else {
                loadedPlaylist = new Playlist(playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before the caller sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(loadedPlaylist);
            }
        } catch (FileNotFoundException ex) {
            // FileNotFoundException is a subclass of IOException, so this handler must stay first
            // for NOT_FOUND to be reported.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return loadedPlaylist;
    }

    /**
     * Returns the last status committed by saveStatus in any instance, or UNKNOWN when none has
     * been stored. valueOf throws IllegalArgumentException if the stored string is not the name of
     * a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref =
                context.getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (pref != null) {
            if (pref.contains(Keys.STATUS)) {
                status = PlaylistStatus.valueOf(pref.getString(
                        Keys.STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    public static String getPreferencesName() {
        return PREFERENCES_NAME + ".";
    }

    /**
     * Replaces the shared playlist that EXPAND and SAVE_PLAYLIST read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Writes the playlist to the named file and broadcasts PLAYLIST_SAVED on success. A null
     * playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an error
     * broadcast that carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null
                && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Mirror of the persisted status for this instance. It is volatile because onDestroy reads it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Each change is committed at once, so readStatus in another component sees it straight
        // away.
        saveStatus(Keys.STATUS, status);
    }

    private void broadcastSaved(String filename) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extras.FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void saveStatus(String key, PlaylistStatus value) {

        SharedPreferences pref =
                this.getSharedPreferences(
                        PREFERENCES_NAME,
                        Context.MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, which for these calls is the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Puts the current status name in the ERROR broadcast, so setStatus must run before this. The
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Actions.ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These checks read the persisted status and not a live service, so a status left behind by an
     * earlier run also counts.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)

    {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The first four strings are request actions this service handles; the PREFIX strings are
     * broadcast actions sent through LocalBroadcastManager.
     */
    private class Actions {

        static final String CANCEL = "com.selberia.radioBanten.Radio168367.PlaylistManager.action.CANCEL";
        static final String EXPAND = "com.selberia.radioBanten.Radio168367.PlaylistManager.action.EXPAND";
        static final String LOAD_PLAYLIST = "com.selberia.radioBanten.Radio168367.PlaylistManager.action.LOAD";
        static final String SAVE_PLAYLIST = "com.selberia.radioBanten.Radio168367.PlaylistManager.action.SAVE";
        private static final String PREFIX = "com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.";
        static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";
        static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";
        static final String ERROR = PREFIX + "ERROR";

    }

    /**
     * Keys shared by request intents and result broadcasts. The resource id keys name the string
     * arrays used by EXPAND.
     */
    private class Extras {

        private static final String PREFIX =
                "com.selberia.radioBanten.PlaylistManager.extra.";

        static final String DESCRIPTIONS_RES_ID = PREFIX + "DESCRIPTIONS_RES_ID";
        static final String FILENAME = PREFIX + "FILENAME";
        static final String FILES_RES_ID = PREFIX + "FILES_RES_ID";
        static final String MAX_AGE_MILLISECS = PREFIX + "MAX_AGE_MILLISECS";
        static final String SAVE_AFTER_EXPANDING = PREFIX + "SAVE_AFTER_EXPANDING";
        static final String STATUS = PREFIX + "STATUS";
        static final String TITLES_RES_ID = PREFIX + "TITLES_RES_ID";
        static final String TRACK_TYPES_RES_ID = PREFIX + "TRACK_TYPES_RES_ID";
        static final String PLAYLIST_ID = PREFIX + "PLAYLIST_ID";
    }

    private class Keys {
        static final String STATUS = "STATUS";
    }

    private static final String PREFERENCES_NAME =
            "com.selberia.radioBanten.Radio168367.PlaylistManager";

    /**
     * Set by a CANCEL and never cleared in this instance, so any later request handled by the same
     * instance sees it.
     */
    private volatile boolean cancelled;
    /**
     * Shared by all instances and set after a successful load or expand.
     */
    private static Playlist loadedPlaylist;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private LocalBroadcastManager localBroadcastManager;

    public Radio168367_PlaylistManager() {
        super(Radio168367_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(
                this);
    }

    /**
     * Marks a pending or running file operation or expander as cancelled, so the worker's checks
     * take the cancelled path. While the status is SAVING the file is left alone, so a save under
     * way is not flagged.
     */
    @Override
    public void onDestroy() {
        //noinspection ConstantConditions
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.FileState.PENDING
                        || playlistFile.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        //noinspection ConstantConditions
        if (expander != null &&
                (expander.state == Playlist.PlaylistBuilder.ExpanderState.PENDING
                        || expander.state == Playlist.PlaylistBuilder.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread. IntentService delivers intents one at a time and in order, so
     * load, expand and save never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) return;

        final String action = intent.getAction();

        if (Actions.LOAD_PLAYLIST.equals(action)) {

            // LOADING is stored before the filename is checked, so status readers see work under
            // way; an empty filename then overwrites it with ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist;

            final String filename = intent.getStringExtra(Extras.FILENAME);

            // When the extra is absent the limit defaults to one day: 1000 * 60 * 60 * 24 =
            // 86400000 ms.
            final long maxAgeMilliSecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            playlist = loadPlaylist(filename, maxAgeMilliSecs);

            // A CANCEL can arrive on the main thread while loadPlaylist runs, so these flags
            // decide between the result broadcast and CANCELLED_LOADING. PLAYLIST_NOT_LOADED
            // carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
            if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()) ) {
                if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Actions.PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Extras.STATUS, status.name());
                    broadcastIntent.putExtra(Extras.FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Actions.PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(Extras.FILENAME, filename);
                        broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }

        } else if (Actions.EXPAND.equals(action)) {

            // EXPAND rebuilds the shared playlist with tracks taken from four string-array
            // resources and keeps its id, name and metadata.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist, currentPlaylist;

            currentPlaylist = loadedPlaylist;
            String currentPlaylistId = null;
            if (currentPlaylist != null) {
                currentPlaylistId = currentPlaylist.id;
            }
            // Each of these extras names a string-array resource, and the four arrays go to
            // setTracks together.
            int filesResId = intent.getIntExtra(Extras.FILES_RES_ID,
                                                0);
            int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID,
                                                 0);
            int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID,
                                                       0);
            int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID,
                                                     0);
            String filename = intent.getStringExtra(Extras.FILENAME);
            // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename that is
            // not empty. A null filename still passes this test, and savePlaylist then reports
            // ERROR_SAVING.
            boolean save =
                    !"".equals(filename) &&
                            intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING,
                                                   false);
            // With no loaded playlist there is nothing to expand, so the error broadcast carries a
            // null id.
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else if (cancelled) {
                // A CANCEL that arrived before expansion began ends the request here, before
                // anything is built.
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    playlist = null;
                } else {
                    // Kept in the field so that a CANCEL on the main thread can call
                    // expander.cancel while build runs.
                    expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                                            currentPlaylist.name);
                    if (expander == null) {
                        playlist = null;
                    } else {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = currentPlaylist.description;
                        expander.artwork = currentPlaylist.artwork;
                        expander.author = currentPlaylist.author;
                        expander.homepage = currentPlaylist.homepage;
                        playlist = expander.setTracks(files,
                                                      titles,
                                                      descriptions,
                                                      trackTypes).build();
                    }
                }
            }
            // Checked after build returns, so a cancel during building gives CANCELLED_EXPANDING
            // whatever build produced.
            if (expander == null || !expander.isCancelled()) {
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the shared
                    // field is replaced only below.
                    AudioService.onPlaylistExpanded(currentPlaylist);
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Actions.PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so listeners see the expansion
                    // before any PLAYLIST_SAVED or save error.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }

        } else if (Actions.SAVE_PLAYLIST.equals(action)) {

            // Writes the shared playlist; savePlaylist sets SAVING again and reports its own
            // errors.
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(Extras.FILENAME);

            savePlaylist(loadedPlaylist, filename);

        } else if (Actions.CANCEL.equals(action)) {

            // handled in onStartCommand

        }
    }

    /**
     * Runs on the main thread before the intent is queued, which is how a CANCEL reaches a load or
     * expand already running on the worker. It sets the flag, marks the file and the expander, and
     * stops the service; the CANCEL intent is still passed to the queue, where onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && Actions.CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
