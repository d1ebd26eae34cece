/*
 * Keeps the download state of each audio uri and caps the entry count by least-recently-used
 * eviction. Readers take copies or single fields under the object's lock. Every setter goes
 * through update, which creates a missing entry through obtain, possibly evicting others through
 * makeRoom, and applies one change. Files are deleted while the lock is held, but DeleteListener
 * and ItemStatusListener run only after it is released, so listeners never run while the map is
 * locked. merge follows the same pattern across two maps.
 */
package com.selberia.radioBanten;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache entries of one cache file, keyed by uri and kept in least recently used order.
 * It holds at most size entries: when a new entry needs room, the least recently used one is
 * dropped and its file, if one is on disk, is deleted and reported through deleteListener.
 * Status changes are reported through statusListener. Saved with Java serialization; the
 * listeners are not saved. All methods may be called from any thread.
 */
public class AudioCacheMap implements Serializable {

    /**
     * Declared explicitly so that unrelated edits to the class do not change the computed id and
     * make saved cache files unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Told about each file deleted, or failed to delete, because its entry was dropped for room.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean deleted);
    }

    /**
     * Stands for "no cache": its bound is 0, so it never holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Transient, so a deserialized map has both listeners null until its owner sets them again,
     * and nothing is reported in between.
     */
    public transient ItemStatusListener statusListener;
    public transient DeleteListener deleteListener;

    /**
     * The maximum entry count. At 0 or below nothing is stored: obtain and merge add no entry, and
     * makeRoom does nothing.
     */
    private final int size;
    /**
     * Access ordered, so the first entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
        // The third argument true makes iteration follow access order. get and put both count as
        // an access, so getItem, isCached and getPath also move an entry to the most recently used
        // end.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);
    }

    public synchronized boolean contains(String key) {
        // containsKey is not an access, so contains leaves the least-recently-used order
        // unchanged.
        return key != null && items.containsKey(key);
    }

    /**
     * A copy of the entry, so it changes only through the setters; CacheItem.empty() for an
     * unknown key. Never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Because a copy is returned, changing it does not touch the map or bypass the status
        // notification.
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.pinned;
    }

    public void setCached(String key, boolean cached) {
        // A new key creates its entry, which can evict the least recently used one.
        update(key, item -> item.pinned = cached);
    }

    /**
     * The entry's file path; "" when the key is unknown or has no path.
     */
    public synchronized String getPath(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.filePath != null ? item.filePath : "";
    }

    public void setPath(String key, String path) {
        // A null path is stored as "", the same value getPath returns for a missing path.
        update(key, item -> item.filePath = path != null ? path : "");
    }

    /**
     * Where the key's file is to be stored: the cache directory plus a file name made from the
     * uri's last path segment and the key's hash, so two uris ending in the same name get two
     * files. For example "http://host/a/song.mp3" gives ".../audio_cache/song_1a2b3c4d.mp3".
     */
    public String createPath(String key) {
        return getDirectory() + "/" + deriveFileName(key);
    }

    /**
     * The name of the entry's file when it has a path, otherwise the name createPath would give.
     */
    public String getFileName(String key) {
        String path = getPath(key);
        if (path.length() > 0) {
            // Uses the stored file's actual name, which can differ from the derived one when
            // setPath was given another path.
            return new File(path).getName();
        }
        return deriveFileName(key);
    }

    /**
     * The app's audio cache folder on external storage. No Context is at hand here, so the
     * folder is named from the storage root the same way Context.getExternalFilesDir names it.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.selberia.radioBanten/files/audio_cache").getPath();
    }

    /**
     * Tells statusListener when the status really changes.
     */
    public void setStatus(String key, CacheItem.Status status) {
        update(key, item -> item.state = status);
    }

    public void setProgress(String key, int progress) {
        // Progress alone never triggers statusListener, because the status does not change.
        update(key, item -> item.progress = progress);
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        // Both fields change under one lock, so no reader sees the new progress with the old
        // status.
        update(key, item -> {
            item.progress = progress;
            item.state = status;
        });
    }

