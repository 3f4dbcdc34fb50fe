package com.lorrerel.med_ghayti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs both as a started service, whose commands onStartCommand dispatches by action, and as a
 * bound one, whose binder onBind builds from this instance.
 */
public class AudioCacheService extends Service implements ActionHolder {


    // region Configuration constants

    static int defaultCacheSize() { return 1024; }

    // endregion

    // region Private instance variables

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then reused, so each progress update edits the same
     * builder before a fresh Notification is built from it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Keys of downloads in flight, which isPending uses to turn away duplicate queueDownload
     * calls; every removal path sets it back to null once it empties, so null and empty both mean
     * nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads started by queueDownload that still hold the service in the foreground;
     * showForegroundNotification raises it, the receivers lower it and clamp it at zero, and
     * stopForeground is called at zero.
     */
    private int foregroundCount;
    /**
     * Time of the last entry status change or map swap; there are unsaved changes while it is
     * later than lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFile, so a cancelled or failed save leaves
     * the changes counted as unsaved and a later saveIfChanged tries again.
     */
    private long lastSaveTime;
    /**
     * Name of the map save in flight, or empty when there is none; saveCache refuses a second save
     * of the same name while it is set, and the saver receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name of the plain load in flight, set by loadFile and matched by the loader receiver;
     * preload never sets it. It stays null until onCreate sets it to an empty string.
     */
    private String loadingFile;
    /**
     * A load held back until the current save ends: when it is non-empty, each of the saver's
     * SAVED, CANCELLED and ERROR results for savingFile starts loadFile on it and then resets it.
     */
    private String pendingLoadFile = "";
    // endregion

    private String currentFile = "";

    /**
     * Assigned in onCreate; every broadcast this service sends or receives goes through it, so the
     * intents stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onCreate only while still null, and is
     * unregistered and nulled in onDestroy, so each is registered at most once per instance.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * When set, it gets every entry status change after the local STATUS_CHANGE broadcast has been
     * sent.
     */
    private ActionHolder.StatusListener statusListener;

