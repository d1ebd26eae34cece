/*
 * Stands in for the device around the app under Robolectric. The constructor makes one
 * AudioService, binds its binder for bindService and registers media info for every station URL.
 * run() then drains the queue of started-service intents, sending each AudioService command to
 * that single instance so its state carries from one command to the next and tests can read it. A
 * Host is built before the activity is launched, so the binding and media infos exist when the
 * activity uses them. withStations and stopStations bracket runs that need the station servers.
 */
package com.selberia.radioBanten;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stationserver.StationServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric leaves to its caller: runs the services the app starts, hands
 * AudioService's binder to bindService, and gives the media player info for the station URLs.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The one AudioService that receives every AudioService start command; tests query its state
     * directly.
     */
    final AudioService audioService;
    /**
     * Filled only by withStations; if that was never called, stopStations has nothing to stop.
     */
    final List<StationServer> stations = new ArrayList<>();
    /**
     * Shared by all services and incremented before use, so the first command gets start id 1.
     */
    private int startId;

    Host() {
        // A new device: receivers of activities earlier tests left open stay on the old manager.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Created once per Host and never destroyed here; handing out its onBind binder below
        // means bound clients reach the same instance that run() sends commands to.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        for (String url : app.getResources().getStringArray(R.array.Radio168367_track_files)) {
            // Each station gets a duration of 3600000 ms (one hour) and a 100 ms preparation
            // delay, which the playback tests rely on when they idle 100 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 100));
        }
    }

    /**
     * Starts the stub station server of every station, on the ports the station URLs name.
     */
    Host withStations() throws Exception {
        String[] urls = app.getResources().getStringArray(R.array.Radio168367_track_files);
        String[] titles = app.getResources().getStringArray(R.array.Radio168367_track_titles);
        // Pairs urls[i] with titles[i], so titles must have at least as many entries as urls; a
        // URL without an explicit port gives getPort() -1.
        for (int i = 0; i < urls.length; i++) {
            StationServer station = new StationServer(new URI(urls[i]).getPort(), titles[i] + " live", 32);
            // Each server is started before it is added, so if a later constructor throws, the
            // ones already running are in the list and stopStations still stops them.
            station.start();
            stations.add(station);
        }
        return this;
    }

    void stopStations() {
        for (StationServer station : stations) {
            station.stop();
        }
    }

    /**
     * Runs every started service's intent, and the broadcasts and posts that follow, until nothing
     * is left.
     */
    @SuppressWarnings("unchecked")
    void run() throws ClassNotFoundException {
        // Runs posts queued by the caller first, for example during activity setup, so the
        // services they start are in the queue before it is read.
        idle();
        Intent intent;
        // getNextStartedService removes the intent it returns, so the loop ends once the queue is
        // empty; services started while handling a command are picked up on later turns.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                audioService.onStartCommand(intent, 0, ++startId);
            }
            else if (IntentService.class.isAssignableFrom(cls)) {
                // An IntentService gets a fresh instance per intent and handles it synchronously
                // on this thread.
                Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
            }
            else {
                // Any other service is built anew for each intent, created and started, and never
                // destroyed here.
                Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
            }
            // Lets the broadcasts and posts caused by the command run, and these may queue further
            // starts.
            idle();
        }
    }

    static void idle() {
        // Runs only the tasks due now; the looper clock is not advanced.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
