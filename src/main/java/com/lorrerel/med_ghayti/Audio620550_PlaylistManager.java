/*
 * Runs playlist work on the IntentService worker: it loads a saved playlist from internal storage,
 * expands the loaded playlist with tracks from string-array resources, and saves it back. Callers
 * send one of the ACTION_* intents, and onHandleIntent handles them one at a time. Each step is
 * recorded as a PlaylistStatus, both in a field and in private SharedPreferences, and each result
 * goes out as a local broadcast. The static loadedPlaylist carries a playlist from a load or
 * expansion to later expand and save requests. A CANCEL intent is caught in onStartCommand, ahead
 * of the queue, so it can reach work that is already running.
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

public class Audio620550_PlaylistManager extends IntentService {

	/**
	 * IntentService needs a name for its worker thread, and the class name is used.
	 */
	public Audio620550_PlaylistManager() {
		super("Audio620550_PlaylistManager");
	}

	/**
	 * The trailing dot lets action and broadcast names be appended directly. With the dot removed,
	 * the same string names the SharedPreferences file that holds the status.
	 */
	private static final String ACTION_BASE = "com.lorrerel.med_ghayti.Audio620550.PlaylistManager.";

	/**
	 * The action that we use to indicate that we are starting to load a new
	 * playlist. <code>extra</code> should include {@link #EXTRA_FILENAME} which
	 * points to the name of the playlist saved to internal phone storage.
	 */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

	/**
	 * The action that we use to indicate that we are starting to expand the
	 * loaded playlist. <code>extra</code> should include {@link #EXTRA_FILES_RES_ID},
	 * {@link #EXTRA_TITLES_RES_ID}, {@link #EXTRA_DESCRIPTIONS_RES_ID} and
	 * {@link #EXTRA_TRACK_TYPES_RES_ID}, which point to string array resources,
	 * and optionally {@link #EXTRA_FILENAME} together with
	 * {@link #EXTRA_SAVE_AFTER_EXPANDING} to save the expanded playlist to
	 * internal phone storage.
	 */
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

	/**
	 * The action that we use to indicate that we are starting to save the
	 * loaded playlist. <code>extra</code> should include
	 * {@link #EXTRA_FILENAME} which points to the name of the playlist saved to
	 * internal phone storage.
	 */
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

	/**
	 * The action that we use to indicate that we should cancel any running
	 * load or expansion and stop the service.
	 */
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	/**
	 * Extra holding the name of the playlist file in internal phone storage.
	 */
	public static final String EXTRA_FILENAME = "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME";

	/**
	 * Each of these four extras holds the int ID of a string-array resource. An expand request
	 * reads all four, and a missing one reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID =
			"com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Saving after expansion happens only when this is true and the filename extra is not an empty
	 * string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist. When the extra is absent, the
	 * load uses MAX_AGE_TWENTYFOUR_HOURS_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 24 × 3,600,000 ms = 86,400,000 ms, which is one day.
	 */
	public static final long MAX_AGE_TWENTYFOUR_HOURS_MILLISECS = 24 * 3600000;

	/**
	 * Results go through LocalBroadcastManager, so only receivers in this app's process get them.
	 */
	public static final String ACTION_BROADCAST_BASE = ACTION_BASE + "broadcast.";
	public static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_BASE + "PLAYLIST_SAVED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_BASE + "PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_BASE + "PLAYLIST_EXPANDED";
	public static final String ACTION_ERROR = ACTION_BROADCAST_BASE + "ERROR";

	/**
	 * These result extras carry the playlist's id and the name of the PlaylistStatus at the moment
	 * the broadcast was built.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.lorrerel.med_ghayti.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS";

	/**
	 * Static, so every instance in the process shares it. A successful load or expansion sets it,
	 * as does setLoadedPlaylist, and expand and save requests read it as their input.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * If there's an Intent to cancel, we should stop and mark that we're done to prevent
	 * further expansion or loading after that.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate, so the broadcast helpers work only after the service has been created.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Volatile because onHandleIntent sets these on the worker thread, while onStartCommand and
	 * onDestroy read them to cancel a running store or builder.
	 */
	private volatile Playlist.PlaylistStore playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The in-memory copy of the last status. broadcastError, broadcastPlaylistNotLoaded and
	 * onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Passes a max age of 0, so the file is read however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadAction = new Intent(ACTION_LOAD, null, context, Audio620550_PlaylistManager.class);
		loadAction.putExtra(EXTRA_FILENAME, filename);
		loadAction.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadAction;
	}

	/**
	 * Returns null when the store ends cancelled or failed, the file is stale, missing or
	 * unreadable. The stored status tells these apart. Only a fresh read notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new store for each load, kept in the field so that a cancel can reach it while load
		// runs.
		playlistFile = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (playlistFile != null) {
			PlaylistStatus askedForStatus; // use in case of exception
			try {
				// The time is taken before load, so the time spent reading does not count toward
				// the file's age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// A cancelled store sets no status here, so the caller's cancel check decides what
				// is reported. A failed store becomes ERROR_LOADING.
				if (! (playlistFile.isCancelled() || playlistFile.hasFailed())) {
					long fileAgeMillis = nowMillis - playlistFile.timestamp;
					// Example with the one-day limit: a timestamp 90,000,000 ms before now is
					// older than 86,400,000 ms, so the status is STALE and the result is null. A
					// timestamp later than now gives a negative age and is also STALE.
					if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis))) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = playlistFile.readPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (! playlistFile.isCancelled()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException exception) {
				askedForStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException exception) {
				exception.printStackTrace();
				askedForStatus = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(askedForStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status that storeStatus committed, so other components can ask without connecting
	 * to the service. Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper playerWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences name as storeStatus: the action base without its trailing dot.
		String playlistManager = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
		SharedPreferences storedStatus =
				playerWrapper.getSharedPreferences(playlistManager, MODE_PRIVATE);
		if ((storedStatus != null) && storedStatus.contains("STATUS")) {
			String statusName = storedStatus.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * The returned prefix includes the trailing dot.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * Sets the playlist that later expand and save requests work on.
	 */
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio620550_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the playlist is written through a new store and ends as SAVED with a saved
	 * broadcast, or as ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist concreteList, String filename) {
		if ((concreteList == null) || (filename == null) || "".equals(filename)) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set here as well because an expansion that saves afterwards reaches this method without
		// passing through the SAVE branch.
		updateStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistStore(concreteList);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException exception) {
				exception.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Keeps the field and the stored copy in step. Callers must set the status before
	 * broadcastError or broadcastPlaylistNotLoaded, because both put the current status name into
	 * their intent.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the status is stored before the next step or broadcast and
	 * readStatus elsewhere sees it.
	 */
	private void storeStatus(String subject, PlaylistStatus status) {
		String playlistManager = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
		SharedPreferences sharedPrefs = getSharedPreferences(playlistManager, MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editPrefs = sharedPrefs.edit();
			if (editPrefs != null) {
				editPrefs.putString(subject, status.name());
				editPrefs.commit();
			}
		}
	}

	/**
	 * A null filename or playlist id is left out of the intent. The kind of failure comes only
	 * from EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These checks read the stored status, not the in-memory field, so any caller with a Context
	 * can use them. They report the last status that was stored.
	 */
	static boolean isExpanding(ContextWrapper audioWrapper) {
		return readStatus(audioWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper audioWrapper) {
		PlaylistStatus status = readStatus(audioWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper audioWrapper) {
		PlaylistStatus status = readStatus(audioWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper depends on this being set.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A store whose status is SAVING is left alone, so a save in progress is not cut off. A
	 * pending or running load store is marked CANCELLED, and a pending or running builder is
	 * cancelled.
	 */
	@Override
	public void onDestroy() {
		// if we are either loading or saving when we get destroyed, we should try to cancel the file operation
		if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so a load, an expansion and a save never
	 * overlap. Each branch first stores its in-progress status so that isLoadingOrExpanding and
	 * isSavingOrExpanding can see it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_TWENTYFOUR_HOURS_MILLISECS);
				// Checked after LOADING is stored, so an empty request ends as ERROR_LOADING
				// instead of staying in LOADING.
				if ((filename == null) || "".equals(filename)) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// A cancel flag, a cancelled store or a cancelled builder all report
				// CANCELLED_LOADING instead of loaded or not loaded.
				if (! (cancelled || ((playlistFile != null) && playlistFile.isCancelled())
						|| ((expander != null) && expander.isCancelled()))) {
					// Only a non-null playlist is published. Any other result goes out as not
					// loaded.
					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion works on whatever loadedPlaylist holds, so a load, an expansion or
				// setLoadedPlaylist must come first. With no playlist, the request ends as
				// ERROR_EXPANDING with no ids.
				Playlist concreteList = loadedPlaylist;
				String concreteListID = null;
				if (concreteList != null) {
					concreteListID = concreteList.id;
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String concreteListFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(concreteListFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrives before the builder exists stops here, before any
					// resources are read.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, concreteList.id);
						return;
					} else if (concreteList != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder goes into the field before tracks are added, so a cancel
							// can reach it during addTracks and build.
							expander = new Playlist.PlaylistBuilder(
									concreteList.id, concreteList.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResID);
								// Metadata other than id and title is copied from the loaded
								// playlist. Only the tracks come from the resource arrays.
								expander.description = concreteList.description;
								expander.image = concreteList.image;
								expander.author = concreteList.author;
								expander.category = concreteList.category;
								expander.ownerClassName = concreteList.ownerClassName;
								playlist = expander.addTracks(
										files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder is reported as CANCELLED_EXPANDING even when build
					// returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, concreteListID);
						return;
					}
					if (playlist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// On success the order is: status, then AudioService, then the broadcast
						// (which also replaces loadedPlaylist), then the optional save of the
						// expanded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, concreteListFilename);
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, concreteListID);
					}
				} else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this point, whether it was loaded or
				// expanded.
				Playlist concreteList = loadedPlaylist;
				final String concreteListFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(concreteList, concreteListFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * loadedPlaylist is set before the broadcast goes out, so receivers can read it through
	 * getLoadedPlaylist.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * The expanded playlist replaces loadedPlaylist before receivers are told.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			loadedPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Carries the current status, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancelling is handled here instead of being queued behind the
		// running work, so set a flag, cancel the running operations and
		// stop ourself now.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The LOAD and EXPAND branches check this flag, while the store state and the
				// builder cancel reach work already in progress. Nothing resets the flag for this
				// instance. The intent still goes to super below, so it is also queued and does
				// nothing in onHandleIntent.
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
