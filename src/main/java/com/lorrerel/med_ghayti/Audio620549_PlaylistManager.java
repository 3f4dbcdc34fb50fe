/*
 * Loads, expands and saves a playlist in the background: queued intents are handled one at a time
 * on a worker thread. The current playlist lives in a static field that getCurrentPlaylist and
 * setCurrentPlaylist also read and write. Progress is stored as a PlaylistStatus, both in a field
 * and in private shared preferences, so the static helpers such as isLoadingOrExpanding can check
 * it from any context. Results are sent as local broadcasts carrying the filename, the playlist id
 * or the status name. Cancel intents are handled in onStartCommand, ahead of the queue.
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

public class Audio620549_PlaylistManager extends IntentService {
	
	/**
	 * Every action and broadcast name is built from getActionPrefix, so all of them share one
	 * namespace.
	 */
	public static final String ACTION_LOAD = 
			getActionPrefix() + "action.LOAD";
	
	public static final String ACTION_EXPAND = 
			getActionPrefix() + "action.EXPAND";
	
	public static final String ACTION_SAVE = 
			getActionPrefix() + "action.SAVE";
	
	public static final String ACTION_CANCEL = 
			getActionPrefix() + "action.CANCEL";
	
    
    static final String EXTRA_FILENAME = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME";
    
    static final String EXTRA_FILES_RES_ID = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID";
    
    static final String EXTRA_TITLES_RES_ID = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID";
    
    static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	public static final String EXTRA_PLAYLIST_ID = 
			"com.lorrerel.med_ghayti.PlaylistManager.extra.PLAYLIST_ID";
	
    public static final String EXTRA_STATUS = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS";
    
    static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * A long extra in milliseconds; 0 turns off the age check in loadPlaylist.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    // default maximum age of a loaded playlist: one day
    static final long MAX_SERVICE_AGE_MILLIS = 86400000L;
    
    // the loaded playlist
    private static Playlist cpl; 
    
    // the store that loaded or is loading this playlist
    private volatile Playlist.PlaylistStore plStore;
    
    // the object that is building a playlist by expanding cpl
    private volatile Playlist.PlaylistBuilder plBuilder;
    
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    
    /**
     * Also read by broadcastError and by the not-loaded broadcast, so it must be set before either
     * of them is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Created in onCreate, before any intent is handled; every broadcast below goes through it.
     */
    private LocalBroadcastManager lbm;

	// -----------------------------------------------------------

	
	/**
	 * Static helper method to create a Load intent following
	 * conventions.
	 */
    static Intent createLoadIntent(Context context, String filename) {
		final Intent pmIntent;
		pmIntent = new Intent(ACTION_LOAD, null,
				context, Audio620549_PlaylistManager.class);
		// The explicit 0 overrides the one-day default that onHandleIntent uses when this extra is
		// absent.
		pmIntent.putExtra(EXTRA_FILENAME, filename);
		/*
		 * By default, load the playlist with any age.
		 */
		pmIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return pmIntent;
	}
	
	
	
	/**
	 * Loads a playlist from the given file.
	 * 
	 * @param filename The filename.
	 * @param maxAgeMillis The maximum age of the
	 * cached object file in milliseconds, or 0 for any age.
	 * 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(String filename, 
			long maxAgeMillis) {
		// Kept in the field so that onStartCommand and onDestroy can mark a load in progress as
		// cancelled.
		plStore = new Playlist.PlaylistStore();
		if (plStore != null) {
			long startTime;
			long timeTaken;
			try {
				startTime = System.currentTimeMillis();
				plStore.load(this, filename);
				// A cancelled store returns null without setting a status, so the status stays as
				// the caller left it. A failed store sets ERROR_LOADING.
				if (plStore.isCancelled() ||
						plStore.hasFailed()) {
					if (!plStore.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				/*
				 * Check the age of the store.
				 */
				timeTaken = startTime - plStore.timestamp; 
				/*
				 * Don't check the age of the cache
				 * if maxAgeMillis == 0.
				 */
				if (maxAgeMillis > 0 &&
						(timeTaken < 0 || 
								timeTaken > maxAgeMillis)) {
					// The age is startTime minus the store's timestamp. For example, with
					// maxAgeMillis 86400000, a store written 90000000 ms earlier is STALE; a
					// timestamp later than startTime gives a negative age and is STALE too.
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				Playlist pl = plStore.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified before the caller stores the playlist in cpl and
				// broadcasts.
				AudioService.onPlaylistLoaded(pl);
				
				return pl;
			}
			catch (FileNotFoundException e) {
				// A missing file gets its own status, NOT_FOUND, which sets it apart from other
				// I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	
	
	/**
	 * Reads the same preferences file and key that saveStatus writes. With no stored status it
	 * returns UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = 
			c.getSharedPreferences(
					"com.lorrerel.med_ghayti.Audio620549.PlaylistManager",
					Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY_STATUS)) {
			String name = sp.getString(
					KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(name);
		}
		return result;
	}
	
	
	// ------------------------------------------------------------
	// Actions
	
	public static String getActionPrefix() {
		return "com.lorrerel.med_ghayti.Audio620549.PlaylistManager.";
	}
	
	


	// ------------------------------------------------------------
	
	
	static final String KEY_STATUS = "STATUS";
	
	
	public static final String BROADCAST_PLAYLIST_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = 
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	public static final String BROADCAST_ERROR = 
			getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio620549_PlaylistManager() {
		super("Audio620549_PlaylistManager");
	}

	
	static void setCurrentPlaylist(Playlist pl) {
		cpl = pl;
	}
	
	
	/**
	 * Succeeds only with a non-null playlist and a non-empty filename; that gives SAVED and a
	 * saved broadcast. Any other input, or an IOException, falls through to ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			plStore = new Playlist.PlaylistStore(pl);
			if (plStore != null) {
				try {
					plStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	/**
	 * Keeps the field and the persisted copy in step, so the static status checks see the same
	 * value as this instance.
	 */
	private void setStatus(PlaylistStatus ps) {
		status = ps;
		saveStatus(KEY_STATUS, ps);
	}
	
	
	private void broadcastPlaylistSaved(String filename) {
		// A brand new or updated playlist was saved to file.
		Intent playlistSaved = 
				new Intent();
		playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSaved.addCategory(
				Intent.CATEGORY_DEFAULT);
		playlistSaved.putExtra(EXTRA_FILENAME, 
				filename);
		lbm.sendBroadcast(
				playlistSaved);
	}

	
	/**
	 * commit writes synchronously, so a readStatus call made right after sees the new value.
	 */
	private void saveStatus(String key, PlaylistStatus ps) {
		SharedPreferences sp = 
				getSharedPreferences(
						"com.lorrerel.med_ghayti.Audio620549.PlaylistManager", 
						Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor e = sp.edit();
			if (e != null) {
				e.putString(key, ps.name());
				e.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is the current status, so callers set the error status first. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String plId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(
				Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, 
				status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, 
					filename);
		}
		if (plId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, 
					plId);
		}
		lbm.sendBroadcast(error);
	}
	
	
	static Playlist getCurrentPlaylist() {
		return (cpl);
	}
	
	
	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * These checks read only the persisted status, so they need no running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result;
		PlaylistStatus ps = readStatus(cw);
		result = (ps == PlaylistStatus.LOADING ||
				ps == PlaylistStatus.EXPANDING);
		return result;
	}
	
	
	/*
	 * Check if the service is saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result;
		PlaylistStatus ps = readStatus(cw);
		result = (ps == PlaylistStatus.SAVING ||
				ps == PlaylistStatus.EXPANDING);
		return result;
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		
		lbm = LocalBroadcastManager.getInstance(this);
	}



	@Override
	public void onDestroy() {
		// A store that is saving is left to finish; a pending or running load is marked cancelled
		// so it can stop.
		if (status != PlaylistStatus.SAVING) {
			if (plStore != null) {
				if (plStore.isPending() ||
						plStore.isRunning()) {
					plStore.state = 
							Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
			}
		}
		if (plBuilder != null) {
			if (plBuilder.isRunning() ||
					plBuilder.isPending()) {
				plBuilder.cancel();
			}
		}
		super.onDestroy();
	}



	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Playlist pl;
				// LOADING is recorded before any work, so isLoadingOrExpanding reports true during
				// the load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// When the extra is absent the default is one day; createLoadIntent always sets it
				// to 0.
				final long maxAge = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, 
								MAX_SERVICE_AGE_MILLIS);
				if (filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					pl = loadPlaylist(filename, maxAge);
					// A cancel that arrives through onStartCommand during the load wins over the
					// result, even if a playlist was read.
					if (cancelled || 
							(plStore != null && 
							plStore.isCancelled()) ||
							(plBuilder != null && 
							plBuilder.isCancelled())) {
						setStatus(
								PlaylistStatus.
								CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
	
					if (pl != null) {
						// Load was successful.
						Intent playlistLoaded = 
								new Intent();
						playlistLoaded.setAction(
								BROADCAST_PLAYLIST_LOADED);
						playlistLoaded.addCategory(
								Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before its id is broadcast, so receivers
						// can fetch it with getCurrentPlaylist.
						cpl = pl; // store in static state
						
						playlistLoaded.putExtra(
								EXTRA_FILENAME, filename);
						
						playlistLoaded.putExtra(
								EXTRA_PLAYLIST_ID, 
								pl.id);
						
						lbm.sendBroadcast(playlistLoaded);
					}
					else {
						// Covers STALE, NOT_FOUND, ERROR_LOADING, and a store that was cancelled
						// without a status change; the status extra tells them apart.
						Intent pmNotLoaded = 
								new Intent();
						pmNotLoaded.setAction(
								BROADCAST_PLAYLIST_NOT_LOADED);
						pmNotLoaded.addCategory(
								Intent.CATEGORY_DEFAULT);
						pmNotLoaded.
							putExtra(EXTRA_STATUS, 
									status.name());
						pmNotLoaded.
							putExtra(EXTRA_FILENAME, 
									filename);
						lbm.sendBroadcast(
								pmNotLoaded);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds the current playlist cpl from four parallel string-array
				// resources named by id in the intent.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl1, pl2;
				pl1 = cpl;
				if (pl1 != null) {
					String plId;
					int filesId, titlesId, 
						descsId, typesId;
					String filename;
					
					boolean saveAfterExpanding;
					plId = pl1.id;
					// Each of the four resource ids defaults to 0 when its extra is missing, and
					// each is passed straight to getStringArray.
					filesId = 
							intent.
								getIntExtra(
										EXTRA_FILES_RES_ID, 
										0);
					titlesId = 
							intent.
								getIntExtra(
										EXTRA_TITLES_RES_ID, 
										0);
					descsId = 
							intent.
								getIntExtra(
										EXTRA_DESCRIPTIONS_RES_ID, 
										0);
					typesId = 
							intent.
								getIntExtra(
										EXTRA_TRACK_TYPES_RES_ID, 
										0);
					filename = 
							intent.
								getStringExtra(
										EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// with ERROR_SAVING.
					saveAfterExpanding = 
							!"".equals(
									filename) &&
							intent.
								getBooleanExtra(
										EXTRA_SAVE_AFTER_EXPANDING, 
									false);
	
					if (cancelled) {
						pl2 = null;
						setStatus(
								PlaylistStatus.
								CANCELLED_EXPANDING);
						broadcastError(null, pl1.id);
						return;
					}
					else {
						if (pl1 != null) {
							// Checked before
							Resources res = getResources();
							if (res != null) {
								// The builder is held in the field so that onStartCommand and
								// onDestroy can cancel it while addTracks runs.
								plBuilder = 
										new Playlist.PlaylistBuilder(
												pl1.id, 
												pl1.title);
								if (plBuilder != null) {
									String []
											files = 
											res.
											getStringArray(
												filesId),
										titles = 
											res.
											getStringArray(
												titlesId),
										descriptions = 
											res.
												getStringArray(
														descsId),
										types = 
											res.
												getStringArray(
												typesId);
									
									// The metadata is copied from the current playlist, so the
									// expanded playlist keeps everything except its tracks.
									plBuilder.description = 
											pl1.description;
									plBuilder.image = 
											pl1.image;
									plBuilder.author = 
											pl1.author;
									plBuilder.category = 
											pl1.category;
									plBuilder.ownerClassName = 
											pl1.ownerClassName;
									
									pl2 = 
										plBuilder.
											addTracks(files, 
													titles, 
													descriptions, 
													types).
												build();
								}
								else {
									pl2 = null;
								}
							}
							else {
								pl2 = null;
							}
						}
						else {
							pl2 = null;
						}
					}
					
					// Cancellation is checked before the result, so a cancelled build is never
					// published even if build returned a playlist.
					if (plBuilder != null && 
							plBuilder.isCancelled()) {
						setStatus(
								PlaylistStatus.
									CANCELLED_EXPANDING);
						broadcastError(null, plId);
						return;
					}
					else if (pl2 != null) {
						setStatus(
								PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(pl2);
						
						if (pl2 != null) {
							
							Intent expanded = 
									new Intent();
							expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expanded.addCategory(
									Intent.CATEGORY_DEFAULT);
							// cpl is replaced before the broadcast, so its id refers to the
							// expanded playlist.
							cpl = pl2;
							expanded.
								putExtra(EXTRA_PLAYLIST_ID,
										cpl.id);
							lbm.sendBroadcast(expanded);
						}
						// If saving follows, the status moves on from EXPANDED to SAVING and then
						// to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(pl2, filename);
							return;
						}
					}
					else {
						setStatus(
								PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever cpl holds now, for example the result of a previous expansion.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(),
						intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}



	@Override
	public int onStartCommand(Intent intent, 
			int flags, int startId) {
		if (intent != null && 
				ACTION_CANCEL.equals(
						intent.getAction())) {
			// This runs on the main thread as soon as the intent is delivered, unlike
			// onHandleIntent, which would only reach the cancel after the current job. That lets
			// it stop a load or build that is in progress.
			cancelled = true;
			if (plStore != null) {
				plStore.state = 
					Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (plBuilder != null) {
				plBuilder.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}
	
	
	
}
