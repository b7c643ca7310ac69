package com.MileLix;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks the player screen shows and the audio service plays, with the current track, the
 * repeat and shuffle modes and the shuffled order. One instance is shared between the screen, the
 * playlist manager and the audio service; copies of the same playlist share its id (isSameAs).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistType { AUTOMATIC }

    /** Why the playlist moves on: a user's "next" (MANUAL) or the end of the playing track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The track type word of an M3U list, which is fetched and replaced by its entries. */
    static final String TYPE_M3U = "m3u";

    /** Connect and read timeout for fetching an M3U list. */
    private static final int HTTP_TIMEOUT_MILLIS = 10000;

    /** The screen sets and reads id, the manager reads audioId; both always hold the same value. */
    public String id;
    public String audioId;
    public String apiClientId;
    public String expansionApiKey;
    public String audioGenre;
    public String audioProgramName;
    public String audioPlaylistUri;
    /** Not set by this app's data; compared when the screen syncs with the service. */
    public String name;
    public String label;
    public String options;
    /** The assets folder of asset tracks; null when they sit at the top of the assets. */
    public String folder;
    public PlaylistType type;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** Item indexes in play order when shuffled; null until shuffle() first runs. */
    public List<Integer> shuffleOrder;
    public List<AudioItem> items = new ArrayList<>();
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * -1 means no current track. setCurrentIndex stores any value; an out-of-range one acts as
     * none: getCurrentItem gives null and advance starts at the first.
     */
    private int currentIndex = -1;

    private Playlist() {
    }

    /** Builds the playlist that the loader read from its file. */
    public Playlist(PlaylistLoader loader, Context context, byte unused) {
        // loader.playlist must be set, by a load or the loader's constructor; when it is null this
        // throws NullPointerException.
        Playlist loaded = loader.playlist;
        id = loaded.id;
        audioId = loaded.audioId;
        apiClientId = loaded.apiClientId;
        expansionApiKey = loaded.expansionApiKey;
        audioGenre = loaded.audioGenre;
        audioProgramName = loaded.audioProgramName;
        audioPlaylistUri = loaded.audioPlaylistUri;
        name = loaded.name;
        label = loaded.label;
        options = loaded.options;
        folder = loaded.folder;
        type = loaded.type;
        repeatMode = loaded.repeatMode;
        shuffleMode = loaded.shuffleMode;
        // The lists are copied, so later changes to the loaded playlist's lists don't reach this
        // one; the AudioItem objects are shared. currentIndex starts at -1 and playerState at
        // Stopped.
        shuffleOrder = (loaded.shuffleOrder != null) ? new ArrayList<>(loaded.shuffleOrder) : null;
        items = new ArrayList<>(loaded.items);
    }

    /**
     * Called before the screen compares its playlist's fields with the service's. Nothing is
     * initialised lazily, so this only verifies the one thing the comparison rests on: the fields
     * are written on the main thread without locks, so they may only be compared there.
     */
    public static void checkInitialized() {
        // Compares loopers, so it throws when called from any worker thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are compared on the main thread only");
        }
    }

    /** True when one of the app's track types names an M3U list to expand. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio74327_track_types);
        for (String type : types) {
            if (TYPE_M3U.equals(type)) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The index of the current track, or -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** True when the row is the current track, the one that pause, stop and reset act on. */
    public boolean isSelectable(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The URL of the item at index (the file name for an asset), or null. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /** Copies of one playlist share its id; a null id or a null playlist never match. */
    public boolean isSameAs(Playlist other) {
        // Two copies with null ids are not the same, even when every other field is equal.
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order over all items. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        // Replaces any previous order; the current index still names the same item.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback should stop.
     * Shuffled, it follows shuffleOrder, otherwise the list order. With no current track it
     * starts at the first. ONE_TRACK repeats the track when it ended and moves on as ALL_TRACKS
     * for a MANUAL advance. After the last track ALL_TRACKS (and a manual ONE_TRACK) wraps to the
     * first, while OFF returns -1 and leaves the current index on the last track.
     */
    public int advance(AdvanceReason reason) {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        // Must run before positionOf, which reads shuffleOrder.
        boolean shuffled = prepareOrder();
        int pos = positionOf(currentIndex, shuffled);
        int next;
        // No current track: starts at play-order position 0, which when shuffled is
        // shuffleOrder.get(0), not item 0.
        if (pos < 0) {
            next = 0;
        } else if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
            next = pos;
        } else if (pos + 1 < n) {
            // Example: 3 items, SEQUENTIAL, OFF, current 2: pos + 1 is 3, so -1 is returned and
            // the current index stays 2.
            next = pos + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
            next = 0;
        } else {
            return -1;
        }
        // Maps the play-order position back to an item index, e.g. order [2, 0, 1] and position 2
        // give item 1.
        currentIndex = shuffled ? shuffleOrder.get(next) : next;
        return currentIndex;
    }

    /**
     * Moves to the previous track and returns its index (-1 only for an empty playlist). With no
     * current track it goes to the first. From the first track ALL_TRACKS and ONE_TRACK wrap to
     * the last, while OFF stays on the first (so it plays again from its start).
     */
    public int previous() {
        int n = items.size();
        if (n == 0) {
            return -1;
        }
        boolean shuffled = prepareOrder();
        int pos = positionOf(currentIndex, shuffled);
        int prev;
        if (pos < 0) {
            prev = 0;
        } else if (pos > 0) {
            prev = pos - 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS || repeatMode == RepeatMode.ONE_TRACK) {
            prev = n - 1;
        } else {
            // OFF at the first track stays there instead of wrapping.
            prev = 0;
        }
        currentIndex = shuffled ? shuffleOrder.get(prev) : prev;
        return currentIndex;
    }

    /**
     * True when playing in shuffled order. A shuffle mode set without a matching order (e.g. on a
     * loaded playlist) gets a fresh order first.
     */
    private boolean prepareOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return false;
        }
        // Only the size is checked, so adding or removing items makes a new order, while a loaded
        // order of the right size is kept.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return true;
    }

    /** The play-order position of an item index, or -1 when it is not a valid index. */
    private int positionOf(int index, boolean shuffled) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // A loaded order without this index gives -1, which advance and previous treat as no
        // current track.
        return shuffled ? shuffleOrder.indexOf(index) : index;
    }

    /** Makes the item of one track of the track arrays, from its type word. */
    private static AudioItem trackItem(String file, String title, String description, String type) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.description = description;
        item.url = file;
        // A null or unknown type word falls through to FILE.
        if ("asset".equals(type)) {
            item.source = AudioItem.Source.ASSET;
        } else if ("stream".equals(type)) {
            item.source = AudioItem.Source.STREAM;
        } else {
            // "file", and an "m3u" list kept as one track when it is not expanded.
            item.source = AudioItem.Source.FILE;
        }
        return item;
    }

    private static String at(String[] values, int index) {
        // A null array, or one shorter than the file list, gives null for the missing values.
        return (values != null && index < values.length) ? values[index] : null;
    }

    /** Saves a playlist to, and loads one from, a JSON file in the app's files folder. */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /** Written by the manager's main thread to cancel, read by its worker thread. */
        public volatile LoadState loadStatus = LoadState.PENDING;
        /** The loaded file's last-modified time, in milliseconds. */
        public long playlistFileLastModified;
        /** The playlist to save, or the one load read. */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return loadStatus == LoadState.CANCELLED;
        }

        /** Writes the playlist as JSON to a temporary file, then renames it over filename. */
        public void save(Context context, String filename) throws IOException {
            File file = new File(context.getFilesDir(), filename);
            File temp = new File(context.getFilesDir(), filename + ".tmp");
            byte[] data;
            try {
                // Indented by 2 and encoded as UTF-8, the charset load decodes with.
                data = toJson(playlist).toString(2).getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Written to the temp file first, so the old file stays whole until the rename
            // replaces it.
            OutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            // On failure the temp file is removed and the old file is left as it was.
            if (!temp.renameTo(file)) {
                temp.delete();
                throw new IOException("Could not rename " + temp + " to " + file);
            }
        }

        /**
         * Reads the playlist from filename. A missing file throws FileNotFoundException; a file
         * that is not a playlist sets FAILED; a cancel stops it between items.
         */
        public void load(Context context, String filename) throws IOException {
            // Cancelled before starting: the status stays CANCELLED and the playlist is unchanged.
            if (isCancelled()) {
                return;
            }
            loadStatus = LoadState.RUNNING;
            File file = new File(context.getFilesDir(), filename);
            // File.lastModified gives 0 for a missing file; it is read before the open that throws
            // FileNotFoundException.
            playlistFileLastModified = file.lastModified();
            String text = new String(readAll(new FileInputStream(file)), StandardCharsets.UTF_8);
            Playlist loaded = new Playlist();
            try {
                JSONObject json = new JSONObject(text);
                loaded.id = string(json, "id");
                loaded.audioId = string(json, "audioId");
                loaded.apiClientId = string(json, "apiClientId");
                loaded.expansionApiKey = string(json, "expansionApiKey");
                loaded.audioGenre = string(json, "audioGenre");
                loaded.audioProgramName = string(json, "audioProgramName");
                loaded.audioPlaylistUri = string(json, "audioPlaylistUri");
                loaded.name = string(json, "name");
                loaded.label = string(json, "label");
                loaded.options = string(json, "options");
                loaded.folder = string(json, "folder");
                String typeName = string(json, "type");
                // A missing type gives null; an unknown name throws IllegalArgumentException and
                // sets FAILED.
                loaded.type = (typeName != null) ? PlaylistType.valueOf(typeName) : null;
                // Both modes are required: a missing key throws JSONException and sets FAILED.
                // toJson always writes them.
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                JSONArray order = json.optJSONArray("shuffleOrder");
                if (order != null) {
                    loaded.shuffleOrder = new ArrayList<>();
                    for (int i = 0; i < order.length(); i++) {
                        // The values are not checked against the item count; prepareOrder makes a
                        // new order when the sizes differ.
                        loaded.shuffleOrder.add(order.getInt(i));
                    }
                }
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    // A cancel here drops the partly read playlist and keeps the one held before.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.title = string(o, "title");
                    item.artist = string(o, "artist");
                    item.album = string(o, "album");
                    item.year = string(o, "year");
                    item.description = string(o, "description");
                    item.url = string(o, "url");
                    // source is required and must be a Source name.
                    item.source = AudioItem.Source.valueOf(o.getString("source"));
                    loaded.items.add(item);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException: an unknown enum name.
                loadStatus = LoadState.FAILED;
                return;
            }
            // The playlist is replaced only after every item was read.
            playlist = loaded;
            // A cancel arriving after this point keeps CANCELLED, although the playlist is already
            // replaced.
            if (!isCancelled()) {
                loadStatus = LoadState.FINISHED;
            }
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so null fields are absent from the
            // file.
            json.put("id", p.id);
            json.put("audioId", p.audioId);
            json.put("apiClientId", p.apiClientId);
            json.put("expansionApiKey", p.expansionApiKey);
            json.put("audioGenre", p.audioGenre);
            json.put("audioProgramName", p.audioProgramName);
            json.put("audioPlaylistUri", p.audioPlaylistUri);
            json.put("name", p.name);
            json.put("label", p.label);
            json.put("options", p.options);
            json.put("folder", p.folder);
            json.put("type", (p.type != null) ? p.type.name() : null);
            // Null modes are written as their defaults so that load, which requires both, can read
            // the file back.
            json.put("repeatMode", (p.repeatMode != null ? p.repeatMode : RepeatMode.OFF).name());
            json.put("shuffleMode", (p.shuffleMode != null ? p.shuffleMode : ShuffleMode.SEQUENTIAL).name());
            if (p.shuffleOrder != null) {
                json.put("shuffleOrder", new JSONArray(p.shuffleOrder));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("description", item.description);
                o.put("url", item.url);
                // Every item needs a source here; a null one throws NullPointerException.
                o.put("source", item.source.name());
                items.put(o);
            }
            json.put("items", items);
            return json;
        }

        /** The string under key, or null when it is missing (null values are not written). */
        private static String string(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key and for JSON null. A non-string value is coerced,
            // e.g. a year stored as 1999 reads as "1999".
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /** Builds a playlist from the app's track arrays, expanding M3U tracks on request. */
    public static class PlaylistExpander {

        public enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

        public enum TrackSource { RESOURCES }

        /** Written by the manager's main thread to cancel, read by its worker thread. */
        public volatile ExpandState expandStatus = ExpandState.PENDING;
        public String id;
        public String apiClientId;
        public PlaylistType type = PlaylistType.AUTOMATIC;
        public ShuffleMode defaultShuffleMode;
        public RepeatMode defaultRepeatMode;
        /** The class name of the screen that owns the playlist. */
        public String ownerClassName;
        public TrackSource trackSource;
        public String expansionApiKey;
        public String audioGenre;
        public String audioProgramName;
        public String audioPlaylistUri;
        private final List<AudioItem> items = new ArrayList<>();

        /** The app's package name identifies the client that builds the playlist. */
        public PlaylistExpander(Context context) {
            // id stays null unless set, and a built playlist with a null id never matches in
            // isSameAs.
            apiClientId = context.getPackageName();
        }

        /** For re-expanding a playlist: the result keeps its id. */
        public PlaylistExpander(String audioId, String apiClientId) {
            this.id = audioId;
            this.apiClientId = apiClientId;
        }

        public void cancel() {
            expandStatus = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandStatus == ExpandState.CANCELLED;
        }

        /** Sets a fixed playlist: one item per track, an "m3u" track included as it is. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            // files sets the count; shorter titles, descriptions or types give null values.
            for (int i = 0; i < files.length; i++) {
                items.add(trackItem(files[i], at(titles, i), at(descriptions, i), at(types, i)));
            }
        }

        /**
         * Builds the items from the track arrays, putting the entries of each "m3u" track's list
         * in its place. Entries become remote files (Source.FILE). A list that can't be fetched
         * is left out and the other tracks stay. A cancel stops it between tracks.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            expandStatus = ExpandState.RUNNING;
            items.clear();
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                String type = at(types, i);
                if (TYPE_M3U.equals(type)) {
                    // Blocks on the network, so expand must run off the main thread.
                    String text = fetch(files[i]);
                    // A list that can't be fetched adds nothing and its place is skipped.
                    if (text != null) {
                        items.addAll(parseM3u(text, files[i], at(titles, i), at(descriptions, i)));
                    }
                } else {
                    items.add(trackItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            // A cancel during the last track keeps CANCELLED; items then hold only what was read
            // before it.
            if (!isCancelled()) {
                expandStatus = ExpandState.FINISHED;
            }
            return this;
        }

        /** A new playlist with this builder's id, modes and items, and no current track. */
        public Playlist build() {
            // currentIndex stays -1, so the first advance starts at the first track in play order.
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.audioId = id;
            playlist.apiClientId = apiClientId;
            playlist.expansionApiKey = expansionApiKey;
            playlist.audioGenre = audioGenre;
            playlist.audioProgramName = audioProgramName;
            playlist.audioPlaylistUri = audioPlaylistUri;
            playlist.type = type;
            playlist.shuffleMode = (defaultShuffleMode != null) ? defaultShuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (defaultRepeatMode != null) ? defaultRepeatMode : RepeatMode.OFF;
            // Copied, so a later setTracks or expand, which clear the builder's list, leave the
            // built playlist alone.
            playlist.items = new ArrayList<>(items);
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /** The body of an HTTP GET of url, or null when it fails. */
        private static String fetch(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
                connection.setReadTimeout(HTTP_TIMEOUT_MILLIS);
                // Any status but 200 counts as failure; HttpURLConnection follows redirects within
                // the same protocol on its own.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                // The body is decoded as UTF-8 whatever charset the server names.
                return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            } catch (IOException | ClassCastException e) {
                // ClassCastException: not an http(s) URL.
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * One item per entry of an M3U list. A title comes from the entry's #EXTINF line when it
         * gives one, else from the last path segment of the entry's URL, else the track's title.
         * Entry URLs are taken relative to the list's URL.
         */
        static List<AudioItem> parseM3u(String text, String listUrl, String trackTitle, String description) {
            List<AudioItem> entries = new ArrayList<>();
            String extinfTitle = null;
            // Splits on LF or CRLF line ends.
            for (String rawLine : text.split("\r?\n")) {
                String line = rawLine.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#")) {
                    int comma = line.indexOf(',');
                    // The title is everything after the first comma, e.g. "#EXTINF:215,Artist -
                    // Song" gives "Artist - Song". Other # lines are skipped.
                    if (line.startsWith("#EXTINF:") && comma >= 0 && line.substring(comma + 1).trim().length() > 0) {
                        extinfTitle = line.substring(comma + 1).trim();
                    }
                    continue;
                }
                String url;
                try {
                    // Relative entries resolve against the list's URL, e.g. "b.mp3" in a list at
                    // ".../a/list.m3u" gives ".../a/b.mp3". A line that can't be resolved is kept
                    // as it is.
                    url = new URL(new URL(listUrl), line).toString();
                } catch (IOException e) {
                    url = line;
                }
                String title = extinfTitle;
                if (title == null) {
                    String path = url;
                    // The query is cut before taking the last segment, e.g. ".../x/song.mp3?k=1"
                    // gives "song.mp3"; a URL ending in "/" falls back to the track title.
                    int query = path.indexOf('?');
                    if (query >= 0) {
                        path = path.substring(0, query);
                    }
                    String segment = path.substring(path.lastIndexOf('/') + 1);
                    title = (segment.length() > 0) ? segment : trackTitle;
                }
                AudioItem item = new AudioItem();
                item.title = title;
                item.description = description;
                item.url = url;
                item.source = AudioItem.Source.FILE;
                entries.add(item);
                // An #EXTINF title applies to the next entry only.
                extinfTitle = null;
            }
            return entries;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Closes the stream even when a read fails, so callers hand it over here.
            in.close();
        }
    }
}
