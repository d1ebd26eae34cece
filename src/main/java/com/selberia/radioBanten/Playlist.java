/*
 * Holds a playlist's metadata, items and navigation state, and picks the next or previous track by
 * order and repeat mode. Navigation only moves currentIndex; callers read the current item
 * afterwards. PlaylistFile saves the playlist as JSON with a savedAt stamp and loads such a file,
 * whose data then feeds the Playlist(PlaylistFile, Context) constructor. PlaylistBuilder creates a
 * fresh playlist from parallel track arrays. Both helpers carry a volatile state so another thread
 * can cancel them mid-work.
 */
package com.selberia.radioBanten;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, an order and a repeat mode. The activity and
 * AudioService may share one instance, so both see the same current index and playback state.
 */
public class Playlist {

    public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistFillMode { AUTOMATIC, MANUAL }

    /**
     * MANUAL is a user's next/previous; COMPLETED is the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Shared by all playlists and unseeded, so shuffle picks differ between runs.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String author;
    public String homepage;
    public String ownerName;
    /**
     * The assets folder of local items; null for the root of the assets.
     */
    public String folder;
    public PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * -1 means no current track. Every item accessor goes through isValidIndex, so -1 or a stale
     * index yields null rather than throwing.
     */
    public int currentIndex = -1;
    /**
     * When the playlist was built, in wall-clock milliseconds.
     */
    public long timestamp;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Not written by toJson, so a playlist rebuilt from a file always starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Package-private; PlaylistBuilder.build fills the fields directly.
     */
    Playlist() {
    }

    /**
     * Builds the playlist a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        // A file whose load never completed has no data, giving a playlist with default fields and
        // no items.
        if (file.data != null) {
            readJson(file.data);
        }
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * The audio cache keys its entries by the item's uri.
     */
    public String getItemKey(int index) {
        // Null for an invalid index as well as for an item without a uri.
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Not range-checked; getCurrentItem returns null for an out-of-range value.
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False whenever nothing is current, including index -1, so no adapter row is marked.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The same playlist, possibly another instance of it: same id.
     */
    public boolean isSameAs(Playlist other) {
        // Compares ids only, so the items and current index may differ.
        return other != null && EqualityUtils.areEqual(id, other.id);
    }

    /**
     * Playlists are shared between the activity and AudioService and changed only on the main
     * thread.
     */
    public static void verifyState() {
        // Compares the loopers themselves, so any other thread fails, even one with its own
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * A manifest-declared track list makes the playlist one that is expanded from it and kept in
     * a file.
     */
    public static boolean isPersisted(Context context) {
        return context.getResources().getStringArray(R.array.Radio168367_track_files).length > 0;
    }

    /**
     * Moves to the previous track: in shuffle order a random one, otherwise the one before,
     * wrapping to the last under ALL_TRACKS and staying on the first otherwise. False for an empty
     * playlist.
     */
    public boolean playPrevious() {
        if (items.isEmpty()) {
            return false;
        }
        if (order == PlaylistOrder.SHUFFLE) {
            // Shuffle ignores repeat mode, so previous is just another random pick, not the track
            // played before.
            currentIndex = randomIndex();
            return true;
        }
        // With 5 items and currentIndex 0, previous is -1 and becomes 4 under ALL_TRACKS, 0
        // otherwise; from -1 it lands on 4 or 0 the same way. ONE_TRACK is not special here.
        int previous = currentIndex - 1;
        if (previous < 0) {
            previous = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = previous;
        return true;
    }

    /**
     * Moves to the next track. A completed track repeats under ONE_TRACK; shuffle order picks a
     * random track; otherwise the next one, wrapping to the first under ALL_TRACKS. False, with
     * the index left as it is, when the end is reached.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK holds only a completed track. A manual next still moves on, and with no valid
        // current index it falls through to a normal advance.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (order == PlaylistOrder.SHUFFLE) {
            // Shuffle never reports the end, whatever the repeat mode.
            currentIndex = randomIndex();
            return true;
        }
        // With 3 items, index 2 gives next 3. That returns false under OFF or ONE_TRACK and wraps
        // to 0 under ALL_TRACKS. Index -1 starts at 0.
        int next = currentIndex + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Another track than the current one where there is one.
     */
    private int randomIndex() {
        // Callers have already checked that items is non-empty, which matters because nextInt
        // rejects a zero bound.
        int size = items.size();
        // With one item or no valid current index, any track may come up; a single item therefore
        // picks itself.
        if (size == 1 || !isValidIndex(currentIndex)) {
            return random.nextInt(size);
        }
        // Draws from size-1 slots and shifts those at or past the current index up by one, so the
        // current track is skipped and the others are equally likely. For example, size 4 and
        // current 1 map draws 0, 1, 2 to 0, 2, 3.
        int index = random.nextInt(size - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null fields are left out.
        // readJson's isNull check reads a missing key back as null.
        json.put("id", id);
        json.put("name", name);
        json.put("description", description);
        json.put("artwork", artwork);
        json.put("author", author);
        json.put("homepage", homepage);
        json.put("ownerName", ownerName);
        json.put("folder", folder);
        // Enums are stored by name; renaming a constant makes older files fail in valueOf on load.
        json.put("fillMode", fillMode != null ? fillMode.name() : null);
        json.put("order", order != null ? order.name() : null);
        json.put("repeatMode", repeatMode != null ? repeatMode.name() : null);
        // The position is saved with the playlist, so a reload resumes on the same item.
        json.put("currentIndex", currentIndex);
        json.put("timestamp", timestamp);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            JSONObject itemJson = new JSONObject();
            itemJson.put("uri", item.uri);
            itemJson.put("title", item.title);
            itemJson.put("description", item.description);
            itemJson.put("artist", item.artist);
            itemJson.put("album", item.album);
            itemJson.put("year", item.year);
            // Each item's type must be set, since its name is written.
            itemJson.put("type", item.type.name());
            array.put(itemJson);
        }
        json.put("items", array);
        return json;
    }

    private void readJson(JSONObject json) {
        id = string(json, "id");
        name = string(json, "name");
        description = string(json, "description");
        artwork = string(json, "artwork");
        author = string(json, "author");
        homepage = string(json, "homepage");
        ownerName = string(json, "ownerName");
        folder = string(json, "folder");
        String value = string(json, "fillMode");
        fillMode = value != null ? PlaylistFillMode.valueOf(value) : null;
        value = string(json, "order");
        order = value != null ? PlaylistOrder.valueOf(value) : null;
        value = string(json, "repeatMode");
        repeatMode = value != null ? RepeatMode.valueOf(value) : null;
        // A file without the key gets -1, meaning nothing is current; a missing timestamp reads as
        // 0.
        currentIndex = json.optInt("currentIndex", -1);
        timestamp = json.optLong("timestamp");
        JSONArray array = json.optJSONArray("items");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject itemJson = array.optJSONObject(i);
                // Array entries that are not objects are skipped rather than aborting the load.
                if (itemJson != null) {
                    // A missing type defaults to FILE. The type goes through valueOf, so it must
                    // be an exact constant name, unlike PlaylistBuilder, which uses
                    // TrackType.parse.
                    AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                            string(itemJson, "description"), AudioItem.TrackType.valueOf(itemJson.optString("type", "FILE")));
                    item.artist = string(itemJson, "artist");
                    item.album = string(itemJson, "album");
                    item.year = string(itemJson, "year");
                    items.add(item);
                }
            }
        }
    }

