/*
 * Holds the track list, the current index and the shuffle and repeat modes, and works out which
 * track comes next. A playlist is built either by PlaylistExpander from the resource string arrays
 * or from JSON that PlaylistLoader read from a private file; writeTo saves the same keys the JSON
 * constructor reads. next and previous both go through move, which in shuffle mode maps the
 * current index through shuffleOrder. Expander and loader keep volatile states, so the main thread
 * can cancel them while a worker thread checks the state.
 */
package com.dramelix.KallysMashup2;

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
import java.util.List;
import java.util.Random;

/**
 * The tracks of the audio screen with the play order: current track, shuffle and repeat modes.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RefreshMode { AUTOMATIC }

    /** MANUAL is a next/previous request; AUTOMATIC follows the end of a track. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /**
     * One random source shared by all playlists. prepare creates it the first time it is needed.
     */
    private static Random random;

    public String id;
    /** Where the tracks come from: the asset folder they were expanded from. */
    public String source;
    public String type;
    public String group;
    public String label;
    public String owner;
    public RefreshMode refreshMode;
    public String folder;
    public PlaylistMode playlistMode;
    public PlaylistExpander.ExpanderState expandState;
    public RepeatMode repeatMode;
    public long loadTime;
    public List<AudioItem> items;
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; move then starts at the first or the last track.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistExpander expander) {
        id = expander.id;
        // path wins over source when both are set; folder gets the same value.
        source = expander.path != null ? expander.path : expander.source;
        folder = source;
        type = expander.type;
        group = expander.group;
        label = expander.label;
        owner = expander.owner;
        refreshMode = expander.refreshMode;
        playlistMode = expander.playlistMode;
        repeatMode = expander.repeatMode;
        expandState = expander.state;
        loadTime = expander.timestamp;
        // The list is the expander's own list, not a copy. currentIndex stays -1.
        items = expander.items;
    }

    /**
     * Builds the playlist a loader has read from its file.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // json is only set once load has parsed the file, so the loader must have loaded before
        // this runs.
        JSONObject json = loader.json;
        // writeTo puts null values, which removes their keys, so fields that were null come back
        // as absent keys and read as null here.
        id = json.optString("id", null);
        source = json.optString("source", null);
        type = json.optString("type", null);
        group = json.optString("group", null);
        label = json.optString("label", null);
        owner = context.getPackageName();
        // A stored name that no longer matches a constant makes Enum.valueOf throw
        // IllegalArgumentException.
        refreshMode = toEnum(RefreshMode.class, json.optString("refreshMode", null));
        folder = json.optString("folder", null);
        playlistMode = toEnum(PlaylistMode.class, json.optString("playlistMode", null));
        repeatMode = toEnum(RepeatMode.class, json.optString("repeatMode", null));
        expandState = toEnum(PlaylistExpander.ExpanderState.class, json.optString("expandState", null));
        loadTime = loader.loadedTime;
        currentIndex = json.optInt("currentIndex", -1);
        items = new ArrayList<>();
        JSONArray array = json.optJSONArray("items");
        // A missing items array gives an empty list rather than failing.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            AudioItem.Builder builder = new AudioItem.Builder();
            builder.uri = track.optString("uri", null);
            builder.title = track.optString("title", null);
            builder.description = track.optString("description", null);
            builder.type = toEnum(AudioItem.TrackType.class, track.optString("type", null));
            items.add(builder.build());
        }
    }

    private static <E extends Enum<E>> E toEnum(Class<E> enumClass, String name) {
        // A null name gives null; any other name must match a constant exactly.
        return name == null ? null : Enum.valueOf(enumClass, name);
    }

    /**
     * Makes the random source that shuffling uses.
     */
    public static void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * A playlist is expandable when the track arrays hold a remote track or a live stream.
     */
    public static boolean isExpandable(Context context) {
        // The first REMOTE or LIVE_STREAM entry decides; an array of only other types, or an empty
        // one, gives false. An unknown type name throws.
        for (String typeName : context.getResources().getStringArray(R.array.Audio527207_track_types)) {
            AudioItem.TrackType trackType = AudioItem.TrackType.valueOf(typeName);
            if (trackType == AudioItem.TrackType.REMOTE || trackType == AudioItem.TrackType.LIVE_STREAM) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items == null ? 0 : items.size();
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, so two playlists that both have a null id count as the same.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getTrack(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getTrackUri(int index) {
        AudioItem track = getTrack(index);
        return track == null ? null : track.uri;
    }

    public AudioItem getCurrentTrack() {
        // null when there is no current track (-1) or the index lies outside the list.
        return getTrack(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // The index is not checked. An invalid one makes getCurrentTrack return null, and the next
        // move starts from an end.
        currentIndex = index;
    }

    /**
     * Makes a new random play order of all tracks.
     */
    public void shuffle() {
        prepare();
        // The order lists track indices by play position: three tracks give [0,1,2], shuffled to,
        // say, [2,0,1].
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        // currentIndex is left as it is, so the current track stays current but lands at a new
        // play position.
        shuffleOrder = order;
    }

    /**
     * Moves to the previous track in play order, from the first to the last.
     */
    public void previous() {
        // Going back always wraps round, whatever the repeat mode.
        move(-1, true);
    }

    /**
     * Moves to the next track in play order and tells whether there is one to play. At the end of
     * a track (AUTOMATIC) repeating one track stays on it, and the last track goes on to the first
     * only when repeating all; a MANUAL request always moves and goes round.
     */
    public boolean next(AdvanceType advanceType) {
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // Returns false when there is no current track to repeat.
            return isValidIndex(currentIndex);
        }
        // With repeat OFF, the automatic advance from the last track makes move return false and
        // leaves currentIndex as it was.
        return move(1, advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS);
    }

    private boolean move(int step, boolean wrap) {
        int count = size();
        if (count == 0) {
            return false;
        }
        boolean shuffled = playlistMode == PlaylistMode.SHUFFLE;
        // A missing order, or one made for a different track count, is rebuilt before it is used.
        if (shuffled && (shuffleOrder == null || shuffleOrder.size() != count)) {
            shuffle();
        }
        // In shuffle mode the position is where the current track sits in the order: with [2,0,1]
        // and currentIndex 0 it is 1, one step on gives 2 and track 1. A track not found gives -1.
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        if (position < 0 || position >= count) {
            // no current track: start at either end
            position = step > 0 ? 0 : count - 1;
        } else {
            position += step;
            if (position < 0 || position >= count) {
                if (!wrap) {
                    return false;
                }
                // Adding count makes a step below zero wrap as well: with three tracks, -1 becomes
                // 2 and 3 becomes 0.
                position = (position + count) % count;
            }
        }
        currentIndex = shuffled ? shuffleOrder.get(position) : position;
        return true;
    }

    /**
     * Builds a playlist from string arrays and carries its details; the playlist manager runs it
     * on its worker thread, where cancel may stop it from the main thread.
     */
    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, STARTED, EXPANDING, COMPLETE, CANCELLED }

        public String id;
        public String owner;
        public String path;
        public String source;
        public String type;
        public String group;
        public String label;
        public RefreshMode refreshMode;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel set on the main thread is seen by the expand loop on the
         * worker thread.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public List<AudioItem> items;
        public long timestamp;

        public PlaylistExpander(Context context) {
            owner = context.getPackageName();
        }

        public PlaylistExpander(String id, String owner) {
            this.id = id;
            this.owner = owner;
        }

        /**
         * Makes one track of each index of the four arrays; arrays of unequal length give none.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = ExpanderState.EXPANDING;
            items = new ArrayList<>();
            // Arrays of unequal length, for example 3 files and 2 titles, leave items empty, yet
            // the state still becomes COMPLETE.
            if (files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length) {
                // The cancel flag is checked before each track, so a cancel keeps the tracks made
                // so far and leaves the state CANCELLED.
                for (int i = 0; i < files.length && state != ExpanderState.CANCELLED; i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.uri = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // A type name that matches no TrackType constant throws
                    // IllegalArgumentException.
                    builder.type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    items.add(builder.build());
                }
            }
            if (state != ExpanderState.CANCELLED) {
                // This becomes the playlist's loadTime, and is left as it was when the expansion
                // is cancelled.
                timestamp = System.currentTimeMillis();
                state = ExpanderState.COMPLETE;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /**
     * Reads a playlist from, and writes one to, a private file of JSON text. The playlist
     * manager runs it on its worker thread and may mark it cancelled from the main thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState { LOADING, LOADED, FAILED, SAVING, SAVED, CANCELLED }

        /**
         * Volatile so that a cancel from the main thread is seen by the worker. It is null until
         * load starts.
         */
        public volatile LoaderState state;
        /** When the loaded playlist was made. */
        public long loadedTime;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            // A loader with no playlist is only for load; writeTo reads from the playlist.
            playlist = null;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The file is in the app's private storage. When it is missing, the exception
            // propagates and the state stays LOADING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // The whole file is decoded as UTF-8, the charset writeTo uses.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // A missing or non-numeric loadTime counts as a failed load.
                loadedTime = json.getLong("loadTime");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            }
            // A cancel that arrived while the file was being read is kept; otherwise the load
            // counts as done.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.LOADED;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public void writeTo(DataOutputStream out) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem track = playlist.items.get(i);
                    array.put(new JSONObject()
                            .put("uri", track.uri)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type == null ? null : track.type.name()));
                }
                // owner, shuffleOrder and playerState are not saved. The constructor takes owner
                // from the context, and move rebuilds a missing shuffle order.
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("source", playlist.source)
                        .put("type", playlist.type)
                        .put("group", playlist.group)
                        .put("label", playlist.label)
                        .put("refreshMode", nameOf(playlist.refreshMode))
                        .put("folder", playlist.folder)
                        .put("playlistMode", nameOf(playlist.playlistMode))
                        .put("repeatMode", nameOf(playlist.repeatMode))
                        .put("expandState", nameOf(playlist.expandState))
                        .put("loadTime", playlist.loadTime)
                        .put("currentIndex", playlist.currentIndex)
                        .put("items", array);
                // Only the JSON text is written, with no length prefix, so load reads to the end
                // of the file.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Callers see a single IOException type for every failure.
                throw new IOException(e);
            }
        }

        private static String nameOf(Enum<?> value) {
            return value == null ? null : value.name();
        }
    }
}
