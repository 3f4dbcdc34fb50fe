package com.lorrerel.med_ghayti;

/**
 * One entry of the offline cache: its state, whether its file is in the cache directory, the
 * file's name there and its size. The screens read the fields; AudioCacheMap changes them.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /** Set while the item's file is in the cache directory. */
    public boolean cached;
    /** Name of the item's file in the cache directory, or empty. */
    public String fileName = "";
    public int size;

    /** A blank entry, for keys the cache does not hold. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
