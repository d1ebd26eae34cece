/*
 * Drives the app end to end, with one new Host per test. setUp registers a receiver for the four
 * AudioService broadcasts, then launches Radio168367 and drains the services it started. Each test
 * taps rows, clicks buttons, picks menu items or sends commands straight to the service, each
 * followed by host.run(), then advances the main looper clock with idle(millis) so that
 * preparation, timers and completion fire. The recorded events and the service getters are checked
 * against expected sequences. assertEvents clears the list, so each check covers only what
 * happened since the previous one.
 */
package com.selberia.radioBanten;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback as the app joins Radio168367 and AudioService: the host runs the service commands, the
 * shadowed MediaPlayer prepares in 100 ms and its position follows the main looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of every error message; tests add the station title and a closing quote.
     */
    private static final String UNABLE = "Unable to play \"";

    private Host host;
    private ActivityController<Radio168367> controller;
    private Radio168367 activity;
    private String[] urls;
    /** What the service broadcast, in order: state names, "TRACK n", "TEXT title", "ERROR message". */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new Host();
        urls = host.app.getResources().getStringArray(R.array.Radio168367_track_files);
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the manager created after Host reset the shared instance, and before
        // start(), so broadcasts sent during the launch are recorded too.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (AudioService.BROADCAST_STATE_CHANGED.equals(action)) {
                    events.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else if (AudioService.BROADCAST_TRACK_CHANGED.equals(action)) {
                    events.add("TRACK " + intent.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
                } else if (AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    events.add("TEXT " + intent.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
                } else {
                    events.add("ERROR " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }, filter);
        start();
    }

    private void start() throws Exception {
        controller = Robolectric.buildActivity(Radio168367.class).setup();
        activity = controller.get();
        // Delivers the commands the activity started while it was being set up.
        host.run();
    }

    private static void idle(long millis) {
        // Advances the clock and runs every task that falls due, which is how the 100 ms
        // preparation and the one-second ticks complete.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The station list, laid out as on a 720 x 1280 screen. */
    private RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out at a fixed size makes the list bind its rows before getChildAt
        // is used.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list;
    }

    private void tapRow(int index) {
        // The child index equals the station index because the list starts unscrolled.
        list().getChildAt(index).performClick();
    }

    /** Taps the station's row and lets the host run the command. */
    private void tap(int index) throws Exception {
        tapRow(index);
        host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void command(String action) throws Exception {
        host.app.startService(new Intent(action, null, host.app, AudioService.class));
        host.run();
    }

    /** Taps the station and lets its preparation finish. */
    private void play(int index) throws Exception {
        tap(index);
        // Matches the 100 ms preparation delay set by Host, so the station reaches Playing;
        // clearing the list gives the test an empty event history.
        idle(100);
        events.clear();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void assertControls(boolean playing, String title) {
        // Pause and play are checked as mutually exclusive: exactly one of them is visible.
        assertEquals(playing, shown(R.id.pause));
        assertEquals(!playing, shown(R.id.play));
        assertEquals(title, text(R.id.track_title));
    }

    private void assertEvents(String... expected) {
        assertEquals(Arrays.asList(expected), events);
        events.clear();
    }

    private AudioService.PlaybackState state() {
        return host.audioService.getPlaybackState();
    }

    @Test
    public void tappedStationPlaysAndTheControlsCountItsTime() throws Exception {
        assertTrue(host.audioService.isLoading());
        tapRow(1);
        // peek leaves the intent queued, so the following host.run() still delivers it.
        Intent command = shadowOf(host.app).peekNextStartedService();
        assertEquals(AudioService.ACTION_PLAY, command.getAction());
        assertEquals(1, command.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        host.run();
        assertEquals(AudioService.PlaybackState.Preparing, state());
        assertTrue(host.audioService.hasActiveTrack());
        // While preparing, the position is reported as -1.
        assertEquals(-1, host.audioService.getPosition());

        idle(100);
        assertEvents("TRACK 1", "Preparing", "TEXT Serang Radio", "Playing");
        assertEquals(urls[1], host.audioService.getCurrentItem().uri);
        assertTrue(host.audioService.isStreaming());
        assertFalse(host.audioService.isLoading());
        assertControls(true, "Serang Radio");

        // The clock runs a little ahead of the one second ticks, so each check leaves a margin.
        idle(3500);
        // 3500 ms of play counts 3 whole seconds.
        assertEquals("0:03", text(R.id.time_current));
        idle(60000);
        // After 63500 ms the display should read 1:03; the pattern accepts 1:00 to 1:09 as margin.
        assertTrue(text(R.id.time_current), text(R.id.time_current).matches("1:0\\d"));
    }

    private void assertMarkedRow(int index) {
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals("row " + i, i == index, list.getChildAt(i).isActivated());
        }
    }

    @Test
    public void theTappedStationsRowAloneIsMarked() throws Exception {
        play(1);
        assertMarkedRow(1);
        play(2);
        assertMarkedRow(2);
        click(R.id.stop);
        // A stop keeps the last station's row marked.
        assertMarkedRow(2);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumesTheSameStation() throws Exception {
        // Pausing with nothing loaded leaves the service Stopped.
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Stopped, state());
        tap(0);
        click(R.id.pause);
        assertEquals("pause only from Playing", AudioService.PlaybackState.Preparing, state());
        idle(100);
        // 100 ms of preparation plus 2000 ms of play, so the position at pause is between 2000 and
        // 2999.
        idle(2000);
        events.clear();

        click(R.id.pause);
        assertEvents("Paused");
        assertControls(false, "Banten FM");
        int position = host.audioService.getPosition();
        assertTrue(position >= 2000 && position < 3000);
        // While paused the time blinks: hidden after 500 ms, shown again after 1000 ms, and the
        // position does not move.
        idle(500);
        assertFalse(shown(R.id.time_current));
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(position, host.audioService.getPosition());
        assertEquals("0:02", text(R.id.time_current));
        // Pausing again while paused broadcasts nothing.
        click(R.id.pause);
        assertEvents();

        click(R.id.play);
        assertEvents("Playing");
        assertControls(true, "Banten FM");
        idle(1100);
        // After 1100 ms of play from a position of at least 2000, the display reads 0:03.
        assertTrue(host.audioService.getPosition() >= position + 1000);
        assertEquals("0:03", text(R.id.time_current));
        assertTrue("no more blinking", shown(R.id.time_current));
    }

    @Test
    public void stopFromAnyStateClearsTheTitleAndTime() throws Exception {
        play(2);
        idle(5000);
        click(R.id.stop);
        assertEvents("Stopped");
        // Stop empties the title and resets the time to 0:00.
        assertControls(false, "");
        assertEquals("0:00", text(R.id.time_current));
        assertFalse(host.audioService.hasActiveTrack());
        assertEquals(-1, host.audioService.getPosition());
        click(R.id.stop);
        assertEvents();

        // Play after a stop prepares the last station (2) again and restores its title.
        click(R.id.play);
        assertEvents("Preparing", "TEXT Cilegon Pop");
        assertEquals("Cilegon Pop", text(R.id.track_title));
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        // idle(200) covers the 100 ms preparation, yet only Stopped is recorded, so a stop during
        // preparation keeps the player from reaching Playing.
        idle(200);
        assertEvents("Stopped");
        assertControls(false, "");

        play(2);
        click(R.id.pause);
        idle(250);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.run();
        // Stopping from Paused: the 1000 ms idle spans a whole blink cycle, and the time stays
        // visible at 0:00.
        assertEvents("Paused", "Stopped");
        assertControls(false, "");
        idle(1000);
        assertTrue("blinking stopped", shown(R.id.time_current));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void anotherStationReplacesThePlayingOne() throws Exception {
        play(0);
        idle(4000);
        tap(2);
        assertEvents("TRACK 2", "Preparing", "TEXT Cilegon Pop");
        // The time resets to 0:00 as soon as the new station is tapped, before it has prepared.
        assertEquals("0:00", text(R.id.time_current));
        idle(100);
        assertEvents("Playing");
        assertEquals(urls[2], host.audioService.getCurrentItem().uri);
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        assertControls(true, "Cilegon Pop");
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void prevAndNextFollowTheOrderAndRepeatMode() throws Exception {
        play(0);
        command(AudioService.ACTION_NEXT);
        idle(100);
        assertEvents("TRACK 1", "Preparing", "TEXT Serang Radio", "Playing");
        assertControls(true, "Serang Radio");
        // Advances from 1 to 2; in the default mode a further NEXT at the last station broadcasts
        // nothing and stays on 2.
        command(AudioService.ACTION_NEXT);
        idle(100);
        events.clear();
        command(AudioService.ACTION_NEXT);
        assertEvents();
        assertEquals("Cilegon Pop", host.audioService.getCurrentTrackTitle());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // With repeat all, NEXT wraps from 2 to 0. PREV, sent while 0 is still preparing, wraps
        // back to 2 with no new Preparing event; a second PREV moves to 1, which then plays.
        command(AudioService.ACTION_NEXT);
        assertEvents("TRACK 0", "Preparing", "TEXT Banten FM");
        command(AudioService.ACTION_PREV);
        assertEvents("TRACK 2", "TEXT Cilegon Pop");
        command(AudioService.ACTION_PREV);
        idle(100);
        assertEvents("TRACK 1", "TEXT Serang Radio", "Playing");
        assertControls(true, "Serang Radio");

        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, host.audioService.getPlaylistOrder());
        // Under shuffle, each of five NEXT commands must move to a different index.
        for (int i = 0; i < 5; i++) {
            int before = host.audioService.getPlaylist().getCurrentIndex();
            command(AudioService.ACTION_NEXT);
            assertNotEquals(before, host.audioService.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void completionAdvancesByTheRepeatMode() throws Exception {
        for (String url : urls) {
            // Replaces the hour-long infos with 2000 ms ones so that completion happens within the
            // test.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 100));
        }
        play(1);
        // Station 1 finishes after 2000 ms and, in the default mode, moves on to 2; when 2
        // finishes, as the last station, playback stops and the title clears.
        idle(2000);
        assertEvents("TRACK 2", "Preparing", "TEXT Cilegon Pop");
        idle(100);
        idle(2000);
        assertEvents("Playing", "Stopped");
        assertControls(false, "");

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        play(2);
        // With repeat single, completion prepares the same station again, with no TRACK event.
        idle(2000);
        assertEvents("Preparing", "TEXT Cilegon Pop");
        idle(100);
        assertControls(true, "Cilegon Pop");

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // The Playing event comes from the preparation that finished at the previous idle;
        // completion under repeat all then wraps from 2 to 0.
        idle(2000);
        assertEvents("Playing", "TRACK 0", "Preparing", "TEXT Banten FM");
        idle(100);
        assertControls(true, "Banten FM");
    }

    @Test
    public void unplayableStationShowsTheErrorAsTitleAndStops() throws Exception {
        // Clearing all media info leaves urls[0] unregistered, so tapping it ends at once in
        // Stopped plus an error; the text after the title comes from the failure, so only its
        // prefix is checked.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3600000, 100);
        // At 1000 ms into playback, station 1 raises an IO error, which is shown as "network or
        // file error".
        info.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(urls[1]), info);

        tap(0);
        assertEquals(AudioService.PlaybackState.Stopped, state());
        assertEquals(5, events.size());
        assertEquals(Arrays.asList("TRACK 0", "Preparing", "TEXT Banten FM", "Stopped"), events.subList(0, 4));
        String message = events.get(4).substring("ERROR ".length());
        assertTrue(message, message.startsWith(UNABLE + "Banten FM\": "));
        // The error message replaces the track title.
        assertControls(false, message);
        assertFalse(host.audioService.hasActiveTrack());
        events.clear();

        play(1);
        idle(1000);
        assertEvents("Stopped", "ERROR " + UNABLE + "Serang Radio\": network or file error");
        assertControls(false, UNABLE + "Serang Radio\": network or file error");
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(-1, host.audioService.getPosition());
    }

    @Test
    public void returningActivityShowsWhatTheServicePlays() throws Exception {
        play(1);
        controller.pause().stop();
        host.run();
        // While the activity is stopped, NEXT moves to station 2, which prepares and then plays
        // for 3000 ms.
        command(AudioService.ACTION_NEXT);
        idle(100);
        idle(3000);

        controller.restart().resume();
        host.run();
        // On return, the activity takes its title and time from the service rather than from its
        // own earlier state.
        assertControls(true, "Cilegon Pop");
        assertEquals("0:03", text(R.id.time_current));
        idle(1100);
        assertEquals("0:04", text(R.id.time_current));
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());

        events.clear();
        click(R.id.pause);
        // Destroying the activity and launching a new one must still show the paused station,
        // blinking; Paused is the event from the click before the restart.
        controller.pause().stop().destroy();
        host.run();
        start();
        assertControls(false, "Cilegon Pop");
        idle(500);
        assertFalse("a paused station blinks", shown(R.id.time_current));
        click(R.id.play);
        assertEvents("Paused", "Playing");
        assertControls(true, "Cilegon Pop");
    }
}
