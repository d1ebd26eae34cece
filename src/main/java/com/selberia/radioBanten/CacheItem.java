package com.selberia.radioBanten;

import java.io.Serializable;

/**
 * One entry of an AudioCacheMap: whether the uri's file is cached (pinned), where that file is,
 * the entry's status and its download progress. Saved with the map through Java serialization.
 */
public class CacheItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * One set of values for both the download state and the playback state of an entry.
     */
    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        NONE,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * True while the file at filePath holds the downloaded audio.
     */
    public boolean pinned;
    public Status state = Status.NONE;
    public String filePath = "";
    public int progress;

    /**
     * A new entry that is not cached, has no file and has status NONE. Each call returns its own
     * instance, so changing one never shows in another.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * A copy with the same values.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.state = state;
        item.filePath = filePath;
        item.progress = progress;
        return item;
    }
}
