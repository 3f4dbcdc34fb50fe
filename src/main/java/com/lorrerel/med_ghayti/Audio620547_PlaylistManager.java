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
 * Handles load, expand and save one intent at a time on the IntentService worker thread and
 * reports results through local broadcasts. Each status change is also written to shared
 * preferences, so the static getters can read it without a reference to the service.
 */
public class Audio620547_PlaylistManager extends IntentService {

	// ----------------------------
	// - Private Class Constants
	// ----------------------------
	private static final String ACTION_PREFIX = "com.lorrerel.med_ghayti.Audio620547.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	private static final String ACTION_CANCEL= ACTION_PREFIX+"action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX+"broadcast.ERROR";

	// Extras use a prefix without the "Audio620547." part.
	private static final String EXTRA_PREFIX = "com.lorrerel.med_ghayti.PlaylistManager.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";

	private static final String STATUS_PRES_FILE = "com.lorrerel.med_ghayti.Audio620547.PlaylistManager";
	private static final String STATUS_PRES_KEY = "STATUS";
	
	// ----------------------------
	// - Private Class Members
	// ----------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These fields are volatile because the worker thread writes them and onStartCommand or
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// ----------------------------
	// - Constructors
	// ----------------------------
	public Audio620547_PlaylistManager() {
		super("Audio620547_PlaylistManager");
	}