    private static String string(JSONObject json, String key) {
        // isNull is true for both a missing key and an explicit JSON null. Absent fields therefore
        // come back as null rather than the empty string optString would give.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * A playlist saved as JSON in the app's private files, with the time it was saved.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel written on one thread is seen by the thread running load.
         */
        public volatile FileState state = FileState.PENDING;
        /**
         * When the file was saved, in wall-clock milliseconds.
         */
        public long timestamp;
        /**
         * Set only after a fully successful load, or during save.
         */
        JSONObject data;
        /**
         * Only save uses it, so save needs the PlaylistFile(Playlist) constructor; the no-argument
         * one is for loading.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing and IOException when it can't be
         * read. A file that can't be parsed leaves the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            String text;
            // openFileInput looks only in the app's private files directory, so filename must be a
            // bare name without path separators.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked after each read of up to 8 KB; stopping early leaves
                // partial text, which is discarded below.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                text = bytes.toString("UTF-8");
            } catch (IOException ex) {
                state = FileState.FAILED;
                throw ex;
            }
            // A cancelled load keeps state CANCELLED and leaves data and timestamp untouched.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without savedAt counts as unparseable: getLong throws, state becomes
                // FAILED, data stays unset, and the caller gets no exception.
                timestamp = json.getLong("savedAt");
                data = json;
                state = FileState.DONE;
            } catch (JSONException ex) {
                state = FileState.FAILED;
            }
        }

        /**
         * Stamps the JSON with savedAt, keeps it as data, then writes it with MODE_PRIVATE,
         * replacing any previous file. State becomes DONE only after the write completes.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                JSONObject json = playlist.toJson();
                timestamp = System.currentTimeMillis();
                json.put("savedAt", timestamp);
                // Set before the write, so after a failed write data still holds the JSON that was
                // not saved.
                data = json;
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = FileState.DONE;
            } catch (JSONException ex) {
                state = FileState.FAILED;
                // Wrapped so callers handle a single exception type.
                throw new IOException(ex);
            } catch (IOException ex) {
                state = FileState.FAILED;
                throw ex;
            }
        }
    }

    /**
     * Builds a playlist, filling it with one item per index of the track arrays. The playlist
     * manager runs it on its worker thread and can cancel it from the main thread.
     */
    public static class PlaylistBuilder {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String id;
        public String name;
        public PlaylistFillMode fillMode = PlaylistFillMode.AUTOMATIC;
        public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public String description;
        public String artwork;
        public String author;
        public String homepage;
        /**
         * Accumulates across setTracks calls. build copies it into the new playlist, so later
         * calls do not change a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Names the playlist after the app.
         */
        public PlaylistBuilder(Context context) {
            // Leaves id null; the name comes from the app label, since none is set yet.
            withContext(context);
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder withContext(Context context) {
            // Keeps a name already given through PlaylistBuilder(String, String).
            if (name == null) {
                name = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
            return this;
        }

        /**
         * The arrays are read by index; a missing title, description or type is left empty.
         */
        public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.RUNNING;
            // Checked per item so a cancel from another thread stops the loop early; build then
            // returns null.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // files sets the count: 3 files with 2 titles give a third item titled "", and
                // extra titles are ignored. A missing type reaches TrackType.parse as null.
                items.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.TrackType.parse(i < trackTypes.length ? trackTypes[i] : null)));
            }
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.fillMode = fillMode;
            playlist.order = order;
            playlist.repeatMode = repeatMode;
            playlist.ownerName = ownerName;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.author = author;
            playlist.homepage = homepage;
            // Records the build time, which is distinct from a file's save time.
            playlist.timestamp = System.currentTimeMillis();
            playlist.items.addAll(items);
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
