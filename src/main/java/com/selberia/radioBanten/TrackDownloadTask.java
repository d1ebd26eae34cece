/*
 * Fetches a remote audio file and reads its tags for the player. load runs on the TrackInfoLoader
 * worker thread. download streams the HTTP body into a temporary file, checking for cancellation
 * and a size bound between chunks. AssetInfoTask.readMetadata then reads that file through its
 * descriptor, and the file is deleted whatever the outcome. Results and errors go to the
 * OnAssetInfoListener through onLoaded and onFailed.
 */
package com.selberia.radioBanten;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Fetches a remote audio file into a temporary file, reads its metadata as AssetInfoTask does and
 * deletes the file again.
 */
public class TrackDownloadTask extends TrackInfoLoader<String> {

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;
    // Keeps a uri that turns out to be endless (a live stream) from filling the disk.
    private static final long MAX_BYTES = 64L * 1024 * 1024;

    private final OnAssetInfoListener listener;

    public TrackDownloadTask(OnAssetInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(String uri) throws Exception {
        // Created in the default temporary directory with a unique name, so tasks running at the
        // same time don't share a file.
        File file = File.createTempFile("trackinfo", ".tmp");
        try {
            download(uri, file);
            FileInputStream in = new FileInputStream(file);
            try {
                // Passes the whole file, as offset 0 and the file's full length.
                return AssetInfoTask.readMetadata(in.getFD(), 0, file.length());
            }
            finally {
                in.close();
            }
        }
        finally {
            // Runs after the input is closed, and also when download or reading throws, so no
            // temporary file is left behind.
            file.delete();
        }
    }

    @Override
    protected void onLoaded(TrackMetadata trackMetadata) {
        if (listener != null)
            listener.onComplete(trackMetadata);
    }

    @Override
    protected void onFailed(Exception error) {
        if (listener != null)
            listener.onError(error);
    }

    private void download(String uri, File file) throws IOException {
        // A malformed uri throws MalformedURLException, which is an IOException and so reaches
        // onFailed.
        URL url = new URL(uri.trim());
        String protocol = url.getProtocol().toLowerCase(Locale.US);
        if (!"http".equals(protocol) && !"https".equals(protocol))
            throw new IOException("Not an http uri: " + uri);

        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " from " + uri);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked once per chunk. The exception unwinds through the finally blocks,
                    // and TrackInfoLoader then calls no listener for a cancelled task.
                    if (isCancelled())
                        throw new InterruptedIOException("Cancelled");
                    total += n;
                    // Tested before writing, so the file never holds more than 64 MiB. 4,096 full
                    // chunks of 16,384 bytes reach exactly 67,108,864 and pass; one more byte
                    // fails.
                    if (total > MAX_BYTES)
                        throw new IOException("Larger than " + MAX_BYTES + " bytes: " + uri);
                    out.write(buffer, 0, n);
                }
            }
            finally {
                // Output is closed first, so the file is complete before the caller reads it.
                out.close();
                in.close();
            }
        }
        finally {
            connection.disconnect();
        }
    }
}
