/*
 * Holds a player's track list, its current track and its play order, and moves through them:
 * advance and previous map the current item index to a position in play order (the shuffled
 * permutation when it fits, else list order), step that position under the repeat mode, and map it
 * back. Two nested builders assemble playlists, PlaylistBuilder being cancellable across threads,
 * while PlaylistLoader writes a playlist as JSON and reads it back, checking it by parsing it
 * through the JSON constructor. A currentIndex of -1 means no current track.
 */
package com.dorvavex.bstgwanja;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a player screen, its current track and its shuffle and repeat modes.
 */
public class Playlist {
    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum Source {AUTOMATIC}

    /** Why the playlist moves on: a user's request, or the end of the current track. */
    public enum AdvanceReason {MANUAL, TRACK_ENDED}

    String id;
    String type;
    String className;
    String folder;
    String title;
    String description;
    String author;
    String artwork;
    Source source;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.LoadMode loadMode;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Play order when shuffled: each item index once, at its play position; ignored unless shuffle
     * is on and its size equals the item count.
     */
    List<Integer> shuffledItems;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    Playlist(String id) {
        this.id = id;
        int slash = id != null ? id.lastIndexOf('/') : -1;
        // The folder is the id up to its last slash, so "a/b/c" gives "a/b"; a null id, an id
        // without a slash, or one whose only slash is first gives an empty folder.
        folder = slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * The playlist a loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        // Absent text fields read as null, matching write, which leaves null values out.
        this(loader.json.optString("id", null));
        try {
            JSONObject json = loader.json;
            type = json.optString("type", null);
            className = json.optString("className", null);
            title = json.optString("title", null);
            description = json.optString("description", null);
            author = json.optString("author", null);
            artwork = json.optString("artwork", null);
            // source and loadMode may be missing and then stay null; shuffleMode, repeatMode,
            // items and each item's source are required, and a missing one or an unknown enum name
            // turns into IOException.
            source = json.has("source") ? Source.valueOf(json.getString("source")) : null;
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            loadMode = json.has("loadMode") ? Builder.LoadMode.valueOf(json.getString("loadMode")) : null;
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                        o.optString("url", null), AudioItem.Source.valueOf(o.getString("source")));
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                items.add(item);
            }
            JSONArray shuffled = json.optJSONArray("shuffledItems");
            if (shuffled != null) {
                shuffledItems = new ArrayList<>();
                for (int i = 0; i < shuffled.length(); i++) {
                    shuffledItems.add(shuffled.getInt(i));
                }
            }
            // No saved index means no current track.
            currentIndex = json.optInt("currentIndex", -1);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist", e);
        }
    }

    /**
     * True when the app's private files can hold the saved playlist.
     */
    static boolean hasSavedState(Context context) {
        File dir = context.getFilesDir();
        // False when the private files directory is unavailable or not writable.
        return dir != null && dir.canWrite();
    }

    /**
     * Called before a playlist is compared with the service's one; nothing needs preparing.
     */
    static void prepareMerge() {
    }

    public int size() {
        return items.size();
    }

    /** Same id and class name. */
    public boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id) && ObjectUtils.equal(className, other.className);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** True for a track that has something to play. */
    public boolean canPlayItem(int index) {
        String url = getUrl(index);
        // A null or empty URL is not playable.
        return url != null && url.length() > 0;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new random order of all tracks, the current one first. */
    public void reshuffle() {
        // Starts from every index 0..size-1 once, so the list is a full permutation.
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems);
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes this remove the value currentIndex rather than the element at
            // that position; the current track then goes first so the shuffled run starts from it.
            shuffledItems.remove(Integer.valueOf(currentIndex));
            shuffledItems.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order. A track that ended by itself is repeated under
     * ONE_TRACK; ALL_TRACKS wraps after the last track.
     *
     * @return the new current index, or -1 when there is no next track.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Only a track that ended by itself repeats; a manual skip moves on even under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // With no current track orderOf gives -1, so play starts at position 0. Example: three
        // tracks in list order, current 2: next is 3, so any mode but ALL_TRACKS returns -1 and
        // leaves the current index, while ALL_TRACKS wraps to position 0.
        int next = orderOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            next = 0;
        }
        // Maps the play position back to an item index, which becomes current.
        currentIndex = indexAt(next);
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order; ALL_TRACKS wraps before the first, otherwise the
     * first track stays.
     *
     * @return the new current index.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int previous = orderOf(currentIndex) - 1;
        if (previous < 0) {
            // From the first position, ALL_TRACKS with a valid current track goes to the last
            // position, e.g. position 2 of three; otherwise position 0, so the first track stays
            // and an invalid current index starts at the first.
            previous = repeatMode == RepeatMode.ALL_TRACKS && isValidIndex(currentIndex) ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(previous);
        return currentIndex;
    }

    private boolean isShuffled() {
        // A shuffled order whose size no longer matches the items, e.g. after tracks were added,
        // is ignored and list order used.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffledItems != null && shuffledItems.size() == items.size();
    }

    private int orderOf(int index) {
        // In list order an invalid index gives -1; in shuffled order indexOf gives -1 for a
        // missing index too.
        return isShuffled() ? shuffledItems.indexOf(index) : (isValidIndex(index) ? index : -1);
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffledItems.get(position) : position;
    }

    /**
     * Adds the tracks described by the four parallel arrays, stopping when the builder is
     * cancelled.
     */
    static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions,
                          String[] types, PlaylistBuilder builder) {
        // files sets the track count; a missing title, description or type for a track is passed
        // as null. The cancel check before each track stops partway and keeps the tracks already
        // added.
        for (int i = 0; i < files.length; i++) {
            if (builder != null && builder.isCancelled()) {
                return;
            }
            items.add(new AudioItem(i < titles.length ? titles[i] : null,
                    i < descriptions.length ? descriptions[i] : null, files[i],
                    AudioItem.Source.fromWord(i < types.length ? types[i] : null)));
        }
    }

    /**
     * Builds a playlist from the app's settings and track arrays.
     */
    public static class Builder {
        public enum LoadMode {DEFAULT}

        String id;
        String className;
        Source source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        LoadMode loadMode;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Replaces any earlier tracks; with no builder to check, all tracks are added.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            addTracks(items, files, titles, descriptions, types, null);
            return this;
        }

        public Playlist build() {
            // Each call makes a new playlist with its own item list holding the same AudioItem
            // objects; it starts with no current track.
            Playlist playlist = new Playlist(id);
            playlist.className = className;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.loadMode = loadMode;
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Expands a playlist from its track arrays on the playlist manager's worker; can be cancelled
     * from another thread.
     */
    public static class PlaylistBuilder {
        public enum BuildState {PENDING, RUNNING, COMPLETED, CANCELLED}

        /**
         * volatile so a cancel from another thread is seen by the loop in addTracks on the worker.
         */
        volatile BuildState state = BuildState.PENDING;
        String title;
        String description;
        String author;
        String artwork;
        private final Playlist playlist;

        public PlaylistBuilder(String id, String type) {
            playlist = new Playlist(id);
            playlist.type = type;
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a cancelled builder stays cancelled and its
            // addTracks returns before adding any track.
            if (state == BuildState.PENDING) {
                state = BuildState.RUNNING;
            }
            Playlist.addTracks(playlist.items, files, titles, descriptions, types, this);
            return this;
        }

        public Playlist build() {
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            // COMPLETED only follows RUNNING: a cancelled build stays CANCELLED and one with no
            // tracks added stays PENDING; the partial playlist is still returned.
            if (state == BuildState.RUNNING) {
                state = BuildState.COMPLETED;
            }
            return playlist;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /**
     * Writes a playlist with a timestamp as JSON, and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState {PENDING, RUNNING, COMPLETED, FAILED, CANCELLED}

        volatile LoadState state = LoadState.PENDING;
        long timestamp;
        JSONObject json;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // Null fields are left out, since org.json's put removes a key for a null value;
                // timestamp records the time of writing.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id).put("type", playlist.type).put("className", playlist.className)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("author", playlist.author).put("artwork", playlist.artwork)
                        .put("source", playlist.source != null ? playlist.source.name() : null)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("loadMode", playlist.loadMode != null ? playlist.loadMode.name() : null)
                        .put("currentIndex", playlist.currentIndex)
                        .put("timestamp", System.currentTimeMillis());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year)
                            .put("url", item.url).put("source", item.source.name()));
                }
                json.put("items", array);
                if (playlist.shuffledItems != null) {
                    // Saved only when present; reading leaves shuffledItems null without it.
                    json.put("shuffledItems", new JSONArray(playlist.shuffledItems));
                }
                // The UTF-8 JSON text alone, with no length or framing, so load reads the whole
                // file back.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file of the app's private files.
         *
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            // Errors opening or reading the file, including a missing one, propagate to the
            // caller.
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                StorageUtils.copy(in, bytes);
            }
            try {
                JSONObject read = new JSONObject(bytes.toString("UTF-8"));
                // Set first because the Playlist constructor below reads the loader's json.
                json = read;
                // A missing or non-numeric timestamp fails the load like bad JSON.
                timestamp = read.getLong("timestamp");
                // Parses the JSON as a playlist only to check it; a bad playlist throws
                // IOException and the state becomes FAILED.
                new Playlist(this, context);
                // A state set by another thread meanwhile, such as CANCELLED, is kept rather than
                // overwritten.
                if (state == LoadState.RUNNING) {
                    state = LoadState.COMPLETED;
                }
            } catch (JSONException | IOException e) {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }
    }
}
