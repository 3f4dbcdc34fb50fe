/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, choosing the branch by intent action, and reports each outcome as a local broadcast with
 * filename, playlist id or status extras. Every state change goes through setStatus, which updates
 * the volatile status field and also commits the status name to a private preferences file, so
 * static helpers such as readStatus and isExpanding can check progress from any context without a
 * service instance. The loaded or expanded playlist is held in a static field that other classes
 * read through getCurrentPlaylist. A cancel intent is acted on in onStartCommand on the main
 * thread, where it flags the running store or builder that the worker thread checks after each
 * step.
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

public class Audio620548_PlaylistManager extends IntentService {
	// High-level operation to load a playlist
	private static final String ACTION_LOAD = 
			"com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.LOAD";
    // High-level operation to expand a playlist
    private static final String ACTION_EXPAND = 
    		"com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.EXPAND";
    // Save the playlist to internal storage
    private static final String ACTION_SAVE = 
    		"com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.SAVE";
    // Cancel the current operation
    private static final String ACTION_CANCEL = 
    		"com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.CANCEL";
    
    /**
     * Extra keys share this prefix, which lacks the Audio620548 segment used by the action and
     * broadcast names, so receivers must use these constants rather than build keys from
     * getActionPrefix.
     */
    private static final String EXTRA_PREFIX = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.";
    private static final String EXTRA_FILES_RES_ID = 
    		EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = 
    		EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = 
    		EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = 
    		EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = 
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    private static final String BROADCAST_PREFIX = 
    		"com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.";
    private static final String BROADCAST_ERROR = 
    		BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = 
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
    		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast helper relies on
     * it being non-null.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * The status is kept in this file under the STATUS key as an enum name, so it outlives the
     * service instance and readStatus can read it.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES_FILE =
    		"com.lorrerel.med_ghayti.Audio620548.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREFERENCE = 
    		"STATUS";
    
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into EXTRA_STATUS, so the status must be set before those broadcasts are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static so the playlist outlives each service instance, since an IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;
    
    // Use volatile members to keep track of playlist store IO object so
    // we can cancel it
    private volatile Playlist.PlaylistStore playlistStore;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the builder
     * while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel intent and never reset on this instance, so once set, every later
     * expand on the same instance stops at the cancellation check.
     */
    private volatile boolean cancelled;
    
    public Audio620548_PlaylistManager() {
		super(Audio620548_PlaylistManager.class.getSimpleName());
	}
    
