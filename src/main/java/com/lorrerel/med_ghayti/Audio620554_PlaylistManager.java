/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build intents with static helpers such as
 * createLoadIntent. onStartCommand sees every intent before it is queued, so a cancel can flag
 * work already in progress, while onHandleIntent dispatches the rest. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, and the static isXxx
 * queries read it from there. The static currentPlaylist outlives any one instance: loaded and
 * expanded playlists replace it, and expand and save read it.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio620554_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.lorrerel.med_ghayti.Audio620554.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * EXTRA_PREFIX lacks the Audio620554 segment that ACTION_PREFIX has, so senders and receivers
     * have to use these constants rather than rebuild the strings from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.lorrerel.med_ghayti.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it survives the service being destroyed and recreated; sendLoadedBroadcast,
     * sendExpandedBroadcast and setCurrentPlaylist write it, and ACTION_EXPAND and ACTION_SAVE
     * read it.
     */
    private static Playlist currentPlaylist = null;
    
    private static final String PREFERENCES_FILE = "com.lorrerel.med_ghayti.Audio620554.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only in onStartCommand and cleared nowhere here, so once set it holds for the rest of
	 * this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistStore playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
    
    public Audio620554_PlaylistManager() {
        super("Audio620554_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so this load accepts a file of
     * any age; an intent without the extra would get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio620554_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;

    	SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCES_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }

	/**
	 * commit writes synchronously, so the status is on disk before the broadcast that follows, and
	 * a receiver calling readStatus sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the store is left alone so the save can finish. Otherwise a running or pending
	 * load is marked CANCELLED through its state field. The expander is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
	    if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
	    	playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
	    }
		}
		
	    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
	    	playlistExpander.cancel();
	    }

	    super.onDestroy();
	}
	
	static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
	
	static void setCurrentPlaylist( Playlist playlist ) {
    	currentPlaylist = playlist;
    }

	/**
	 * Keeps the field and the preferences in step; the field is what the broadcasts put in
	 * EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or cannot be read.
	 * Status ends as STALE, FRESH, NOT_FOUND or ERROR_LOADING, or unchanged when cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
	    Playlist playlist = null;
	    this.playlistLoader = new Playlist.PlaylistStore();
	    if (this.playlistLoader == null) {
	    	return playlist;
	    }
	    
	    try {
		    // The time is taken before the load, so the time spent reading does not count towards
		    // the file's age.
		    long currentTimeMillisecs = System.currentTimeMillis();
		    this.playlistLoader.load(this, filename);
		    if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
		    	if (this.playlistLoader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
		    	return playlist;
		    }
		    
		    // With a one-day max of 86,400,000 ms and a timestamp 90,000,000 ms before now, the
		    // age exceeds the max and the result is STALE. A timestamp in the future gives a
		    // negative age, which is also STALE, and a max of 0 or less skips the check.
		    long ageMillisecs = currentTimeMillisecs - this.playlistLoader.timestamp;
		    if (maxAgeMillisecs > 0 &&
		    	(ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		    	setStatus(PlaylistStatus.STALE);
			    return playlist;
		    }
		    
		    playlist = this.playlistLoader.readPlaylist(this);
		    setStatus(PlaylistStatus.FRESH);
		    
	    	// AudioService is told before the caller sends the loaded broadcast.
	    	AudioService.onPlaylistLoaded(playlist);
    	} catch (FileNotFoundException e) {
    		setStatus(PlaylistStatus.NOT_FOUND);
    	} catch (IOException e) {
    		e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_LOADING);
    	}
		
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
	        setStatus(PlaylistStatus.LOADING);

	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        // The one-day default applies only when the extra is absent; createLoadIntent always
	        // sets 0.
	        long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	        		1000 * 60 * 60 * 24); // default to a day
	        
	        if (filename == null || "".equals(filename)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	sendErrorBroadcast(filename, null);
	        	return;
	        }

	        Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
	        
	        // A cancel noticed after the load discards a playlist that was already read, although
	        // AudioService.onPlaylistLoaded has already been called. A cancelled expander left
	        // from an earlier EXPAND in this instance also counts.
	        if (cancelled ||
	        	(playlistLoader != null && playlistLoader.isCancelled()) ||
	        	(playlistExpander != null && playlistExpander.isCancelled())) {
	        	setStatus(PlaylistStatus.CANCELLED_LOADING);
	        	sendErrorBroadcast(filename, null);
	            return;
	        }
	        
	        // A null playlist here means stale, missing or unreadable, and the status in the
	        // not-loaded broadcast tells the receiver which.
	        if (playlist != null) {
		        sendLoadedBroadcast(filename, playlist);
	        } else {
		        sendNotLoadedBroadcast(filename);
	        }
        } else if (ACTION_EXPAND.equals(action)) {
        	setStatus(PlaylistStatus.EXPANDING);

        	// get required parameters
        	Playlist srcPlaylist = currentPlaylist;
        	if (srcPlaylist == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendErrorBroadcast(null, null);
        		return;
        	}
        	// The id is captured first so every later error broadcast can name the playlist.
        	String playlistId = srcPlaylist.id;
        	// Each of the four extras has to name a string-array resource; a missing extra gives
        	// id 0, for which getStringArray throws Resources.NotFoundException, and nothing here
        	// catches it.
        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Example: a filename of "" gives false and no save. A null filename with the flag set
        	// passes this check, and savePlaylist then reports ERROR_SAVING.
        	final boolean saveAfterExpanding =
        			!"".equals(filename) &&
        			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			
        	// expand resource arrays
        	Playlist result = null;
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, playlistId);
        		return;
        	} else if (srcPlaylist != null) {
        		Resources resources = getResources();
        		if (resources != null) {
            		playlistExpander = new Playlist.PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
                    if (playlistExpander != null) {
                		final String[] files = resources.getStringArray(filesResId);
                		final String[] titles = resources.getStringArray(titlesResId);
                		final String[] descriptions = resources.getStringArray(descriptionsResId);
                		final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
            			// Only the metadata is copied from the source playlist; the tracks come
            			// entirely from the resource arrays.
            			playlistExpander.description = srcPlaylist.description;
            			playlistExpander.image = srcPlaylist.image;
            			playlistExpander.author = srcPlaylist.author;
            			playlistExpander.website = srcPlaylist.website;
            			playlistExpander.ownerClassName = srcPlaylist.ownerClassName;

                		result = playlistExpander.addTracks(files, titles, descriptions, trackTypesArray)
                	        		                	.build();
                    }
        		}
        	}

        	// Checked after build, so a cancel that arrives during addTracks discards the result.
        	if (playlistExpander != null && playlistExpander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		sendErrorBroadcast(null, playlistId);
	            return;
        	}

        	if (result != null) {
        		setStatus(PlaylistStatus.EXPANDED);
	        	// AudioService, the broadcast and currentPlaylist get the expanded playlist. A
	        	// later save overwrites EXPANDED with SAVED or ERROR_SAVING.
	        	AudioService.onPlaylistExpanded(result);
	        	sendExpandedBroadcast(result);
	        	if (saveAfterExpanding) {
	        		savePlaylist(result, filename);
	        	}
        	} else {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		sendErrorBroadcast(null, playlistId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
	        // Saves whatever currentPlaylist holds; a null playlist or an empty filename ends in
	        // ERROR_SAVING.
	        setStatus(PlaylistStatus.SAVING);
	        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        	savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// cancelling is handled in onStartCommand
        }
    }
	
	/**
	 * Every path ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error
	 * broadcast. The early return keeps a success from falling through to the error tail. The new
	 * store replaces playlistLoader, so onDestroy sees it while status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
        	playlistLoader = new Playlist.PlaylistStore(playlist);
        	if (playlistLoader != null) {
		        try {
		        	playlistLoader.save(this, filename);
			        setStatus(PlaylistStatus.SAVED);
		        	sendSavedBroadcast(filename);
			        return;
		        } catch (IOException e) {
		        	e.printStackTrace();
		        }
        	}
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
	}
	
	/**
	 * This runs on the main thread before the intent is queued, which is how a cancel reaches work
	 * in progress on the worker thread. The cancel intent is still queued by super and does
	 * nothing in onHandleIntent. stopSelf asks the service to stop, which leads to onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Setting currentPlaylist here means a following ACTION_SAVE stores the expanded playlist.
	 */
	private void sendExpandedBroadcast(Playlist playlist) {
		if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * The current status goes into every error broadcast so receivers can tell the failures apart.
	 * The filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

	private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void sendNotLoadedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Only the id and the filename go in the intent; because currentPlaylist is set before
	 * sending, receivers fetch the playlist itself through getCurrentPlaylist.
	 */
	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(BROADCAST_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
	        currentPlaylist = playlist;
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
}
