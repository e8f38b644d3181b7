/*
 * Holds a track list with a current index and moves through it either in list order or along a
 * precomputed shuffle order; it wraps at the ends only when all tracks repeat. PlaylistBuilder
 * makes a playlist from parallel string arrays and gives it a fresh shuffle order. PlaylistLoader
 * writes a playlist as one JSON object with a timestamp and reads it back, and the
 * Playlist(PlaylistLoader, Context) constructor then takes over what was read. Index-based getters
 * answer null outside 0..size-1.
 */
package com.almedor.be_npero;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of tracks with a current position, played in order or in a shuffled order.
 */
class Playlist {

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum PlaylistSource { AUTOMATIC }

    enum AdvanceReason { MANUAL }

    String id;
    String name;
    String path;
    /** the assets folder of the playlist's asset tracks */
    String folder;
    String ownerClass;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    PlaylistBuilder.LoadMode loadMode = PlaylistBuilder.LoadMode.DEFAULT;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    List<AudioItem> items = new ArrayList<>();
    /** the track indexes in the order that SHUFFLE plays them */
    List<Integer> shuffleOrder = new ArrayList<>();
    AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    Map<String, String> attributes;
    Map<String, String> options;
    Map<String, String> metadata;
    Map<String, String> extras;
    /**
     * -1 means no current track. setCurrentIndex can never set it back to -1, since it ignores
     * indexes outside the list.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // Reads the loader's private playlist, which is null until load() succeeds or unless the
        // loader was built with a playlist. The lists and maps are the same objects, not copies,
        // so later changes through either playlist show in both. playerState is not taken over and
        // stays Stopped.
        Playlist p = loader.playlist;
        id = p.id;
        name = p.name;
        path = p.path;
        folder = p.folder;
        ownerClass = p.ownerClass;
        source = p.source;
        loadMode = p.loadMode;
        repeatMode = p.repeatMode;
        shuffleMode = p.shuffleMode;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        attributes = p.attributes;
        options = p.options;
        metadata = p.metadata;
        extras = p.extras;
        currentIndex = p.currentIndex;
    }

    /**
     * Playlists are compared on the main thread only, where the activity and the service change
     * them.
     */
    static void checkState() {
        // A thread without a looper gets null from myLooper(), which is not the main looper, so it
        // throws as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread");
        }
    }

    /**
     * A playlist is expanded (and saved, and reloaded) through the playlist manager while the
     * device is online; offline it is built straight from the track arrays.
     */
    static boolean isExpandable(Context context) {
        return ConnectivityChecker.isConnected(context);
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    boolean isCurrentIndex(int index) {
        // -1 never matches, so with no current track no row is marked current.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    String getTrackId(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    boolean isSamePlaylist(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the next track in play order. Past the last one it wraps when all tracks repeat,
     * and otherwise stays; false then.
     */
    boolean moveNext(AdvanceReason reason) {
        return move(1);
    }

    boolean movePrevious() {
        return move(-1);
    }

    private boolean move(int step) {
        if (items.isEmpty()) {
            return false;
        }
        // The shuffle order is used only when it has one entry per track. Otherwise, for example
        // after tracks were added since the last shuffle(), the move falls back to list order.
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder.size() == items.size();
        // position is where the current track sits in play order. With the order [2, 0, 3, 1] and
        // currentIndex 3, position is 2, and a step forward selects index 1.
        int position = shuffled ? shuffleOrder.indexOf(currentIndex) : currentIndex;
        // With no current track (-1), a step back starts at the last position, and a step forward
        // gives 0, the first.
        int next = (position == -1 && step < 0) ? items.size() - 1 : position + step;
        if (next < 0 || next >= items.size()) {
            // Only ALL_TRACKS wraps; OFF and ONE_TRACK leave currentIndex unchanged at either end.
            // With four tracks, next 4 wraps to 0 and next -1 wraps to 3.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = (next < 0) ? items.size() - 1 : 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(next) : next;
        return true;
    }

    /**
     * Makes a new random play order.
     */
    void shuffle() {
        // Each index 0..size-1 appears exactly once, so the order passes move()'s size check.
        // currentIndex is left as it is.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is put as null, so null strings are simply absent.
        // fromJson's optString(..., null) then reads them back as null.
        json.put("id", id).put("name", name).put("path", path).put("folder", folder)
                .put("ownerClass", ownerClass).put("source", source.name()).put("loadMode", loadMode.name())
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name())
                .put("currentIndex", currentIndex).put("shuffleOrder", new JSONArray(shuffleOrder));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("type", item.type.name())
                    .put("artist", item.artist).put("album", item.album).put("extraInfo", item.extraInfo));
        }
        json.put("items", tracks);
        putMap(json, "attributes", attributes);
        putMap(json, "options", options);
        putMap(json, "metadata", metadata);
        putMap(json, "extras", extras);
        return json;
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist p = new Playlist();
        p.id = json.optString("id", null);
        p.name = json.optString("name", null);
        p.path = json.optString("path", null);
        p.folder = json.optString("folder", null);
        p.ownerClass = json.optString("ownerClass", null);
        // The enum fields are required: a missing key throws JSONException and an unknown name
        // throws IllegalArgumentException. load() turns both into an IOException.
        p.source = PlaylistSource.valueOf(json.getString("source"));
        p.loadMode = PlaylistBuilder.LoadMode.valueOf(json.getString("loadMode"));
        p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri", null), t.optString("title", null),
                    t.optString("description", null), AudioItem.Type.valueOf(t.getString("type")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.extraInfo = t.optString("extraInfo", null);
            p.items.add(item);
        }
        JSONArray order = json.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            p.shuffleOrder.add(order.getInt(i));
        }
        p.currentIndex = json.getInt("currentIndex");
        p.attributes = getMap(json, "attributes");
        p.options = getMap(json, "options");
        p.metadata = getMap(json, "metadata");
        p.extras = getMap(json, "extras");
        return p;
    }

    private static void putMap(JSONObject json, String key, Map<String, String> map) throws JSONException {
        // A null map writes no key, and getMap returns null for an absent key, so null maps
        // survive a save and load.
        if (map != null) {
            json.put(key, new JSONObject(map));
        }
    }

    private static Map<String, String> getMap(JSONObject json, String key) throws JSONException {
        JSONObject o = json.optJSONObject(key);
        if (o == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            map.put(k, o.getString(k));
        }
        return map;
    }

    /**
     * Builds a playlist from the track arrays: files, titles, descriptions and track types, which
     * line up track by track.
     */
    static class PlaylistBuilder {

        enum LoadMode { DEFAULT, PENDING, RUNNING }

        String path;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String ownerClass;
        LoadMode loadMode = LoadMode.DEFAULT;
        /** PENDING until build() runs, RUNNING while it runs, DEFAULT once it has ended */
        volatile LoadMode state = LoadMode.PENDING;
        Map<String, String> attributes;
        Map<String, String> options;
        Map<String, String> metadata;
        Map<String, String> extras;
        private final String id;
        private final String name;
        /**
         * Each entry holds four parallel arrays from one addTracks call: files, titles,
         * descriptions and types, in that order.
         */
        private final List<String[][]> tracks = new ArrayList<>();
        private volatile boolean cancelled;

        /**
         * A builder for the activity's own playlist, named after its title; its id is its path.
         */
        PlaylistBuilder(Context context) {
            // A context that is not an activity gives a null name. The id is null, so build() uses
            // the path as the id.
            this(null, (context instanceof Activity) ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces every earlier group of tracks with this one.
            tracks.clear();
            addTracks(files, titles, descriptions, types);
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.add(new String[][]{files, titles, descriptions, types});
            return this;
        }

        /**
         * The playlist, or null when cancelled. The path defaults to the id and the id to the
         * path; the asset folder is the path.
         */
        Playlist build() {
            state = LoadMode.RUNNING;
            try {
                Playlist p = new Playlist();
                // With path null and id "p1", path, id and folder all become "p1". With both null,
                // all three stay null.
                p.path = (path != null) ? path : id;
                p.id = (id != null) ? id : p.path;
                p.name = name;
                p.folder = p.path;
                p.source = source;
                p.shuffleMode = shuffleMode;
                p.repeatMode = repeatMode;
                p.ownerClass = ownerClass;
                p.loadMode = loadMode;
                p.attributes = attributes;
                p.options = options;
                p.metadata = metadata;
                p.extras = extras;
                for (String[][] t : tracks) {
                    // The length of files sets the track count. titles, descriptions and types
                    // need at least as many entries, and each type must name an AudioItem.Type
                    // constant or valueOf throws.
                    for (int i = 0; i < t[0].length; i++) {
                        // Cancel is polled before each track, so a cancel that lands after the
                        // last track still returns the playlist.
                        if (cancelled) {
                            return null;
                        }
                        p.items.add(new AudioItem(t[0][i], t[1][i], t[2][i], AudioItem.Type.valueOf(t[3][i])));
                    }
                }
                // Gives the new playlist a shuffle order matching its track count, which move()
                // needs before it will follow SHUFFLE.
                p.shuffle();
                return p;
            }
            finally {
                // Runs on normal return, on cancel and on exceptions alike, so state never stays
                // RUNNING after build() ends.
                state = LoadMode.DEFAULT;
            }
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }

    /**
     * Reads a saved playlist from a file of the app, or writes one.
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /** when the loaded playlist was saved, in milliseconds */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file; a FileNotFoundException tells that none is.
         */
        void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            // The whole file is read into memory because the JSON text has no length prefix and
            // simply ends with the stream.
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // The timestamp key is the one save() adds; without it getLong throws and the load
                // fails.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                // FINISHED replaces only RUNNING. If another thread changed the volatile state
                // during the read, that value is kept.
                if (state == LoadState.RUNNING) {
                    state = LoadState.FINISHED;
                }
            }
            catch (IOException | JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                // A FileNotFoundException passes through unchanged, which is how a missing save is
                // told apart. JSON and enum-name errors are wrapped in a new IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }

        /**
         * Writes the playlist as JSON with the time of saving.
         */
        void save(DataOutputStream out) throws IOException {
            try {
                // Needs a loader that holds a playlist. The stream gets only the UTF-8 JSON text,
                // which is what load() reads back up to end of stream.
                out.write(playlist.toJson().put("timestamp", System.currentTimeMillis()).toString().getBytes("UTF-8"));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * True for a load that was ended early by a cancel.
         */
        boolean isComplete() {
            return state == LoadState.CANCELLED;
        }
    }
}
