package com.lorrerel.med_ghayti;

/**
 * The cache manager that AudioCacheService is, and its status listener.
 */
public interface ActionHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
