package com.selberia.radioBanten;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Passes itself to the PlaylistAdapter it creates, so row clicks and context-menu requests come
 * back to onItemClick and onContextMenu.
 */
public class Radio168367 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Dialog ids.
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * DIALOG_TRACK_INFO_PROGRESS is shown first and its onPrepareDialog starts the fetch;
	 * showTrackInfo then removes it and shows DIALOG_TRACK_INFO with the result.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	// Context menu groups.
	private static final int MENU_CATEGORY_SET_RINGTONE = 1;
	/**
	 * Group ids of the entries built in onContextMenu; the three SET_ values are also reused as
	 * permission request codes, so onRequestPermissionsResult can tell which sound type to apply,
	 * and any request code from 1 to 3 is taken by this class before the superclass sees it.
	 */
	private static final int MENU_CATEGORY_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_CATEGORY_SET_ALARM = 3;
	private static final int MENU_CATEGORY_SHARE = 4;
	private static final int MENU_CATEGORY_TRACK_INFO = 6;

	private static boolean isFirstRun = true;

	/**
	 * Static, so one lookup object serves every instance of this activity; isParentReachable
	 * queries it.
	 */
	private static AndromoActivity.ParentLookup parentLookup = new AndromoActivity.ParentLookup();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; saved as
	 * "StatusText" and compared against the no_track string when playback stops.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheServiceBound;
	/**
	 * Null until cacheConnection reports a connection; the download, cancel and delete context
	 * actions check it and fall back to service intents, or do nothing, when it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cancelled and cleared in onStop; its background loop checks isCancelled on each item.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated in onCreateDialog and refilled in onPrepareDialog each time the track-info dialog
	 * is shown.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info ScrollView: captured in onSaveInstanceState while the
	 * dialog shows, reset to 0 for each new result, and reapplied by a posted scrollTo.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by the track-info dialog; setTrackInfo fills them and onSaveInstanceState and
	 * onCreate carry them across recreation, so the dialog can be rebuilt without fetching again.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched; non-null means a fetch is pending, which
	 * onSaveInstanceState stores as "GettingTrackInfo" and onCreate treats as restoring track
	 * info.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * cleared when a result or error arrives.
	 */
	TrackInfoLoader trackInfoTask;

	/**
	 * A stream uri equal to this value is not queried: onPrepareDialog shows empty metadata for it
	 * instead. Saved and restored under "LastBad7Html".
	 */
	volatile String lastErrorHtml;

	/**
	 * True when a persisted playlist exists (Playlist.isPersisted); gates saving in onStop and the
	 * reload or re-expansion in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once playlist and service are both ready; onServiceConnected
	 * and refreshPlaylistAdapter consume and clear it, and onCreate resets it to false.
	 */
	private boolean expandPending;
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the current options menu, or null when the menu isn't built or has no
	 * refresh entry; showRefreshAction swaps its view for a progress layout.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
	 * it; saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh entry; set true whenever the playlist is
	 * persisted.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is up; cleared by its OK button or by cancelling it, and
	 * saved as "ShowingTrackInfo".
	 */
	boolean showingTrackInfo;

	/**
	 * This activity's playlist; onServiceConnected may replace it with the service's own instance
	 * when the two are the same playlist, after which both share one object.
	 */
	private Playlist playlist;
	private AudioCacheApi currentCacheSession;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Position of this class in the activity_000_classes array, found in onCreate; -1 until found,
	 * and used to name the activity in shared text.
	 */
	int activityIndex = -1;

	/**
	 * Sound-setting request parked while a permission dialog or the system settings screen is
	 * open; -1 in both means nothing pending, and every exit path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * serviceBound is set by the connection callback, bindRequested as soon as bindService is
	 * called, so onStart doesn't bind twice while a connection is still pending; onStop clears
	 * both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	/**
	 * These flags gate both the context-menu entries and their handlers; with the values set here
	 * only the track info and share entries are offered.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuAllowed = true;

	private boolean titleVisible = false;

	/**
	 * Created on the activity's thread; used to move dialog and toast work from fetch callbacks
	 * back onto it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" intent extra, -1 for none; played once playlist and
	 * service are both present, then reset to -1.
	 */
	private int pendingAutoPlayTrack = -1;

	/**
	 * On connect it adopts or feeds the service's playlist: if the service already holds a
	 * non-empty playlist that isSameAs this one, the activity takes the service's instance and
	 * hands it to the adapter; if the service's playlist is null or empty, this playlist is pushed
	 * to it; a different non-empty playlist is left in place.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The checks below allow for audioService being null after this lookup.
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// A paused session of this playlist resumes the blinking time display after
			// reconnecting.
			if (audioService != null && isPlaybackActive()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist playlistCheck = audioService.getPlaylist();

				if (playlistCheck != null && playlistCheck.size() != 0) {
					if (playlist.isSameAs(playlistCheck)) {
						playlist = playlistCheck;
						// playerType 3 is set every time a playlist is handed to the service,
						// matching the PLAYER_TYPE extra 3 on the play intents.
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playlistCheck);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				// A track from the intent wins over expandPending, and both are cleared so a later
				// reconnect doesn't replay. While playlist is still null both stay pending for
				// refreshPlaylistAdapter.
				if (pendingAutoPlayTrack >= 0) {
					// Start playing the track index from the intent.
					playTrack(pendingAutoPlayTrack);

					pendingAutoPlayTrack = -1;
					expandPending = false;
					return;
				}
				if (expandPending) {
					playTrack(0);

					expandPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, points the cache service at the shared "audio_cache.dat" file, then asks
	 * AudioCacheLoader to merge this activity's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheServiceBound = true;

			// Switch the service over to the shared audio cache file.
			AudioCacheService service = audioCacheService;
			String cacheFileName = "audio_cache.dat";
			boolean notFound = false;
			if (cacheFileName.length() > 0) {
				// Three cases: no cache loaded switches with false; a cache loaded under no name
				// switches with true; a cache under another name is saved, its static entry set to
				// null, and then switched with false. A cache already on this file is left alone.
				if (service.audioCache != null) {
					if (!cacheFileName.equals(service.currentFileName)) {
						if (service.currentFileName == null || service.currentFileName.length() <= 0) {
							service.switchCache(cacheFileName, true);
						}
						else {
							service.saveCache(service.currentFileName);
							AudioCacheService.putCache(service.currentFileName, null);
							service.switchCache(cacheFileName, false);
						}
					}
				}
				else {
					service.switchCache(cacheFileName, false);
				}
			}

			// Merge this activity's own cache file into it, unless it's known to be missing.
			AudioCacheService loaderService = audioCacheService;
			String ownCacheFileName = "Radio168367_cache.dat";
			if (ownCacheFileName.length() > 0) {
				SharedPreferences sharedPreferences = loaderService.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (sharedPreferences != null) {
					// The "notfound_" flag in the "AudioCacheService" preferences defaults to
					// false, so a file never checked is still tried.
					notFound = sharedPreferences.getBoolean("notfound_".concat(String.valueOf(ownCacheFileName)), false);
				}
				// The merge runs only when the own file isn't flagged missing and isn't already
				// the current cache file, with the MERGE_AND_DELETE extra set.
				if (!notFound && !ownCacheFileName.equals(loaderService.currentFileName)) {
					Intent intent = new Intent(loaderService, AudioCacheLoader.class);
					intent.putExtra("com.selberia.radioBanten.extra.FILENAME", ownCacheFileName);
					intent.putExtra("com.selberia.radioBanten.extra.MERGE_AND_DELETE", true);
					loaderService.startService(intent);
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// currentCacheSession is dropped together with the connection.
			cacheServiceBound = false;
			currentCacheSession = null;
		}
	};

	/**
	 * Each run flips currentTimeView between visible and invisible using titleVisible;
	 * startTitleBlink and stopTitleBlink drive it through the TitleBlinker's handler.
	 */
	private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Polls the service's position once a second and reposts itself only while isPlaying is true,
	 * so it stops after the first tick that finds playback stopped or paused. A position of -1
	 * means none and shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);

						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);		// repeat every second
					return;
				}

				// If we don't have a seek bar we only have the current time TextView ("time_current").
				int position = audioService.getPosition();
				// Without a seek bar, currentTimeView is also the view the repost is queued on.
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");

				if (audioService.isPlaying())
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then in parentheses whichever of artist,
	 * album and year are present, comma separated, then the uri when showsUri is true. Example:
	 * title "Song", album "LP", year "1999" and no artist give "Song (LP, 1999)". Without a title
	 * only the uri is used, and the detail always goes through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String detailText = "";
		if (item != null) {
			String contentText = item.title;
			if (contentText != null && contentText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					String detail = contentText + " (";
					if (haveArtist) {
						detail += artist;
						if (haveAlbum) {
							detail += ", " + album;
						}
						if (haveYear) {
							detail += ", " + year;
						}
					} else if (haveAlbum) {
						detail += album;
						if (haveYear) {
							detail += ", " + year;
						}
					} else if (haveYear) {
						detail += year;
					}
					contentText = detail + ")";
				}

				if (item.showsUri()) {
					detailText = (contentText.length() > 0 ? contentText + " " : contentText) + item.uri;
				}
				else {
					detailText = contentText;
				}
			}
			else {
				// No title: the uri alone, or an empty detail when it is null or empty.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					detailText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, detailText);
	}

	// Sets a track as ringtone, notification or alarm sound. Asks for the storage permission first if needed.
	private void setItemAsSoundWithPermission(int which, int itemId)
	{
		// The pending pair survives the permission round trip; onRequestPermissionsResult reads
		// pendingItemId when the grant arrives.
		pendingRequestCode = which;
		pendingItemId = itemId;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When Android asks for a rationale, the explanation dialog comes first and only its
			// OK button requests the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int button)
						{
							switch (button)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// The request code is the menu category, 1 to 3, which
									// onRequestPermissionsResult maps to a RingtoneManager type.
									ActivityCompat.requestPermissions(
										Radio168367.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingRequestCode
									);
									break;
								// Any other button falls through to the negative case and drops
								// the pending request.
								default:
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingItemId = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemId = -1;
						}
					}
				);
				return;
			}

			ActivityCompat.requestPermissions(
				this,
				new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				which
			);
			return;
		}

		// Permission has already been granted
		switch (which)
		{
			// Unknown categories set nothing but still clear the pending request below.
			case MENU_CATEGORY_SET_RINGTONE:
				setItemAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_CATEGORY_SET_NOTIFICATION_SOUND:
				setItemAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_CATEGORY_SET_ALARM:
				setItemAsSound(itemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	/**
	 * Asks the playlist manager service to load "Radio168367_playlist.json", passing
	 * maxAgeMillisecs; the reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
	 * to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		Intent intent = new Intent(
			"com.selberia.radioBanten.Radio168367.PlaylistManager.action.LOAD",
			null,
			this,
			Radio168367_PlaylistManager.class);

		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.FILENAME", "Radio168367_playlist.json");
		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Called from the fetch listeners and from onPrepareDialog; it clears the fetch state at once,
	 * then posts the dialog switch to handler so removeDialog and showDialog run on the activity's
	 * thread. Removing the progress dialog first means it is created afresh for the next fetch.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run()
				{
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					setTrackInfo(item, trackMetadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);		// Bring up the dialog
					hasNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the order to the activity's playlist and to the service's one, which may be separate
	 * objects, then stores its name under "PLAYLIST_MODE" with a synchronous commit. A null or
	 * empty toastText shows nothing, which the options-menu callers rely on.
	 */
	private void setPlaylistOrder(final Playlist.PlaylistOrder mode, final String toastText)
	{
		if (playlist != null) {
			playlist.order = mode;
		}

		Playlist thePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (thePlaylist != null) {
			thePlaylist.order = mode;
		}

		// Save the new value to our preferences.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Same pattern as setPlaylistOrder for the repeat mode, stored under "REPEAT_MODE"; the
	 * service gets it through setRepeatMode rather than a field write.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String toastText)
	{
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Save the new value to our preferences.
		SharedPreferences prefs = getPlayerPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * TrackMetadata.empty() is compared by reference, so it acts as the no-metadata marker. With
	 * metadata, a non-empty description is appended below the title after a blank line, and the
	 * shoutcast text lists status, listeners, peak, maximum and bitrate one per line. Artist,
	 * album and year are always set empty here, which hides those sections in onPrepareDialog.
	 */
	private void setTrackInfo(AudioItem item, TrackMetadata trackMetadata)
	{
		String shoutcastText;
		if (trackMetadata != null && trackMetadata != TrackMetadata.empty()) {
			String separator = System.getProperty("line.separator");
			if (trackMetadata.description().length() > 0)
				trackInfoTitle = item.title + separator + separator + trackMetadata.description();
			else
				trackInfoTitle = item.title;

			shoutcastText =
				getString(trackMetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
				getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.totalListeners) + separator +
				getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + separator +
				getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + separator +
				getString(R.string.metadata_bitrate, trackMetadata.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Both buttons share one listener that switches on the button id; dismissing with back or a
	 * touch outside goes to cancelListener instead.
	 */
	private void showPermissionDialog(
		final String message,
		final DialogInterface.OnClickListener listener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * When both buttons exist exactly one is visible; pause shows only when playing is true and
	 * the service is playing this activity's playlist. The buttons are looked up lazily in case
	 * onCreate found none.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isPlaybackActive();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// True if the cached file at the given path exists.
	private boolean isCachedFileAvailable(String path)
	{
		// A missing cache service or empty path gives false without touching the file system;
		// CacheSyncTask calls this from its background thread.
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True when uri is non-null and differs from lastErrorHtml, so a null lastErrorHtml lets every
	 * non-null uri through.
	 */
	private boolean hasNewBadHtml(String uri)
	{
		return ((uri != null) && (!uri.equals(this.lastErrorHtml)));
	}

	/**
	 * Parks the request, then explains; OK opens the system write-settings screen for this package
	 * with request code 50, and onActivityResult resumes from the parked values.
	 */
	private void requestWriteSettingsPermission(int which, int itemId)
	{
		pendingRequestCode = which;
		pendingItemId = itemId;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int button)
				{
					switch (button)
					{
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.selberia.radioBanten"));
							startActivityForResult(intent, 50);
							break;
						}
						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemId = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemId = -1;
				}
			}
		);
	}

	// Makes the given playlist the service's playlist, keeping the service's current track selected in it.
	private void applyActivePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a connected service or a playlist.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.verifyState();
			Playlist current = playlist;
			boolean unchanged = true;
			// unchanged stays true when the activity's playlist is the service's own object or
			// matches it in all ten compared fields.
			if (current != servicePlaylist) {
				if (current != null) {
					if (!EqualityUtils.areEqual(servicePlaylist.fillMode, current.fillMode)
							|| !EqualityUtils.areEqual(servicePlaylist.id, current.id)
							|| !EqualityUtils.areEqual(servicePlaylist.ownerName, current.ownerName)
							|| !EqualityUtils.areEqual(servicePlaylist.folder, current.folder)
							|| !EqualityUtils.areEqual(servicePlaylist.order, current.order)
							|| !EqualityUtils.areEqual(servicePlaylist.currentIndex, current.currentIndex)
							|| !EqualityUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							|| !EqualityUtils.areEqual(servicePlaylist.timestamp, current.timestamp)
							|| !EqualityUtils.areEqual(servicePlaylist.items, current.items)
							|| !EqualityUtils.areEqual(servicePlaylist.name, current.name)) {
						unchanged = false;
					}
				}
				else {
					unchanged = false;
				}
			}

			// When they differ, the new playlist is installed only if it isSameAs the service's
			// one, and the service's current track is carried into it.
			if (!unchanged) {
				if (!servicePlaylist.isSameAs(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				// The service's index is kept when it still points at the service's current item;
				// otherwise the item is searched for, first by equals, then by case-insensitive
				// uri. Example: the service sits at index 2 but its current item is at 4 in the
				// new list, so index becomes 4; a miss leaves -1 and the new playlist's index is
				// not touched.
				if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					index = -1;
					if (currentItem != null) {
						// Look for the same item first, then for one with the same uri.
						if (newPlaylist.items != null) {
							int size = newPlaylist.items.size();
							for (int i = 0; i < size; i++) {
								if (currentItem.equals(newPlaylist.items.get(i))) {
									index = i;
									break;
								}
							}
						}
						if (index == -1) {
							String uri = currentItem.uri;
							if (newPlaylist.items != null && uri != null) {
								int size = newPlaylist.items.size();
								for (int i = 0; i < size; i++) {
									if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
										index = i;
										break;
									}
								}
							}
						}
					}
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			// Copies the service's playback state so the new playlist reports the service's
			// current state.
			newPlaylist.playbackState = audioService.getPlaybackState();
		}
		// With no service playlist, newPlaylist is installed as it is.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * One Toast is created and reused, so each message replaces the text of the previous one
	 * instead of queueing another toast.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 asks for the primary color of the toolbar_theme attribute; if that attribute
	 * doesn't resolve, primaryColor keeps its previous value. secondaryColor starts equal to
	 * primary and is replaced from the theme when it resolves. The primary color then tints play,
	 * pause and stop and colors the title and time texts.
	 */
	private void applyToolbarTheme(int color)
	{
		if (color == -1) {
			int theme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (theme != 0) {
				color = ThemeHelper.getPrimaryColor(ThemeHelper.getThemedContext(this, theme));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		secondaryColor = primaryColor;

		int theme = ThemeHelper.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeHelper.getSecondaryColor(ThemeHelper.getThemedContext(this, theme), primaryColor);
		}

		ImageView play = (ImageView)findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView)findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView contentText = (TextView)findViewById(R.id.track_title);
		if (contentText != null) {
			contentText.setTextColor(primaryColor);
		}

		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}

		ImageView stop = (ImageView)findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The which argument here is a RingtoneManager type, not the menu-category request code.
	 * MENU_CATEGORY_SET_ALARM (3) maps to TYPE_ALARM, whose value is 4, so the two can't be swapped.
	 */
	private void setItemAsSound(final int itemId, final int which)
	{
		// External storage must be mounted writable; a read-only mount counts as missing here.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(which)),
					Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem item = null;
			// An out-of-range index leaves item null and shows the could-not-get-item toast.
			if (playlist.isValidIndex(itemId))
				item = playlist.getItem(itemId);
			if (item != null) {
				// Live streams are refused for every sound type.
				if (item.type.isStream()) {
					Toast.makeText(
							this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(which)),
							Toast.LENGTH_LONG).show();
				}
				else {
					// Can't set something as a ringtone if we're a WiFi-only tablet.
					if (!isPhoneDevice() && which == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Start setting the sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// SetRingtoneService receives the item, the playlist folder and the
						// RingtoneManager type.
						intent.putExtra("com.selberia.radioBanten.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.selberia.radioBanten.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.selberia.radioBanten.SetRingtoneService.RINGTONE_TYPE", which);
						startService(intent);
					}
				}
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The index is set on the activity's playlist before the adapter check; if the adapter has no
	 * item at that position or no service is connected, nothing further happens. Otherwise the
	 * playlist goes to the service and a play intent carries TRACK_INDEX.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);

		// Did we get a valid track index?
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		// Send the command to the service to begin playing it.
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.selberia.radioBanten.extra.TRACK_INDEX", position);
		startService(intent);

		// Clearing the cached title view makes updatePlaybackUi, which sets the title only when
		// this field is null, show the new track's title.
		trackTitleView = null;
		// When unbound, binding with the play intent lets onServiceConnected update the UI once
		// connected.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		updatePlaybackUi();
	}

	/**
	 * statusText is kept even when no title view exists, so it still reaches the saved instance
	 * state.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Only the three RingtoneManager types have names; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int which)
	{
		int name;
		switch (which)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				name = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + which);
		}
		return getString(name);
	}

	/**
	 * Yields "radio_event".
	 */
	private static String getEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Builds an empty playlist descriptor with the same id as the one built in onCreate, places it
	 * in the manager's static slot, then asks the manager to fill it from the four track resource
	 * arrays and save it to the playlist file. The refresh spinner shown here is hidden on
	 * PLAYLIST_EXPANDED or on an ERROR broadcast with status ERROR_EXPANDING.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.selberia.radioBanten.Radio168367.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio168367_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Radio168367/radio_playlist_0";
		builder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
		builder.order = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerName = getClass().getName();
		// The static slot is filled before startService so it is in place when the request reaches
		// the manager.
		Radio168367_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.FILES_RES_ID", R.array.Radio168367_track_files);
		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio168367_track_titles);
		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio168367_track_descriptions);
		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio168367_track_types);
		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.FILENAME", "Radio168367_playlist.json");
		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the saved
	 * scroll position. With both a playlist and a service it handles pending playback: the
	 * intent's track, or track 0 when expandPending, is played only while the service is loading
	 * or paused on a different playlist, so a service that is playing is not interrupted.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if (playlist != null && audioService != null) {
			if (pendingAutoPlayTrack >= 0) {
				boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !sameAsServicePlaylist)) {
					// Start playing the track index from the intent.
					playTrack(pendingAutoPlayTrack);
				}
				// pendingAutoPlayTrack is consumed even when the condition skipped playing.
				pendingAutoPlayTrack = -1;
			}
			else {
				if (!expandPending)
					return;

				boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isLoading() || (audioService.isPaused() && !sameAsServicePlaylist)) {
					playTrack(0);
				}
			}
			expandPending = false;
		}
	}

	/**
	 * Shared preferences file for player settings, named independently of this activity.
	 */
	private SharedPreferences getPlayerPrefs()
	{
		return getSharedPreferences("com.selberia.radioBanten.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Order comes from the activity's playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistMode()
	{
		Playlist.PlaylistOrder sequence = null;
		if (sequence == null) {
			if (playlist != null)
				sequence = playlist.order;
			else if (audioService != null)
				sequence = audioService.getPlaylistOrder();
			else
				sequence = Playlist.PlaylistOrder.SEQUENTIAL;
		}
		return sequence;
	}

	/**
	 * The scroll position lives in this activity's own preferences under "listIndex", default 0.
	 */
	private void restoreListPosition()
	{
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// NO_POSITION, for example with an empty list or no fully visible row, is stored as 0.
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == RecyclerView.NO_POSITION)
				firstPosition = 0;

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstPosition);
					if (playlist != null) {
						// Also records the playback state name and the current track index in the
						// same preferences.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Removes the pending blink, clears running so startTitleBlink can post again, and forces the
	 * time visible since a blink may have left it hidden. Does nothing while currentTimeView is
	 * null.
	 */
	private void stopTitleBlink()
	{
		if (titleBlinker != null && currentTimeView != null) {
			TitleBlinker blinker = titleBlinker;
			blinker.handler.removeCallbacks(blinker.runnable);
			blinker.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Gate for most UI updates: true only with a connected service, a playlist, and a service
	 * playlist that isSameAs this one; broadcasts about other playlists are ignored through it.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	// Only applies in API 23 and up.
	private boolean canWriteSettings()
	{
		// Below API 23 the check always passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE marks a device without a
	 * phone radio.
	 */
	private boolean isPhoneDevice()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Puts the refresh_progress layout in place of the refresh icon; before the menu exists it
	 * only records the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The running flag keeps a second call from posting the runnable twice; the first flip comes
	 * after intervalMillis.
	 */
	private void startTitleBlink()
	{
		if (titleBlinker != null) {
			TitleBlinker blinker = titleBlinker;
			if (!blinker.running) {
				blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
				blinker.running = true;
			}
		}
	}

	/**
	 * Acts only while this playlist is the service's. The title is set only when no title view is
	 * cached, which playTrack and onStop arrange by clearing it; while playing, the one-second
	 * progress poll is started.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasActiveTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getCurrentTrackTitle());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current playlist through the manager's static slot, filled before startService,
	 * and asks the manager to save it under the playlist file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.selberia.radioBanten.Radio168367.PlaylistManager.action.SAVE",
			null,
			this,
			Radio168367_PlaylistManager.class);

		intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.FILENAME", "Radio168367_playlist.json");
		Radio168367_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	// Choices to set item as ringtone, notification sound, etc.
	@Override
	public final void onContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the list position and its group the menu category, which
		// onContextItemSelected reads back. An invalid position adds nothing.
		if (playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MENU_CATEGORY_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtone needs a phone as well as the flag, matching the check in setItemAsSound.
		if (ringtoneAllowed && isPhoneDevice())
			menu.add(MENU_CATEGORY_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		if (notificationAllowed)
			menu.add(MENU_CATEGORY_SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		if (alarmAllowed)
			menu.add(MENU_CATEGORY_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		if (shareAllowed)
			menu.add(MENU_CATEGORY_SHARE, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio168367_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentLookup.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	// Called when returning from the system "write settings" screen.
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code used by requestWriteSettingsPermission. If write access is now
		// granted, the parked request is retried through setItemAsSoundWithPermission, which still
		// checks the storage permission; otherwise it is dropped. super sees every result.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemId != -1)
					setItemAsSoundWithPermission(pendingRequestCode, pendingItemId);
			}
			else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		// A null view or an unhandled id does nothing.
		if (view != null)
			switch (view.getId()) {
			// Play re-sends this playlist to the service and starts its current index, or 0 with
			// no playlist, through a play intent rather than a direct call.
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// Create the intent and start the service.
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.selberia.radioBanten.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.selberia.radioBanten.extra.PLAYER_TYPE", 3);

					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.prev: {
				// While the service plays this playlist, prev and next go to it; otherwise only
				// the activity's playlist moves its selection and the list is redrawn, without
				// starting playback.
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.playPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.next: {
				if (isPlaybackActive()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Shuffle toggles between SEQUENTIAL and SHUFFLE and reports the new state in a toast.
			case R.id.indicator_shuffle: {
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
					setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			}
			case R.id.indicator_repeat: {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist
				// it starts from OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
			}
		}
	}

	/**
	 * Item ids are list positions from onContextMenu; -1 goes straight to super. Groups 11 to 19
	 * are not added by onContextMenu but are handled here too; unknown groups go to super, handled
	 * ones return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			// The fetch starts in the progress dialog's onPrepareDialog, which reads
			// pendingTrackInfoItem.
			case MENU_CATEGORY_TRACK_INFO: {
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			}
			case MENU_CATEGORY_SET_RINGTONE: {
				// Setting a sound needs write-settings access first and the storage permission
				// second; the settings detour resumes through onActivityResult.
				if (ringtoneAllowed) {
					// Setting a sound needs permission to change system settings.
					if (canWriteSettings())
						setItemAsSoundWithPermission(MENU_CATEGORY_SET_RINGTONE, itemId);
					else
						requestWriteSettingsPermission(MENU_CATEGORY_SET_RINGTONE, itemId);
				}
				break;
			}
			case MENU_CATEGORY_SET_NOTIFICATION_SOUND: {
				if (notificationAllowed) {
					if (canWriteSettings())
						setItemAsSoundWithPermission(MENU_CATEGORY_SET_NOTIFICATION_SOUND, itemId);
					else
						requestWriteSettingsPermission(MENU_CATEGORY_SET_NOTIFICATION_SOUND, itemId);
				}
				break;
			}
			case MENU_CATEGORY_SET_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings())
						setItemAsSoundWithPermission(MENU_CATEGORY_SET_ALARM, itemId);
					else
						requestWriteSettingsPermission(MENU_CATEGORY_SET_ALARM, itemId);
				}
				break;
			}
			case MENU_CATEGORY_SHARE: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String contentText = buildNowPlayingText(selectedItem);
							// Falls back to sharing the activity name if the item text is empty.
							if (contentText.length() == 0) {
								contentText = getString(R.string.listening_to, ActivityNames.getActivityName(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, contentText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}
			// Download, then play, for downloadable non-stream items only. The play intent is
			// wrapped in a PendingIntent for the cache side to fire after the download, together
			// with a second PendingIntent that reloads the playlist file. Each gets its own code
			// from RequestCodeGenerator, since a PendingIntent with the same code and an equal
			// intent would resolve to an existing one.
			case 11: {	// download, then play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
						int requestCode = RequestCodeGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = selectedItem.title;

						Intent playIntent = new Intent("com.selberia.radioBanten.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.selberia.radioBanten.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.selberia.radioBanten.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.selberia.radioBanten.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.selberia.radioBanten.extra.PLAYLIST_MANAGER_PREFIX", Radio168367_PlaylistManager.getPreferencesName());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.selberia.radioBanten.extra.TITLE", title);
						}
						Intent loadIntent = Radio168367_PlaylistManager.createLoadIntent(this, "Radio168367_playlist.json");
						playIntent.putExtra("com.selberia.radioBanten.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

						// A null PendingIntent ends with an error toast.
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							break;
						}

						// A connected cache service downloads directly; otherwise a DOWNLOAD
						// intent with AUTOPLAY true and the pending play intent is sent.
						if (audioCacheService != null) {
							audioCacheService.download(selectedItem.uri, false, true, playPendingIntent);
						}
						else {
							Intent downloadIntent = new Intent("com.selberia.radioBanten.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.selberia.radioBanten.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.selberia.radioBanten.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.selberia.radioBanten.extra.AUTOPLAY_INTENT", playPendingIntent);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			// Download only: queued on a connected cache service, or sent as a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12: {	// download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.selberia.radioBanten.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.selberia.radioBanten.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
			}
			// Cancel applies only to a QUEUED or DOWNLOADING cache entry; the CANCEL request to
			// FileDownloader names the uri, the current time and the cache file in use.
			case 13: {	// cancel a queued or running download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						AudioCacheService service = audioCacheService;
						String uri = selectedItem.uri;
						if (service.audioCache != null && uri != null && uri.length() > 0) {
							CacheItem.Status state = service.audioCache.getItem(uri).state;
							if (state == CacheItem.Status.QUEUED || state == CacheItem.Status.DOWNLOADING) {
								Intent intent = new Intent("com.selberia.radioBanten.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", uri);
								intent.putExtra("com.selberia.radioBanten.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.selberia.radioBanten.extra.AUDIO_CACHE_FILENAME", service.currentFileName);
								service.startService(intent);
							}
						}
					}
				}
				break;
			}
			// Groups 14 and 15 both play the track.
			case 14:
			case 15: {	// play
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only when the item is the current track of this playlist inside
			// the service.
			case 16: {	// pause
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {	// stop
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Removing the cache of the playing track releases the player first; for other tracks
			// the file is deleted only through a connected cache service. The list is redrawn when
			// anything changed.
			case 18: {	// remove the cached item
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(playlist.getItemKey(itemId));
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.deleteCachedFile(playlist.getItemKey(itemId));
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Without a connected cache service the delete is sent as a DELETE intent.
			case 19: {	// delete the downloaded file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.selberia.radioBanten.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.selberia.radioBanten.extra.FROM_URI", selectedItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Setup order: the controls stub is inflated before the buttons are looked up, the
	 * RecyclerView gets its layout manager, saved state is restored before the playlist is loaded
	 * so its values shape the load, and the toolbar theme is applied last once all tinted views
	 * exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio168367_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated root's own id rather than assigning a new one.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells RecyclerView that adapter changes don't change its own size.
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Example: with package "com.selberia.radioBanten", an array entry "Radio168367" matches
		// this class and sets activityIndex to that entry's position.
		if (activityIndex == -1) {
			String [] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String activityClassName = getClass().getName();
			String packageName = getPackageName() + ".";
			int count = classNames.length;
			for (int nIx = 0; nIx < count; nIx++) {
				if (activityClassName.equals(packageName + classNames[nIx])) {
					activityIndex = nIx;
					break;
				}
			}
		}

		boolean restoringTrackInfo;

		// Restores the track-info state, status line and refresh flags saved by
		// onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = restoringTrackInfo;

			lastErrorHtml = savedInstanceState.getString("LastBad7Html");

			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as restoring track info, which makes the playlist load below
			// use a max age of 0.
			if (pendingTrackInfoItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoringTrackInfo = false;
		}

		// Get any "AutoPlayTrack" extra from the intent.
		Intent intent = getIntent();
		if (intent != null) {
			// An "AutoPlayTrack" value of -1 means no request.
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		expandPending = false;

		// Only touch the playlist if the playlist manager isn't loading or expanding it right now.
		if (!Radio168367_PlaylistManager.isLoadingOrExpanding(this)) {
			// Only when the manager is idle is a load started or an in-memory playlist built.
			playlistExpandable = Playlist.isPersisted(this);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age is 86400000 ms (24 h) normally and 0 while a track-info dialog is being
				// restored. restoringTrackInfo is also true when a fetch was pending.
				loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {
				// Not persisted: an AUTOMATIC playlist is built here, with the order from
				// getPlaylistMode, which falls back to SEQUENTIAL since neither a playlist nor a
				// connected service exists yet.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Radio168367/radio_playlist_0";
				Playlist.PlaylistBuilder contextBuilder = builder.withContext(this);
				contextBuilder.fillMode = Playlist.PlaylistFillMode.AUTOMATIC;
				contextBuilder.order = getPlaylistMode();
				contextBuilder.repeatMode = Playlist.RepeatMode.OFF;
				contextBuilder.ownerName = getClass().getName();
				playlist = contextBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// While the manager is busy, the flags are computed only on a fresh start, since a
			// restored state already carries them; the manager's later broadcast delivers the
			// playlist.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isPersisted(this);
			}

			if (Radio168367_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		// Volume keys control the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Store the initial screen rotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 takes the color from the theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Dialogs are created once per id and reused; onPrepareDialog refreshes them on each show, and
	 * removeDialog discards them so the next show creates new ones.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// Both closing paths clear showingTrackInfo so the dialog isn't restored
						// after recreation.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_TRACK_INFO_PROGRESS: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the progress dialog stops the fetch and discards the dialog;
						// with no task running it only closes.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Refresh stays only when needRefreshAction is set; a spinner requested before the menu
	 * existed is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuAllowed) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Any running fetch is cancelled and the pending item dropped before the service reference is
	 * cleared.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// The scroll position is saved before re-expansion so refreshPlaylistAdapter can
			// restore it.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Repeat entries need a playlist; without one they fall through to super.
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// Share text prefers the service's current track title, skipping the no_track
			// placeholder, plus the uri when the item shows it; otherwise the playlist's current
			// item; otherwise the activity name. This branch uses the service whether or not it
			// plays this playlist.
			case R.id.share: {
				String textToShare = "";

				// If we have a current track, use it.
				if (audioService != null && audioService.hasActiveTrack()) {
					String title = audioService.getCurrentTrackTitle();
					if ((title != null) && (title.length() > 0) &&
						!title.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUri()) {
						if (textToShare.length() > 0)
							textToShare += " ";
						textToShare += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					textToShare = buildNowPlayingText(playlist.getCurrentItem());
				}

				// If we're not listening share the activity.
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, ActivityNames.getActivityName(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(intent);
				handled = true;
				break;
			}

			// Shuffle entries return false, so super still sees them after the order changes.
			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saving on pause keeps the list position for restoreListPosition after a reload.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Each section shows its heading, line and text only when its text is non-empty and hides
		// all three otherwise; the title falls back to track_has_no_title.
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
							? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollview != null) {
							// The scroll is posted because the ScrollView has not yet laid out its
							// new text.
							scrollview.post(new Runnable() {
								@Override
								public void run()
								{
									scrollview.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Picks the fetch for the pending item: streams use StreamInfoTask unless the uri
			// equals lastErrorHtml, in which case empty metadata is shown at once; local assets
			// use AssetInfoTask; anything else uses TrackDownloadTask. With no pending item, a
			// no-track toast replaces the dialog.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isStream())
				{
					if (hasNewBadHtml(item.uri)) {
						pendingTrackInfoItem = item;
						StreamInfoListener listener = new StreamInfoListener(this, item);

						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, TrackMetadata.empty());
					return;
				}

				pendingTrackInfoItem = item;
				AssetInfoListener listener = new AssetInfoListener(this, item);

				if (item.isLocalAsset())
				{
					AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
					trackInfoTask = assetInfoTask;

					try {
						String uri = item.uri;

						// The folder can be null for items in the root assets folder. The playlist
						// is still null while a restored activity waits for it to load.
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;

						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e) {
						// An asset that can't be opened clears the fetch state and posts the
						// failure toast, which also removes the progress dialog.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null)
							handler.post(new AssetFailureRunnable(this, item));
						return;
					}
				}

				TrackDownloadTask trackDownloadTask = new TrackDownloadTask(listener);
				trackInfoTask = trackDownloadTask;
				trackDownloadTask.execute(new String[]{item.uri});
				return;
			}

			if (handler != null)
				handler.post(new NoTrackRunnable(this));
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The MENU_CATEGORY_SET_* codes come from setItemAsSoundWithPermission. The pending request is
		// cleared whatever the result, including unknown codes passed to super.
		switch (requestCode)
		{
			case MENU_CATEGORY_SET_RINGTONE:
				// grantResults can be empty when the request was interrupted; the item comes from
				// pendingItemId since the request code carries only the category.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_CATEGORY_SET_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_CATEGORY_SET_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setItemAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only persisted playlists are refreshed on restart: an EXPANDED status triggers a new
		// expansion, a SAVED one a reload with a 24-hour max age.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio168367_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause resets this flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		// The parcelable is stored only while a fetch is pending; onCreate reads it back as a sign
		// to restart it.
		if (pendingTrackInfoItem != null)
			state.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

		state.putString("LastBad7Html", lastErrorHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is stored only while the dialog shows, so other restores start at 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);

		state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		state.putBoolean("NeedRefreshAction", this.needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

		state.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bind while a connection is pending; the bind intent
		// carries PLAYER_TYPE 3.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;

			Intent intent = new Intent("com.selberia.radioBanten.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.selberia.radioBanten.extra.PLAYER_TYPE", 3);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when absent, and onStop unregisters and nulls it, so
		// registrations stay paired.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selberia.radioBanten.broadcast.STATE_CHANGED");
			filter.addAction("com.selberia.radioBanten.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.selberia.radioBanten.broadcast.POSITION_CHANGED");
			filter.addAction("com.selberia.radioBanten.broadcast.TRACK_CHANGED");
			filter.addAction("com.selberia.radioBanten.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selberia.radioBanten.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.selberia.radioBanten.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Does nothing until the service is connected; onServiceConnected repeats it.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio168367_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again later.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int albumArtColor, int colorPrimary)
	{
		// An album-art color of -1 leaves the controls background unchanged; colorPrimary is
		// passed on, where -1 again means the theme color.
		if (albumArtColor != -1) {
			toolbarColor = albumArtColor;

			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(colorPrimary);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private class AssetFailureRunnable implements Runnable
	{
		Radio168367 audioActivity;
		AudioItem item;

		public AssetFailureRunnable(Radio168367 audioActivity, AudioItem item)
		{
			this.audioActivity = audioActivity;
			this.item = item;
		}

		@Override
		public void run()
		{
			audioActivity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			// Replaces the right single quotation mark with an ASCII apostrophe before the title
			// goes into the message.
			String fixedTitle = item.title.replace("\u2019", "'");
			Toast
				.makeText(audioActivity, getString(R.string.error_unable_to_get_track_info, fixedTitle), Toast.LENGTH_LONG)
				.show();
		}
	}

	/**
	 * Hands asset metadata to showTrackInfo; on error it clears the fetch state and posts the
	 * failure toast.
	 */
	private class AssetInfoListener implements OnAssetInfoListener
	{
		Radio168367 audioActivity;
		AudioItem item;

		public AssetInfoListener(Radio168367 audioActivity, AudioItem item)
		{
			this.audioActivity = audioActivity;
			this.item = item;
		}

		@Override
		public void onComplete(TrackMetadata trackMetadata)
		{
			showTrackInfo(item, trackMetadata);
		}

		@Override
		public void onError(Exception error)
		{
			trackInfoTask = null;
			pendingTrackInfoItem = null;
			if (handler != null)
				handler.post(new AssetFailureRunnable(this.audioActivity, this.item));
		}
	}

	/**
	 * Stream errors still open the dialog, with empty metadata so only title and description
	 * appear.
	 */
	private class StreamInfoListener implements OnStreamInfoListener
	{
		Radio168367 audioActivity;
		AudioItem item;

		public StreamInfoListener(Radio168367 audioActivity, AudioItem item)
		{
			this.audioActivity = audioActivity;
			this.item = item;
		}

		@Override
		public void onComplete(TrackMetadata result)
		{
			showTrackInfo(item, result);
		}

		@Override
		public void onError(Exception error)
		{
			showTrackInfo(item, TrackMetadata.empty());
		}
	}

	/**
	 * Closes the progress dialog and reports that there is no track.
	 */
	private class NoTrackRunnable implements Runnable
	{
		Radio168367 audioActivity;

		public NoTrackRunnable(Radio168367 audioActivity)
		{
			this.audioActivity = audioActivity;
		}

		@Override
		public void run()
		{
			audioActivity.removeDialog(DIALOG_TRACK_INFO_PROGRESS);
			Toast
				.makeText(audioActivity, R.string.no_track, Toast.LENGTH_LONG)
				.show();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!"com.selberia.radioBanten.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.selberia.radioBanten.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	// Called by the playlist manager service when the playlist is loaded, expanded or saved.
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the
				// previous playlist; a service with no playlist counts as matching.
				// getPlaylistMode below also reads the previous playlist's order.
				boolean isSameAsAudioService = (audioService != null &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();

				Playlist restoredPlaylist = Radio168367_PlaylistManager.getCurrentPlaylist();
				if (restoredPlaylist != null) {
					playlist = restoredPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					applyActivePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded playlist is saved straight back, with repeat reset to OFF and the
					// carried-over order.
					savePlaylist();

					if (isSameAsAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlaybackActive()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
				return;
			}
			if ("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist yet, so expand a new one.
				expandPlaylist();
				return;
			}
			// Handled like a load but without saving, and the refresh spinner is hidden even when
			// the slot is empty.
			if ("com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isSameAsAudioService = (audioService != null &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();

				Playlist expandedPlaylist = Radio168367_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.order = order;
					applyActivePlaylist(playlist);
					refreshPlaylistAdapter();

					if (isSameAsAudioService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			// Only an ERROR with status ERROR_EXPANDING hides the spinner; PlaylistStatus.valueOf
			// throws IllegalArgumentException for a name it doesn't know.
			if (!"com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.selberia.radioBanten.Radio168367.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.selberia.radioBanten.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	// Called by the audio service.
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this activity's playlist.
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.selberia.radioBanten.broadcast.STATE_CHANGED".equals(action)) {
				String playbackState = intent.getStringExtra("com.selberia.radioBanten.extra.STATE");
				intent.getIntExtra("com.selberia.radioBanten.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(playbackState)) {
					// Preparing shows the new title and the pause button and resets progress to 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTitleBlink();
						// Stopped blanks the title unless it already shows the no_track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					// Paused shows play and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}

				// Every state change redraws the list so per-track markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// A missing SEEK_POSITION extra reads as 0.
			if ("com.selberia.radioBanten.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.selberia.radioBanten.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.selberia.radioBanten.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(position));
				return;
			}
			if ("com.selberia.radioBanten.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String contentText = intent.getStringExtra("com.selberia.radioBanten.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; text arriving while the service is stopped is blanked
				// unless the title already reads no_track.
				if ((contentText == null) || (contentText.length() == 0)) {
					contentText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					contentText = "";
				}
				setTrackTitle(contentText);
				return;
			}
			// Error messages replace the title; TRACK_CHANGED is not acted on.
			if (!"com.selberia.radioBanten.broadcast.TRACK_CHANGED".equals(action)
					&& "com.selberia.radioBanten.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.selberia.radioBanten.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	// Brings the audio cache states in line with the playlist and the file system.
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground dereferences it.
		 */
		Radio168367 radio;

		/**
		 * Returns whether any cache state changed. Unpinned DOWNLOADED items get setItemFlag true
		 * when their file exists and NONE otherwise, pinned items whose file is gone get
		 * setItemFlag false, QUEUED items are queued on Wi-Fi, stale PLAYING or STREAMING marks
		 * become STOPPED, and the service's current item is marked STREAMING, PLAYING or PAUSED.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = radio.playlist;
			boolean visuallyUpdated = false;
			if (currentPlaylist != null && radio.audioCacheService != null) {
				// Read-only storage still counts as available here, unlike
				// isExternalStorageMounted.
				String state = Environment.getExternalStorageState();
				boolean externalStorageAvailable =
						Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				// Queued downloads are sent only on Wi-Fi.
				boolean canDownload = ConnectivityChecker.isOnWifi();

				if (radio.audioService != null) {
					boolean sameAsPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					AudioItem currentItem;
					// When the service plays another playlist, sameAsPlaylist is false, which
					// keeps the current-item marking below from running.
					if (sameAsPlaylist)
						currentItem = radio.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();

					int count = radio.playlist.size();
					// isCancelled is checked for each item, so the cancel in onStop ends the loop
					// early.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = radio.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;
						boolean currentItemIsThisItem = false;
						// Uris are compared after normalizeUri and ignoring case.
						if (currentItem != null && item.uri != null && currentItem.uri != null)
							currentItemIsThisItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));

						if (radio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (!(externalStorageAvailable && radio.isCachedFileAvailable(cacheItem.filePath))) {
									radio.audioCacheService.setItemFlag(uri, false);
									visuallyUpdated = true;
								}
							}
							else if (cacheItem.state == CacheItem.Status.DOWNLOADED) {
								if (externalStorageAvailable && radio.isCachedFileAvailable(cacheItem.filePath))
									radio.audioCacheService.setItemFlag(uri, true);
								else
									radio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
								visuallyUpdated = true;
							}

							CacheItem.Status cacheState = cacheItem.state;
							if (canDownload && cacheState == CacheItem.Status.QUEUED) {
								if (item.isDownloadable() && !item.type.isStream()) {
									radio.audioCacheService.queueDownload(item.uri);
								}
							}
							else if ((cacheState == CacheItem.Status.PLAYING || cacheState == CacheItem.Status.STREAMING)
									&& (!sameAsPlaylist || !currentItemIsThisItem)) {
								radio.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
								visuallyUpdated = true;
							}
						}

						if (sameAsPlaylist && currentItemIsThisItem) {
							if (radio.audioService.isPlaying()) {
								if (radio.audioService.isStreaming())
									radio.audioCacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
								else
									radio.audioCacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
							}
							else {
								// A current item that is neither playing nor paused keeps its
								// state and is not counted as an update.
								if (!radio.audioService.isPaused())
									continue;
								radio.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
							}
							visuallyUpdated = true;
						}
					}
				}
				else {
					// Without a service only the file checks run.
					int count = radio.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = radio.playlist.getItem(index);
						if (item == null)
							continue;

						String uri = item.uri;
						if (radio.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = radio.audioCacheService.getItem(uri);
							if (cacheItem.pinned) {
								if (externalStorageAvailable && radio.isCachedFileAvailable(cacheItem.filePath))
									continue;
								radio.audioCacheService.setItemFlag(uri, false);
							}
							else {
								if (cacheItem.state != CacheItem.Status.DOWNLOADED)
									continue;
								if (externalStorageAvailable && radio.isCachedFileAvailable(cacheItem.filePath))
									radio.audioCacheService.setItemFlag(uri, true);
								else
									radio.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
							}
							visuallyUpdated = true;
						}
					}
				}
			}

			return visuallyUpdated;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean visuallyUpdated = (Boolean)result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && visuallyUpdated && radio.recyclerView != null)
			{
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
