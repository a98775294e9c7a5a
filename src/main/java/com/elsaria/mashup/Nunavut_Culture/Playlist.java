/*
 * Holds an ordered list of audio tracks with a current index. It picks the next or previous track
 * from the play order, which is either the list order or a cached random permutation. Playlists
 * are built in two ways: by an expander from parallel string arrays, or from JSON that a
 * PlaylistFile reads from app storage. PlaylistFile also writes a playlist out in that same JSON
 * form, so the item keys and type names it writes must match what the file-taking constructor
 * reads.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * The tracks of one audio screen with the play order: the current index, the shuffle order and
 * the repeat mode decide which track comes next.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum UpdateMode {AUTOMATIC}

    /** MANUAL is the next button, which always goes round; AUTOMATIC is the end of a track. */
    public enum AdvanceMode {MANUAL, AUTOMATIC}

    /**
     * One generator shared by every playlist, created lazily by prepare.
     */
    private static Random random;

    String id;
    String name;
    String category;
    String language;
    String version;
    String source;
    String path;
    String folder;
    UpdateMode updateMode = UpdateMode.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    long timestamp;
    ArrayList<AudioItem> items;
    ArrayList<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no track is chosen yet. setCurrentIndex never stores an invalid index, but advance
     * from -1 starts at the first track of the play order.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /** The playlist that the file has read. */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            // Top-level fields are optional and come back null when absent. The items array and
            // each item's fileName and type are required. A bad type name makes valueOf throw
            // IllegalArgumentException, and both that and JSON errors are rethrown as IOException.
            JSONObject json = file.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            category = json.optString("category", null);
            language = json.optString("language", null);
            version = json.optString("version", null);
            source = json.optString("source", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            // This is the timestamp that load read from the JSON, not the file's age on disk.
            timestamp = file.timestamp;
            JSONArray array = json.getJSONArray("items");
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                AudioItem.Builder builder = new AudioItem.Builder();
                builder.fileName = item.getString("fileName");
                builder.title = item.optString("title");
                builder.description = item.optString("description");
                builder.type = AudioItem.Type.valueOf(item.getString("type"));
                items.add(builder.build());
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    public static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /** A playlist can be built anew from its track lists only while the device is online. */
    public static boolean isExpandable(Context context) {
        // The context is not used; only current connectivity decides.
        return ConnectivityChecker.isConnected();
    }

    public int size() {
        // Null items, as after expanding mismatched arrays, count as an empty playlist.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getFileName(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.fileName : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored, so the current index keeps its old value.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two playlists with null ids count as the same.
        return other != null && EqualityHelper.areEqual(id, other.id);
    }

    public void shuffle() {
        prepare();
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Each call draws a new permutation of 0 to size-1, for example [2, 0, 1] for three
        // tracks.
        Collections.shuffle(shuffleOrder, random);
    }

    private ArrayList<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The cached order is redrawn when it is missing or the track count has changed, so it
            // never holds an index past the list.
            if (shuffleOrder == null || shuffleOrder.size() != size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // Sequential order is the identity list, built fresh on each call.
        ArrayList<Integer> order = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        return order;
    }

    /** Moves to the next track; false when the end of the list stops the playback. */
    public boolean advance(AdvanceMode mode) {
        if (size() == 0) {
            return false;
        }
        // Repeat-one applies only to an automatic advance with a valid current track; with no
        // current track it falls through to the normal order.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = playOrder();
        // indexOf gives -1 when there is no current track, so position 0 picks the first track of
        // the order.
        int position = order.indexOf(currentIndex) + 1;
        // Example with three tracks in list order and current index 2: position is 3. An automatic
        // advance with repeat off returns false and keeps index 2; repeat-all or the next button
        // wraps to 0.
        if (position >= order.size()) {
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        // In shuffle order [2, 0, 1] with current index 0, position is 2, which picks track 1.
        currentIndex = order.get(position);
        return true;
    }

    public void previous() {
        if (size() == 0) {
            return;
        }
        ArrayList<Integer> order = playOrder();
        // Going back from the first track wraps to the last in the order. With no track chosen,
        // indexOf gives -1 and position -2, which also wraps to the last. Repeat mode plays no
        // part here.
        int position = order.indexOf(currentIndex) - 1;
        currentIndex = order.get(position >= 0 ? position : order.size() - 1);
    }

    /** The playlist as JSON in a file of the app's own: read by load, written by write. */
    public static class PlaylistFile {

        public enum PlaylistFileState {PENDING, READING, WRITING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so a cancel set on another thread is seen by the read loop.
         */
        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
            timestamp = playlist.timestamp;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing or unreadable file throws here and leaves the state at READING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancel is checked after each 8 KiB chunk; that chunk is not kept, and json stays
                // unset.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp key fails the same way as malformed JSON.
                timestamp = json.getLong("timestamp");
                state = PlaylistFileState.DONE;
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
            }
        }

        void write(DataOutputStream out) throws IOException {
            try {
                // org.json's put with a null value removes the key, so null fields are left out
                // and optString reads them back as null.
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("category", playlist.category);
                json.put("language", playlist.language);
                json.put("version", playlist.version);
                json.put("source", playlist.source);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                // The file's timestamp was copied from the playlist when the file was made.
                // Shuffle, repeat and update modes are not stored, so a loaded playlist starts
                // with the defaults.
                json.put("timestamp", timestamp);
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    // The type is written by name so valueOf in the constructor maps it back. A
                    // null title or description is dropped and reads back as an empty string.
                    array.put(new JSONObject().put("fileName", item.fileName).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("items", array);
                // Written as UTF-8 with no length prefix, matching the UTF-8 decoding in load.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist's items from the parallel track arrays: files, titles, descriptions, types. */
    public static class PlaylistExpander {

        public enum PlaylistExpanderState {PENDING, RUNNING, DONE, CANCELLED}

        volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
        String id;
        String name;
        String category;
        String language;
        String version;
        String source;
        String path;
        UpdateMode updateMode = UpdateMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        long timestamp;
        ArrayList<AudioItem> items;

        /** A playlist named after the screen that shows it. */
        PlaylistExpander(Context context) {
            // Only an activity has a title; any other context leaves the name null.
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = PlaylistExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistExpanderState.CANCELLED;
        }

        /** Arrays of different lengths give no items; a cancel stops the work. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistExpanderState.RUNNING;
            items = null;
            // Even with mismatched lengths the state ends DONE and items stay null, which the
            // built playlist reads as empty.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length; i++) {
                    // A cancel between items returns at once with a partial list and the state
                    // still CANCELLED.
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.fileName = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // An unknown type name makes valueOf throw IllegalArgumentException out of
                    // expand.
                    builder.type = AudioItem.Type.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            // The timestamp records when the items were built.
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = PlaylistExpanderState.DONE;
            }
            return this;
        }

        /** The assets' folder is the path, or else the source that the playlist came from. */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.category = category;
            playlist.language = language;
            playlist.version = version;
            // Source and folder each fall back to the other field. With path "sounds" and no
            // source, source, path and folder are all "sounds"; with only a source set, folder
            // takes the source.
            playlist.source = source != null ? source : path;
            playlist.path = path;
            playlist.folder = path != null ? path : source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.timestamp = timestamp;
            playlist.items = items;
            return playlist;
        }
    }
}