    /**
     * Copies the other map's entries into this one. An entry of the other map replaces this
     * map's entry for the same key.
     */
    public void merge(AudioCacheMap other) {
        // Returns at once for null or for the map itself, which has nothing new to add.
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock first, so the two locks are never held
        // together.
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<Map.Entry<String, CacheItem>>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                entries.add(new AbstractMap.SimpleEntry<String, CacheItem>(
                        entry.getKey(), entry.getValue().copy()));
            }
        }
        List<Dropped> dropped = new ArrayList<Dropped>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                String key = entry.getKey();
                // Null keys are skipped, as obtain does.
                if (key == null) {
                    continue;
                }
                // Only a new key needs room; replacing an existing one keeps the count. Example:
                // with size 2 holding A and B, merging C drops A, the least recently used, before
                // C goes in.
                if (!items.containsKey(key)) {
                    makeRoom(dropped);
                }
                // With size 0, makeRoom does nothing and nothing is stored, so EMPTY stays empty.
                if (size > 0) {
                    items.put(key, entry.getValue());
                }
            }
        }
        // After a merge only deletions are reported; no status notification is sent.
        reportDropped(dropped);
    }

    private interface Change {
        void apply(CacheItem item);
    }

    /**
     * Applies the change to the key's entry, created when missing, under the lock; then reports
     * the files dropped for room, and tells statusListener when the status really changed.
     */
    private void update(String key, Change change) {
        List<Dropped> dropped = new ArrayList<Dropped>();
        // Both stay null when no entry exists (a null key or size 0), so no notification follows.
        CacheItem.Status before = null;
        CacheItem.Status after = null;
        synchronized (this) {
            CacheItem item = obtain(key, dropped);
            if (item != null) {
                before = item.state;
                change.apply(item);
                after = item.state;
            }
        }
        reportDropped(dropped);
        // Compared by reference, so setting the same status object again sends nothing.
        if (before != after) {
            notifyStatus(key, after);
        }
    }

    /**
     * The entry for the key, created when missing; null for a null key or when the map can hold
     * no entry. Called with the lock held.
     */
    private CacheItem obtain(String key, List<Dropped> dropped) {
        if (key == null) {
            return null;
        }
        CacheItem item = items.get(key);
        // The entry exists before change.apply runs, so a setter on an unknown key leaves it with
        // CacheItem's defaults plus that one change.
        if (item == null && size > 0) {
            makeRoom(dropped);
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Drops least recently used entries until one more fits, deleting their files. The results
     * are collected and reported once the lock is released. Called with the lock held.
     */
    private void makeRoom(List<Dropped> dropped) {
        // Example: with size 3 and 3 entries one is removed, leaving 2, and the caller's put
        // brings the count back to 3. Entries with no file, or whose file is already gone, are
        // dropped without a report.
        while (size > 0 && items.size() >= size) {
            // In access order the iterator's first entry is the least recently used one.
            Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
            items.remove(eldest.getKey());
            String path = eldest.getValue().filePath;
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    dropped.add(new Dropped(eldest.getKey(), path, file.delete()));
                }
            }
        }
    }

    private void reportDropped(List<Dropped> dropped) {
        // Read once into a local, so a concurrent change to the field cannot leave it null between
        // the check and the call.
        DeleteListener listener = deleteListener;
        if (listener != null) {
            for (Dropped entry : dropped) {
                listener.onDelete(entry.key, entry.path, entry.deleted);
            }
        }
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * Makes a file system safe name from the uri's last path segment, with the key's hash before
     * the extension.
     */
    private static String deriveFileName(String key) {
        String segment = null;
        if (key != null && key.length() > 0) {
            segment = Uri.parse(key).getLastPathSegment();
        }
        StringBuilder name = new StringBuilder();
        if (segment != null) {
            for (int i = 0; i < segment.length(); i++) {
                char c = segment.charAt(i);
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '.' || c == '-' || c == '_') {
                    name.append(c);
                }
                else {
                    name.append('_');
                }
            }
        }
        String base = name.toString();
        String extension = "";
        int dot = base.lastIndexOf('.');
        // A dot at position 0 does not split off an extension, so a segment such as ".hidden"
        // stays whole as the base.
        if (dot > 0) {
            extension = base.substring(dot);
            base = base.substring(0, dot);
        }
        // A key with no usable segment, such as a bare host or null, falls back to "audio"; null
        // gives "audio_0".
        if (base.length() == 0 || base.equals(".")) {
            base = "audio";
        }
        // String.hashCode can be negative, and toHexString then gives 8 digits as if the value
        // were unsigned.
        String hash = Integer.toHexString(key != null ? key.hashCode() : 0);
        return base + "_" + hash + extension;
    }

    /**
     * Holds the lock while the entries are written, so a change on another thread cannot break
     * the save.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        // Writes size and items; the transient listeners are left out.
        out.defaultWriteObject();
    }

    /**
     * One file deleted, or failed to delete, for room.
     */
    private static final class Dropped {
        final String key;
        final String path;
        final boolean deleted;

        Dropped(String key, String path, boolean deleted) {
            this.key = key;
            this.path = path;
            this.deleted = deleted;
        }
    }
}