    /**
     * Builds an explicit load intent with a maximum age of 0, which loadPlaylist treats as no age
     * check, so this intent does not use the one-day default read in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, 
    							   final String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, 
    							   Audio620548_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }
    
    /**
     * 
     * @param filename the playlist file to load
     * @param maxAgeMillisecs the maximum age of a loaded playlist. Playlists
     * 			older than this threshold won't be loaded. A value of 0 will
     * 			disable the check.
     * @return the loaded playlist, or null if none was loaded
     */
    private Playlist loadPlaylist(String filename, 
    							  long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	// Stored in the field before load starts so that a cancel arriving on the main thread can
    	// mark this store as cancelled while it is loading.
    	this.playlistStore = new Playlist.PlaylistStore();
    	if (this.playlistStore != null) {
    		try {
    			// Taken before the load, so the age is measured from when the request started
    			// rather than after the file IO.
    			long now = System.currentTimeMillis();
    			this.playlistStore.load(this, filename);
    			// On cancel the status is left unchanged, a non-exception failure sets
    			// ERROR_LOADING, and null is returned.
    			if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
	    			// Check the age of the stored playlist
					long ageMillisecs = now - this.playlistStore.timestamp;
					// With maxAgeMillisecs 86400000 and a store written 3600000 ms earlier, the
					// age is 3600000 and the playlist is read; a negative age, from a timestamp
					// later than now, counts as stale unless the check is turned off by a value of
					// 0 or less.
					if (maxAgeMillisecs <= 0L || 
						(ageMillisecs >= 0L && ageMillisecs <= maxAgeMillisecs)) {
	    				// The store exists and is not older than the maximum age,
	    				// so try to load it
						playlist = this.playlistStore.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist here, before onHandleIntent
						// stores it in currentPlaylist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
	    			}
					else {
						// A stale store leaves the result null, so onHandleIntent sends
						// PLAYLIST_NOT_LOADED with status STALE.
						setStatus(PlaylistStatus.STALE);
					}
    			}
    			else if (this.playlistStore.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			// A missing file is kept apart from other IO errors so receivers can tell the two
    			// cases apart by status.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		// Non-null only when a fresh store was read; stale, failed, cancelled and exception paths
		// all return null.
		return playlist;
    }
    
    /**
     * Maps the stored name back to the enum with valueOf and returns UNKNOWN when the key has
     * never been written.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences preferences = 
    		context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE, 
    									 android.content.Context.MODE_PRIVATE);
    	if (preferences != null && 
    		preferences.contains(PLAYLIST_STATUS_PREFERENCE)) {
    		status = PlaylistStatus.valueOf(preferences.getString(
    				PLAYLIST_STATUS_PREFERENCE, status.name()));
    	}
    	return status;
    }
    
    /**
     * Every action and broadcast name starts with this value, so a receiver can match them all by
     * prefix; the extra keys do not start with it.
     */
    public static String getActionPrefix() {
    	return "com.lorrerel.med_ghayti.Audio620548.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to the given file.
     */
    private void savePlaylist(Playlist playlist, 
    						  String filename) {
    	// A null playlist or a null or empty filename skips the save and falls through to
    	// ERROR_SAVING and an error broadcast that carries whatever filename was given.
    	if (playlist != null &&
    		filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		this.playlistStore = new Playlist.PlaylistStore(playlist);
			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, filename);
				// The early return means the error lines below run only for rejected input or an
				// IOException from save.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    /**
     * The field is updated first and then persisted with commit, which is synchronous, so the
     * stored status is written before the handler moves on.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	saveStatus(PLAYLIST_STATUS_PREFERENCE, status);
    }
    
    /**
     * Sent only after a successful save and carries the filename so receivers know which file was
     * written.
     */
    private void broadcastPlaylistSaved(String filename) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Stores the enum name under the given key in the same file that readStatus reads.
     */
    private void saveStatus(String key, 
    						PlaylistStatus status) {
    	SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_FILE, MODE_PRIVATE);
    	if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	if (editor != null) {
        		editor.putString(key, status.name());
        		editor.commit();
        	}
    	}
    }
    
    /**
     * One ERROR action covers every failure; receivers tell the cases apart by EXTRA_STATUS, and
     * the filename and id are added only when non-null, so expand errors carry only the id.
     */
    private void broadcastError(String filename, 
    							String playlistId) {
    	Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(i);
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Reads the persisted status, so it reflects the last status written even when no service
     * instance is running.
     */
    static boolean isExpanding(final ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return true if the playlist is being loaded or expanded, false otherwise
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING;
	}
    
    /**
     * @return true if the playlist is being saved or expanded, false otherwise
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
    	super.onCreate();
    	
    	// Initialize the broadcast manager
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * An unfinished store is marked cancelled unless a save is in progress, so a running save is
     * left to finish; a pending or running builder is always cancelled.
     */
    @Override
    public void onDestroy() {
    	// If a playlist store is in progress (other than saving), cancel it
    	if (this.status != PlaylistStatus.SAVING && 
    		this.playlistStore != null &&
    		(this.playlistStore.isPending() || this.playlistStore.isRunning())) {
    		this.playlistStore.state = 
    			Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
    	}
    	// If a playlist builder is in progress, cancel it
    	if (this.playlistBuilder != null && 
    		(this.playlistBuilder.isPending() || this.playlistBuilder.isRunning())) {
    		this.playlistBuilder.cancel();
    	}
    	super.onDestroy();
    }
    
	/**
	 * Each branch sets an in-progress status first, so the persisted status shows which work is
	 * under way before any IO starts.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Loading a playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = 
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
										86400000L);
				// An absent or empty filename fails at once with ERROR_LOADING, before any store
				// is created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Try loading the playlist from storage
				Playlist playlist = 
					loadPlaylist(filename, 
								 maxAgeMillisecs);
				// Checked after loading because a cancel can arrive from onStartCommand during the
				// load; the builder check also covers a builder left cancelled by an earlier
				// expand on this instance.
				if (this.cancelled || 
					(this.playlistStore != null && 
	        		 this.playlistStore.isCancelled()) ||
					(this.playlistBuilder != null && 
					 this.playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
		            if (playlist != null) {
		        		// A playlist has been loaded. Notify all listeners so that
		        		// the app can be updated.
		        		Intent i = new Intent();
		        		i.setAction(BROADCAST_PLAYLIST_LOADED);
		        		i.addCategory(Intent.CATEGORY_DEFAULT);
		        		// Set before the broadcast so that receivers calling getCurrentPlaylist
		        		// already see the new playlist.
		        		this.currentPlaylist = playlist;
		        		i.putExtra(EXTRA_FILENAME, filename);
		        		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        		broadcastManager.sendBroadcast(i);
		        	}
				} else {
					// The playlist could not be loaded so we have to report it
					// to all broadcast receivers.
					Intent i = new Intent();
	        		// Covers stale, missing and failed stores; the status extra says which of
	        		// these it was.
	        		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	        		i.addCategory(Intent.CATEGORY_DEFAULT);
	        		// Tells receivers why, e.g. STALE, NOT_FOUND or ERROR_LOADING.
	        		i.putExtra(EXTRA_STATUS, this.status.name());
	        		i.putExtra(EXTRA_FILENAME, filename);
	        		broadcastManager.sendBroadcast(i);
				}
	        }
	        else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	Playlist playlist = null;
	        	// Takes a local copy of the static field so the expansion keeps working on one
	        	// playlist even if setCurrentPlaylist runs meanwhile.
	        	final Playlist current = this.currentPlaylist;
	        	if (current != null) {
		        	// The current playlist is expanded with the track files,
		        	// titles, descriptions and types from the given resource
		        	// arrays.
		        	playlist = current;
	            	String playlistId = playlist.id;
	            	// Each resource id is 0 when the extra is missing.
	            	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsResId = 
	            		intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesResId = 
	            		intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	final String playlistFilename = 
	            		intent.getStringExtra(EXTRA_FILENAME);
	            	// Saving is requested only when the filename is not empty; a null filename
	            	// passes this test and is then rejected by savePlaylist with ERROR_SAVING.
	            	final boolean saveAfterExpanding = 
	            		!"".equals(playlistFilename) ? 
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : 
	            		false;
	            	
	            	// This check runs before any resources are read, so a cancel that is already
	            	// set skips the whole build.
	            	if (this.cancelled) {
	            		playlist = null;
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, current.id);
	            		return;
	            	}
	            	if (playlist != null) {
		    			// Get access to the resources
		    			Resources resources = getResources();
		    			if (resources != null) {
		    				// Instantiate a builder using the current playlist
		    			    this.playlistBuilder = new Playlist.PlaylistBuilder(
		    			    	playlist.id, playlist.title);
			    			if (this.playlistBuilder != null) {
			    				String[] files = resources.getStringArray(
			    						filesResId);
				    			String[] titles = resources.getStringArray(
				    					titlesResId);
				    			String[] descriptions = resources.getStringArray(
				    					descriptionsResId);
				    			String[] trackTypesAsStr = resources.getStringArray(
			    						trackTypesResId);
				    			Playlist.PlaylistBuilder builder =
				    				this.playlistBuilder;
				    			// The builder is created with only the id and title, so the rest
				    			// of the metadata is copied from the current playlist to keep it
				    			// in the built result.
				    			builder.description = playlist.description;
				    			builder.created = playlist.created;
				    			builder.source = playlist.source;
				    			builder.version = playlist.version;
				    			builder.ownerClassName = playlist.ownerClassName;
				    			// The built playlist replaces the local reference, while current
				    			// still holds the original one.
				    			playlist = builder.addTracks(
				    					files, titles, descriptions, trackTypesAsStr).build();
					        } else {
					        	playlist = null;
					        }
		    			} else {
		    				playlist = null;
		    			}
	            	}
	            	
	            	// Checked again after the build because a cancel from the main thread can land
	            	// while tracks are being added.
	            	if (this.playlistBuilder != null && 
	            		this.playlistBuilder.isCancelled()) {
	            		playlist = null;
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);
	            		return;
	            	}
	            	if (playlist != null) {
	            		// The steps run in this order: set the status, notify AudioService,
	            		// replace currentPlaylist, broadcast, and then save if requested.
	            		setStatus(PlaylistStatus.EXPANDED);
	            		// Receives the expanded playlist. currentPlaylist is
	            		// replaced just below.
	            		AudioService.onPlaylistExpanded(playlist);
	            		if (playlist != null) {
			        		// A playlist has been expanded. Notify all listeners so 
	            			// that the app can be updated.
			        		Intent i = new Intent();
			        		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			        		i.addCategory(Intent.CATEGORY_DEFAULT);
			        		this.currentPlaylist = playlist;
			        		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        		broadcastManager.sendBroadcast(i);
	            		}
	            		// If requested, save the playlist
	            		if (saveAfterExpanding) {
	            			// The save runs in the same handler call, so its SAVED or ERROR_SAVING
	            			// status replaces EXPANDED as the persisted status.
	            			savePlaylist(playlist, 
	            						 playlistFilename);
	            		}
	            	}
	            	else {
	            		// An error was encountered so we have to report it to all
						// broadcast receivers.
	            		playlist = null;
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, playlistId);
	            	}
	            }
	            else {
	            	// Without a current playlist there is nothing to expand, so this reports
	            	// ERROR_EXPANDING with neither a filename nor an id.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
	            }
	        }
        	else if (ACTION_SAVE.equals(action)) {
        		// savePlaylist sets SAVING again itself, and it saves the static current playlist
        		// rather than a playlist passed in the intent.
        		setStatus(PlaylistStatus.SAVING);
        		// Saving a playlist
        		savePlaylist(this.currentPlaylist, 
        					 intent.getStringExtra(EXTRA_FILENAME));
        	}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
        }
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel can reach
	 * work already running on the worker thread; the cancel intent still goes to super, is queued,
	 * and reaches the empty CANCEL branch.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && 
			ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore != null) {
				this.playlistStore.state = 
					Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
