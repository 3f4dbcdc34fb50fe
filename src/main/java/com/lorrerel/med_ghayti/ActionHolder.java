package com.lorrerel.med_ghayti;

/**
 * The cache manager's methods, as AudioCacheService offers them to the screens.
 */
public interface ActionHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    boolean hasCachedFile(String key);

    boolean containsItem(String key);

    CacheItem getCacheItem(String key);

    String getCachedPath(String key);

    String getPartialPath(String key);

    void preload(String playlistFile);

    void changeCurrentFile(String newFile);

    void setItemStatus(String key, CacheItem.CacheState status);

    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

    void setItemFlag(String key, boolean cached);
}