    /**
     * Maps playlist file names to their AudioCacheMap. It is static, so it outlives a service
     * instance, and any class can reach it through registerCache and getCacheFor. It stays null
     * until the first registerCache call with a non-empty name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Acts only on results for the file named in savingFile; each outcome clears savingFile before
     * starting pendingLoadFile, so a held-back load runs only once the save it waited on has
     * ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                // A missing FILENAME, or a result for a file other than savingFile, is dropped
                // without touching any state.
                if (filename != null && filename.equals(savingFile)) {
                    // Update saved timestamp
                    lastSaveTime = System.currentTimeMillis();
                    // We're done saving, re-broadcast as our own
                    broadcastSaved(filename);
                    // Clear savingFile
                    savingFile = "";
                    // Now start any pending reload
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        // pendingLoadFile is reset after the call whether or not loadFile started
                        // anything; loadFile returns early when the same name is already in
                        // loadingFile.
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // CANCELLED mirrors SAVED but leaves lastSaveTime alone, so hasUnsavedChanges
                // stays true for the changes that were not written.
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // We're done saving, re-broadcast as our own
                    broadcastCancelled(filename);
                    // Clear savingFile
                    savingFile = "";
                    // Now start any pending reload
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // An ERROR result is re-broadcast through broadcastError, whose FILE extra is
                // empty, so listeners are not told which file failed.
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // We're done saving, re-broadcast as our own
                    broadcastError();
                    // Clear savingFile
                    savingFile = "";
                    // Now start any pending reload
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadFile(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    } // End of AudioCacheSaverReceiver

    /**
     * Receives AudioCacheUpdater results for entries stored under playlist files other than the
     * current one; FileDownloaderReceiver starts that updater with SET_DOWNLOADED. KEY holds the
     * download URI, so the pending bookkeeping here uses the same keys as queueDownload.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.med_ghayti.extra.KEY");
                // A missing or empty KEY ends onReceive with no broadcast and no bookkeeping.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.lorrerel.med_ghayti.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                // The autoplay intent is sent before any bookkeeping; a CanceledException from a
                // dead intent is swallowed so the updates below still run.
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore errors here, just don't go anywhere
                        }
                    }
                }
                // Only downloads this instance counted as pending lower foregroundCount; others
                // still get a DOWNLOADED broadcast but leave the count untouched.
                if (isPending(key)) {
                    // Remove from the list of pending downloads first.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Then send external broadcast
                    broadcastDownloaded(key, path);
                    // Decrement the count we increment in queueDownload()
                    foregroundCount--;
                    // Clamping keeps extra results from driving the count negative. Example: two
                    // queued downloads make the count 2; the first result lowers it to 1 and the
                    // notification stays; the second lowers it to 0, saveIfChanged runs, and
                    // stopForeground(true) also removes the notification.
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // We were not waiting on this download
                    broadcastDownloaded(key, path);
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR from the updater only release the pending key and one unit
                // of the foreground count; no AudioCache broadcast is sent for them.
                String key = intent.getStringExtra("com.lorrerel.med_ghayti.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Just update our lists.
                if (isPending(key)) {
                    // Remove from the list of pending downloads first.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the count we increment in queueDownload()
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lorrerel.med_ghayti.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Just update our lists.
                if (isPending(key)) {
                    // Remove from the list of pending downloads first.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Decrement the count we increment in queueDownload()
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }  // End of AudioCacheUpdaterReceiver

    /**
     * Handles AudioCacheLoader results in two modes told apart by MERGE_AND_DELETE: true for loads
     * started by preload, false for loads started by loadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In merge mode the loaded map is folded together with the current map, its
                    // file is deleted and its name is marked not found; in plain mode the loaded
                    // map becomes current.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        boolean preloaded = false;
                        // Skipped when the preloaded file has since become currentFile; nothing is
                        // merged, deleted or broadcast then.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            // The loaded map is looked up in the static registry under the file
                            // name; with no map registered there, nothing is merged or deleted and
                            // no LOADED is broadcast.
                            AudioCacheMap newMap = getCacheFor(filename);
                            if (newMap != null) {
                                // The loader already merged the file; swap the loaded cache in
                                // for the one we were using and get rid of the preloaded file
                                if (newMap != null) {
                                    // Moving this instance's listeners onto the loaded map makes
                                    // its status changes and removals reach this service once it
                                    // becomes current.
                                    newMap.removalListener = removalListener;
                                    newMap.statusListener = broadcastStatusListener;
                                    if (newMap != cache && cache != null) {
                                        // mergeFrom is called on the loaded map with the old
                                        // current map as argument, and skipped when both are the
                                        // same object, so a map is never merged into itself.
                                        newMap.mergeFrom(cache);
                                    }
                                    cache = newMap;
                                    // We've changed cache; re-register it under the current file
                                    registerCache(currentFile, cache);
                                }
                                preloaded = true;
                                // Delete the preloaded file
                                File unseen = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                final String unseenPath = unseen.getAbsolutePath();
                                if (unseen.exists()) {
                                    // The delete runs in FileDeleteTask and its outcome is
                                    // ignored; the name is marked not found whether or not the
                                    // file goes away.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                            // ignore success/failure
                                        }
                                    });
                                    task.execute(new String[]{unseenPath});
                                }
                                // Add to known missing files
                                markNotFound(AudioCacheService.this, filename);
                                // Unregister the now-preloaded map
                                if (filename != null && filename.length() > 0) {
                                    // With the name marked not found, preload refuses it; removing
                                    // it from the registry makes a later switch to that name build
                                    // a blank map and start a disk load instead of reusing the
                                    // merged map.
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                }
                            } // newMap == null
                        } // filename == currentFile
                        // If we successfully preloaded it, broadcast the loaded status
                        if (preloaded) {
                            // Stamping the change time makes the merged entries count as unsaved,
                            // so the next saveIfChanged writes them out under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            // Only a completed preload merge is announced, under the preloaded
                            // file's name, although its entries now sit in the current map.
                            broadcastLoaded(filename);
                        }
                    } // mergeAndDelete == true
                    else {
                        // A plain load is applied only while its file is still currentFile. If a
                        // map is registered under that name, switchToFile takes its in-memory
                        // branch and calls mergeFrom on it with the current map before making it
                        // current. If none is, it builds a blank map, and its loadFile call
                        // returns early because loadingFile still holds this name.
                        if (filename.equals(currentFile)) {
                            // Switch to the loaded map, merging in the current one
                            switchToFile(filename, true);
                            // Clear pendingLoadFile if we just loaded it
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            // Re-broadcast now that we're done
                            lastChangeTime = System.currentTimeMillis();
                            // LOADED is re-broadcast after the swap, so listeners that query the
                            // service see the new map.
                            broadcastLoaded(filename);
                            // Clear loadingFile
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                // Preloads never set loadingFile, so their CANCELLED results are ignored here
                // unless a plain load of the same name is running.
                if (filename != null && filename.equals(loadingFile)) {
                    // We're done loading, re-broadcast as our own
                    broadcastCancelled(filename);
                    // Clear loadingFile
                    loadingFile = "";
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.MERGE_AND_DELETE", false);
                // A missing preload target is recorded so preload skips that name from now on;
                // markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    // This just means we tried to preload a file that didn't exist
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    // We're done loading, re-broadcast as our own
                    broadcastError();
                    // Clear loadingFile
                    loadingFile = "";
                }
            } else if ("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.MERGE_AND_DELETE", false);
                // Preload errors record nothing, so a later preload call may retry the same file.
                if (mergeAndDelete) {
                    // Errors while preloading are ignored
                } else if (filename != null && filename.equals(loadingFile)) {
                    // We're done loading, re-broadcast as our own
                    broadcastError();
                    // Clear loadingFile
                    loadingFile = "";
                }
            }
        }
    } // End of AudioCacheLoaderReceiver

    /**
     * An event is applied to the current map when its AUDIO_CACHE_FILENAME equals currentFile,
     * which queueDownload stamps on every download it starts, or when the current map already
     * holds the URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check whether the download belongs to the current cache file
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.lorrerel.med_ghayti.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.lorrerel.med_ghayti.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // Currently downloading; update state if we have it in our current list
                String from = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
                // DOWNLOADING marks the key pending without raising foregroundCount;
                // addPendingDownload uses a set, so a key already pending from queueDownload is
                // kept once.
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    String to = intent.getStringExtra("com.lorrerel.med_ghayti.extra.TO_PATH");
                    cache.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(from);
                    broadcastDownloading(from, to);
                }
            }
            // This is a separate if, not an else-if, but one action cannot match both checks, so
            // at most one branch of the chain runs.
            if ("com.lorrerel.med_ghayti.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // Downloaded; update state if we had it in our current list
                String from = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    String to = intent.getStringExtra("com.lorrerel.med_ghayti.extra.TO_PATH");
                    // The cached flag and the DOWNLOADED status are both set on the current map
                    // before the event is re-broadcast.
                    cache.setCached(from, true);
                    cache.setStatus(from, CacheItem.CacheState.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore errors here, just don't go anywhere
                            }
                        }
                    }
                    // wasPending is read before the key is removed below, because isPending would
                    // be false afterwards. An event stamped with currentFile counts as pending
                    // too, since queueDownload raised the count for downloads it stamped that way.
                    boolean wasPending = isCurrentFile || isPending(from);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // Broadcast to clients
                    broadcastDownloaded(from, to);
                    // Decrement the count we increment in queueDownload()
                    if (wasPending) {
                        // This decrement matches the single increment showForegroundNotification
                        // made for this download; at zero, changes are saved and the foreground
                        // notification is removed.
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A download stamped with another playlist file is forwarded to AudioCacheUpdater,
                // which updates that file's stored entry; its results come back to
                // AudioCacheUpdaterReceiver. This also runs when the current map held the same URI
                // and was updated above.
                if (!isCurrentFile) {
                    String savePath = intent.getStringExtra("com.lorrerel.med_ghayti.extra.TO_PATH");
                    // Forwarding needs the file name, key and destination path all non-empty; an
                    // event missing any of them is dropped.
                    if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && savePath != null && ! savePath.isEmpty()) {
                        // We need to update the savePath and status in another cache file
                        Intent updateCmd = new Intent("com.lorrerel.med_ghayti.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                getApplicationContext(),
                                AudioCacheUpdater.class);
                        // First copy the other info out of the original intent that we need
                        if (intent != null) {
                            // All downloader extras, such as AUTOPLAY and AUTOPLAY_INTENT, are
                            // copied first so the three puts below can override file name, key and
                            // path.
                            updateCmd.putExtras(intent.getExtras());
                        }
                        // Now overwrite the filename and the path
                        updateCmd.putExtra("com.lorrerel.med_ghayti.extra.AUDIO_CACHE_FILENAME", filename);
                        // KEY and PATH are also the names AudioCacheUpdaterReceiver reads from the
                        // updater's broadcasts.
                        updateCmd.putExtra("com.lorrerel.med_ghayti.extra.KEY", from);
                        updateCmd.putExtra("com.lorrerel.med_ghayti.extra.PATH", savePath);
                        // And ACTION_SET_DOWNLOADED command to update it's status
                        ContextCompat.startForegroundService(AudioCacheService.this, updateCmd);
                    }
                }
            } else if ("com.lorrerel.med_ghayti.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Update the notification progress bar
                String from = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
                // PROGRESS only redraws the notification and changes no cache state.
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    long progress = intent.getLongExtra("com.lorrerel.med_ghayti.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.lorrerel.med_ghayti.extra.TOTAL_BYTES", 0);
                    String title = intent.getStringExtra("com.lorrerel.med_ghayti.extra.TO_PATH");
                    // The notification text is the file name part of the destination path.
                    title = extractName(title);
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(title);
                    // Byte counts are cast to int, so values above Integer.MAX_VALUE do not keep
                    // their value, and a missing TOTAL_BYTES gives total 0. Example: 1,250,000 of
                    // 5,000,000 bytes shows a quarter-filled bar.
                    builder.setProgress((int) total, (int) progress, false);
                    Notification n = builder.build();
                    // Reusing the startForeground notification id replaces the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            } else if ("com.lorrerel.med_ghayti.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Clear from download state if we've had it in our current list
                String from = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
                // CANCELLED sets the status and, for counted downloads, releases the pending key
                // and one unit of foregroundCount; no AudioCache broadcast is sent here.
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    cache.setStatus(from, CacheItem.CacheState.CANCELLED);
                    boolean wasPending = isCurrentFile || isPending(from);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement the count we increment in queueDownload()
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.lorrerel.med_ghayti.FileDownloader.broadcast.ERROR".equals(action)) {
                // Clean up and report errors if we had it in our current list
                String from = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
                // ERROR sets the status, reports the error, and then releases a counted download
                // the same way CANCELLED does.
                if (from != null && from.length() > 0 && (isCurrentFile || cache.contains(from))) {
                    cache.setStatus(from, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        // With a message, the error broadcast carries it in ERROR_MESSAGE and the
                        // key in FILE, as broadcastErrorMessage does. Without one, broadcastError
                        // sends an empty FILE.
                        errorIntent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE", error);
                        errorIntent.putExtra("com.lorrerel.med_ghayti.extra.FILE", from);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean wasPending = isCurrentFile || isPending(from);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Decrement the count we increment in queueDownload()
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    } // End of FileDownloaderReceiver


    /**
     * Each call adds one to foregroundCount, and repeat startForeground calls with the same id
     * replace the shown notification, so one notification stands for all queued downloads.
     */
    private void showForegroundNotification(Notification n) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Attached to every map this service creates or takes over; a removal that succeeded is
     * broadcast as DELETED, a failed one as ERROR with a message built from the path.
     */
    private AudioCacheMap.FileRemovalListener removalListener = new AudioCacheMap.FileRemovalListener() {
        @Override
        public void onFileRemoved(String key, String path, boolean success) {
            if (success) {  // Did it get deleted OK?
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * removalListener is declared above, so it is already set when this initializer runs; field
     * initializers run in order, and moving this line above it would pass null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), removalListener);

    /**
     * Ignores a null or empty name; a null map removes the name instead, since ConcurrentHashMap
     * does not accept null values.
     */
    public static void registerCache(String playlistFile, AudioCacheMap cache) {
        if (playlistFile == null || playlistFile.length() <= 0 ) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) return;
        if (cache != null) {
            cacheMaps.put(playlistFile, cache);
        } else {
            cacheMaps.remove(playlistFile);
        }
    }

