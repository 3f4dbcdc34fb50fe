/*
 * Runs playlist work on the IntentService worker thread: load intents read a stored playlist file,
 * expand intents rebuild the shared current playlist with tracks from string-array resources, and
 * save intents write the current playlist to a file. Each step records a PlaylistStatus in a
 * volatile field and also in private shared preferences under "STATUS", so static helpers such as
 * isLoading can read it from other components. Results go out as local broadcasts that carry the
 * status name, the file name or the playlist id. The static currentPlaylist is shared by the
 * handlers and callers, and successful load or expand broadcasts replace it. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the store or builder that the worker
 * may be running.
 */
package com.lorrerel.med_ghayti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620551_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.lorrerel.med_ghayti.Audio620551.";

    public static String getActionPrefix() {
        // Gives "com.lorrerel.med_ghayti.Audio620551.PlaylistManager.", which is the start of every
        // action and broadcast action here.
        return ACTION_PREFIX + PLAYLIST_MANAGER + ".";
    }

    private static final String PLAYLIST_MANAGER = "PlaylistManager";
    /**
     * Name of the private preferences file that putStatus writes and readStatus reads, so both
     * sides must keep using this same constant.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            ACTION_PREFIX + PLAYLIST_MANAGER;

    /**
     * For example, ACTION_LOAD is
     * "com.lorrerel.med_ghayti.Audio620551.PlaylistManager.action.LOAD"; callers outside this
     * class build load intents through createLoadIntent.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + PLAYLIST_MANAGER + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + PLAYLIST_MANAGER + ".action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + PLAYLIST_MANAGER + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + PLAYLIST_MANAGER + ".action.CANCEL";

    /** extras use the plain prefix, without the activity part */
    private static final String EXTRA_PREFIX = "com.lorrerel.med_ghayti.";

    /**
     * Extra keys start with "com.lorrerel.med_ghayti.PlaylistManager.", not the action prefix, so
     * senders must use these exact keys.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + PLAYLIST_MANAGER + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions come out as "com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.X".
     */
    private static final String BROADCAST_ACTION_PREFIX = PLAYLIST_MANAGER;
    /**
     * Each broadcast is sent with CATEGORY_DEFAULT through the local broadcaster, so only
     * receivers registered in this process see it.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            ACTION_PREFIX + BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PREFIX + BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PREFIX + BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            ACTION_PREFIX + BROADCAST_ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR =
            ACTION_PREFIX + BROADCAST_ACTION_PREFIX + ".broadcast.ERROR";

    /**
     * Holds the store for the current load or save; volatile because the worker thread writes it
     * while onStartCommand and onDestroy read and cancel it on the main thread.
     */
    private volatile Playlist.PlaylistStore loader;
    /**
     * The builder for the current expand, kept so a cancel or onDestroy can stop it while it runs.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set in onCreate; every send method uses it, so none of them can run before onCreate.
     */
    private LocalBroadcastManager broadcaster;

    /** current whole playlist */
    private static Playlist currentPlaylist;

    /** status of the manager used to report problems in the broadcast. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here, so after a cancel, later load or expand
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio620551_PlaylistManager() {
        super("Audio620551_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service load the given playlist file
     * without an age limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620551_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets 86400000 ms instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }
    
    /**
     * Returns the loaded playlist or null. Null comes back on cancel, on load failure, on a
     * missing file (NOT_FOUND) and on a stale file (STALE). The time is taken before loading, and
     * age is measured from the store's timestamp. Example: maxAgeMillis 60000 and a timestamp
     * 90000 ms before now give an age of 90000, which is greater than 60000, so the status becomes
     * STALE. A timestamp later than now gives a negative age, which also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        Playlist.PlaylistStore loader = new Playlist.PlaylistStore();
        this.loader = loader;
        if (loader == null) {
            return playlist;
        }
        try {
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // On cancel or failure the playlist stays null. A cancel leaves the status as the
            // caller set it, and a failure sets ERROR_LOADING.
            if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                long age = now - this.loader.timestamp;
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = this.loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the playlist here, before onHandleIntent sends the loaded
                // broadcast and sets currentPlaylist.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if (this.loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the last recorded status, or UNKNOWN if none was ever written. Only putStatus writes
     * the key, using enum names, so valueOf gets a constant name. The value stays after the
     * service stops, so it shows the last recorded status rather than whether work is running now.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences(
                Audio620551_PlaylistManager.PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPref.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    
    /**
     * Same static field that the loaded and expanded broadcasts set and that expand and save read.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * @return whether a playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper audio) {
        PlaylistStatus status = readStatus(audio);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * @return whether a playlist is being loaded or expanded.
     */
    static boolean isLoading(ContextWrapper audio) {
        PlaylistStatus status = readStatus(audio);
        // EXPANDING counts as loading, and also as saving in isSaving, because an expand may end
        // in a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return whether a playlist is being saved or expanded.
     */
    static boolean isSaving(ContextWrapper audio) {
        PlaylistStatus status = readStatus(audio);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves the playlist under the given file name.
     * Sets the status of the manager so that it can be read.
     * Broadcasts an async event if the playlist is saved.
     * Broadcasts an async event if error.
     * @param playlist to save
     * @param filename to save as
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING plus
        // an error broadcast, as an IOException from save does.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist.PlaylistStore saver = new Playlist.PlaylistStore(playlist);
            // Storing the saver in loader lets cancel and onDestroy reach it; onDestroy leaves it
            // alone while the status is SAVING.
            this.loader = saver;
            if (this.loader == null) {
                return;
            }
            try {
                saver.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the file name, which may be null, and no playlist id.
        sendError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel loading/saving unless actively saving
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds the broadcast extras, and the preference lets readStatus see the status
        // from any context.
        this.status = status;
        putStatus("STATUS", status);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent may be busy on the worker, which is
        // why a cancel can interrupt a running load or expand. The super call still queues the
        // cancel intent, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;

                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load path: LOADING is recorded first, so isLoading is true during the whole attempt.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty file name fails at once with ERROR_LOADING and an error
                // broadcast that carries the null or empty name.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after loading, so a cancel wins over any result: even a successfully
                // read playlist is reported as CANCELLED_LOADING and is not broadcast as loaded.
                if (this.cancelled || 
                        (this.loader != null && this.loader.isCancelled()) || 
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendError(filename, null);
                    return;
                }
                if (playlist != null) {
                    sendPlaylistLoaded(filename, playlist);
                    return;
                }
                // Here the status carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
                sendPlaylistNotLoaded(filename);
                return;
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expand path: it works on the shared currentPlaylist and needs one to be set by a
                // prior load or by setCurrentPlaylist.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;
                Playlist expandedPlaylist = null;
                // All four resource ids must be supplied, because getStringArray throws
                // Resources.NotFoundException for the default 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns off saving. Otherwise the extra decides, defaulting to
                // false; a null name with the extra true reaches savePlaylist and ends in
                // ERROR_SAVING.
                boolean saveAfterExpanding = true;
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The new builder keeps the source id and title, and the other
                            // metadata is copied from the source below, so only the tracks change.
                            this.expander = 
                                    new Playlist.PlaylistBuilder(
                                            sourcePlaylist.id, sourcePlaylist.title);
                            if (this.expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder builder = this.expander;
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.image = sourcePlaylist.image;
                                builder.category = sourcePlaylist.category;
                                builder.ownerClassName = sourcePlaylist.ownerClassName;
                                expandedPlaylist = builder
                                        .addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                }
                // A cancel during the build overrides the built playlist, so nothing is broadcast
                // as expanded.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, playlistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, playlistId);
                }
                else {
                    // If a save follows, the status moves on from EXPANDED to SAVING and then to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService, the broadcast and currentPlaylist get the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    sendPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Always carries the current status name. Load errors pass the file name, and expand errors
     * pass the playlist id.
     */
    private void sendError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get the
        // new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistExpanded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        this.broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
        // was loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(intent);
    }

    private void sendPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        this.broadcaster.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = this.getSharedPreferences(
                PLAYLIST_MANAGER_PREFERENCES, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so readStatus sees the value
                // as soon as setStatus returns; its boolean result is ignored.
                editor.commit();
            }
        }
    }

}