	// ---------------------------
	// - Static Methods
	// ---------------------------
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 skips the staleness check, so the saved playlist loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent svcIntent = new Intent(ACTION_LOAD, null, context, Audio620547_PlaylistManager.class);
		svcIntent.putExtra(EXTRA_FILENAME, fileName);
		svcIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return svcIntent;
	}
	
	/**
	 * Checks and returns the status of the playlist manager.
	 * 
	 * @param	context - The context
	 * @return	The status, or UNKNOWN if the status couldn't be determined.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(STATUS_PRES_FILE, Context.MODE_PRIVATE);
		if ( settings != null ) {
			if ( settings.contains(STATUS_PRES_KEY) ) {
				ret = PlaylistStatus.valueOf(settings.getString(STATUS_PRES_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return ret;
	}
	
	/**
	 * This is static so it outlives a service instance and can be read by the static getter.
	 */
	private static Playlist currentPlaylist; // The playlist this service currently knows about.

	/**
	 * Gets the last playlist set by this service.
	 * 
	 * @return	The last playlist set by this service.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Sets the current playlist.  This doesn't trigger the event that tells the outside world that there's a new /
	 * updated playlist, so should only be called when there aren't listeners around that care.
	 * 
	 * @param	playlist - The current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns true if a playlist is being expanded.
	 * 
	 * @param	context - The context
	 * @return	true if a playlist is being expanded, otherwise false.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (PlaylistStatus.EXPANDING == getStatus(context));
	}

	/**
	 * Returns true if a playlist is being loaded or expanded.
	 * 
	 * @param	context - The context
	 * @return	true if a playlist is being loaded or expanded, otherwise false.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Returns true if a playlist is being saved or expanded.
	 * 
	 * @param	context - The context
	 * @return	true if a playlist is being saved or expanded, otherwise false.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}
	
	// --------------------------------
	// - Inherited Methods
	// --------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(
				this);
	}

	@Override
	public void onDestroy() {
		// A store that is saving is left running so the file write can finish. An expander is
		// cancelled in every state.
		if (status != PlaylistStatus.SAVING) { // Don't cancel if trying to save.
			if ( loader != null ) {
				if ( loader.isPending() || loader.isRunning() ) {
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
			}
		}
		if ( expander != null ) {
			if ( expander.isPending() || expander.isRunning() ) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 1000 * 24 * 60 * 60 = 86,400,000 ms.
				// createLoadIntent always sets the extra to 0.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						1000l * 24 * 60 * 60); // 1 day.
				Playlist playlist = null;
				// A null or empty file name gives ERROR_LOADING, and the error broadcast then
				// carries no file name.
				if ((fileName != null)&&(!"".equals(fileName))) {
					playlist = loadPlaylist(
							fileName,
							maxAgeMillisecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Check to see if we were cancelled:
				if ( 
						(!cancelled)&&
						((loader == null) || (!loader.isCancelled()))&&
						((expander == null) || (!expander.isCancelled()))
				) {
					// We were not cancelled.
					// Check to see if our loading failed.
					if ( playlist == null ) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static playlist is set before the broadcast, so receivers that call
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					// Cancellation is checked only after the load, so a cancel reports
					// CANCELLED_LOADING even if the file was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist builtPlaylist = null;
				String playlistId = null;
				if ( playlist != null) {
					playlistId = playlist.id;
					// All four resource ids must be supplied. 0 is not a valid resource id, and
					// getStringArray would throw.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = (
							(!"".equals(fileName))&&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					
					// The flag is checked once before building. A cancel during addTracks is
					// caught afterwards by expander.isCancelled().
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if ( playlist != null ) {
						Resources resources = this.getResources();
						if ( resources != null ) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if ( expander != null ) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.link = playlist.link;
								expander.image = playlist.image;
								expander.ownerClassName = playlist.ownerClassName;
								builtPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					if ((expander != null)&&(expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if ( builtPlaylist != null ) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(builtPlaylist);
						if ( builtPlaylist != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before receivers are told about the
							// expansion.
							currentPlaylist = builtPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Save it if desired:
						if ( saveAfterExpanding ) {
							savePlaylist(builtPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else { // no stored playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever the static playlist holds. A null playlist or file name ends
				// in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if ( ACTION_CANCEL.equals(action) ) {
				// Handled in onStartCommand.
			}
		}
	}
	

	@Override
	public int onStartCommand(
			Intent intent,
			int flags,
			int startId
	) {
		// Cancel is handled here on the main thread because IntentService queues intents. In
		// onHandleIntent it would only run after the current load or expand had finished.
		if ((intent != null)&&(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			stopSelf();
		}
	    // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}

	// ----------------------------
	// - Private Methods
	// ----------------------------
	private Playlist loadPlaylist(
			String fileName,
			long maxAgeMillisecs
	) {
		// The store goes into the field before load() so that a cancel can mark it while it is
		// reading.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			Playlist playlist = null;
			try {
				// The time is taken before load(), so time spent opening does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled()) {
					if (!loader.hasFailed()) {
						long ageInMillisecs = 
								now-loader.timestamp;
						// A max age of 0 or less turns the check off. A timestamp in the future
						// (negative age) counts as stale. Example: a file 2 days old with the
						// 1-day default gives STALE, and the caller broadcasts NOT_LOADED.
						if (
								(maxAgeMillisecs > 0)&&
								((ageInMillisecs < 0) || (ageInMillisecs > maxAgeMillisecs))
						) {
							setStatus(PlaylistStatus.STALE); // The playlist exists, but is too old.
							return null;
						}
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH); // The playlist exists and is fresh enough.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist != null)&&(fileName != null)&&!("".equals(fileName))) {
			// SAVING is set here too because the expand path reaches this method without going
			// through ACTION_SAVE.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistStore(playlist);
			if ( loader != null ) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// It doesn't matter why we didn't save it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Sets the playlist status to the given value
	 * 
	 * @param	status - The status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The status is persisted so that getStatus and the isXxx helpers work from other
		// components.
		saveStatus(STATUS_PRES_KEY, status);
	}

	/**
	 * Saves the given status to shared preferences
	 * 
	 * @param	key - The key to save it under
	 * @param	value - The value to save under the key
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences settings = this.getSharedPreferences(STATUS_PRES_FILE, MODE_PRIVATE);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so the stored status is current before any
				// following broadcast.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName) {
		// Notify the main UI:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fileName, String playlistId) {
		// Notify the UI:
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field when the broadcast is sent, so setStatus must be
		// called before broadcastError.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if ( fileName != null ) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
