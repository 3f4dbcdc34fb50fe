package com.lorrerel.med_ghayti;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download finished for a playlist file that is no longer the current one: action
 * SET_DOWNLOADED marks KEY as cached with its file at PATH in the map of AUDIO_CACHE_FILENAME
 * (the registered map, else the one in that file, else a new one) and writes that file. It then
 * broadcasts SAVED, or ERROR when the file cannot be read or written, or CANCELLED for a request
 * without a key, path or file; each broadcast carries the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 * Started as a foreground service, so it calls startForeground first.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lorrerel.med_ghayti.extra.KEY");
        String path = intent.getStringExtra("com.lorrerel.med_ghayti.extra.PATH");
        String result;
        if (!"com.lorrerel.med_ghayti.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                || filename == null || filename.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty()) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheFor(filename);
                if (map == null) {
                    try {
                        map = AudioCacheLoader.read(this, filename);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }
                map.setPath(key, path);
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The request carries KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
