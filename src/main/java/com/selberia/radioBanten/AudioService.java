package com.selberia.radioBanten;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the current item of its playlist with a MediaPlayer: http items straight from their uri,
 * local items from the app's assets under the playlist's folder. Commands arrive as start intents
 * (PLAY, PAUSE, STOP, PREV, NEXT; START only starts the service); clients bind through a
 * LocalBinder. Every state change is sent as a local STATE_CHANGED broadcast and written to the
 * playlist's playbackState. All work runs on the main thread.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.selberia.radioBanten.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREV = ACTION_PREFIX + "PREV";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String BROADCAST_PREFIX = "com.selberia.radioBanten.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.selberia.radioBanten.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    /**
     * The running instance, set in onCreate and cleared in onDestroy. Only read and written on the
     * main thread: the static playlist hooks post there before they look at it.
     */
    private static AudioService instance;

    /**
     * Sent with STATE_CHANGED; clients set it before their commands.
     */
    public int playerType;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    /**
     * The item last sent to the player. It can differ from the playlist's current item while a
     * client has moved the selection but not yet asked for playback.
     */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * False until the first item is sent to the player after the service was created.
     */
    private boolean started;
    private boolean autoStart;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        }
        else if (ACTION_PAUSE.equals(action)) {
            pause();
        }
        else if (ACTION_STOP.equals(action)) {
            releasePlayer();
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.playPrevious()) {
                playCurrentItem();
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrentItem();
            }
        }
        // ACTION_START only starts the service.
        return START_NOT_STICKY;
    }

    /**
     * Called on the playlist manager's worker thread when a fresh playlist was read from its file.
     * A running service without a playlist (or with an empty one of the same id) takes it, and
     * starts its current item when auto start is on.
     */
    public static void onPlaylistLoaded(final Playlist loadedPlaylist) {
        if (loadedPlaylist == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.takeLoadedPlaylist(loadedPlaylist);
                }
            }
        });
    }

    /**
     * Called on the playlist manager's worker thread with the playlist as it was before expansion.
     * A stopped service holding that playlist (same id) lets it go, so the client hands the
     * expanded one over; a service playing or paused on it keeps it.
     */
    public static void onPlaylistExpanded(final Playlist playlistBeforeExpansion) {
        if (playlistBeforeExpansion == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.dropExpandedPlaylist(playlistBeforeExpansion);
                }
            }
        });
    }

    private void takeLoadedPlaylist(Playlist loadedPlaylist) {
        if (playlist == null || (playlist.size() == 0 && playlist.isSameAs(loadedPlaylist))) {
            setPlaylist(loadedPlaylist);
            if (autoStart && loadedPlaylist.getCurrentItem() != null) {
                playCurrentItem();
            }
        }
    }

    private void dropExpandedPlaylist(Playlist playlistBeforeExpansion) {
        if (playlist != null && playlist.isSameAs(playlistBeforeExpansion) && state == PlaybackState.Stopped) {
            playlist = null;
            currentItem = null;
        }
    }

    /**
     * When true, a playlist taken over from onPlaylistLoaded starts playing its current item.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * The playlist takes over the service's playback state. A different playlist (another id)
     * given while stopped also forgets the last played item.
     */
    public void setPlaylist(Playlist playlist) {
        if (playlist != null) {
            if (state == PlaybackState.Stopped && !playlist.isSameAs(this.playlist)) {
                currentItem = null;
            }
            playlist.playbackState = state;
        }
        else if (state == PlaybackState.Stopped) {
            currentItem = null;
        }
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while playing a stream item.
     */
    public boolean isStreaming() {
        return isPlaying() && currentItem != null && currentItem.type != null && currentItem.type.isStream();
    }

    /**
     * True until a first item was sent to the player since the service was created.
     */
    public boolean isLoading() {
        return !started;
    }

    public boolean hasActiveTrack() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    /**
     * The item last sent to the player, null when none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current item's title; R.string.no_track without an item, R.string.track_has_no_title for
     * an item without one.
     */
    public String getCurrentTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        if (currentItem.title == null || currentItem.title.length() == 0) {
            return getString(R.string.track_has_no_title);
        }
        return currentItem.title;
    }

    /**
     * The player's position in ms while playing or paused, otherwise -1.
     */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            try {
                return player.getCurrentPosition();
            } catch (IllegalStateException ex) {
                return -1;
            }
        }
        return -1;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        if (playlist != null && playlist.order != null) {
            return playlist.order;
        }
        return Playlist.PlaylistOrder.SEQUENTIAL;
    }

    /**
     * Releases the player and moves to Stopped, so the position is -1 from then on.
     */
    public void releasePlayer() {
        releaseMediaPlayer();
        setState(PlaybackState.Stopped);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * -1 means the playlist's current index, and 0 when that is not valid. Paused on the requested
     * item, playback resumes; otherwise the item is prepared from the start.
     */
    private void play(int index) {
        if (playlist == null) {
            broadcastError("Unable to play: no playlist");
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError("Unable to play: the playlist has no track " + (index + 1));
            return;
        }

        if (state == PlaybackState.Paused && player != null && playlist.isCurrentIndex(index)
                && currentItem != null && AudioItem.isSameItem(item, currentItem)) {
            try {
                player.start();
                setState(PlaybackState.Playing);
            } catch (IllegalStateException ex) {
                fail(item, ex);
            }
            return;
        }

        playlist.setCurrentIndex(index);
        playCurrentItem();
    }

    private void pause() {
        if (state != PlaybackState.Playing || player == null) {
            return;
        }
        try {
            player.pause();
            setState(PlaybackState.Paused);
        } catch (IllegalStateException ex) {
            fail(currentItem, ex);
        }
    }

    /**
     * Replaces any player with a new one preparing the playlist's current item. Without a current
     * item playback stops.
     */
    private void playCurrentItem() {
        releaseMediaPlayer();

        final AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            setState(PlaybackState.Stopped);
            return;
        }

        boolean changed = currentItem == null || !AudioItem.isSameItem(currentItem, item);
        currentItem = item;
        started = true;
        if (changed) {
            Intent intent = newBroadcast(BROADCAST_TRACK_CHANGED);
            intent.putExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
            broadcastManager.sendBroadcast(intent);
        }

        setState(PlaybackState.Preparing);
        Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        broadcastManager.sendBroadcast(textIntent);

        final MediaPlayer mediaPlayer = new MediaPlayer();
        player = mediaPlayer;
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                try {
                    mp.start();
                    setState(PlaybackState.Playing);
                } catch (IllegalStateException ex) {
                    fail(item, ex);
                }
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mp != player) {
                    return;
                }
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    playCurrentItem();
                }
                else {
                    releasePlayer();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here in every case, so no completion follows the error.
                if (mp == player) {
                    fail(item, describeError(what, extra));
                }
                return true;
            }
        });

        try {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            if (item.isLocalAsset()) {
                String folder = playlist.folder;
                String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            }
            else {
                mediaPlayer.setDataSource(item.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException ex) {
            fail(item, ex);
        }
    }

    /**
     * Releases the player and stops, then reports the message. Stopped goes out first, because a
     * client clears its title on Stopped and shows the error message in its place.
     */
    private void fail(AudioItem item, Exception ex) {
        String cause = ex.getMessage();
        if (cause == null || cause.length() == 0) {
            cause = ex.getClass().getSimpleName();
        }
        fail(item, cause);
    }

    private void fail(AudioItem item, String cause) {
        String name = "";
        if (item != null) {
            name = (item.title != null && item.title.length() > 0) ? item.title : item.uri;
        }
        String message = "Unable to play \"" + name + "\": " + cause;
        Log.w(TAG, message);
        releaseMediaPlayer();
        setState(PlaybackState.Stopped);
        broadcastError(message);
    }

    private static String describeError(int what, int extra) {
        String cause;
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_IO:
                cause = "network or file error";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                cause = "malformed media";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                cause = "unsupported format";
                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                cause = "timed out";
                break;
            default:
                cause = what == MediaPlayer.MEDIA_ERROR_SERVER_DIED
                        ? "media server died" : "player error " + what + " (" + extra + ")";
                break;
        }
        return cause;
    }

    private void releaseMediaPlayer() {
        MediaPlayer mediaPlayer = player;
        player = null;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (IllegalStateException ex) {
                // Released anyway below.
            }
            mediaPlayer.release();
        }
    }

    /**
     * Also written to the playlist; STATE_CHANGED is sent only when the state really changes.
     */
    private void setState(PlaybackState newState) {
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (state == newState) {
            return;
        }
        state = newState;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
