/*
 * Robolectric tests that start the Radio168367 activity and its playlist manager service, then
 * check the station list that is shown, the playlist file that is written and the order of the
 * manager's work. One list records two kinds of event in the order they occur: status values
 * written to the manager's preferences, and the last part of each broadcast name. start() builds
 * an activity and calls host.run(), so the load, expand and save it sets off are finished before
 * any assertion. closeApp() closes that activity and lets its save finish. Later tests call
 * Playlist directly to check its JSON round trip, its id comparison and how its index moves.
 */
package com.selberia.radioBanten;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Radio168367 and its playlist manager load, expand, save and show the station list.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListTest {

    /**
     * Name of the file the manager reads and writes. The tests read it back through
     * Playlist.PlaylistFile and overwrite it with write() to set up fresh, stale or broken files.
     */
    private static final String FILE = "Radio168367_playlist.json";
    /**
     * Shared prefix for the manager's preferences name, its action names and its broadcast names.
     * The status is kept in that preferences file under the key "STATUS".
     */
    private static final String MANAGER = "com.selberia.radioBanten.Radio168367.PlaylistManager";
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). Files dated DAY plus one hour or DAY plus one
     * minute in the past are expected to load as STALE.
     */
    private static final long DAY = 86400000L;

    /**
     * Built fresh in setUp, so each test gets its own app context and its own stations.
     */
    private Host host;
    /** The manager's status changes and broadcast names, in order. */
    private final List<String> events = new ArrayList<>();
    /**
     * Records the new string value of whichever key changed. Each status the manager writes
     * therefore shows up by its name, such as "LOADING".
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> events.add(prefs.getString(key, null));
    private final BroadcastReceiver broadcastListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps only the text after the last dot, so MANAGER + ".broadcast.PLAYLIST_SAVED" is
            // recorded as "PLAYLIST_SAVED" and can sit in the same list as the statuses.
            events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    /**
     * Each activity a test starts is added here so tearDown can close it. closeApp removes the
     * newest one, so no activity is closed twice.
     */
    private final List<ActivityController<Radio168367>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The current playlist is static on the manager. Clearing it stops one test's playlist
        // from carrying into the next test's start.
        Radio168367_PlaylistManager.setCurrentPlaylist(null);
        host = new Host();
        // Both listeners are registered before any activity starts, so the first LOADING of a
        // start is recorded.
        host.app.getSharedPreferences(MANAGER, 0).registerOnSharedPreferenceChangeListener(statusListener);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(MANAGER + ".broadcast." + name);
        }
        // An intent matches a filter only if the filter holds every category the intent carries.
        // Adding the default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(broadcastListener, filter);
    }

    @After
    public void tearDown() {
        for (ActivityController<Radio168367> controller : started) {
            controller.close();
        }
        // Unregistering stops this receiver from adding events in a later test through the shared
        // LocalBroadcastManager instance.
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(broadcastListener);
    }

    private Radio168367 start() throws Exception {
        // setup() takes the activity through create, start and resume. host.run() then finishes
        // the manager work that this sets off.
        ActivityController<Radio168367> controller = Robolectric.buildActivity(Radio168367.class).setup();
        started.add(controller);
        host.run();
        return controller.get();
    }

    /** Closes the activity, runs the save it starts and forgets the events. */
    private void closeApp() throws Exception {
        // remove() returns the newest controller and also drops it from started, so tearDown will
        // not close it a second time.
        started.remove(started.size() - 1).close();
        host.run();
        events.clear();
    }

    /**
     * Reads only the children the RecyclerView has laid out. Rows that fall outside the screen
     * height are missing from the result.
     */
    private List<String> rows(Radio168367 activity, int viewId) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < activity.recyclerView.getChildCount(); i++) {
            rows.add(((TextView) activity.recyclerView.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return rows;
    }

    private static View spinner(Radio168367 activity) {
        // While a refresh runs, the refresh item's action view is the progress view. Once the
        // refresh ends the action view is null, and the tests check both states.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    private static void select(Radio168367 activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Lets the main-thread work posted by the menu action run before the caller makes its
        // checks.
        Host.idle();
    }

    /**
     * Reads the file straight from storage, separate from the manager's in-memory playlist, so the
     * tests can compare the two.
     */
    private Playlist savedPlaylist() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        return new Playlist(file, host.app);
    }

    /** Writes the saved playlist back with its first station renamed, saved at the given time. */
    private void renameFirstStation(long savedAt) throws Exception {
        Playlist playlist = savedPlaylist();
        playlist.items.get(0).title = "Saved title";
        // The savedAt value decides freshness on the next load. The current time keeps the file
        // fresh; DAY plus one hour in the past makes it stale.
        write(playlist.toJson().put("savedAt", savedAt).toString());
    }

    private void write(String text) throws Exception {
        // MODE_PRIVATE replaces the file's contents rather than adding to them.
        try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private void setStatus(PlaylistStatus status) {
        // commit() writes at once and the status listener records the value, so the events are
        // cleared afterwards. Writing the status directly makes the activity see the manager as
        // busy or finished without the manager running.
        host.app.getSharedPreferences(MANAGER, 0).edit().putString("STATUS", status.name()).commit();
        events.clear();
    }

    private Intent managerIntent(String action) {
        // An explicit intent to the manager whose action is MANAGER + ".action." + action. The
        // filename extra key uses its own prefix.
        Intent intent = new Intent(MANAGER + ".action." + action, null, host.app, Radio168367_PlaylistManager.class);
        return intent.putExtra("com.selberia.radioBanten.PlaylistManager.extra.FILENAME", FILE);
    }

    private static Playlist stations(String id) {
        // Three items: two http streams and a third with the bare uri "c" of type file. The index
        // tests need exactly this count of three.
        return new Playlist.PlaylistBuilder(id, "Stations").setTracks(new String[]{"http://a/1", "http://a/2", "c"},
                new String[]{"One", "Two", "Three"}, new String[]{"d1", "d2", "d3"}, new String[]{"stream", "stream", "file"}).build();
    }

    @Test
    public void firstStartExpandsShowsAndSavesTheStations() throws Exception {
        Radio168367 activity = start();

        // No file exists on first start, so the load ends NOT_FOUND and the manager expands and
        // then saves. Each broadcast comes after the status it reports.
        assertEquals(asList("LOADING", "NOT_FOUND", "PLAYLIST_NOT_LOADED", "EXPANDING", "EXPANDED",
                "SAVING", "SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
        assertEquals(asList("Banten FM", "Serang Radio", "Cilegon Pop"), rows(activity, R.id.item_title));
        assertEquals(asList("News and music from Banten", "Dangdut all day", "Pop hits"),
                rows(activity, R.id.item_description));
        Playlist saved = savedPlaylist();
        assertEquals(Radio168367_PlaylistManager.getCurrentPlaylist().items, saved.items);
        // The expanded first station carries port 18601 in its uri and has a stream type.
        assertTrue(saved.getItem(0).uri.endsWith(":18601/stream") && saved.getItem(0).type.isStream());
    }

    @Test
    public void laterStartLoadsTheFileAndStaleFileIsExpandedAgain() throws Exception {
        start();
        closeApp();
        // The renamed title tells a load apart from an expansion: a load shows "Saved title",
        // while an expansion brings back "Banten FM".
        renameFirstStation(System.currentTimeMillis());

        Radio168367 activity = start();
        // A fresh load is still followed by a save, but no expansion.
        assertEquals(asList("LOADING", "FRESH", "PLAYLIST_LOADED", "SAVING", "SAVED", "PLAYLIST_SAVED"), events);
        assertEquals(asList("Saved title", "Serang Radio", "Cilegon Pop"), rows(activity, R.id.item_title));
        closeApp();

        // Dated 25 hours ago, so the load finds the file STALE. Only the first five events are
        // checked.
        renameFirstStation(System.currentTimeMillis() - DAY - 3600000L);
        activity = start();
        assertEquals(asList("LOADING", "STALE", "PLAYLIST_NOT_LOADED", "EXPANDING", "EXPANDED"), events.subList(0, 5));
        assertEquals("Banten FM", rows(activity, R.id.item_title).get(0));
        // The expansion has also been saved over the renamed file.
        assertEquals("Banten FM", savedPlaylist().getItem(0).title);
    }

    @Test
    public void refreshShowsSpinnerUntilExpandedOrFailed() throws Exception {
        start();
        closeApp();
        renameFirstStation(System.currentTimeMillis());
        Radio168367 activity = start();
        assertEquals("Saved title", rows(activity, R.id.item_title).get(0));
        // Queues a refresh and puts the progress view in the toolbar. The refresh runs only at
        // host.run().
        select(activity, R.id.refresh);
        assertEquals(R.id.refresh_progress, spinner(activity).getId());
        assertTrue("the spinner is in the toolbar", spinner(activity).isShown());
        host.run();
        assertNull(spinner(activity));
        assertEquals(asList("Banten FM", "Serang Radio", "Cilegon Pop"), rows(activity, R.id.item_title));

        // Without a playlist to expand from, ERROR_EXPANDING hides the spinner.
        select(activity, R.id.refresh);
        // The refresh is already queued here but has not run yet. Clearing the playlist now leaves
        // the queued expand with nothing to work from.
        Radio168367_PlaylistManager.setCurrentPlaylist(null);
        events.clear();
        host.run();
        assertEquals(asList("EXPANDING", "ERROR_EXPANDING", "ERROR"), events);
        assertNull(spinner(activity));
    }

    @Test
    public void stopSavesAndRestartLoadsOrExpands() throws Exception {
        start();
        ActivityController<Radio168367> controller = started.get(0);
        events.clear();

        // Stopping the activity saves the playlist.
        controller.pause().stop();
        host.run();
        assertEquals(asList("SAVING", "SAVED", "PLAYLIST_SAVED"), events);
        events.clear();
        // On restart the activity loads the file it just saved, and that load is also followed by
        // a save.
        controller.restart().resume();
        host.run();
        assertEquals(asList("LOADING", "FRESH", "PLAYLIST_LOADED", "SAVING", "SAVED", "PLAYLIST_SAVED"), events);

        // While the status reads EXPANDING, stopping the activity starts no service, so no save is
        // queued.
        setStatus(PlaylistStatus.EXPANDING);
        controller.pause().stop();
        assertNull(shadowOf(host.app).peekNextStartedService());
        // When the status reads EXPANDED at restart, the activity expands the list again instead
        // of loading the file, and then saves it.
        setStatus(PlaylistStatus.EXPANDED);
        controller.restart().resume();
        host.run();
        assertEquals(asList("EXPANDING", "EXPANDED", "SAVING", "SAVED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        Playlist template = stations("template");
        Radio168367_PlaylistManager.setCurrentPlaylist(template);
        Radio168367_PlaylistManager manager =
                Robolectric.buildIntentService(Radio168367_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand, while the load and expand below go to
        // onHandleIntent directly. This puts the cancel in place before either of them runs.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);

        manager.onHandleIntent(Radio168367_PlaylistManager.createLoadIntent(host.app, FILE));
        manager.onHandleIntent(managerIntent("EXPAND"));
        Host.idle();
        // The load still reports NOT_FOUND before it is cancelled. Each cancellation sends its own
        // ERROR broadcast. The playlist set before the cancel is left as it was.
        assertEquals(asList("LOADING", "NOT_FOUND", "CANCELLED_LOADING", "EXPANDING", "CANCELLED_EXPANDING",
                "ERROR", "ERROR"), events);
        assertSame(template, Radio168367_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void firstVisibleRowIsKeptOnPauseAndRestored() throws Exception {
        Radio168367 activity = start();
        activity.recyclerView.scrollToPosition(2);
        Host.idle();
        int first = activity.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        closeApp();
        // On close, the first completely visible row is stored in the activity's own preferences
        // under "listIndex". The next start scrolls back to that row.
        assertEquals(first, activity.getPreferences(0).getInt("listIndex", -1));

        activity = start();
        assertEquals(first, activity.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void repeatAndShuffleAreStoredAndSetOnBothPlaylists() throws Exception {
        Radio168367 activity = start();
        Playlist own = Radio168367_PlaylistManager.getCurrentPlaylist();
        Playlist service = savedPlaylist();
        // The audio service is given its own Playlist read from the file, so the test can check
        // that each mode is set on both objects.
        host.audioService.setPlaylist(service);
        SharedPreferences prefs = host.app.getSharedPreferences("com.selberia.radioBanten.AudioActivity", 0);

        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off, R.id.shuffle_mode_on, R.id.shuffle_mode_off};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF", "SHUFFLE", "SEQUENTIAL"};
        for (int i = 0; i < items.length; i++) {
            select(activity, items[i]);
            // Items 0–2 are repeat modes, stored under REPEAT_MODE. Items 3–4 are orders, stored
            // under PLAYLIST_MODE. modes[i] names the value item i sets.
            assertEquals(modes[i], prefs.getString(i < 3 ? "REPEAT_MODE" : "PLAYLIST_MODE", null));
            assertEquals(modes[i], i < 3 ? own.repeatMode.name() : own.order.name());
            assertEquals(modes[i], i < 3 ? service.repeatMode.name() : service.order.name());
        }

        // The indicators step on from the current mode: repeat one, all, off; shuffle on, off.
        View indicator = new View(activity);
        indicator.setId(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        // The loop above ended with repeat OFF and order SEQUENTIAL. Clicking the repeat indicator
        // steps OFF → ONE_TRACK → ALL_TRACKS → OFF, which matches modes[0..2] and the three toasts
        // in order.
        for (int i = 0; i < toasts.length; i++) {
            activity.onClick(indicator);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.repeatMode.name());
        }
        indicator.setId(R.id.indicator_shuffle);
        activity.onClick(indicator);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, service.order);
        // A reload keeps the order.
        select(activity, R.id.refresh);
        // The refresh expands the list again, and the new current playlist keeps SHUFFLE.
        host.run();
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, Radio168367_PlaylistManager.getCurrentPlaylist().order);
        activity.onClick(indicator);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        Radio168367 activity = start();
        select(activity, R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadTakesFreshFilesOnlyUnlessMaxAgeIsZero() throws Exception {
        // The plain LOAD intent is expected to accept only files less than a day old, hence the
        // name oneDay.
        Intent oneDay = managerIntent("LOAD");
        host.app.startService(oneDay);
        host.run();
        assertEquals(asList("LOADING", "NOT_FOUND", "PLAYLIST_NOT_LOADED"), events);

        JSONObject json = stations("old").toJson();
        write(json.put("savedAt", System.currentTimeMillis() - DAY - 60000L).toString());
        events.clear();
        host.app.startService(oneDay);
        host.run();
        assertEquals(asList("LOADING", "STALE", "PLAYLIST_NOT_LOADED"), events);
        // A stale file leaves no current playlist behind.
        assertNull(Radio168367_PlaylistManager.getCurrentPlaylist());

        events.clear();
        // The intent from createLoadIntent accepts the same file, dated DAY plus one minute in the
        // past, and makes it current.
        host.app.startService(Radio168367_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals(asList("LOADING", "FRESH", "PLAYLIST_LOADED"), events);
        assertEquals("old", Radio168367_PlaylistManager.getCurrentPlaylist().id);

        // A time stamp in the future is stale too.
        write(json.put("savedAt", System.currentTimeMillis() + 60000L).toString());
        events.clear();
        host.app.startService(oneDay);
        host.run();
        assertEquals(asList("LOADING", "STALE", "PLAYLIST_NOT_LOADED"), events);
    }

    @Test
    public void fileThatCannotBeParsedFails() throws Exception {
        // Cut off inside a string, so the JSON cannot be parsed.
        write("{\"id\": \"broken");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        assertEquals(Playlist.PlaylistFile.FileState.FAILED, file.state);

        host.app.startService(Radio168367_PlaylistManager.createLoadIntent(host.app, FILE));
        host.run();
        assertEquals(asList("LOADING", "ERROR_LOADING", "PLAYLIST_NOT_LOADED"), events);
        // After a failed load the manager no longer reports itself as loading or expanding.
        assertFalse(Radio168367_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void isSameAsComparesIds() {
        assertTrue(stations("a").isSameAs(stations("a")));
        assertFalse(stations("a").isSameAs(stations("b")));
        assertFalse(stations("a").isSameAs(null));
        // Two null ids count as the same. A null id and a set id do not, and a null argument is
        // never the same.
        assertTrue(stations(null).isSameAs(stations(null)));
        assertFalse(stations(null).isSameAs(stations("a")));
    }

    private static int next(Playlist playlist, int from, Playlist.AdvanceReason reason) {
        playlist.setCurrentIndex(from);
        // Returns -1 when advance refuses to move. The index is then left where it was, as the
        // check after the first refused move shows.
        return playlist.advance(reason) ? playlist.getCurrentIndex() : -1;
    }

    private static int previous(Playlist playlist, int from) {
        playlist.setCurrentIndex(from);
        return playlist.playPrevious() ? playlist.getCurrentIndex() : -1;
    }

    @Test
    public void indexMovesUnderEachRepeatMode() {
        Playlist.AdvanceReason manual = Playlist.AdvanceReason.MANUAL, completed = Playlist.AdvanceReason.COMPLETED;
        Playlist playlist = stations("p");
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // Under OFF, a completed track moves from 0 to 1, and a manual next at the last row is
        // refused. playPrevious at row 0 still succeeds but stays at 0.
        assertEquals(1, next(playlist, 0, completed));
        assertEquals(-1, next(playlist, 2, manual));
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(1, previous(playlist, 2));
        assertEquals(0, previous(playlist, 0));

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, a completed track stays on 1, a manual next moves on to 2, and a manual
        // next at the end is refused.
        assertEquals(1, next(playlist, 1, completed));
        assertEquals(2, next(playlist, 1, manual));
        assertEquals(-1, next(playlist, 2, manual));
        assertEquals(0, previous(playlist, 0));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: next from 2 goes to 0, and previous from 0 goes to
        // 2.
        assertEquals(0, next(playlist, 2, manual));
        assertEquals(2, previous(playlist, 0));

        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        // With three items, shuffle from index 1 must land on 0 or 2, never on 1 itself. Twenty
        // tries give it many chances to repeat.
        for (int i = 0; i < 20; i++) {
            int index = next(playlist, 1, manual);
            assertTrue(index == 0 || index == 2);
            index = previous(playlist, 1);
            assertTrue(index == 0 || index == 2);
        }

        playlist.items.clear();
        // With no items, both moves report false.
        assertFalse(playlist.advance(manual));
        assertFalse(playlist.playPrevious());
    }

    @Test
    public void everySavedFieldSurvivesTheJsonRoundTrip() throws Exception {
        Playlist playlist = stations("id");
        playlist.description = "desc";
        playlist.artwork = "art";
        playlist.author = "author";
        playlist.homepage = "home";
        playlist.ownerName = "owner";
        playlist.folder = "folder";
        playlist.fillMode = Playlist.PlaylistFillMode.MANUAL;
        playlist.order = Playlist.PlaylistOrder.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.currentIndex = 2;
        playlist.timestamp = 1234567L;
        AudioItem item = playlist.getItem(2);
        item.artist = "artist";
        item.album = "album";
        item.year = "1999";
        // Every saved field is set away from its default, so a field that is dropped or misread
        // changes the loaded value.
        Playlist.PlaylistFile saver = new Playlist.PlaylistFile(playlist);
        saver.save(host.app, "round.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, "round.json");
        assertEquals(Playlist.PlaylistFile.FileState.DONE, file.state);
        // The load reads back the time stamp the save wrote.
        assertEquals(saver.timestamp, file.timestamp);
        Playlist loaded = new Playlist(file, host.app);
        // All the fields are compared as one list, so a failure shows every value side by side.
        assertEquals(asList("id", "Stations", "desc", "art", "author", "home", "owner",
                "folder", Playlist.PlaylistFillMode.MANUAL, Playlist.PlaylistOrder.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS,
                2, 1234567L), asList(loaded.id, loaded.name, loaded.description, loaded.artwork, loaded.author,
                loaded.homepage, loaded.ownerName, loaded.folder, loaded.fillMode, loaded.order, loaded.repeatMode,
                loaded.currentIndex, loaded.timestamp));
        assertEquals(playlist.items, loaded.items);
    }
}
