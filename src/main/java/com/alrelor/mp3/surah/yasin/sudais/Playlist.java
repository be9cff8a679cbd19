/*
 * Holds an ordered track list with a cursor and the shuffle and repeat modes, and builds and
 * persists it. PlaylistExpander is itself a Playlist: expand fills its arrays and tracks on a
 * worker thread. build then returns an independent copy with the folder set, shuffled when asked
 * and pointed at the first track if none is current. PlaylistStore turns a playlist into JSON and
 * back. build, load's parse and syncState all lock Playlist.class.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, with the current track and the shuffle and repeat modes. A playlist
 * is built by a {@link PlaylistExpander} and written to and read from a file by a
 * {@link PlaylistStore}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** MANUAL is the user's "next", AUTOMATIC the end of a track. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    /**
     * isSameAs compares only this, so two playlists that both have a null id count as the same.
     */
    public String id;
    public String name;
    /** The assets folder that holds the playlist's asset tracks. */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** -1 when there is no current track. */
    public int currentIndex = -1;
    /** The position in the current track, in milliseconds. */
    public int currentPosition;
    /**
     * Neither the copy made by build nor the JSON written by PlaylistStore includes this field, so
     * such playlists start out Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public String artist;
    public String genre;
    public String album;
    public String artwork;
    public String source;
    public String description;
    public String category;
    /** The arrays the tracks were expanded from, one entry per track before expansion. */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * Reached directly only by the nested classes; everything else goes through the index methods.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist() {
    }

    /**
     * The copy gets its own item list but the same AudioItem objects and the same arrays for
     * files, titles, descriptions and trackTypes, so changing an array entry shows in both.
     */
    private Playlist(Playlist from) {
        id = from.id;
        name = from.name;
        folder = from.folder;
        shuffleMode = from.shuffleMode;
        repeatMode = from.repeatMode;
        currentPosition = from.currentPosition;
        artist = from.artist;
        genre = from.genre;
        album = from.album;
        artwork = from.artwork;
        source = from.source;
        description = from.description;
        category = from.category;
        files = from.files;
        titles = from.titles;
        descriptions = from.descriptions;
        trackTypes = from.trackTypes;
        items.addAll(from.items);
        // Must follow addAll: setCurrentIndex checks the index against the copied tracks and would
        // otherwise turn every index into -1.
        setCurrentIndex(from.currentIndex);
    }

    /**
     * True when an entry of the arrays is a list of tracks that the playlist manager has to fetch
     * and expand in the background.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        // types may be shorter than files; entry() gives an empty type for the missing ones.
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            if (expandsToList(entry(types, i), files[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an explicit PLAYLIST type, or for a url AudioItem.isHttp accepts that ends in .m3u
     * in any case, e.g. one ending .M3U; Locale.US keeps the lowercasing stable under locales such
     * as Turkish.
     */
    private static boolean expandsToList(String type, String file) {
        return AudioItem.TrackType.of(type, file) == AudioItem.TrackType.PLAYLIST
                || (AudioItem.isHttp(file) && file.toLowerCase(Locale.US).endsWith(".m3u"));
    }

    private static String entry(String[] array, int i) {
        // Keeps parallel arrays aligned when one is null or shorter: entry(titles, 4) on a 3-entry
        // array is an empty string.
        return (array != null && i < array.length) ? array[i] : "";
    }

    /**
     * Playlists are finished under this lock on the managers' worker threads, so taking it here
     * makes what they wrote visible before a playlist from a manager is compared.
     */
    public static synchronized void syncState() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track (-1). */
    public void setCurrentIndex(int index) {
        // E.g. with 3 tracks, 2 stays 2, while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check means that no current track never matches, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track. At the end of a track ONE_TRACK stays on it; after the last track
     * only ALL_TRACKS starts again at the first. Returns false when there is no next track.
     */
    public boolean advance(AdvanceMode mode) {
        // Only the end of a track repeats under ONE_TRACK; a MANUAL next still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With no current track (-1), this picks index 0 of a non-empty list.
        if (isValidIndex(currentIndex + 1)) {
            currentIndex++;
            return true;
        }
        // E.g. 3 tracks at index 2: OFF, or ONE_TRACK on a manual next, returns false and keeps
        // index 2, while ALL_TRACKS goes to 0.
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
            return false;
        }
        currentIndex = 0;
        return true;
    }

    /** Moves to the previous track; from the first one only ALL_TRACKS goes round to the last. */
    public boolean previous() {
        // Also false at -1 unless the mode is ALL_TRACKS, which then jumps to the last track; e.g.
        // 3 tracks from index 0 give 2.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty()) {
            return false;
        }
        currentIndex = items.size() - 1;
        return true;
    }

    /** Puts the tracks in a random order; the current track stays the current one. */
    public void shuffle() {
        // Taken before the shuffle so the same object can be looked up again afterwards; with no
        // current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /** The same logical list, such as this screen's list loaded again: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The very same playlist object, not a copy loaded or built since. */
    public boolean matches(Object other) {
        return this == other;
    }

    /** The same tracks in the same order, so that shuffling one has already reordered the other. */
    public boolean hasSameOrder(Playlist other) {
        // Positions are compared by uri; lists of different sizes never match.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a playlist from the track arrays. Entries that are .m3u lists are fetched and replaced
     * by their tracks, so an expander that needs this runs on a worker thread and can be
     * cancelled from another.
     */
    public static class PlaylistExpander extends Playlist {

        /**
         * PENDING becomes RUNNING once, in expand; RUNNING ends as DONE or FAILED; cancel() can
         * set CANCELLED from any state.
         */
        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** The assets folder of the playlist; it becomes the playlist's folder. */
        public String storageKey;
        public ExpandMode expandMode;
        /**
         * Changed only through the synchronized setState and cancel, so a cancel from another
         * thread is seen at the worker's next isRunning check.
         */
        private State state = State.PENDING;

        public PlaylistExpander(Context context) {
            // Uses the context's class: its full name becomes the id and its simple name the name,
            // so each screen class has its own playlist id.
            this(context.getClass().getName(), context.getClass().getSimpleName());
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            // All four arrays must exist as resources; getStringArray throws for a missing id.
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds the entries after the ones the expander already holds and makes the tracks of all
         * of them. A failed fetch makes build() return null.
         */
        public PlaylistExpander expand(String[] newFiles, String[] newTitles,
                                       String[] newDescriptions, String[] newTypes) {
            // Only an expander that is still PENDING runs; once it has run or been cancelled,
            // later calls return it unchanged.
            if (!setState(State.PENDING, State.RUNNING)) {
                return this;
            }
            // count is the number of entries held before this call; each array is cut or padded to
            // it before the new entries are appended.
            int count = (files != null) ? files.length : 0;
            titles = append(titles, count, newTitles);
            descriptions = append(descriptions, count, newDescriptions);
            trackTypes = append(trackTypes, count, newTypes);
            files = append(files, count, newFiles);
            // The tracks are rebuilt from every entry, old and new, not only the appended ones.
            super.items.clear();
            try {
                // isRunning is checked per entry, so a cancel from another thread stops the loop
                // after the current entry.
                for (int i = 0; i < files.length && isRunning(); i++) {
                    String type = entry(trackTypes, i);
                    if (expandsToList(type, files[i])) {
                        addEntries(files[i], entry(titles, i), entry(descriptions, i),
                                AudioItem.TrackType.of(type, files[i]));
                    } else {
                        super.items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                                AudioItem.TrackType.of(type, files[i])));
                    }
                }
                // After a cancel this transition fails and the state stays CANCELLED; build still
                // returns the tracks made so far.
                setState(State.RUNNING, State.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable list marks the whole expansion FAILED, and build then returns
                // null.
                setState(State.RUNNING, State.FAILED);
            }
            return this;
        }

        /** The arrays are padded to count entries first, so the entries stay in line. */
        private static String[] append(String[] head, int count, String[] tail) {
            // tail must not be null. E.g. count 3, a head of 1 and a tail of 2 give [head[0], "",
            // "", tail[0], tail[1]].
            String[] all = new String[count + tail.length];
            for (int i = 0; i < count; i++) {
                all[i] = entry(head, i);
            }
            System.arraycopy(tail, 0, all, count, tail.length);
            return all;
        }

        /**
         * Adds the tracks of an .m3u list. "#EXTINF:-1,Name" names the next entry and marks it as a
         * live stream; entries without a name take the list's title.
         */
        private void addEntries(String listUri, String title, String description,
                                AudioItem.TrackType type) throws IOException {
            // The list's own url is the base against which relative entries are resolved.
            URL base = new URL(listUri);
            BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"));
            try {
                // Entries of a PLAYLIST-typed list become REMOTE tracks; an http .m3u of another
                // type passes its type on.
                AudioItem.TrackType entryType = (type == AudioItem.TrackType.PLAYLIST) ? AudioItem.TrackType.REMOTE : type;
                String entryTitle = title;
                boolean live = false;
                String line;
                while (isRunning() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // E.g. #EXTINF:-1,Radio gives the next entry the title Radio and marks it
                        // live; #EXTINF:215,Song titles it Song without marking it.
                        live = line.startsWith("#EXTINF:-");
                        if (comma > 0 && comma + 1 < line.length()) {
                            entryTitle = line.substring(comma + 1).trim();
                        }
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Relative lines are resolved against the list url, so an entry track.mp3
                        // lands in the list's folder; absolute urls are kept as they are.
                        super.items.add(new AudioItem(entryTitle, description, new URL(base, line).toString(),
                                live ? AudioItem.TrackType.LIVE_STREAM : entryType));
                        entryTitle = title;
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * Compare-and-set under the expander's lock: the state changes only if it still equals
         * from.
         */
        private synchronized boolean setState(State from, State to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }

        /** The playlist, shuffled when its mode is SHUFFLE; null when expanding failed. */
        public Playlist build() {
            // Same lock as syncState and the parse in PlaylistStore.load.
            synchronized (Playlist.class) {
                if (state == State.FAILED) {
                    return null;
                }
                // The copy, not the expander, is returned, so later changes to the expander's
                // track list do not reach it.
                Playlist playlist = new Playlist(this);
                // The storage key becomes the folder of the built playlist, replacing the folder
                // the copy took from the expander.
                playlist.folder = storageKey;
                if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                    playlist.shuffle();
                }
                // Runs after the shuffle, so with no current track the first track of the shuffled
                // order becomes current; an empty list keeps -1.
                if (!playlist.isValidIndex(playlist.currentIndex) && playlist.size() > 0) {
                    playlist.currentIndex = 0;
                }
                return playlist;
            }
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public synchronized boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public synchronized boolean isRunning() {
            return state == State.RUNNING;
        }

        public synchronized boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's files dir and reads it back, with the time it
     * was saved.
     */
    public static class PlaylistStore {

        /**
         * load moves through LOADING and save through SAVING; both end in DONE or FAILED, and
         * CANCELLED is set from outside.
         */
        public enum StoreState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load. */
        public volatile StoreState state = StoreState.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            // The read loop below checks this state once per chunk, so setting CANCELLED from
            // another thread ends the read early.
            state = StoreState.LOADING;
            FileInputStream in = context.openFileInput(filename);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while (state == StoreState.LOADING && (count = in.read(buffer)) != -1) {
                    text.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A cancelled load returns without parsing and keeps the previous playlist.
            if (state != StoreState.LOADING) {
                return;
            }
            try {
                // The parse and the swap of the playlist field happen under the Playlist.class
                // lock that build and syncState share.
                synchronized (Playlist.class) {
                    read(new JSONObject(text.toString("UTF-8")));
                }
                state = StoreState.DONE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
                // Malformed JSON or a missing required key ends here as FAILED, with an
                // IOException.
                throw new IOException(e);
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.SAVING;
            String text;
            try {
                // The text is built before the file is opened, so a JSON failure leaves an
                // existing file as it was.
                text = write().toString();
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            state = StoreState.DONE;
        }

        public boolean isLoading() {
            return state == StoreState.LOADING;
        }

        public boolean isSaving() {
            return state == StoreState.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }

        private JSONObject write() throws JSONException {
            Playlist p = playlist;
            savedTimeMillis = System.currentTimeMillis();
            JSONArray tracks = new JSONArray();
            // Each track keeps its title, description, uri, artist, album, year and type; the type
            // is saved by name and read back with valueOf.
            for (AudioItem item : p.items) {
                tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                        .put("uri", item.uri).put("artist", item.artist).put("album", item.album)
                        .put("year", item.year).put("type", item.type.name()));
            }
            // Fields left null are written with put, which drops the key, and they read back as
            // null through optString and optJSONArray.
            return new JSONObject().put("saved", savedTimeMillis).put("id", p.id).put("name", p.name)
                    .put("folder", p.folder).put("shuffleMode", p.shuffleMode.name())
                    .put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex)
                    .put("currentPosition", p.currentPosition).put("artist", p.artist).put("genre", p.genre)
                    .put("album", p.album).put("artwork", p.artwork).put("source", p.source)
                    .put("description", p.description).put("category", p.category)
                    .put("files", strings(p.files)).put("titles", strings(p.titles))
                    .put("descriptions", strings(p.descriptions)).put("trackTypes", strings(p.trackTypes))
                    .put("tracks", tracks);
        }

        private void read(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            // saved, shuffleMode, repeatMode, currentPosition, tracks and currentIndex are
            // required, and a missing one throws JSONException; the remaining fields default to
            // null.
            savedTimeMillis = json.getLong("saved");
            p.id = json.optString("id", null);
            p.name = json.optString("name", null);
            p.folder = json.optString("folder", null);
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.currentPosition = json.getInt("currentPosition");
            p.artist = json.optString("artist", null);
            p.genre = json.optString("genre", null);
            p.album = json.optString("album", null);
            p.artwork = json.optString("artwork", null);
            p.source = json.optString("source", null);
            p.description = json.optString("description", null);
            p.category = json.optString("category", null);
            p.files = strings(json.optJSONArray("files"));
            p.titles = strings(json.optJSONArray("titles"));
            p.descriptions = strings(json.optJSONArray("descriptions"));
            p.trackTypes = strings(json.optJSONArray("trackTypes"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                // Each track needs a title, description, uri and type; artist, album and year
                // default to empty strings.
                AudioItem item = new AudioItem(track.getString("title"), track.getString("description"),
                        track.getString("uri"), AudioItem.TrackType.valueOf(track.getString("type")));
                item.artist = track.optString("artist", "");
                item.album = track.optString("album", "");
                item.year = track.optString("year", "");
                p.items.add(item);
            }
            // Set after the tracks are added, so an index beyond them becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            // Assigned last, so a failed parse leaves the previous playlist in place.
            playlist = p;
        }

        private static JSONArray strings(String[] values) {
            // A null array maps to null, which put then leaves out of the file.
            return (values != null) ? new JSONArray(Arrays.asList(values)) : null;
        }

        private static String[] strings(JSONArray array) throws JSONException {
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.getString(i);
            }
            return values;
        }
    }
}
