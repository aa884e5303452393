package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of the tracks, keyed by the track's URL, kept in insertion order so the oldest
 * entry is the one dropped at capacity. Methods are synchronized because AudioCacheSaver and
 * AudioCacheUpdater read and write maps on their worker threads.
 */
public class AudioCacheMap {
    public interface EntryDeleteListener {
        void onEntryDeleted(String fileName, String filePath, boolean deleted);
    }

    /**
     * Built when the class loads, with whatever default capacity AudioCacheService gives at that
     * moment.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public AudioCacheController.StatusListener statusListener;
    public EntryDeleteListener deleteListener;
    /**
     * Insertion-ordered, not access-ordered: reading or updating an entry keeps its place, so the
     * oldest insert is dropped first.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCapacity(), null);
    }

    public AudioCacheMap(final int capacity, EntryDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after every put, dropping at most one entry. With capacity 2, the third
                // new key drops the first one; a capacity of zero drops each new entry at once.
                if (size() <= capacity) {
                    return false;
                }
                // The dropped entry's file would otherwise stay on the storage with nothing
                // pointing at it.
                String path = eldest.getValue().path;
                // An entry with an empty path has no file to delete.
                if (path.length() > 0) {
                    File file = new File(path);
                    // A file that is already gone counts as deleted.
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onEntryDeleted(eldest.getKey(), path, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Adds missing keys, so any setter can grow the map and evict the oldest entry. Callers hold
     * the lock.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read from CacheItem.empty() instead of null.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasFile(String key) {
        return getItem(key).playable;
    }

    public synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = obtain(key);
        item.path = path;
        item.fileName = new File(path).getName();
    }

    public synchronized void setFlag(String key, boolean flag) {
        obtain(key).playable = flag;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        obtain(key).state = state;
        // The listener runs with this map's lock held, so it must not wait on another thread that
        // locks this map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressStatus(String key, int progress, CacheItem.CacheState state) {
        obtain(key).progress = progress;
        // setStatus takes the same lock again, which Java monitors allow.
        setStatus(key, state);
    }

    public String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mivorio.dev230101.app216861/cache/audio";
    }

    /**
     * The name depends on the key alone, so downloading a track again writes over its own file,
     * while the hash keeps tracks whose URLs end in the same name apart.
     */
    public String createFileName(String key) {
        // A negative hash prints as eight hex digits: -1 gives ffffffff.
        return getDirectory() + "/" + Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    /**
     * The other map's entries win over this map's ones with the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held at once.
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys already here keep their place. New ones go to the end and may evict the oldest
            // entry, deleting its file.
            items.putAll(otherItems);
        }
    }

    /**
     * Reads the layout that save writes: an int count, then for each entry the key, path, playable
     * flag, state name and progress. An unknown state name throws IllegalArgumentException.
     * Entries are added to what the map already holds.
     */
    public void expand(Context context, String fileName, CancellationToken token) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
            // A count of zero or less reads nothing, and a cancel stops between entries.
            for (int count = in.readInt(); count > 0 && !token.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.path = in.readUTF();
                item.fileName = new File(item.path).getName();
                item.playable = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The lock is taken per entry, so other threads are not held up by the file reads.
                synchronized (this) {
                    items.put(key, item);
                }
            }
        }
    }

    /**
     * Writes the entries to memory first and the file only at the end, so a cancelled save leaves
     * the previous file as it was.
     */
    public void save(Context context, String fileName, CancellationToken token) throws IOException {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (this) {
            // Copying the entries under the lock lets the writing run without holding it.
            entries = new ArrayList<>(items.entrySet());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count comes from the snapshot, so it matches the number of entries written.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries) {
            if (token.isCancelled()) {
                return;
            }
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.playable);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
        // MODE_PRIVATE replaces the file's content rather than appending to it.
        try (OutputStream file = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            bytes.writeTo(file);
        }
    }
}
