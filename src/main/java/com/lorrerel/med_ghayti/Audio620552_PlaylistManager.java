/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each status change is written to a volatile field
 * and to private shared preferences, so the static helpers can check progress without a service
 * instance. The last loaded or expanded playlist is kept in a static field, and expansion and
 * saving read from it. A cancel request is acted on in onStartCommand, which marks the running
 * loader and expander cancelled; the load and expand branches check those flags after their work
 * returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio620552_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for action and broadcast names; PREF_NAME is also derived from it.
	 */
	public static String getActionPrefix() {
		return "com.lorrerel.med_ghayti.Audio620552.PlaylistManager.";
	}

	// Actions
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	// Broadcasts
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/**
	 * These go out through the local broadcast manager; ERROR and PLAYLIST_NOT_LOADED carry the
	 * status name in EXTRA_STATUS.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	// Parameters
	private static final String EXTRA_PREFIX = "com.lorrerel.med_ghayti.PlaylistManager.extra.";
	/**
	 * Extra keys use their own prefix, which lacks the Audio620552 segment, so senders must build
	 * keys from these constants.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	// Status Preferences
	private static final String PREF_NAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	/**
	 * The preferences file name is the action prefix minus its trailing dot, so
	 * "…PlaylistManager." becomes "…PlaylistManager"; PREF_STATUS is the one key stored there.
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance and the static helpers can read it; load and
	 * expand replace it, and save reads it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent that loads the playlist from the given file without a maximum age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio620552_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; leaving the extra out
		// gives the 24-hour default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Set in onCreate; every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel work.
	 */
	private volatile Playlist.PlaylistBuilder expander;


	private volatile Playlist.PlaylistStore loader;


	/**
	 * The in-memory copy of the last status; broadcastError and the not-loaded broadcast report
	 * this value, so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and checked by the load and expand branches; nothing in this class
	 * clears it.
	 */
	private volatile boolean cancelled;

	public Audio620552_PlaylistManager() {
		super("Audio620552_PlaylistManager");

	}

	/**
	 * Returns a playlist only when the stored copy loads and is fresh enough; otherwise it returns
	 * null with status STALE, NOT_FOUND or ERROR_LOADING, or leaves the status as it was if the
	 * loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The time is taken before loading, so age compares the stored timestamp with the
				// start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// With maxAgeMillis 0 nothing is stale. Example: timestamp 1000, now 5000 and
					// max 3000 give an age of 4000, so STALE; a timestamp later than now gives a
					// negative age and is also STALE.
					if (maxAgeMillis > 0 && (0 > age || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException because it is a
				// subclass; a missing file is reported as NOT_FOUND, not as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	/**
	 * Returns a playlist status from shared preferences.
	 *
	 * @param context
	 * @return The status, or UNKNOWN if the status can't be read.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			// A stored name is turned back into the enum by valueOf; a missing key leaves UNKNOWN.
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Fails at once with ERROR_SAVING and an error broadcast without a playlist id.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the shared loader field, so a cancel that arrives during the save targets
			// this store.
			loader = new Playlist.PlaylistStore(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The commit in saveStatus writes synchronously, so other components see the new status
		// once this returns.
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so each caller sets the failure status first; filename and
		// playlist id are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		}
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		// These helpers read only the persisted status, not a live service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels an unfinished load when the service is destroyed, but not while saving, so a
		// save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time.
	 * All requests are handled in a sequential manner.
	 * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// By default a saved playlist older than 24 hours is treated as stale
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked after loadPlaylist returns, so a cancel during the
					// load discards any result and reports CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {

								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast goes out,
								// so receivers that call getCurrentPlaylist see the new one.
								Audio620552_PlaylistManager.setCurrentPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylist = Audio620552_PlaylistManager.getCurrentPlaylist();
				// Expansion builds on the playlist from the last load or expansion; with none, it
				// fails with ERROR_EXPANDING and no ids.
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;
					Playlist expandedPlaylist = null;
					// Each of the four extras names a string-array resource, and the four arrays
					// are passed together to addTracks.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Needs both the flag and a filename that is not empty; a null filename passes
					// this test, then fails in savePlaylist with ERROR_SAVING.
					boolean isSaveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before this point stops the request before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {
							// Create an expander
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.title);
							if (expander != null) {
								// Expand the playlist
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Metadata is copied from the current playlist; only the tracks
								// come from the resource arrays.
								expander.creator = currentPlaylist.creator;
								expander.link = currentPlaylist.link;
								expander.info = currentPlaylist.info;
								expander.image = currentPlaylist.image;
								expander.ownerClassName = currentPlaylist.ownerClassName;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during addTracks or build leaves the builder cancelled, and that
					// takes priority over any result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the shared playlist is replaced and
						// broadcast, then the optional save runs on the expanded playlist itself.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {

							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio620552_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (isSaveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever getCurrentPlaylist holds; savePlaylist sets SAVING again and
				// reports a null playlist as ERROR_SAVING.
				savePlaylist(
					Audio620552_PlaylistManager.getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Called by the system every time a client starts the service by calling
	 * {@link android.content.Context#startService}, passing it an Intent specifying the service to start.
	 *
	 * @param intent  The Intent supplied to {@link android.content.Context#startService},     as given.
	 * @param flags   Additional data about this start request. Currently either     0, {@link #START_FLAG_REDELIVERY}, or      {@link #START_FLAG_RETRY}.
	 * @param startId A unique integer representing this specific request to     start. Use with {@link #stopSelfResult(int)}.
	 *
	 * @return The return value indicates what semantics the system should     use for the service's current started state.  It may be one of the     constants associated with the {@link #START_CONTINUATION_MASK} bits.
	 *
	 * @see #START_STICKY
	 * @see #START_NOT_STICKY
	 * @see #START_REDELIVER_INTENT
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent takes intents in order and
			// would only see the cancel after the running request finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The super call still queues the intent, including a cancel, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}


}
