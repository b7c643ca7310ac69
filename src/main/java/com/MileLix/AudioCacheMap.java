package com.MileLix;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline cache: one CacheItem per track URL. Each item's file lives in the cache directory
 * under a name made from its URL. Every change of an item is reported to statusListener, with the
 * item's key and state. The screen's sync task calls in from a background thread, so the items
 * are guarded by this map's lock, and listeners are called outside it.
 *
 * The cache file (written by AudioCacheSaver and AudioCacheUpdater, read by AudioCacheLoader) is
 * UTF-8 text with one line per item, least recently used first: state name, persistent flag,
 * progress, file name and key, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean ok);
    }

    /** Stands for no cache. */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

    DeleteListener deleteListener;
    AudioCacheControl.StatusListener statusListener;
    private final int capacity;
    /** Items by key, least recently used first. */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Copies the other map's items into this one. For a key held by both, the other map's item
     * wins, unless only this map's item has its file kept.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<Map.Entry<String, CacheItem>> entries;
        // The other map's items are copied under its lock, and that lock is released before this
        // one is taken. Both locks are never held at once, so two maps merging into each other
        // can't deadlock.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem mine = items.get(entry.getKey());
                // Mine is replaced unless mine is kept and theirs is not. For example, a kept item
                // here stays when the other map's item is not kept.
                if (mine == null || !mine.persistent || entry.getValue().persistent) {
                    // Items are put by reference, so both maps then share the same CacheItem
                    // objects. Here no listener is told and capacity is not enforced.
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * An untracked key is ignored, and no listener is told of progress changes.
     */
    public synchronized void setProgress(String key, int progress) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    /** Moves a tracked item to newState only if its state is still the one with ordinal oldState. */
    public void setState(String key, int oldState, CacheItem.DownloadState newState) {
        synchronized (this) {
            CacheItem item = items.get(key);
            // This compares and sets: if another thread has moved the item on from oldState, the
            // change is dropped. Setting the state it already has is also a no-op, so no repeat
            // notification goes out.
            if (item == null || item.state.ordinal() != oldState || item.state == newState) {
                return;
            }
            item.state = newState;
        }
        // The listener is called after the lock is released, so a listener that calls back into
        // this map, or waits on a thread that does, can't deadlock. The state passed is the one
        // captured under the lock.
        changed(key, newState);
    }

    public void setStatus(String key, CacheItem.DownloadState state) {
        synchronized (this) {
            // Unlike setProgress, these setters start tracking an unknown key, which can evict
            // older items.
            CacheItem item = track(key);
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        changed(key, state);
    }

    public void setPersistent(String key, boolean persistent) {
        CacheItem.DownloadState state;
        synchronized (this) {
            CacheItem item = track(key);
            if (item.persistent == persistent) {
                return;
            }
            item.persistent = persistent;
            state = item.state;
        }
        changed(key, state);
    }

    /** Records the item's file; only its name is kept, as the file lives in the cache directory. */
    public void setPath(String key, String path) {
        CacheItem.DownloadState state;
        synchronized (this) {
            CacheItem item = track(key);
            // Only the name is kept, so "/some/other/dir/a.mp3" is recorded as "a.mp3" and later
            // looked up in the cache directory.
            String name = new File(path).getName();
            if (name.equals(item.fileName)) {
                return;
            }
            item.fileName = name;
            state = item.state;
        }
        changed(key, state);
    }

    /**
     * True for an item whose file is kept. A download sets the flag, and the screen's sync task
     * clears it when the file is gone. Whether the file exists is not checked.
     */
    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.persistent;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /** The tracked item, or the shared empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * For a tracked key, the path of the item's file. Any other name (such as an item's fileName)
     * is taken as a file name in the cache directory.
     */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        // An untracked key is used as the file name itself.
        String name = item != null ? item.fileName : key;
        return new File(getDirectory(), name != null ? name : "").getPath();
    }

    public synchronized String getItemName(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /** Where a download of key is written: the cache directory and the name made from key. */
    public String getTempPath(String key) {
        return new File(getDirectory(), nameFor(key)).getPath();
    }

    /**
     * Downloads live in "audio_cache" inside the app's own folder on external storage, the folder
     * a Context gives as getExternalFilesDir(null) on a phone. The map has no Context, so the path
     * is built from the storage root and the package name.
     */
    public String getDirectory() {
        // The package name is written into the path, so it must match the app's package; otherwise
        // downloads go to a folder the app doesn't own.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.MileLix/files/audio_cache").getPath();
    }

    public synchronized CacheItem.DownloadState getDownloadState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.DownloadState.NONE;
    }

    /** The items in the cache file's format (see the class comment). */
    public synchronized String toText() {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            text.append(item.state.name()).append('\t').append(item.persistent).append('\t')
                    .append(item.progress).append('\t').append(item.fileName).append('\t')
                    .append(entry.getKey()).append('\n');
        }
        return text.toString();
    }

    static void save(File file, String text) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            writer.write(text);
        }
    }

    /** Reads a cache file into a new map with no listeners. Bad data throws an IOException. */
    static AudioCacheMap load(File file) throws IOException {
        // Capacity is applied only when track() adds a key, so loading a file with more than 1024
        // lines keeps every line.
        AudioCacheMap map = new AudioCacheMap(1024, null);
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            BufferedReader reader = new BufferedReader(in);
            String line;
            while ((line = reader.readLine()) != null) {
                // With a limit of 5, a key containing tabs stays whole in the last field.
                String[] fields = line.split("\t", 5);
                if (fields.length < 5) {
                    throw new IOException("Bad cache line: " + line);
                }
                // Lines are put in file order, which restores the least-recently-used order the
                // file was written in.
                CacheItem item = new CacheItem(fields[3]);
                try {
                    // valueOf throws IllegalArgumentException for an unknown name, and
                    // NumberFormatException from parseInt is a subclass of it. parseBoolean never
                    // throws: anything but "true" (any case) reads as false.
                    item.state = CacheItem.DownloadState.valueOf(fields[0]);
                    item.persistent = Boolean.parseBoolean(fields[1]);
                    item.progress = Integer.parseInt(fields[2]);
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad cache line: " + line);
                }
                map.items.put(fields[4], item);
            }
        }
        return map;
    }

    private void changed(String key, CacheItem.DownloadState state) {
        // The field is read once, so a listener cleared by another thread between the check and
        // the call can't cause a null call.
        AudioCacheControl.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /**
     * Returns the key's item, adding a new one if needed. Over capacity, the least recently used
     * item whose file is not kept is dropped, and a file it left behind is deleted.
     */
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(nameFor(key));
            items.put(key, item);
            // Eviction walks from the least recently used item. It skips kept items and the one
            // just added, and stops once the map is within capacity. If every other item is kept,
            // the map stays over capacity.
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() > capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                if (!eldest.getValue().persistent && eldest.getValue() != item) {
                    it.remove();
                    deleteFile(eldest.getKey(), eldest.getValue().fileName);
                }
            }
        }
        return item;
    }

    private void deleteFile(final String key, String fileName) {
        final String path = new File(getDirectory(), fileName).getPath();
        // A delete task starts only for a file that exists, so deleteListener is not told about
        // items that had no file.
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onResult(boolean result) {
                    // The listener is read when the task reports back, not when it starts.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, result);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * A file name for a key: a hash of the whole key, so that two URLs never share a file, then
     * the last part of the URL's path with unsafe characters replaced. For example
     * "http://host/music/a b.mp3" gives something like "1f3a9c2e_a_b.mp3".
     */
    private static String nameFor(String key) {
        String text = String.valueOf(key);
        // hashCode may be negative; toHexString prints it unsigned, so the prefix is 1 to 8 hex
        // digits with no minus sign.
        String name = Integer.toHexString(text.hashCode());
        // The segment comes back decoded, so "a%20b.mp3" becomes "a b.mp3" and then "a_b.mp3". A
        // null key is handled as the text "null".
        String segment = Uri.parse(text).getLastPathSegment();
        if (segment != null && segment.length() > 0) {
            name += "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        }
        return name;
    }
}
