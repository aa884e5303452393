package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * A list of tracks and the current track that playback moves through as the repeat and shuffle
 * modes say.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { MANUAL }

    // AUTO is a track that finished by itself; only then do ONE_TRACK and OFF hold playback.
    public enum AdvanceMode { MANUAL, AUTO }

    /**
     * Unseeded, so the shuffle order differs on each run.
     */
    private static final Random random = new Random();

    public String id;
    public String title;
    public String name;
    public String author;
    public String album;
    public String description;
    public String imageUrl;
    public String folder;
    public String tag;
    public String ownerClassName;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public long timestamp;
    public ArrayList<AudioItem> items = new ArrayList<AudioItem>();
    public int playbackPosition;
    // -1 until a track is chosen, and again once playback ran off the end.
    private int currentIndex = -1;
    // The tracks that finished since a track was chosen, so that a shuffled list with repeat off
    // plays each of them once.
    private final HashSet<Integer> played = new HashSet<Integer>();

    private Playlist() {
    }

    /**
     * The loader must have finished load(), or json is null. Missing keys leave their fields null.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        JSONObject json = loader.json;
        timestamp = loader.timestamp;
        id = json.optString("id", null);
        title = json.optString("title", null);
        name = json.optString("name", null);
        author = json.optString("author", null);
        album = json.optString("album", null);
        description = json.optString("description", null);
        imageUrl = json.optString("imageUrl", null);
        folder = json.optString("folder", null);
        tag = json.optString("tag", null);
        ownerClassName = json.optString("ownerClassName", null);
        source = optEnum(json, "source", PlaylistSource.class);
        shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class);
        repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("url", null), o.optString("title", null),
                    o.optString("description", null), optEnum(o, "trackType", AudioItem.TrackType.class));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
    }

    private static <E extends Enum<E>> E optEnum(JSONObject json, String key, Class<E> type) {
        String value = json.optString(key, null);
        // An absent key gives null, but a name that matches no constant throws
        // IllegalArgumentException.
        return value != null ? Enum.valueOf(type, value) : null;
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    // A playlist keeps no state beyond its public fields, so there is nothing to bring up to date
    // before a caller compares two of them field by field.
    public static void checkState() {
    }

    public int size() {
        // Tolerates items being set to null, since the field is public.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Any out-of-range index, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Choosing the same track again keeps the shuffle's record of played tracks.
        if (index != currentIndex) {
            played.clear();
        }
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    // Copies of one list (a reload, the service's copy) share id and source.
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id) && source == other.source;
    }

    /**
     * The checks run in priority order, and the order matters. Index changes here bypass
     * setCurrentIndex, so played survives across calls. Sequential example with size 3 at index 2:
     * MANUAL, or AUTO with ALL_TRACKS, wraps to 0, while AUTO with repeat OFF gives -1.
     */
    public int next(AdvanceMode mode) {
        int size = size();
        // With no valid current track, ONE_TRACK falls through to a normal advance.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && mode == AdvanceMode.AUTO && repeatMode == RepeatMode.OFF) {
            // This can return -1 when every track has played, including at once for a one-track
            // list.
            currentIndex = randomUnplayed(size);
        }
        else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            // A one-track shuffled list skips this branch and advances sequentially to 0 or -1.
            currentIndex = randomOther(size);
        }
        else if (currentIndex + 1 < size) {
            currentIndex++;
        }
        else if (size == 0 || (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.OFF)) {
            currentIndex = -1;
        }
        else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    // Going back is always the user's choice, so it wraps whatever the repeat mode.
    public int previous() {
        int size = size();
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            currentIndex = randomOther(size);
        }
        else {
            // Track 0, index -1 and a one-track list all wrap to the last track; an empty list
            // gives -1.
            currentIndex = isValidIndex(currentIndex - 1) ? currentIndex - 1 : size - 1;
        }
        return currentIndex;
    }

    // The list ends, as a sequential one does after its last track, once every track has played.
    private int randomUnplayed(int size) {
        // The current track is marked before drawing so it cannot be drawn again. The value -1 may
        // be added, but the loop never asks for it.
        played.add(currentIndex);
        ArrayList<Integer> left = new ArrayList<Integer>();
        for (int i = 0; i < size; i++) {
            if (!played.contains(i)) {
                left.add(i);
            }
        }
        if (left.isEmpty()) {
            // Cleared so the next shuffled pass starts with every track unplayed.
            played.clear();
            return -1;
        }
        return left.get(random.nextInt(left.size()));
    }

    private int randomOther(int size) {
        if (!isValidIndex(currentIndex)) {
            // Needs size above 0; the callers only reach here with size above 1.
            return random.nextInt(size);
        }
        // Draw from the other tracks only, then skip over the current one.
        int other = random.nextInt(size - 1);
        // Size 5 at current 2: nextInt(4) gives 0 to 3, and 2 and 3 shift to 3 and 4. Each of 0,
        // 1, 3 and 4 is equally likely.
        return other >= currentIndex ? other + 1 : other;
    }

    public static class PlaylistBuilder {
        // ARRAYS says where the tracks come from; the others follow a build through.
        public enum LoadMode { ARRAYS, PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String author;
        public String imageUrl;
        public String album;
        public String description;
        public LoadMode loadMode = LoadMode.ARRAYS;
        // Written from another thread by cancel().
        public volatile LoadMode state = LoadMode.PENDING;
        private String title;
        private final ArrayList<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * id and title stay null.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        // The arrays describe one track per index.
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = LoadMode.RUNNING;
            // Every array must be at least as long as files. A cancel stops the loop but keeps the
            // tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.fromString(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // Callers must handle null from a cancelled builder.
            if (isCancelled()) {
                return null;
            }
            Playlist pl = new Playlist();
            pl.id = id;
            pl.title = title;
            pl.source = source;
            pl.shuffleMode = shuffleMode;
            pl.repeatMode = repeatMode;
            pl.ownerClassName = ownerClassName;
            pl.author = author;
            pl.imageUrl = imageUrl;
            pl.album = album;
            pl.description = description;
            // The sound files sit in src/main/assets/sounds.
            pl.folder = "sounds";
            // A copy, so tracks added later do not change a playlist already built.
            pl.items = new ArrayList<AudioItem>(items);
            // Stamped like a saved list, so that two builds of the same arrays still compare as
            // different copies.
            pl.timestamp = System.currentTimeMillis();
            state = LoadMode.DONE;
            return pl;
        }

        public void cancel() {
            state = LoadMode.CANCELLED;
        }

        public boolean isCancelled() {
            return state == LoadMode.CANCELLED;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        // Written from another thread by the manager's cancel.
        public volatile LoaderState state = LoaderState.PENDING;
        // When the saved playlist was written; kept in the file so a load can judge its age.
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * The file must hold a JSON object with a numeric timestamp, or the load fails.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            InputStream in = context.openFileInput(filename);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                // The whole file is decoded as UTF-8 before parsing.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            }
            catch (JSONException e) {
                // A file that holds no saved playlist fails the load without an I/O error.
                state = LoaderState.FAILED;
                return;
            }
            finally {
                in.close();
            }
            // A cancel during the load keeps CANCELLED, even though the data was read.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Needs the loader made with a playlist. The file is replaced, not appended to.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            long now = System.currentTimeMillis();
            String text;
            try {
                // Enums are written by name; JSONObject drops keys whose value is null.
                JSONObject o = new JSONObject();
                o.put("timestamp", now);
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("name", playlist.name);
                o.put("author", playlist.author);
                o.put("album", playlist.album);
                o.put("description", playlist.description);
                o.put("imageUrl", playlist.imageUrl);
                o.put("folder", playlist.folder);
                o.put("tag", playlist.tag);
                o.put("ownerClassName", playlist.ownerClassName);
                // Load reads these back by constant name, so renaming a constant makes older files
                // fail to load.
                o.put("source", playlist.source);
                o.put("shuffleMode", playlist.shuffleMode);
                o.put("repeatMode", playlist.repeatMode);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("url", item.url);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("trackType", item.trackType);
                    array.put(t);
                }
                o.put("items", array);
                text = o.toString();
            }
            catch (JSONException e) {
                state = LoaderState.FAILED;
                // Callers see a build failure as an I/O error, with state FAILED.
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            // timestamp and DONE are set only after the bytes are written and the file closed.
            timestamp = now;
            state = LoaderState.DONE;
        }
    }
}
