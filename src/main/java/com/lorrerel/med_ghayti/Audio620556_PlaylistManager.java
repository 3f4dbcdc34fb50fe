/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static readStatus and is* helpers can
 * report progress to other components without binding. The loaded or expanded playlist is kept in
 * a static field that EXPAND and SAVE then read, so those actions need a prior successful LOAD or
 * a setCurrentPlaylist call. A CANCEL intent is acted on in onStartCommand on the main thread,
 * where it flags the running store or builder instead of waiting its turn in the queue.
 */
package com.lorrerel.med_ghayti;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio620556_PlaylistManager extends IntentService {
    /**
     * Intent actions this service accepts; CANCEL is the only one acted on before the intent
     * reaches the worker queue.
     */
    private static final String ACTION_CANCEL = "com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.SAVE";
    /**
     * Staleness limit used only when a LOAD intent lacks the max-age extra; buildLoadIntent always
     * puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = AlarmManager.INTERVAL_DAY;

    // Broadcast Actions:
    protected static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * Each broadcast action starts with the prefix returned by getActionPrefix, so receivers can
     * build matching filters from that method.
     */
    protected static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
    protected static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    protected static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    // Extras
    private static final String EXTRA_FILENAME = "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME";
    /**
     * Besides the filename, EXPAND reads four array resource IDs and a save flag; STATUS and
     * PLAYLIST_ID are the extras that receivers read from broadcasts.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = "com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Preference file and key that hold the name of the last status, read back by readStatus.
     */
    private static final String SHARED_PREFS_NAME = "com.lorrerel.med_ghayti.Audio620556.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast from this service goes through it and so stays within this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Lets broadcastError and onDestroy read the status without going to preferences; volatile
     * because onDestroy runs on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;   // a cached version
    /**
     * Set on the main thread by a CANCEL intent and read by the worker; nothing clears it, so
     * later LOAD or EXPAND intents handled by the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the store of the current load and also of the current save, which is why onDestroy
     * leaves it alone while status is SAVING.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * Builder of the current expansion, kept in a field so CANCEL and onDestroy can cancel it from
     * the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so the playlist outlives this service instance and is visible to any caller of
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the stored playlist however old it is, since
     * staleness is only tested when maxAge > 0.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio620556_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns null when the load was cancelled, failed, stale or missing; status then tells which.
     * For example, with maxAge = 86,400,000 ms (one day), a file modified 25 h ago gives an
     * elapsed time of 90,000,000 ms, so it is STALE and null. A timestamp in the future gives a
     * negative elapsed time and also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Assigned to the field before loading so a CANCEL arriving mid-load can mark this store
        // cancelled.
        loader = new Playlist.PlaylistStore();
        if (loader != null) {
            try {
                // Taken before load, so the playlist's timestamp is compared with the time the
                // load started.
                long t = System.currentTimeMillis();
                loader.load(this, filename);
                // A store that was cancelled without failing sets no status here, leaving LOADING;
                // onHandleIntent then sees isCancelled and reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeElapsed = t - loader.timestamp;
                    if (maxAge > 0 && (timeElapsed < 0 || timeElapsed > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // sends PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it is caught first to
                // yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    public static String getActionPrefix() {
        return "com.lorrerel.med_ghayti.Audio620556.PlaylistManager.";
    }

    /**
     * Gives UNKNOWN when nothing was stored yet; Enum.valueOf throws IllegalArgumentException for
     * a string matching no constant, and here only putStatus, which stores name(), writes this
     * key.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Each query reads preferences afresh, so it reflects the last setStatus made by any instance
     * of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audio620556_PlaylistManager() {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Audio620556_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Skipped while SAVING because loader then holds the save store, so a save in progress is
        // not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written first so isLoadingOrExpanding reports the load while it runs.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives the one-day default; an intent from buildLoadIntent
                // carries 0, so its playlist never counts as stale.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a CANCEL arriving after a
                    // successful read still ends as CANCELLED_LOADING and the playlist is not
                    // published.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (loadedPlaylist != null) {
                        // normal execution
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getCurrentPlaylist already see it.
                            setCurrentPlaylist(loadedPlaylist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    }
                }

                // error loading, but not cancelled
                Intent broadcast = new Intent();
                // Reached only when loadPlaylist returned null without cancellation; EXTRA_STATUS
                // then carries STALE, NOT_FOUND or ERROR_LOADING as loadPlaylist set it.
                broadcast.setAction(PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    playlistId = playlist.id;
                    // Missing extras default to 0, which is never a valid resource ID, so
                    // getStringArray below would throw Resources.NotFoundException; callers must
                    // pass all four array IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set save is
                    // true and savePlaylist then reports ERROR_SAVING; an empty filename turns
                    // saving off.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before tracks are added so a CANCEL can reach
                            // it during the expansion.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist keeps the current playlist's description,
                                // image, author, category and owner screen.
                                expander.description = playlist.description;
                                expander.image = playlist.image;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.ownerClassName = playlist.ownerClassName;
                                // The four arrays are passed in matching order, and build is
                                // called on the builder that addTracks returns.
                                Playlist.PlaylistBuilder state = expander.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = state.build();
                            }
                        }
                    }
                    // Cancellation of the builder wins over a built result, so a playlist built
                    // just before CANCEL is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        // normal execution
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before it replaces the current
                        // playlist and PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving runs on the same worker thread after the EXPANDED broadcast, so
                        // receivers see PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or
                        // PLAYLIST_ERROR.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the work so onDestroy will not cancel the store; a null current
                // playlist or empty filename makes savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in #onStartCommand()
            }
        }
    }

    /**
     * Sends exactly one broadcast: PLAYLIST_SAVED with the filename on success, otherwise
     * PLAYLIST_ERROR carrying ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean error = false;
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces whatever load store was held, so a CANCEL during the save flags this save
            // store.
            loader = new Playlist.PlaylistStore(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first, then persisted; commit writes synchronously, so the stored status is
     * in place before the caller sends its broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        putStatus(PREF_STATUS, newStatus);
    }


    private void putStatus(String prefsName, PlaylistStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefsName, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS carries the status set just before the call, telling receivers what went wrong,
     * e.g. ERROR_EXPANDING or CANCELLED_LOADING; filename and playlist ID are added only when
     * non-null.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, currentPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Plain static accessors with no synchronization; the worker thread writes the field after
     * LOAD and EXPAND.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio620556_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see CANCEL after the current request finishes.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;     // cancel
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels any pending or
                // running store and builder.
                stopSelf();
            }
        }
        // The intent is still handed to IntentService, which queues it; onHandleIntent does
        // nothing for CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
