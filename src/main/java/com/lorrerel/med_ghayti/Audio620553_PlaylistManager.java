/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome as a local broadcast, and writes a status name to private shared
 * preferences so other components can poll progress through readStatus and the is... helpers. A
 * load reads a file through PlaylistStore and rejects it if it is older than the allowed age. If
 * it passes, it becomes the static current playlist and is handed to AudioService. An expand
 * rebuilds the current playlist through PlaylistBuilder with extra tracks taken from string-array
 * resources, replaces it, and can then save it. A cancel intent is acted on in onStartCommand, on
 * the main thread, by flagging the store or builder in use, so the running job ends with a
 * CANCELLED status.
 */
package com.lorrerel.med_ghayti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.lorrerel.med_ghayti.Playlist.PlaylistBuilder;
import com.lorrerel.med_ghayti.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio620553_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = 	"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.LOAD";


	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a load intent carries no
	 * max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECONDS = 1000 * 60 * 60 * 24;
	/**
	 * Static, so it is shared by every instance and by callers of the static accessors; a
	 * successful uncancelled load or expand replaces it, and expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Used for both loading and saving; volatile because onStartCommand and onDestroy read and
	 * flag it on the main thread while the worker thread assigns it.
	 */
	private volatile PlaylistStore loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by onStartCommand and cleared nowhere in this class, so once set it holds for every
	 * later job of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status, kept in step by setStatus and sent as the status
	 * extra in broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Intent for loading a saved playlist regardless of its age.
	 * @param ctx - context within which the intent will be created
	 * @param filename - from which the playlist will be loaded from app's storage
	 * @return intent for loading the playlist
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		Intent out =  new Intent(ACTION_LOAD, null, ctx, Audio620553_PlaylistManager.class);
		out.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, because loadPlaylist tests maxAgeMilliSecs > 0;
		// this overrides the one-day default read in onHandleIntent.
		out.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return out;
	}

	/**
	 * Returns the playlist, or null when loading fails, is cancelled, finds the file stale or does
	 * not find it; each of these cases except cancellation also sets its status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist out = null;
		loader = new PlaylistStore();
		if (loader == null) return out;
		try {
			// Taken before load so that the time spent reading is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// Cancellation returns without changing the status, and onHandleIntent reports it
			// itself. A failure sets ERROR_LOADING.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return out;
			long age = now - loader.timestamp;
			// Example: a file saved 25 hours ago under the default gives age 90,000,000 >
			// 86,400,000, so STALE; a negative age, meaning a timestamp later than now, is also
			// STALE.
			if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
				setStatus(PlaylistStatus.STALE);
				return out;
			}
			out = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService receives the playlist before onHandleIntent stores it and sends the
			// loaded broadcast.
			AudioService.onPlaylistLoaded(out);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return out;
	}

	/**
	 * Reads what saveStatus wrote, so the preferences name and key must match it; returns UNKNOWN
	 * if no status was ever saved, and valueOf throws if the stored name is not a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus out = PlaylistStatus.UNKNOWN;
		SharedPreferences sPrefs = context.getSharedPreferences("com.lorrerel.med_ghayti.Audio620553.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null && sPrefs.contains("STATUS")) {
			String name;
			name = sPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			out = PlaylistStatus.valueOf(name);
		}
		return out;
	}

	/**
	 * Matches the start of the action and broadcast names, not the extra keys, which lack the
	 * Audio620553 segment.
	 */
	public static String getPrefix() {
		return "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.";
	}

	/**
	 * Sets the playlist that later expand and save jobs start from.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
	 * broadcast, just as a failed write does.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader, so a cancel during the save flags this store; onDestroy leaves it
			// untouched while the status is SAVING.
			loader = new PlaylistStore(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error tail below, which is reached both by invalid input
				// and by an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private static final String ACTION_EXPAND = 	"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.EXPAND";
	private static final String BROADCAST_PLAYLIST_SAVED = 			"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit writes synchronously, so a readStatus on another thread sees the new value once
		// this returns.
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(final String keyName, final PlaylistStatus status) {
		SharedPreferences sPrefs = getSharedPreferences("com.lorrerel.med_ghayti.Audio620553.PlaylistManager", Context.MODE_PRIVATE);
		if (sPrefs != null) {
			SharedPreferences.Editor theEditor = sPrefs.edit();
			if (theEditor != null) {
				theEditor.putString(keyName, status.name());
				theEditor.commit();
			}
		}
	}

	private static final String EXTRA_FILES_RES_ID = 		"com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 		"com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID = 	"com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_EXPANDED = 		"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * The status extra is taken from the current field, so callers must call setStatus before
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		localBroadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean out = (readStatus(context) == PlaylistStatus.EXPANDING);

		return out;
	}
	/**
	 * All three checks read the persisted status, not the field, so they work from any component
	 * without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);

		return (stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus stat = readStatus(context);
		return (stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, because every broadcast path uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A store is flagged cancelled only while it is pending or running and the status is not
		// SAVING.
		if (this.status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistStore.PlaylistStoreState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}




	public Audio620553_PlaylistManager() {
		super(Audio620553_PlaylistManager.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is written before the filename is checked, so a bad intent briefly shows
			// LOADING and then ERROR_LOADING.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra gives the one-day default; buildLoadIntent sends 0 to load
			// regardless of age.
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
			// Checked after the load returns, so a cancel that arrives mid-load turns even a read
			// playlist into CANCELLED_LOADING and leaves currentPlaylist unchanged.
			if (cancelled || 
					(loader != null && loader.isCancelled()) || 
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else {
				if (playlist == null) {
					// not found, stale or failed to load
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers which of NOT_FOUND, STALE or ERROR_LOADING
					// caused the null result.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				} else {
					final Playlist playlist2 = playlist;
					if (playlist2 != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist2;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			final int filesResId, titlesResId, descriptionsResId, trackTypesResId;
			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist playlist = null, theCurrentPlaylist = currentPlaylist; 
			// Expanding needs a playlist from an earlier load or from setCurrentPlaylist; without
			// one the job ends as ERROR_EXPANDING.
			if (theCurrentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = theCurrentPlaylist.id;
			}
			// A missing resource id defaults to 0, which getStringArray cannot resolve, so callers
			// must supply all four.
			filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, but savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				playlist = null;
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, theCurrentPlaylist.id);
				return;
			} else if (theCurrentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					String[] files, titles, descriptions, trackTypes;
					// Keeps the id and title, and the lines below copy the other settings, so the
					// expanded playlist differs only in its tracks.
					expander = new PlaylistBuilder(theCurrentPlaylist.id, theCurrentPlaylist.title);
					if (expander == null) {
						playlist = null;
					} else {
						files = res.getStringArray(filesResId);
						titles = res.getStringArray(titlesResId);
						descriptions = res.getStringArray(descriptionsResId);
						trackTypes = res.getStringArray(trackTypesResId);
						expander.description = theCurrentPlaylist.description;
						expander.autoSaveArchives = theCurrentPlaylist.autoSaveArchives;
						expander.autoExpandArchives = theCurrentPlaylist.autoExpandArchives;
						expander.category = theCurrentPlaylist.category;
						expander.ownerClassName = theCurrentPlaylist.ownerClassName;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel during the build takes priority over a built playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				final Playlist playlist2 = playlist;
				if (playlist2 != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist2;
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				// The save runs after the EXPANDED broadcast, so the status moves on to SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(intent.getAction())) {
			// savePlaylist sets SAVING again; with no current playlist it ends as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(intent.getAction())) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a running job can be flagged at
		// once; the intent is still passed to super, and onHandleIntent does nothing with it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistStore.PlaylistStoreState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_CANCEL = 	"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.CANCEL";
	private static final String ACTION_SAVE = 		"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.SAVE";
	private static final String EXTRA_FILENAME = 	"com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = 	"com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = 		"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = 	"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = 					"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = 						"com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = 				"com.lorrerel.med_ghayti.PlaylistManager.extra.PLAYLIST_ID";
}
