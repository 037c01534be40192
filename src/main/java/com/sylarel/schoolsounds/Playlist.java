/*
 * Holds a list's tracks and metadata together with the cursor that playback moves: currentIndex
 * into items and, in SHUFFLE mode, shuffleOrder, which maps play positions to item indices.
 * advance and previous turn the current index into its play-order position, step that position,
 * and map it back to an index. PlaylistBuilder assembles a new list from parallel arrays.
 * PlaylistFile writes a list as JSON and reads it back, and the package constructor then rebuilds
 * the list from that JSON. The shuffle order is never stored, so every build or load draws a new
 * one.
 */
package com.sylarel.schoolsounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Ordered list of tracks with its play modes, current index and playback state.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * MANUAL is a user's next or previous; END_OF_TRACK is the end of the track being played.
     */
    public enum AdvanceTrigger {
        MANUAL, END_OF_TRACK
    }

    /**
     * Public and mutable; changing its size without calling shuffle makes shuffled() false, so
     * playback follows list order until a new order is drawn.
     */
    public List<AudioItem> items = new ArrayList<>();

    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String language;

    /**
     * Assets folder of the local items, taken from the folder part of the id.
     */
    public String assetFolder;

    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Holds each item index once, in random play order; it is null until shuffle is first called.
     */
    public List<Integer> shuffleOrder;
    /**
     * The adapter reads this to mark the current row as playing or paused.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track; setCurrentIndex stores either -1 or an index that is valid at
     * that moment.
     */
    private int currentIndex = -1;

    private Playlist(final String id) {
        this.id = id;
        // Example: id "lists/school/main.json" gives "lists/school"; a null id, an id without a
        // slash, or one whose only slash comes first gives "".
        int slash = id == null ? -1 : id.lastIndexOf('/');
        this.assetFolder = slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Builds the list from a playlist file that was read successfully.
     */
    Playlist(final PlaylistFile file, final Context context, final byte unused) {
        this(file.json.optString("id", null));
        title = file.json.optString("title", null);
        description = file.json.optString("description", null);
        category = file.json.optString("category", null);
        author = file.json.optString("author", null);
        language = file.json.optString("language", null);
        // valueOf throws IllegalArgumentException for a stored name that is not a constant, so an
        // unknown mode fails the whole load.
        repeatMode = RepeatMode.valueOf(file.json.optString("repeatMode", RepeatMode.OFF.name()));
        shuffleMode = ShuffleMode.valueOf(file.json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        JSONArray tracks = file.json.optJSONArray("items");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            // The stored "type" string goes straight to AudioItem; write stores
            // streamSource.name() under that key.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                track.optString("description", null), track.optString("type", null));
            item.album = track.optString("album", null);
            item.artist = track.optString("artist", null);
            item.year = track.optString("year", null);
            items.add(item);
        }
        // The order is drawn again rather than restored, since write does not store it.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * equals and matches compare ids and items as they are and keep no cached state, so there is
     * nothing to reset before a comparison.
     */
    public static void beforeCompare() {
    }

    /**
     * True when the context's playlist file, named after its class, is in app-private files.
     */
    public static boolean hasSavedPlaylist(final Context context) {
        // The name depends on the Context's class, so an activity named MainActivity looks for
        // MainActivity_playlist.json, and different contexts see different files.
        return new File(context.getFilesDir(), context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /**
     * Same logical list: the same id.
     */
    public boolean matches(final Playlist other) {
        // Two lists with null ids never match, not even a list compared with itself.
        return other != null && id != null && id.equals(other.id);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Playlist && matches((Playlist) other) && items.equals(((Playlist) other).items);
    }

    @Override
    public int hashCode() {
        // Uses only the id, which agrees with equals, because equal lists always share an id.
        return id == null ? 0 : id.hashCode();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem itemAt(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(final int index) {
        AudioItem item = itemAt(index);
        return item == null ? null : item.uri;
    }

    public boolean isPlayable(final int index) {
        String uri = uriAt(index);
        return uri != null && uri.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // An out-of-range index, such as 5 in a three-item list, clears the selection to -1 rather
        // than clamping it.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        // The order covers the items as they are now; adding or removing items afterwards makes
        // shuffled() reject it.
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 when there is none. A
     * manual move always moves and wraps around; the end of a track obeys the repeat mode.
     */
    public int advance(final AdvanceTrigger trigger) {
        if (items.isEmpty()) {
            return -1;
        }
        // Repeat-one replays the same index only at a track's end; a manual next still moves on.
        if (trigger == AdvanceTrigger.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // With no current track, orderPosition is -1 in both modes (indexOf(-1) finds nothing), so
        // play starts at position 0.
        int position = orderPosition() + 1;
        // Example: with three items and position 2, END_OF_TRACK with OFF returns -1 and leaves
        // currentIndex; ALL_TRACKS or a manual move wraps to position 0.
        if (position >= items.size()) {
            if (trigger == AdvanceTrigger.END_OF_TRACK && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            position = 0;
        }
        currentIndex = indexAtOrderPosition(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping around, and returns its index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no current track this starts at position 0, not the last; from position 0 it goes
        // to -1 and wraps to size-1, which is 2 in a three-item list.
        int position = currentIndex == -1 ? 0 : orderPosition() - 1;
        currentIndex = indexAtOrderPosition(position < 0 ? items.size() - 1 : position);
        return currentIndex;
    }

    private boolean shuffled() {
        // The size check rejects an order drawn before the item count changed, so it is never
        // indexed out of range.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size();
    }

    private int orderPosition() {
        // indexOf is linear in the number of items.
        return shuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex;
    }

    private int indexAtOrderPosition(final int position) {
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    /**
     * Builds a playlist from its storage key, modes and the four parallel track arrays.
     */
    public static class PlaylistBuilder {

        public enum PlaylistLoadMode {
            ASSETS
        }

        public enum State {
            PENDING, RUNNING, DONE, CANCELLED
        }

        public String storageKey;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public PlaylistLoadMode loadMode = PlaylistLoadMode.ASSETS;
        public String description;
        public String category;
        public String author;
        public String language;
        /**
         * Volatile so that a cancel from another thread is seen by a loop running in addTracks.
         */
        public volatile State state = State.PENDING;

        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(final Context context) {
            // The title is the app's label and storageKey stays null, so the built list has no id
            // and matches no other list.
            this.title = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        }

        public PlaylistBuilder(final String id, final String title) {
            this.storageKey = id;
            this.title = title;
        }

        public void setTracks(final String[] files, final String[] titles, final String[] descriptions,
                              final String[] types) {
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                                         final String[] types) {
            // A cancelled builder stays CANCELLED; otherwise it is RUNNING until build.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // files sets the count: null or shorter titles, descriptions or types give null for
            // missing entries, so three files and one title leave tracks 2 and 3 untitled.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
            return this;
        }

        private static String at(final String[] values, final int index) {
            return values != null && index < values.length ? values[index] : null;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(storageKey);
            playlist.title = title;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.language = language;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            // Copies the item references, so later addTracks calls do not change a list already
            // built.
            playlist.items.addAll(tracks);
            // Each build draws its own shuffle order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            // A cancelled builder still returns a list of the tracks added before the cancel.
            if (!isCancelled()) {
                state = State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist saved as JSON with its save time: written from a list, or read back.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING, READING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile so that a cancel from another thread stops read's copy loop.
         */
        public volatile State state = State.PENDING;

        /**
         * Save time in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Set by read once the file parses; Playlist's package constructor reads it.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * write needs the list given here, so use this form for writing.
         */
        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the app-private file; throws FileNotFoundException when there is none.
         */
        public void read(final Context context, final String filename) throws IOException {
            state = State.READING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancel is checked after each read, so the stream closes at most one buffer after
                // a cancel.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Returns with the state left CANCELLED and json unset.
            if (isCancelled()) {
                return;
            }
            try {
                // Invalid JSON or a missing timestamp sets FAILED instead of throwing; only I/O
                // errors reach the caller.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = State.DONE;
            } catch (JSONException e) {
                state = State.FAILED;
            }
        }

        public void write(final DataOutputStream out) throws IOException {
            try {
                JSONObject data = new JSONObject();
                // The save time goes into the JSON only; the timestamp field changes only on read.
                data.put("timestamp", System.currentTimeMillis());
                data.put("id", playlist.id);
                data.put("title", playlist.title);
                data.put("description", playlist.description);
                data.put("category", playlist.category);
                data.put("author", playlist.author);
                data.put("language", playlist.language);
                data.put("repeatMode", playlist.repeatMode.name());
                data.put("shuffleMode", playlist.shuffleMode.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // org.json's put removes the key for a null value, so null fields are left out
                    // and read back as null by optString.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year)
                        .put("type", item.streamSource.name()));
                }
                data.put("items", tracks);
                // The stream is neither flushed nor closed here; the caller owns it.
                out.write(data.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // JSON errors are wrapped so callers handle a single exception type.
                throw new IOException(e);
            }
        }
    }
}
