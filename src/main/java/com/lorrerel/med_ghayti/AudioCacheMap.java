package com.lorrerel.med_ghayti;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items of one playlist file, keyed by track URI, with their files in the "audio"
 * folder of the app's cache directory. It holds at most maxEntries items; adding one more drops
 * the oldest and removes its cached file, reporting the result to removalListener. Every status
 * change goes to statusListener. All methods are synchronized, since the loader, saver and updater
 * services use maps from their own threads.
 */
public class AudioCacheMap {

    public interface FileRemovalListener {
        void onFileRemoved(String key, String path, boolean success);
    }

    /** Placeholder map; AudioCacheService replaces it with a real one. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public FileRemovalListener removalListener;
    public ActionHolder.StatusListener statusListener;

    private final int maxEntries;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= maxEntries) {
                return false;
            }
            CacheItem item = eldest.getValue();
            if (item.cached && item.fileName.length() > 0) {
                String path = new File(getDirectory(), item.fileName).getAbsolutePath();
                boolean success = new File(path).delete();
                if (removalListener != null) {
                    removalListener.onFileRemoved(eldest.getKey(), path, success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int maxEntries, FileRemovalListener removalListener) {
        this.maxEntries = maxEntries;
        this.removalListener = removalListener;
    }

    public String getDirectory() {
        return new File(AndromoApplication.getAppContext().getCacheDir(), "audio").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    /** The key's item, or a blank one when the map does not hold the key. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        itemFor(key).state = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    public synchronized void setSize(String key, int size) {
        itemFor(key).size = size;
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Full path of the key's file in the cache directory. A name the map holds no key for is taken
     * as a file name there, so callers can pass a CacheItem's fileName too. Empty without a name.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Keeps the name of the file at path as the key's file in the cache directory. */
    public synchronized void setPath(String key, String path) {
        itemFor(key).fileName = new File(path).getName();
    }

    /** The key's file name, relative to the cache directory. */
    public synchronized String getPartialPath(String key) {
        return getItem(key).fileName;
    }

    /**
     * A file name for a new download of key: a hash of the key, then the last segment of its path
     * with only letters, digits, '.', '_' and '-' kept.
     */
    public String generatePath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return String.format(Locale.US, "%08x_%s", key.hashCode(), name);
    }

    /** Puts other's items into this map; for keys both hold, other's item replaces this one's. */
    public void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Writes the item count, then each item's key, file name, state, cached flag and size. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.size);
        }
    }

    /** Reads items written by writeTo into this map. An unknown state throws IllegalArgumentException. */
    public synchronized void readFrom(DataInputStream in) throws IOException {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.cached = in.readBoolean();
            item.size = in.readInt();
            items.put(key, item);
        }
    }

    private CacheItem itemFor(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