    /**
     * Returns null for a null or empty name, before the first registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheFor(String playlistFile) {
        if (playlistFile == null || playlistFile.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(playlistFile);
    }

    /**
     * Stores a per-file flag named "notfound_" plus the file name in the private
     * "AudioCacheService" preferences; apply writes it in the background.
     */
    private static void markNotFound(Context context, String playlistFile) {
        if (playlistFile == null || playlistFile.length() <= 0) return;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + playlistFile, true);
        editor.apply();
    }

    /**
     * Names never marked, and null or empty names, count as not marked.
     */
    private static boolean isMarkedNotFound(Context context, String playlistFile) {
        if (playlistFile == null || playlistFile.length() <= 0) return false;
        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (preferences == null) return false;
        return preferences.getBoolean("notfound_" + playlistFile, false);
    }

    /**
     * Skips null or empty names, a null map, and a name already being saved. The saver intent
     * carries only the file name, so the map is put in the static registry first, where
     * getCacheFor can reach it.
     */
    private void saveCache(String playlistFile, AudioCacheMap cache) {
        if (playlistFile == null || playlistFile.length() <= 0 || cache == null || playlistFile.equals(savingFile)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(playlistFile, cache);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILENAME", playlistFile);
        // Remember the file so the saver's broadcast can be matched
        savingFile = playlistFile;
        // Start saving service
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts AudioCacheLoader without merge mode, so its result goes through the plain-load branch
     * of the loader receiver; a name already in loadingFile is not started twice.
     */
    void loadFile(String playlistFile) {
        // Load playlistfile
        if (playlistFile == null || playlistFile.length() <= 0 || playlistFile.equals(loadingFile)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILENAME", playlistFile);
        // Set loadingFile
        loadingFile = playlistFile;
        // Start loading service
        startService(intent);
        // Clear pending load if it's what we've started on
        if (playlistFile.equals(pendingLoadFile)) {
            pendingLoadFile = "";
        }
    }

    /**
     * Puts the current map in the registry under currentFile and starts a save of it, so switching
     * away leaves the map both in memory and on disk.
     */
    private void reloadCurrent() {
        // Save the currently used map
        registerCache(currentFile, cache);
        // Save to disk
        saveFile(currentFile);
    }

    /**
     * When no map is registered for newFile, a blank one becomes current at once, holding the
     * current map's entries when mergeWithDefault is set, and a load is started. Its LOADED
     * broadcast later merges the current map into the loaded one. currentFile is updated at the
     * end in both cases.
     */
    private void switchToFile(String newFile, boolean mergeWithDefault) {
        AudioCacheMap newMap = getCacheFor(newFile);
        if (newMap == null) {
            // No old entry; create a blank one
            AudioCacheMap previous = cache;
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
            cache.statusListener = broadcastStatusListener;
            if (mergeWithDefault && previous != null) {
                cache.mergeFrom(previous);
            }
            // Registering the blank map before loadFile means getCacheFor returns it while the
            // load runs.
            registerCache(newFile, cache);
            // But load it from disk too
            loadFile(newFile);
        } else {
            // Use in-memory version of cache
            newMap.removalListener = removalListener;
            // Reattaching the listeners makes a map taken from the registry report status changes
            // and removals to this instance.
            newMap.statusListener = broadcastStatusListener;
            // Skipped when newMap already is the current map, so a map is never merged into
            // itself.
            if (mergeWithDefault && cache != null && newMap != cache) {
                newMap.mergeFrom(cache);
            }
            cache = newMap;
        }
        // Update known correct filename
        currentFile = newFile;
    }

    // region CacheManager Methods
    public String getCacheDirectory() {
        // In the shown code cache becomes null only in onDestroy; these accessors then return
        // empty values instead of throwing.
        if (cache != null) {
            return cache.getDirectory();
        } else {
            return "";
        }
    }

    public boolean hasCachedFile(String key) {
        if (cache != null) {
            return cache.isCached(key);
        } else {
            return false;
        }
    }

    public boolean containsItem(String key) {
        if (cache != null) {
            return cache.contains(key);
        } else {
            return false;
        }
    }
    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public CacheItem getCacheItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public String getCachedPath(String key) {
        if (cache != null) {
            return cache.getPath(key);
        } else {
            return "";
        }
    }

    public String getPartialPath(String key) {
        if (cache != null) {
            return cache.getPartialPath(key);
        } else {
            return "";
        }
    }

    /**
     * playlistFile must not be null. Names that are empty, marked not found, or equal to the
     * current file are skipped; otherwise the loader runs in merge mode, and loadingFile is left
     * alone so the result only reaches the merge branches of the loader receiver.
     */
    public void preload(String playlistFile) {
        if (playlistFile.length() <= 0 || isMarkedNotFound(this, playlistFile) || playlistFile.equals(currentFile)) return;
        // Go ahead and load the file
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILENAME", playlistFile);
        intent.putExtra("com.lorrerel.med_ghayti.extra.MERGE_AND_DELETE", true);
        // Start loading service
        startService(intent);
    }

    /**
     * newFile must not be null, and the same name returns at once. Example: from "" to "b", the
     * current entries are carried into b's map; from "a" to "b", a's map is registered and saved
     * first and b's map gets no merge from it; with a null cache the switch also runs without a
     * merge.
     */
    public void changeCurrentFile(String newFile) {
        if (newFile.length() <= 0) return;
        if (cache != null) {
            if (newFile.equals(currentFile)) {
                // Already on current file, no need to change anything
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                // Initial load or clear; switch and merge with current
                switchToFile(newFile, true);
                return;
            } else {
                // Register and save the currently used map
                reloadCurrent();
            }
        }
        switchToFile(newFile, false);
    }

    /**
     * Saves the current map under the given name, which can differ from currentFile when a
     * SAVE_CACHE command names another file.
     */
    private void saveFile(String playlistFile) {
        saveCache(playlistFile, cache);
    }

    /**
     * The setters below change the current map only and do nothing once cache is null.
     */
    public void setItemStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public void setItemSize(String key, int size) {
        if (cache != null) {
            cache.setSize(key, size);
        }
    }

    public void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setSizeAndStatus(key, size, status);
        }
    }

    public void setItemFlag(String key, boolean cached) {
        if (cache != null) {
            cache.setCached(key, cached);
        }
    }

    // endregion CacheManager interface Methods


    // region Downloader Methods

    boolean isPending(String key) {
        // A null key or a null set counts as not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * The set is created on first use; adding a key twice keeps one copy.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Returns true when the key is already pending, already on disk, or a download was started;
     * false for a null or empty key, a null cache, or no network. Each started download raises
     * foregroundCount once and marks the key pending, so a repeated call returns at the first
     * check.
     */
    public boolean queueDownload(final String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(from)) {
            // Already in progress, don't notify again
            return true;
        }
        if (cache != null && from != null && from.length() > 0) {
            // With overwrite false and the entry flagged cached, an existing file ends here as
            // READY; a flagged entry whose file is gone falls through and is downloaded again.
            if (!overwrite && cache.isCached(from)) {
                String to = cache.getPath(from);
                if (new File(to).exists()) {
                    // If the file already exists at the appropriate location, we're done.
                    cache.setStatus(from, CacheItem.CacheState.READY);
                    // Broadcast a notification that this item already exists and where it is.
                    broadcastAlreadyInCache(from, to);
                    return true; // not an error, we just don't have to do it
                }
            }
            // Offline, nothing is queued or counted and false is returned, so the foreground count
            // stays balanced.
            if (NetworkState.isConnected()) {
                // Foreground the service, only for a download that is queued
                Notification n = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts before the download service is started; the matching decrement
                // comes from a downloader or updater result for this key.
                showForegroundNotification(n);
                // Mark as queued
                cache.setStatus(from, CacheItem.CacheState.QUEUED);
                // Make sure that the destination directory exists
                new File(cache.getDirectory()).mkdirs();
                // Calculate destination name
                String partial = cache.generatePath(from);
                // The generated path is stored in the map first, and TO_PATH below reads it back
                // from the map.
                cache.setPath(from, partial);
                // Download, just using our internal cache location
                final Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", from);
                intent.putExtra("com.lorrerel.med_ghayti.extra.TO_PATH", cache.getPath(from));
                intent.putExtra("com.lorrerel.med_ghayti.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", autoplay);
                // Stamping currentFile lets FileDownloaderReceiver tell whether the result belongs
                // to the current map or must be forwarded to AudioCacheUpdater after a file
                // switch.
                intent.putExtra("com.lorrerel.med_ghayti.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.lorrerel.med_ghayti.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader always gets OVERWRITE false; the overwrite argument only decides
                // whether the existing-file check above is skipped.
                intent.putExtra("com.lorrerel.med_ghayti.extra.OVERWRITE", false);
                ArrayList<String> ignoreList = new ArrayList<>();
                ignoreList.add("text/html"); // reject HTML responses
                intent.putStringArrayListExtra("com.lorrerel.med_ghayti.extra.UNACCEPTABLE_MIME_TYPES", ignoreList);
                startService(intent);
                // Set a pending flag so multiple attempts to download one file don't happen
                addPendingDownload(from);
                // The key is marked pending only after the download service has been started.
                return true;
            } else {
                // Not downloadable
                return false;
            }
        } else {
            // Not downloadable
            return false;
        }

    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public boolean startDownload(String from) {
        return queueDownload(from, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries get a CANCEL command; the downloader's CANCELLED
     * broadcast then drives the status and foreground bookkeeping in FileDownloaderReceiver.
     */
    public void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            // Check to see if already marked as QUEUED or DOWNLOADING
            CacheItem.CacheState status = cache.getStatus(from);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                // Send CANCEL message.
                Intent cancel = new Intent("com.lorrerel.med_ghayti.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", from);
                cancel.putExtra("com.lorrerel.med_ghayti.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.lorrerel.med_ghayti.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel);
            }
        }
    }

    /**
     * Returns false for a null cache, an empty key, no network, or an entry not flagged cached;
     * otherwise true, even when the stored path is empty and nothing changes. A missing file
     * resets the entry at once, without a DELETED broadcast.
     */
    public boolean deleteCachedFile(final String from) {
        if (cache == null || from == null || from.length() <= 0 || !NetworkState.isConnected()) {
            return false;
        }
        // key is not null and we're connected
        if (cache.isCached(from)) {
            final String path = cache.getPath(from);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The cached flag and READY status are reset only after a successful
                    // background delete; a failed one leaves the entry as it was and broadcasts
                    // ERROR.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean deleted) {
                            if (deleted) {  // Did it get deleted OK?
                                cache.setCached(from, false);
                                cache.setStatus(from, CacheItem.CacheState.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(new String[]{path});
                } else {
                    cache.setCached(from, false);
                    cache.setStatus(from, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    // endregion Downloader Methods


    // region Broadcast Methods

    private ActionHolder.StatusListener broadcastStatusListener = new ActionHolder.StatusListener() {
        // Every status change stamps lastChangeTime, which is what makes hasUnsavedChanges true;
        // the STATUS extra carries the enum constant's name.
        @Override
        public void onStatusChanged(String chapterPath, CacheItem.CacheState status) {
            // Record the timestamp for saving the cache
            lastChangeTime = System.currentTimeMillis();
            // Update local receivers
            Intent intent = new Intent();
            intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.lorrerel.med_ghayti.extra.STATUS", status.name());
            intent.putExtra("com.lorrerel.med_ghayti.extra.FILE", chapterPath);
            localBroadcastManager.sendBroadcast(intent);
            // Update external receiver if it exists
            if (statusListener != null) {
                statusListener.onStatusChanged(chapterPath, status);
            }
        }
    };

    /**
     * Each helper below adds CATEGORY_DEFAULT, so a receiver's filter must list that category to
     * match, as the filters in onCreate do for the helper services' broadcasts.
     */
    void broadcastDownloading(String from, String to) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", from);
        intent.putExtra("com.lorrerel.med_ghayti.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ALREADY_IN_CACHE tells clients the file is already at TO_PATH and no download was started.
     */
    void broadcastAlreadyInCache(String from, String to) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", from);
        intent.putExtra("com.lorrerel.med_ghayti.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String from, String to) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", from);
        intent.putExtra("com.lorrerel.med_ghayti.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from, String to) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", from);
        intent.putExtra("com.lorrerel.med_ghayti.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * FILE is sent as an empty string, which sets it apart from broadcastErrorMessage, whose FILE
     * names the key.
     */
    void broadcastError() {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but names the failing key in FILE and adds a
     * readable message.
     */
    void broadcastErrorMessage(String file, String errorMessage) {
        // Send the broadcast
        Intent intent = new Intent();
        intent.setAction("com.lorrerel.med_ghayti.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorrerel.med_ghayti.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }
    // endregion Broadcast Methods

    // region Service methods

    private String extractName(String path) {
        // Takes the text after the last '/', or after the last '\\' when there is no '/'. Example:
        // "/data/audio/ch1.mp3" gives "ch1.mp3"; a path with no separator comes back unchanged,
        // and null gives "".
        if (path == null) {
            return "";
        }
        int mark = path.lastIndexOf('/');
        if (mark < 0) {
            mark = path.lastIndexOf('\\');
        }
        if (mark >= 0) {
            return path.substring(mark + 1);
        } else {
            return path;
        }
    }

    /**
     * Saves the current map under currentFile only when a change is newer than the last confirmed
     * save; saveCache still skips an empty currentFile or a save already running for it.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            long currentTime = System.currentTimeMillis();
            saveCache(currentFile, cache);
        }
    }

    /**
     * Example: a change at 5000 ms after a save confirmed at 4000 ms gives true; a SAVED result at
     * 6000 ms makes it false until the next change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The "audio_cache" channel id matches the channel created in onCreate; on Android O and later
     * a notification must name an existing channel.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);

        }

        return notificationBuilder;
    }

    // endregion Service Methods


    // region Service Lifecycle Methods


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder built from this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, since equals is called on it directly.
        String action = intent.getAction();
        if (action.equals("com.lorrerel.med_ghayti.AudioCache.action.START")) {
            // already initialized by onCreate
        } else if (action.equals("com.lorrerel.med_ghayti.AudioCache.action.SAVE_CACHE")) {
            String path = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; if both are empty, the save
            // or load below does nothing.
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                path = currentFile;
            }
            boolean onlyIfDirty = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED limits the save to when hasUnsavedChanges is true; without it the
            // save always starts.
            if (!onlyIfDirty || hasUnsavedChanges()) {
                saveFile(path);
            }
        } else if (action.equals("com.lorrerel.med_ghayti.AudioCache.action.LOAD_CACHE")) {
            String path = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FILENAME");
            if ((path == null || path.length() == 0) && currentFile != null && currentFile.length() > 0) {
                path = currentFile;
            }
            loadFile(path);
        } else if (action.equals("com.lorrerel.med_ghayti.AudioCache.action.SET_ITEM")) {
            // Ignored

        } else if (action.equals("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT");
            // The result is discarded; a false return sends no broadcast, so callers see a failure
            // only as the absence of one.
            queueDownload(key, overwrite, autoplay,  autoplayIntent);

        } else if (action.equals("com.lorrerel.med_ghayti.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.lorrerel.med_ghayti.extra.FROM_URI");
            deleteCachedFile(key);

        }
        // With START_NOT_STICKY, a killed process does not get the service recreated until another
        // start or bind.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; low importance keeps download
        // notifications from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // VISIBILITY_SECRET hides the notification on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Load default cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replace a missing or stub cache
            cache = new AudioCacheMap(defaultCacheSize(), removalListener);
        }
        // The map in cache, from the field initializer or the replacement above, gets the status
        // listener here, since its constructor receives only the removal listener.
        cache.statusListener = broadcastStatusListener;
        // Register to receive broadcasts from the FileDownloader
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorrerel.med_ghayti.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorrerel.med_ghayti.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorrerel.med_ghayti.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.med_ghayti.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                // This receiver hears only the five FileDownloader actions listed in the filter.
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register to receive broadcasts from the AudioCacheSaver
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Initialize savingFile
                savingFile = "";
            }
        }
        // Register to receive broadcasts from the AudioCacheLoader
        if (loaderReceiver == null) {
            // Both plain and merge-mode loads report through these four actions.
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Initialize loadingFile
                loadingFile = "";
            }
        }
        // Register to receive broadcasts from the AudioCacheUpdater
        if (updaterReceiver == null) {
            // Results of the SET_DOWNLOADED updates that FileDownloaderReceiver forwards arrive
            // through this filter.
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorrerel.med_ghayti.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper result reaches this instance while it is
        // torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile before saveIfChanged below keeps saveCache from skipping the
            // final save as a duplicate of one still marked in flight.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The final save starts only when a change is newer than the last confirmed save.
        saveIfChanged();
        if (cache != null) {
            // The map may still be held in the static registry, so its listeners are detached to
            // stop it calling back into this destroyed instance.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        // With cache null, the accessors and setters above return empty values or do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    // endregion Lifecycle Methods

}
