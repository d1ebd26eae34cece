package com.selberia.radioBanten;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IntentService that downloads FROM_URI over HTTP to TO_PATH, one request at a time. The data
 * goes to TO_PATH plus ".part" and is renamed to TO_PATH when complete, so TO_PATH never holds
 * a partial file. Progress and the outcome are sent as local broadcasts, each with FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME. A CANCEL for a uri stops that uri's downloads requested at
 * or before the CANCEL's TIMESTAMP, running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.selberia.radioBanten.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.selberia.radioBanten.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.selberia.radioBanten.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.selberia.radioBanten.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.selberia.radioBanten.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.selberia.radioBanten.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.selberia.radioBanten.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.selberia.radioBanten.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.selberia.radioBanten.extra.TIMESTAMP";
    private static final String EXTRA_TOTAL_BYTES = "com.selberia.radioBanten.extra.TOTAL_BYTES";
    private static final String EXTRA_PROGRESS_BYTES = "com.selberia.radioBanten.extra.PROGRESS_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.selberia.radioBanten.extra.ERROR_MESSAGE";

    /**
     * PROGRESS is sent at most once per this many bytes, plus once at the end.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * The latest CANCEL timestamp per uri. Written on the main thread, read by the worker.
     */
    private final Map<String, Long> cancelRequests = new ConcurrentHashMap<String, Long>();
    /**
     * Set when the service is destroyed; a running download then stops as cancelled.
     */
    private volatile boolean destroyed;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        // IntentService uses this name for its worker thread.
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once even
     * while the worker is busy: the running download sees it at its next read, and queued ones
     * when their turn comes. A request without TIMESTAMP is stamped with the time it arrives.
     * The CANCEL intent itself still reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri != null && uri.length() > 0) {
                    long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    Long previous = cancelRequests.get(uri);
                    if (previous == null || previous < timestamp) {
                        cancelRequests.put(uri, timestamp);
                    }
                }
            }
            else if (!intent.hasExtra(EXTRA_TIMESTAMP)) {
                intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The system can redeliver a null intent on restart; there is nothing to do.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            // CANCEL is handled in onStartCommand.
            return;
        }

        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(intent, "No address or destination to download");
            return;
        }
        if (isCancelled(fromUri, timestamp)) {
            broadcast(newBroadcast("CANCELLED", intent));
            return;
        }

        File destination = new File(toPath);
        if (destination.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // Already there and not to be replaced: reported as downloaded without fetching.
            broadcastDownloaded(intent);
            return;
        }

        broadcast(newBroadcast("DOWNLOADING", intent));
        download(intent, fromUri, destination, timestamp);
    }

    private boolean isCancelled(String uri, long timestamp) {
        if (destroyed) {
            return true;
        }
        Long cancelledAt = cancelRequests.get(uri);
        return cancelledAt != null && timestamp <= cancelledAt;
    }

    /**
     * Fetches the uri into the ".part" file and renames it to the destination. Whatever ends the
     * download early removes the ".part" file. Broadcasts exactly one of DOWNLOADED, CANCELLED
     * and ERROR.
     */
    private void download(Intent request, String fromUri, File destination, long timestamp) {
        File partFile = new File(destination.getPath() + ".part");
        HttpURLConnection connection = null;
        InputStream input = null;
        OutputStream output = null;
        boolean complete = false;
        boolean cancelled = false;
        String error = null;
        try {
            File directory = destination.getParentFile();
            if (directory != null && !directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory.getPath());
            }

            connection = connect(fromUri, request.getStringExtra(EXTRA_ACCEPT_HEADER));
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            if (responseCode < 200 || responseCode >= 300) {
                error = "Unable to download " + fromUri + ": HTTP " + responseCode
                        + (connection.getResponseMessage() != null ? " " + connection.getResponseMessage() : "");
            }
            else if (isUnacceptable(contentType, request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES))) {
                error = "Unable to download " + fromUri + ": unacceptable content type " + contentType;
            }
            else if (isCancelled(fromUri, timestamp)) {
                cancelled = true;
            }
            else {
                long totalBytes = contentLength(connection);
                input = connection.getInputStream();
                output = new FileOutputStream(partFile);
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while (true) {
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    count = input.read(buffer);
                    if (count < 0) {
                        break;
                    }
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                        broadcastProgress(request, totalBytes, progressBytes);
                        reportedBytes = progressBytes;
                    }
                }

                if (!cancelled) {
                    // The last PROGRESS, unless the loop has just sent it.
                    if (progressBytes != reportedBytes || progressBytes == 0) {
                        broadcastProgress(request, totalBytes, progressBytes);
                    }
                    output.close();
                    output = null;
                    if (totalBytes >= 0 && progressBytes < totalBytes) {
                        error = "Unable to download " + fromUri + ": got " + progressBytes + " of " + totalBytes + " bytes";
                    }
                    else if (destination.exists() && !destination.delete()) {
                        error = "Unable to replace " + destination.getPath();
                    }
                    else if (!partFile.renameTo(destination)) {
                        error = "Unable to rename " + partFile.getPath();
                    }
                    else {
                        complete = true;
                    }
                }
            }
        }
        catch (IOException | SecurityException e) {
            error = "Unable to download " + fromUri + ": "
                    + (e.getMessage() != null ? e.getMessage() : e.toString());
        }
        finally {
            if (output != null) {
                try {
                    output.close();
                }
                catch (IOException e) {
                    // The partial file is deleted below anyway.
                }
            }
            if (input != null) {
                try {
                    input.close();
                }
                catch (IOException e) {
                    // Only the connection's stream; nothing to keep.
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (!complete) {
                partFile.delete();
            }
        }

        if (complete) {
            broadcastDownloaded(request);
        }
        else if (cancelled) {
            broadcast(newBroadcast("CANCELLED", request));
        }
        else {
            broadcastError(request, error);
        }
    }

    private HttpURLConnection connect(String uri, String acceptHeader) throws IOException {
        URLConnection urlConnection = new URL(uri).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP address: " + uri);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /**
     * True when the content type starts with one of the refused types, ignoring case.
     */
    private static boolean isUnacceptable(String contentType, ArrayList<String> unacceptableTypes) {
        if (contentType == null || unacceptableTypes == null) {
            return false;
        }
        String type = contentType.trim().toLowerCase(Locale.US);
        for (String unacceptable : unacceptableTypes) {
            if (unacceptable != null && unacceptable.length() > 0
                    && type.startsWith(unacceptable.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Content-Length header as a long (getContentLengthLong needs API 24); -1 when unknown.
     */
    private static long contentLength(HttpURLConnection connection) {
        String header = connection.getHeaderField("Content-Length");
        if (header != null) {
            try {
                return Long.parseLong(header.trim());
            }
            catch (NumberFormatException e) {
                // Treated as unknown.
            }
        }
        return -1;
    }

    /**
     * A broadcast for the event, carrying the request's FROM_URI, TO_PATH and
     * AUDIO_CACHE_FILENAME.
     */
    private static Intent newBroadcast(String event, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return intent;
    }

    /**
     * TOTAL_BYTES is 0 when the server does not tell the length, so a progress bar built from it
     * is left out.
     */
    private void broadcastProgress(Intent request, long totalBytes, long progressBytes) {
        Intent intent = newBroadcast("PROGRESS", request);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes >= 0 ? totalBytes : 0L);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcast(intent);
    }

    /**
     * Carries every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcastDownloaded(Intent request) {
        Intent intent = newBroadcast("DOWNLOADED", request);
        Bundle extras = request.getExtras();
        if (extras != null) {
            intent.putExtras(extras);
        }
        broadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        Intent intent = newBroadcast("ERROR", request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        if (broadcastManager == null) {
            broadcastManager = LocalBroadcastManager.getInstance(this);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
