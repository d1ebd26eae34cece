/*
 * Extracts a packaged audio file's metadata through the TrackInfoLoader hooks. load reads the
 * descriptor's byte range with readMetadata and always closes the descriptor. The result or the
 * exception goes to onLoaded or onFailed, which forward it to the optional listener.
 */
package com.selberia.radioBanten;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Reads the metadata of a packaged audio file: its bitrate and its tags (title, artist, album,
 * year) in one line. The descriptor is closed once read.
 */
public class AssetInfoTask extends TrackInfoLoader<AssetFileDescriptor> {

    /**
     * May be null; results and errors are then dropped.
     */
    private final OnAssetInfoListener listener;

    public AssetInfoTask(OnAssetInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata load(AssetFileDescriptor descriptor) throws Exception {
        try {
            // The offset and length matter because an asset descriptor can point into the APK,
            // where many files share one file descriptor.
            return readMetadata(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        }
        finally {
            // Closed even when reading throws, so a failed read does not leak the descriptor.
            descriptor.close();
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

    /**
     * The bitrate in kbps and a description such as "Title - Artist - Album (1999)" from the tags
     * present. A file with neither tags nor a bitrate gives TrackMetadata.empty(). A file the
     * retriever cannot read throws (IllegalArgumentException or RuntimeException).
     */
    static TrackMetadata readMetadata(FileDescriptor fd, long offset, long length) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Throws for an unreadable source; the finally below still releases the retriever.
            retriever.setDataSource(fd, offset, length);

            StringBuilder description = new StringBuilder();
            // Only non-empty tags are joined with " - ", so a file with no artist gives "Title -
            // Album" with no empty gap.
            for (int key : new int[]{
                    MediaMetadataRetriever.METADATA_KEY_TITLE,
                    MediaMetadataRetriever.METADATA_KEY_ARTIST,
                    MediaMetadataRetriever.METADATA_KEY_ALBUM}) {
                String value = oneLine(retriever.extractMetadata(key));
                if (value.length() > 0) {
                    if (description.length() > 0)
                        description.append(" - ");
                    description.append(value);
                }
            }
            // The year goes last in parentheses, with a space only when text comes before it, so a
            // file with only a year gives "(1999)".
            String year = oneLine(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
            if (year.length() > 0) {
                if (description.length() > 0)
                    description.append(' ');
                description.append('(').append(year).append(')');
            }

            int bitrate = 0;
            String bitsPerSecond = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (bitsPerSecond != null) {
                try {
                    // The key is in bits per second. For example "128000" gives 128, and "127600"
                    // rounds up to 128.
                    bitrate = (int) Math.round(Long.parseLong(bitsPerSecond.trim()) / 1000.0);
                }
                catch (NumberFormatException e) {
                    bitrate = 0;    // an unreadable value counts as unknown
                }
            }

            // An empty description with a positive bitrate still yields a TrackMetadata, so a
            // bitrate on its own is kept.
            if (description.length() == 0 && bitrate <= 0)
                return TrackMetadata.empty();
            TrackMetadata metadata = new TrackMetadata(description.toString());
            // A negative parsed value is stored as 0.
            metadata.bitrate = Math.max(bitrate, 0);
            return metadata;
        }
        finally {
            retriever.release();
        }
    }

    private static String oneLine(String value) {
        // Newlines and runs of whitespace become one space, so a tag that spans several lines
        // stays on one line.
        return value == null ? "" : value.replaceAll("\\s+", " ").trim();
    }
}
