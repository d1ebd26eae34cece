/*
 * Exercises AudioCacheService and the IntentServices it starts, under Robolectric. Tests call
 * onStartCommand on a created service directly. Services that it starts are only recorded by the
 * shadow application, and runNext takes the oldest one and runs its intent through an
 * IntentServiceController. Local broadcasts from all of them land in events through recorder, but
 * only once idle drains the main looper, so each step idles before events are checked. A loopback
 * HttpServer answers every path with AUDIO, or with a small HTML page for paths ending in ".html".
 */
package com.selberia.radioBanten;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioCacheService's jobs through its intents, with the services it starts run here as the device
 * would, against an HTTP server on the loopback serving audio and an HTML page.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Package prefix of the actions and component names used in this test.
     */
    private static final String P = "com.selberia.radioBanten.";
    /**
     * Prefix of every extra key read or written here.
     */
    private static final String X = P + "extra.";
    /**
     * 100,000 bytes with a repeating pattern that is not constant, so a copy that drops or shifts
     * a chunk fails the byte comparison.
     */
    private static final byte[] AUDIO = new byte[100000];

    static {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) (i * 31);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> events = new ArrayList<>();
    private final List<AudioCacheService> services = new ArrayList<>();
    /**
     * Keeps every matching broadcast in arrival order; event and extras search this list.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Port 0 asks for a free port; base below reads the one that was chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the path decides the answer: "page.html" gets HTML with a text/html type, and
            // every other path gets audio.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html>not audio</html>".getBytes(StandardCharsets.UTF_8) : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html" : "audio/mpeg");
            // The exact length is announced, so the client sees a complete body of fixed size.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
        // Besides the AudioCache events, the updater's own SAVED action is recorded, so its save
        // can be told apart from the service's.
        IntentFilter filter = new IntentFilter(P + "AudioCacheUpdater.broadcast.SAVED");
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // Broadcasts that carry CATEGORY_DEFAULT match only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // Services that a test destroyed itself were removed from the list first, so none is
        // destroyed twice.
        for (AudioCacheService service : services) {
            service.onDestroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    @Test
    public void downloadFetchesAutoplaysRefusesHtmlAnswersAlreadyCachedAndCancels() throws Exception {
        AudioCacheService service = service(null);
        String song = base + "a/song.mp3";
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The first download asks for autoplay, with a PendingIntent whose broadcast is checked
        // below.
        service.onStartCommand(request("DOWNLOAD", song).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play), 0, 1);
        // Queued behind the song: its FileDownloader intent is started now but runs only at the
        // second runNext.
        command(service, "DOWNLOAD", base + "page.html");
        // Runs the song's download; its intent carries the target path the service chose.
        String path = runNext().getStringExtra(X + "TO_PATH");

        assertTrue(path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(song, event("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertEquals(path, event("DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isItemCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(song).state);
        // After the download, the progress notification shows 100,000 of 100,000 bytes and the
        // file name.
        Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(new File(path).getName(), String.valueOf(progress.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The autoplay PendingIntent was sent once the file was complete.
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The HTML page fails on its content type, and the item is marked ERROR rather than
        // cached.
        runNext();
        assertTrue(event("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page.html").state);
        assertFalse(service.isItemCached(base + "page.html"));

        // A second request for a cached uri is answered at once: no downloader is started and the
        // service doesn't enter the foreground.
        command(service, "DOWNLOAD", song);
        assertEquals(path, event("ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());

        // Cuts the cached file down to one byte; OVERWRITE forces a fresh fetch that restores all
        // 100,000 bytes.
        Files.write(new File(path).toPath(), new byte[1]);
        service.onStartCommand(request("DOWNLOAD", song).putExtra(X + "OVERWRITE", true), 0, 1);
        runNext();
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));

        String other = base + "b/other.mp3";
        command(service, "DOWNLOAD", other);
        // Takes the downloader intent for other without running it yet.
        Intent fetch = shadowOf(app).getNextStartedService();
        // The cancel request is started before the download is handled, with the current time as
        // its timestamp.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "FROM_URI", other).putExtra(X + "TIMESTAMP", System.currentTimeMillis()));
        IntentServiceController<FileDownloader> downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create();
        // Delivers the cancel intent to the created downloader first, so the cancellation is known
        // when handleIntent runs the fetch intent the controller was built with.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        downloader.handleIntent().destroy();
        // Delivers the broadcasts that report the cancellation back to the service.
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(other).state);
        // The cancelled download leaves no file at its target path.
        assertFalse(new File(fetch.getStringExtra(X + "TO_PATH")).exists());
    }

    @Test
    public void deleteRemovesTheFileAndTheCachedFlag() throws Exception {
        AudioCacheService service = service(null);
        String song = base + "song.mp3";
        String path = download(service, song);

        command(service, "DELETE", song);
        // await polls with sleeps and idles, because the DELETED event doesn't arrive within the
        // command's own idle.
        assertTrue(await(() -> event("DELETED") != null));
        assertEquals(song, event("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(path, event("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(song));

        // A deletion that ends after the service is destroyed still reaches the map.
        download(service, song);
        // Kept before the service goes away, so the map itself can be checked afterwards.
        AudioCacheMap map = service.audioCache;
        service.onStartCommand(request("DELETE", song), 0, 1);
        // Removed from services so tearDown doesn't destroy it a second time.
        services.remove(service);
        service.onDestroy();
        // Two DELETED events in all: the first deletion and this one.
        assertTrue(await(() -> uris("DELETED").size() == 2));
        assertFalse(map.isCached(song));
    }

    @Test
    public void saveThenLoadReadsBackAnEqualMapAndAMissingFileIsAnError() throws Exception {
        AudioCacheService first = service("job3.dat");
        // The load started by service() finds no job3.dat yet and reports ERROR with an empty FILE
        // extra.
        assertEquals("", event("ERROR").getStringExtra(X + "FILE"));
        String key = base + "song.mp3";
        first.setItemFlag(key, true);
        // Progress 42 with DOWNLOADED status; describe captures the pinned flag, state, path and
        // progress as one string.
        first.setItemProgressState(key, 42, CacheItem.Status.DOWNLOADED);
        command(first, "SAVE_CACHE", null);
        runNext();
        assertEquals("job3.dat", event("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("job3.dat").exists());
        String saved = describe(first.getItem(key));
        // Removed from services so tearDown doesn't destroy it twice.
        services.remove(first);
        first.onDestroy();

        // A new service switched to job3.dat loads the saved file and ends up with an equal item.
        AudioCacheService next = service("job3.dat");
        assertEquals(saved, describe(next.getItem(key)));
        AudioCacheMap map = next.audioCache;
        command(next, "LOAD_CACHE", null);
        runNext();
        // One LOADED comes from the switch in service() and one from LOAD_CACHE.
        assertEquals(Arrays.asList("job3.dat", "job3.dat"), names("LOADED"));
        // LOAD_CACHE installs a new map object rather than filling the old one.
        assertNotSame(map, next.audioCache);
        assertEquals(saved, describe(next.getItem(key)));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextConditionalSave() throws Exception {
        AudioCacheService service = service("job9.dat");
        String key = base + "song.mp3";
        service.setItemFlag(key, true);
        command(service, "SAVE_CACHE", null);
        // Takes the saver intent without runNext, so it can be handled separately from the
        // delivery of broadcasts.
        Intent save = shadowOf(app).getNextStartedService();
        // The file is written here, but the SAVED broadcast waits on the main looper until idle.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);    // after the write, before SAVED arrives
        idle();
        assertEquals("job9.dat", event("SAVED").getStringExtra(X + "FILENAME"));

        // ONLY_IF_CHANGED must still write, because the change came after the last save had
        // written.
        service.onStartCommand(request("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        runNext();
        // Reads job9.dat straight from disk to show that the later status reached it.
        assertEquals(CacheItem.Status.DOWNLOADED, AudioCacheLoader.readCache(app, "job9.dat").getItem(key).state);
    }

    @Test
    public void mergeAndDeleteJoinsAnotherFileButNeverTheCurrentOne() throws Exception {
        AudioCacheService service = service("job4.dat");
        service.setItemFlag(base + "mine.mp3", true);
        command(service, "SAVE_CACHE", null);
        runNext();
        AudioCacheMap current = service.audioCache;

        // Merging the service's own current file is refused outright: nothing is loaded, the map
        // object stays, and the file is neither flagged not found nor deleted.
        merge("job4.dat");
        assertNull(event("LOADED"));
        assertSame(current, service.audioCache);
        assertFalse(notFound("job4.dat"));
        assertTrue(app.getFileStreamPath("job4.dat").exists());

        // Another cache file is written directly, holding a key that the current map lacks.
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setCached(base + "theirs.mp3", true);
        AudioCacheSaver.writeCache(app, "own4.dat", other);
        merge("own4.dat");
        // Merging it announces LOADED and adds its key while keeping the service's own.
        assertEquals("own4.dat", event("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(service.isItemCached(base + "theirs.mp3"));
        assertTrue(service.isItemCached(base + "mine.mp3"));
        // The registry still maps the current name to the service's map and holds nothing under
        // the merged name.
        assertSame(service.audioCache, AudioCacheService.getCache("job4.dat"));
        assertNull(AudioCacheService.getCache("own4.dat"));
        // The merged file is flagged not found and then deleted; await waits for the deletion.
        assertTrue(notFound("own4.dat"));
        assertTrue(await(() -> !app.getFileStreamPath("own4.dat").exists()));

        // A missing merge source is only flagged; the one ERROR counted is the one from the load
        // that service() ran.
        merge("gone4.dat");
        assertTrue(notFound("gone4.dat"));
        assertEquals(1, uris("ERROR").size());
    }

    @Test
    public void downloadForACacheFileNoLongerCurrentIsMarkedThereByTheUpdater() throws Exception {
        AudioCacheService service = service("old5.dat");
        String song = base + "song.mp3";
        // The download is started while old5.dat is current.
        command(service, "DOWNLOAD", song);
        // Switching to new5.dat starts a load that is queued behind the download.
        service.switchCache("new5.dat", true);
        // Runs the download first, since started intents are run in start order.
        String path = runNext().getStringExtra(X + "TO_PATH");
        // Runs the load of new5.dat that switchCache started.
        runNext();
        // The third started service is the updater for old5.dat.
        Intent update = runNext();

        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        assertEquals(1, uris("DOWNLOADED").size());
        // The updater's SAVED arrives before DOWNLOADED, under its own action.
        assertTrue(events.indexOf(event("SAVED")) < events.indexOf(event("DOWNLOADED")));
        assertEquals(P + "AudioCacheUpdater.broadcast.SAVED", event("SAVED").getAction());
        // The new map never gets the item. On disk, old5.dat has it cached with its path and
        // DOWNLOADED state, and the file exists.
        assertFalse(service.hasItem(song));
        AudioCacheMap old = AudioCacheLoader.readCache(app, "old5.dat");
        assertTrue(old.isCached(song));
        assertEquals(path, old.getPath(song));
        assertEquals(CacheItem.Status.DOWNLOADED, old.getItem(song).state);
        assertTrue(new File(path).exists());
    }

    @Test
    public void pastTheSizeBoundTheOldestEntryIsDroppedAndItsFileDeleted() throws Exception {
        AudioCacheService service = service(null);
        String first = base + "first.mp3";
        String path = download(service, first);
        String stuck = base + "stuck.mp3";
        // A directory with a child inside, so deleting it as this entry's file fails.
        File directory = new File(service.getCacheDirectory(), "stuck");
        assertTrue(new File(directory, "inside").mkdirs());
        service.audioCache.setPath(stuck, directory.getPath());
        // Fills the map up to defaultCacheSize entries: first, stuck, and keys 2 to size - 1.
        for (int i = 2; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemStatus(base + i, CacheItem.Status.READY);
        }

        // One more entry pushes out the oldest one, first, and its file is deleted.
        command(service, "DOWNLOAD", base + "new1.mp3");
        assertEquals(first, event("DELETED").getStringExtra(X + "FROM_URI"));
        assertEquals(path, event("DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.hasItem(first));

        // The next eviction hits stuck. The failed deletion is reported as ERROR naming the key
        // and the directory, the entry is dropped anyway, and key 2 stays.
        command(service, "DOWNLOAD", base + "new2.mp3");
        assertEquals(stuck, event("ERROR").getStringExtra(X + "FILE"));
        assertTrue(event("ERROR").getStringExtra(X + "ERROR_MESSAGE").contains(directory.getPath()));
        assertFalse(service.hasItem(stuck));
        assertTrue(service.hasItem(base + 2));
    }

    @Test
    public void eventsForAnotherCacheFileApplyOnlyToKeysInTheCurrentMap() throws Exception {
        AudioCacheService service = service("cur.dat");
        String known = base + "known.mp3";
        String unknown = base + "unknown.mp3";
        // Only known is in the current map.
        service.setItemStatus(known, CacheItem.Status.QUEUED);
        for (String uri : new String[]{known, unknown}) {
            // Both downloads are tagged with other.dat rather than the current cur.dat.
            app.startService(new Intent(app, FileDownloader.class).putExtra(X + "FROM_URI", uri)
                    .putExtra(X + "TO_PATH", service.audioCache.createPath(uri))
                    .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat"));
        }
        // Runs the two FileDownloader intents, known's first.
        runNext();
        runNext();

        // Events and caching reach the current map only for known; unknown never enters it.
        assertEquals(Arrays.asList(known), uris("DOWNLOADING"));
        assertEquals(Arrays.asList(known), uris("DOWNLOADED"));
        assertTrue(service.isItemCached(known));
        assertFalse(service.hasItem(unknown));
        List<String> updated = new ArrayList<>();
        // Both results, known or not, are passed on to an updater with other.dat as its file.
        for (Intent update : started(AudioCacheUpdater.class)) {
            updated.add(update.getStringExtra(X + "KEY") + " " + update.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        }
        assertEquals(Arrays.asList(known + " other.dat", unknown + " other.dat"), updated);
    }

    @Test
    public void theLastFinishedDownloadSavesAndLeavesTheForeground() throws Exception {
        AudioCacheService service = service("fg.dat");
        // Two downloads keep the service busy; two.html will fail on its content type.
        command(service, "DOWNLOAD", base + "one.mp3");
        command(service, "DOWNLOAD", base + "two.html");
        // After the first one ends, the service stays in the foreground and no save has started.
        runNext();
        assertFalse(shadowOf(service).isForegroundStopped());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(0, started(AudioCacheSaver.class).size());

        // The second one is the last to end, even though it fails: the foreground ends and a save
        // is started.
        runNext();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(service).getLastForegroundNotification());
        // The saver is the next started service; running it writes fg.dat with one.mp3 cached.
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
        assertEquals("fg.dat", event("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(AudioCacheLoader.readCache(app, "fg.dat").isCached(base + "one.mp3"));
    }

    /**
     * A created service; with a file name it is switched to that cache file as Radio168367 does, and
     * the load this starts is run (the file is missing).
     */
    private AudioCacheService service(String fileName) throws Exception {
        // Created but not started; tests drive it through onStartCommand.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        // Clears any map left registered under this name by an earlier service.
        AudioCacheService.putCache(fileName, null);
        if (fileName != null) {
            service.switchCache(fileName, true);
            // Runs the load the switch started, so its LOADED or ERROR event is already recorded
            // when this returns.
            runNext();
        }
        return service;
    }

    /**
     * An explicit intent for the service; FROM_URI is null for SAVE_CACHE and LOAD_CACHE.
     */
    private Intent request(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri);
    }

    private void command(AudioCacheService service, String action, String uri) {
        // Uses startId 1 for every command; the idle then delivers the broadcasts the command sent
        // at once.
        service.onStartCommand(request(action, uri), 0, 1);
        idle();
    }

    private String download(AudioCacheService service, String uri) throws Exception {
        command(service, "DOWNLOAD", uri);
        // Runs the downloader and returns the path it wrote.
        return runNext().getStringExtra(X + "TO_PATH");
    }

    private void merge(String fileName) throws Exception {
        // MERGE_AND_DELETE makes the loader join the file into the current map rather than replace
        // it.
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", fileName)
                .putExtra(X + "MERGE_AND_DELETE", true));
        runNext();
    }

    /**
     * Runs the next started service's intent as the device would, then delivers the broadcasts.
     */
    @SuppressWarnings("unchecked")
    private Intent runNext() throws Exception {
        // Started services are taken oldest first; with none left, the null intent makes the next
        // line throw.
        Intent intent = shadowOf(app).getNextStartedService();
        // The component's class must be an IntentService for the controller below.
        Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        // create, handleIntent and destroy mirror one service lifetime for a single intent.
        Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        idle();
        return intent;
    }

    private List<Intent> started(Class<?> type) {
        List<Intent> started = new ArrayList<>();
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                started.add(intent);
            }
        }
        return started;
    }

    /**
     * Returns the most recent event whose action ends in ".broadcast." plus name, or null if there
     * is none.
     */
    private Intent event(String name) {
        Intent last = null;
        for (Intent intent : events) {
            last = intent.getAction().endsWith(".broadcast." + name) ? intent : last;
        }
        return last;
    }

    private List<String> uris(String name) {
        return extras(name, X + "FROM_URI");
    }

    private List<String> names(String name) {
        return extras(name, X + "FILENAME");
    }

    /**
     * In arrival order; an event without the extra adds null.
     */
    private List<String> extras(String name, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().endsWith(".broadcast." + name)) {
                values.add(intent.getStringExtra(extra));
            }
        }
        return values;
    }

    private boolean notFound(String fileName) {
        // The service records files it couldn't find under "notfound_" keys in this preference
        // file.
        return app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_" + fileName, false);
    }

    private static String describe(CacheItem item) {
        return item.pinned + " " + item.state + " " + item.filePath + " " + item.progress;
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 25 ms, about five seconds, idling the main looper each round so
        // broadcasts are delivered.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        return done.getAsBoolean();
    }

    private static void idle() {
        // Runs every task due on the main looper, pending local broadcasts included.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
