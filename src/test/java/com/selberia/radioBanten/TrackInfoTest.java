/*
 * Robolectric tests for the track info dialog and the share actions on Radio168367's rows.
 * Stations are played by real sockets on loopback port 18601. host.withStations() runs stations
 * that answer by themselves, while a bare ServerSocket lets a test hold the app's status-page
 * request with awaitRequest() and answer it later with answer(). The DeviceDialogs shadow sends
 * managed-dialog calls to the real Activity code, so dialogs come back after recreate(). Results
 * arrive from AsyncTask work, so await() polls, idling the main looper between checks, until the
 * expected dialog or toast appears.
 */
package com.selberia.radioBanten;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The shadow applies to every test in the class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoTest.DeviceDialogs.class)
public class TrackInfoTest {

    /** Managed dialogs as on a device: ShadowActivity prepares one only once, removes without dismissing, saves none. */
    @Implements(Activity.class)
    public static class DeviceDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Real {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            // The one-argument form goes through the two-argument real method with null args.
            reflector(Real.class, realActivity).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Real.class, realActivity).showDialog(id, args);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Real.class, realActivity).removeDialog(id);
        }
    }

    /**
     * The dialog's text lines are expected to be joined with the platform line separator.
     */
    private static final String NL = System.lineSeparator();
    /**
     * The station uris use this port, so a test socket bound here receives the app's requests.
     */
    private static final int STATION_PORT = 18601;      // Banten FM, row 0

    private final Host host = new Host();
    private ActivityController<Radio168367> controller;
    private ServerSocket station;                       // a station that answers when the test says

    @After
    public void tearDown() throws IOException {
        if (controller != null)
            controller.close();     // its receivers would outlive the test
        // Stopping the stations and closing the test socket frees port 18601 for the next test.
        host.stopStations();
        if (station != null)
            station.close();
    }

    @Test
    public void streamTrackInfoShowsTheStationsStatusOrTheTitleAlone() throws Exception {
        host.withStations();
        Radio168367 activity = start();
        // A long press on a station row offers exactly these two entries, in this order.
        assertEquals(Arrays.asList("Track info", "Share"),
                contextMenu(activity, 0).stream().map(item -> item.getTitle().toString()).collect(Collectors.toList()));

        // Both listeners connect from the loopback address. The status reads two listeners but one
        // unique, with a peak of two.
        try (Socket a = listen(); Socket b = listen()) {    // two listeners from one address
            choose(activity, 0, R.string.audio_context_menu_track_info);
            // A progress dialog is shown first, while the status page is being fetched.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            Dialog info = awaitInfo();
            // The title text is the station name, a blank line, then the current song from the
            // status page.
            assertEquals("Banten FM" + NL + NL + "Banten FM live", text(info, R.id.title_text));
            assertEquals("Station is online" + NL + "Listeners: 2 (1 unique)" + NL + "Peak listeners: 2" + NL
                    + "Max listeners: 32" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
            // Cancelling the dialog lets the next awaitInfo() wait for a newly shown dialog.
            info.cancel();
        }

        // With no station answering, the fetch fails. The dialog then shows only the title, hides
        // the status view and shows the description.
        host.stopStations();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog info = awaitInfo();
        assertEquals("Banten FM", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("News and music from Banten", text(info, R.id.description_text));
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        // This socket accepts only when awaitRequest() is called, so the fetch stays waiting until
        // the test answers it.
        station = new ServerSocket(STATION_PORT, 5, InetAddress.getLoopbackAddress());
        Radio168367 activity = start();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        Socket request = awaitRequest();
        TrackInfoLoader<?> task = activity.trackInfoTask;

        progress.cancel();
        Host.idle();
        // Cancelling the progress dialog cancels the task and clears the pending item.
        assertTrue(task.isCancelled());
        assertFalse(progress.isShowing());
        assertNull(activity.pendingTrackInfoItem);

        // A valid answer arrives after the cancel. The task still finishes, but it shows no
        // dialog.
        answer(request, "1,1,1,32,1,64,Too late");
        await(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertSame(progress, ShadowDialog.getLatestDialog());    // no track info dialog came up
    }

    @Test
    public void rotationBringsEitherDialogBack() throws Exception {
        station = new ServerSocket(STATION_PORT, 5, InetAddress.getLoopbackAddress());
        choose(start(), 0, R.string.audio_context_menu_track_info);
        Socket first = awaitRequest();

        // Recreating the activity while the request is pending brings back the progress dialog,
        // and the new activity sends a second request.
        controller.recreate();
        host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Socket second = awaitRequest();                     // the new activity fetches again
        answer(first, "9,1,9,9,9,9,Old activity");
        // The fields are, in order: listeners, online, peak, max, unique, bitrate, then title. So
        // "2,0,3,32,1,128" reads as offline, two listeners (one unique), peak 3, max 32, 128 kbps.
        // HTML tags are removed, &amp; becomes &, and commas after the sixth field stay in the
        // title.
        answer(second, "<html><body>2,0,3,32,1,128,Rock &amp; Roll, Live</body></html>");
        String title = "Banten FM" + NL + NL + "Rock & Roll, Live";
        String status = "Station is offline" + NL + "Listeners: 2 (1 unique)" + NL + "Peak listeners: 3" + NL
                + "Max listeners: 32" + NL + "Bitrate: 128 kbps";
        Dialog info = awaitInfo();
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(status, text(info, R.id.shoutcast_text));

        // Recreating the activity while the info dialog is showing restores the dialog with the
        // same text.
        controller.recreate();
        host.run();
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(status, text(info, R.id.shoutcast_text));
    }

    @Test
    public void unreadablePackagedOrDownloadableItemShowsAToast() throws Exception {
        Radio168367 activity = startWithPlaylist();
        // Row 0's asset is missing, so the failure toast comes at once and no dialog is left
        // showing.
        choose(activity, 0, R.string.audio_context_menu_track_info);    // no such asset
        Host.idle();
        assertEquals("Unable to get the track info of Gone's Song.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Row 1 is an http file on a port where nothing listens. The progress dialog shows first
        // and is dismissed when the toast appears.
        choose(activity, 1, R.string.audio_context_menu_track_info);    // the download is refused
        Dialog progress = ShadowDialog.getLatestDialog();
        await(() -> "Unable to get the track info of Song.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());
    }

    @Test
    public void packagedItemsFetchRestoredBeforeThePlaylistLoadsEndsInItsToast() throws Exception {
        Radio168367 activity = startWithPlaylist();
        choose(activity, 0, R.string.audio_context_menu_track_info);
        // Sets the pending item by hand, as it would be while the asset is being read, so that the
        // recreate carries it over.
        activity.pendingTrackInfoItem = Radio168367_PlaylistManager.getCurrentPlaylist().getItem(0);  // as while the asset is read
        controller.recreate();      // the saved playlist loads only when its service runs, after this
        host.run();
        assertEquals("Unable to get the track info of Gone's Song.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheActivitysName() throws Exception {
        Radio168367 activity = startWithPlaylist();
        // Before anything is played, the toolbar share sends the activity's name.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Radio Banten", sharedText(activity));

        choose(activity, 0, R.string.audio_context_menu_share);
        // The file item's share text holds its title with the artist and year. The http item's
        // share text holds its album and its uri.
        assertEquals("Listening to Gone\u2019s Song (A, 1999)", sharedText(activity));
        choose(activity, 1, R.string.audio_context_menu_share);
        assertEquals("Listening to Song (B) http://localhost:" + STATION_PORT + "/song.mp3", sharedText(activity));

        // Clicking the station row plays it. After that, the toolbar share sends the station's
        // name and stream uri.
        row(activity, 2).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Banten FM http://localhost:" + STATION_PORT + "/stream", sharedText(activity));
    }

    @Test
    public void statusPageParsingRules() throws Exception {
        // Six fields are too few, because the title is required.
        assertThrows(IOException.class, () -> StreamInfoTask.parse("1,1,1,32,1,64"));        // short line
        assertThrows(IOException.class, () -> StreamInfoTask.parse("<html><body> \n</body></html>"));
        // The second field, "online", must be a number.
        assertThrows(NumberFormatException.class, () -> StreamInfoTask.parse("1,online,1,32,1,64,Song"));
        assertEquals(0, StreamInfoTask.parse("0,0,0,32,0,64,Off air").online);
        // The status page is the same host and port with the path replaced by /7.html. Any scheme
        // other than http is rejected with an IOException.
        assertEquals("http://localhost:18601/7.html", StreamInfoTask.statusPageUrl("http://localhost:18601/stream").toString());
        assertThrows(IOException.class, () -> StreamInfoTask.statusPageUrl("rtsp://localhost:18601/stream"));
    }

    private Radio168367 start() throws Exception {
        // The controller is kept so that tearDown can close it and the rotation tests can recreate
        // it.
        controller = Robolectric.buildActivity(Radio168367.class).setup();
        host.run();
        return controller.get();
    }

    /** A packaged item whose asset is missing, a downloadable one where nothing listens, and a station. */
    private Radio168367 startWithPlaylist() throws Exception {
        // Row 0 is a packaged file with no matching asset. Row 1 is an http file on STATION_PORT.
        // Row 2 is a stream on STATION_PORT.
        JSONArray items = new JSONArray()
                .put(new JSONObject().put("uri", "gone.mp3").put("title", "Gone\u2019s Song").put("artist", "A").put("year", "1999").put("type", "FILE"))
                .put(new JSONObject().put("uri", "http://localhost:" + STATION_PORT + "/song.mp3").put("title", "Song").put("album", "B").put("type", "FILE"))
                .put(new JSONObject().put("uri", "http://localhost:" + STATION_PORT + "/stream").put("title", "Banten FM").put("type", "STREAM"));
        // savedAt is set to now so the manager loads this file as fresh instead of expanding its
        // own stations. The file name matches the one the manager reads.
        JSONObject json = new JSONObject().put("id", "Radio168367/radio_playlist_0").put("folder", "music")
                .put("items", items).put("savedAt", System.currentTimeMillis());
        try (FileOutputStream out = host.app.openFileOutput("Radio168367_playlist.json", 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        return start();
    }

    private static View row(Radio168367 activity, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Measuring and laying out the list at 720×1280 creates view holders for the first rows,
        // so findViewHolderForAdapterPosition does not return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The entries of the menu a long press on the row builds. */
    private static List<MenuItem> contextMenu(Radio168367 activity, int position) {
        // createContextMenu fills the builder as a long press would, so the tests can read the
        // menu's items.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(activity, position).createContextMenu(menu);
        return menu.getVisibleItems().stream().collect(Collectors.toList());
    }

    private static void choose(Radio168367 activity, int position, int title) {
        // Picks the entry whose title matches the given string. get() throws if no entry matches.
        activity.onContextItemSelected(contextMenu(activity, position).stream()
                .filter(item -> item.getTitle().toString().equals(activity.getString(title))).findFirst().get());
    }

    private static String sharedText(Radio168367 activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // share.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("text/plain", intent.getType());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The track info dialog, once it shows. */
    private static Dialog awaitInfo() throws InterruptedException {
        // The progress dialog also shows, but only the info dialog has a title_text view, which is
        // what this check waits for.
        await(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds, idling the main looper each time so results
        // posted from the background reach the UI.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            Host.idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out");
            Thread.sleep(20);
        }
    }

    /** Connects a listener to the station's stream; it counts once the answer has begun. */
    private Socket listen() throws IOException {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), host.stations.get(0).getPort());
        socket.getOutputStream().write("GET /stream HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // Reading the status line means the station has begun its answer, so this listener is
        // counted before the fetch happens.
        assertTrue(new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))
                .readLine().contains("200"));
        return socket;
    }

    /** Accepts the app's request for the status page and reads it, leaving it unanswered. */
    private Socket awaitRequest() throws IOException {
        // The timeout makes a request that never arrives fail the test after 10 seconds instead of
        // hanging.
        station.setSoTimeout(10000);
        Socket socket = station.accept();
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String line;
        do {
            // Reads up to the blank line that ends the request headers, which leaves the socket
            // ready for an answer.
            line = in.readLine();
        } while (line != null && !line.isEmpty());
        return socket;
    }

    private static void answer(Socket socket, String body) throws IOException {
        socket.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n" + body)
                .getBytes(StandardCharsets.UTF_8));
        // Under HTTP/1.0, closing the socket marks the end of the body.
        socket.close();
    }
}
