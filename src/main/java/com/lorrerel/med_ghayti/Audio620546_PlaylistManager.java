/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each request first records a PlaylistStatus,
 * both in a volatile field and in private shared preferences, so the static query helpers can read
 * it from any ContextWrapper. A playlist that has been loaded or expanded is kept in a static
 * field. Later expand and save requests start from that field, so they need an earlier successful
 * load, expand or setCurrentPlaylist call. A cancel intent is handled in onStartCommand as soon as
 * it arrives, before it is queued, by flagging the running store or builder.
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

///////////////////////////////////////////////////////////////////////////////////////////////////
public class Audio620546_PlaylistManager extends IntentService
{
	//-----------------------------------------------------------------------------------------------
	// Constants
	//-----------------------------------------------------------------------------------------------
	private static final String ACTION_PREFIX = "com.lorrerel.med_ghayti.Audio620546.PlaylistManager.";
	/**
	 * Action names for the broadcasts sent through the LocalBroadcastManager, so receivers must
	 * register for these exact strings.
	 */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extra keys use their own prefix, which has no class segment, rather than ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.lorrerel.med_ghayti.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	/**
	 * Drops the trailing dot, giving "com.lorrerel.med_ghayti.Audio620546.PlaylistManager" as the
	 * preferences file name.
	 */
	private static final String SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREFS_STATUS = "STATUS";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day. It is used only when a load intent carries no
	 * MAX_AGE_EXTRA.
	 */
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

	//-----------------------------------------------------------------------------------------------
	// Fields
	//-----------------------------------------------------------------------------------------------
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the last value passed to setStatus and supplies STATUS_EXTRA in the broadcasts. It is
	 * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker after a load or before an
	 * expand.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistStore playlistLoader;
	/**
	 * Static, so it outlives this service instance. It is written by setCurrentPlaylist and by the
	 * loaded and expanded broadcasts, and read as the base for expand and save.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	//-----------------------------------------------------------------------------------------------
	// Constructor
	//-----------------------------------------------------------------------------------------------
	public Audio620546_PlaylistManager()
	{
		super("Audio620546_PlaylistManager");
	}

	//-----------------------------------------------------------------------------------------------
	// createLoadIntent
	//-----------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	{
		// Explicit intent aimed at this service, so the action string only picks the branch in
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD,         // Action
								   null,                // Data
								   context,             // Context
								   Audio620546_PlaylistManager.class);  // Class

		intent.putExtra(FILENAME_EXTRA, filename);

		// A max age of 0 turns off the staleness check, because loadPlaylist tests age only when
		// maxAge > 0.
		intent.putExtra(MAX_AGE_EXTRA, 0l); // 0 to ignore age

		return intent;
	}

	// ----------------------------------------------------------------------------------------------
	// loadPlaylist
	// ----------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;

		// A fresh store is made for each load and kept in the field so that onStartCommand and
		// onDestroy can mark it cancelled while it runs.
		playlistLoader = new Playlist.PlaylistStore();

		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the time spent loading is not counted in the age.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				// If the store reports a cancel, no status is set here and the status stays
				// LOADING. A store error sets ERROR_LOADING below. Either way null is returned.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					boolean isStale = false;

					// Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before
					// currentTime, age exceeds maxAge and the playlist is STALE.
					long age = currentTime - playlistLoader.timestamp;

					if (maxAge > 0l)
					{
						// A negative age, meaning a stored timestamp later than now, is also
						// treated as stale.
						if ((age < 0l) || (age > maxAge))
						{
							isStale = true;
						}
					}

					if (!isStale)
					{
						// The playlist is read only when fresh. AudioService is told before
						// onHandleIntent sends the loaded broadcast.
						playlist = playlistLoader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						// A stale playlist is not read at all, so null is returned and the caller
						// sends the not-loaded broadcast.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so catching it first gives a
				// missing file its own NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	// ----------------------------------------------------------------------------------------------
	// getStatus
	// ----------------------------------------------------------------------------------------------
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		// Returned when the preferences hold no status key yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			if (prefs.contains(PREFS_STATUS))
			{
				// saveStatus stores status.name(), so valueOf maps the stored string back to the
				// same constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	// ----------------------------------------------------------------------------------------------
	// getActionPrefix
	// ----------------------------------------------------------------------------------------------
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// ----------------------------------------------------------------------------------------------
	// setCurrentPlaylist
	// ----------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets other code supply the base playlist for a later expand or save without going
		// through a load.
		currentPlaylist = playlist;
	}

	// ----------------------------------------------------------------------------------------------
	// savePlaylist
	// ----------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Starts true and is cleared only after the write and the saved broadcast both finish. A
		// null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING.
		boolean failed = true;

		if (playlist != null)
		{
			if ((filename != null) && (!"".equals(filename)))
			{
				// SAVING is recorded before the write, so isSavingOrExpanding reports it and
				// onDestroy leaves this store running.
				setStatus(PlaylistStatus.SAVING);

				playlistLoader = new Playlist.PlaylistStore(playlist);

				if (playlistLoader != null)
				{
					try
					{
						playlistLoader.save(this, filename);

						setStatus(PlaylistStatus.SAVED);

						sendPlaylistSavedBroadcast(filename);

						failed = false;
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if (failed)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			// The filename may be null here, and sendErrorBroadcast then leaves the extra out.
			sendErrorBroadcast(filename, null);
		}
	}

	// ----------------------------------------------------------------------------------------------
	// setStatus
	// ----------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status)
	{
		// The field is updated first, so broadcasts built right after this call carry the new
		// status. The value is then persisted for the static readers.
		this.status = status;

		saveStatus(PREFS_STATUS, status);
	}

	// ----------------------------------------------------------------------------------------------
	// sendPlaylistSavedBroadcast
	// ----------------------------------------------------------------------------------------------
	private void sendPlaylistSavedBroadcast(String filename)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(FILENAME_EXTRA, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	// ----------------------------------------------------------------------------------------------
	// saveStatus
	// ----------------------------------------------------------------------------------------------
	private void saveStatus(String prefsKey, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString(prefsKey, status.name());

				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// sendErrorBroadcast
	// ----------------------------------------------------------------------------------------------
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries whatever status was set last, so callers set an error or cancel status before
		// calling this.
		intent.putExtra(STATUS_EXTRA, status.name());

		if (filename != null)
		{
			intent.putExtra(FILENAME_EXTRA, filename);
		}

		if (playlistId != null)
		{
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}

		localBroadcastManager.sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------------------------
	// getCurrentPlaylist
	//-----------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	// ----------------------------------------------------------------------------------------------
	// isExpanding
	// ----------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// These helpers read the persisted status rather than the field, so they work from any
		// context without a reference to this service instance.
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	// ----------------------------------------------------------------------------------------------
	// isLoadingOrExpanding
	// ----------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	// ----------------------------------------------------------------------------------------------
	// isSavingOrExpanding
	// ----------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	//-----------------------------------------------------------------------------------------------
	// onCreate
	//-----------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Every broadcast helper uses this manager, and the framework runs onCreate before it
		// delivers any intent to onHandleIntent.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	// ----------------------------------------------------------------------------------------------
	// onDestroy
	// ----------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
		// While a save is in progress the store is not cancelled, so a write in progress is not
		// cut off. The expander is cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null)
			{
				if (playlistLoader.isPending() || playlistLoader.isRunning())
				{
					// The store is cancelled by setting its state directly. The load branch sees
					// this through isCancelled.
					playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}

		super.onDestroy();
	}

	//-----------------------------------------------------------------------------------------------
	// onHandleIntent
	//-----------------------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the filename check, so isLoadingOrExpanding reports
				// true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// An intent without the extra gets the one-day default, while createLoadIntent
				// passes 0 to skip the age check.
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE);

				if ((filename != null) && (!"".equals(filename)))
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation wins over any result. It is detected through the service flag,
					// the store's own state or the expander's state.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) ||
					   ((playlistExpander != null) && playlistExpander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						sendErrorBroadcast(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								sendPlaylistLoadedBroadcast(filename, playlist);
							}
						}
						else
						{
							// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING, including
							// a store error. The broadcast's
							// status extra tells them apart.
							sendPlaylistNotLoadedBroadcast(filename);
						}
					}
				}
				else
				{
					// Reached for a null or empty filename, without any load being tried.
					setStatus(PlaylistStatus.ERROR_LOADING);

					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean save;

				setStatus(PlaylistStatus.EXPANDING);

				// Snapshot of the static field, so a setCurrentPlaylist call during the expand
				// does not change the base halfway.
				final Playlist basePlaylist = currentPlaylist;

				Playlist expandedPlaylist = null;

				if (basePlaylist != null)
				{
					playlistId = basePlaylist.id;
					// A missing resource-id extra defaults to 0.
					filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
					titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
					descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
					trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
					filename = intent.getStringExtra(FILENAME_EXTRA);
					// Saving happens only when the caller set SAVE_AFTER_EXPANDING_EXTRA and the
					// filename is not the empty string.
					save = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

					// An earlier cancel stops the request here, before any resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, basePlaylist.id);

						return;
					}
					else
					{
						if (basePlaylist != null)
						{
							final Resources resources = getResources();

							if (resources != null)
							{
								// The expanded playlist keeps the base playlist's id and title.
								// The description, image, author, category and owner screen are
								// copied below.
								playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

								if (playlistExpander != null)
								{
									// The four string arrays are passed to addTracks in this
									// order: files, titles, descriptions, track types.
									final String[] fileNames = resources.getStringArray(filesResId);
									final String[] titleResIds = resources.getStringArray(titlesResId);
									final String[] descriptionResIds = resources.getStringArray(descriptionsResId);
									final String[] trackTypeNames = resources.getStringArray(trackTypesResId);

									playlistExpander.description = basePlaylist.description;

									playlistExpander.image = basePlaylist.image;

									playlistExpander.author = basePlaylist.author;

									playlistExpander.category = basePlaylist.category;

									playlistExpander.ownerClassName = basePlaylist.ownerClassName;

									expandedPlaylist = playlistExpander.addTracks(fileNames, titleResIds, descriptionResIds, trackTypeNames).build();
								}
							}
						}
					}

					// The builder's cancel flag is checked after build. A cancel raised during the
					// build reports CANCELLED_EXPANDING and drops the result.
					if ((playlistExpander != null) && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						sendErrorBroadcast(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);

							// AudioService gets the expanded playlist before the broadcast, and
							// the broadcast makes it the static current playlist.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								sendPlaylistExpandedBroadcast(expandedPlaylist);
							}

							// The save runs after the broadcast, so the status moves from EXPANDED
							// to SAVING and then to SAVED or ERROR_SAVING.
							if (save)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							// Reached when getResources returned null, so no playlist was built.
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							sendErrorBroadcast(null, playlistId);
						}
					}
				}
				else
				{
					// Without a base playlist there is nothing to expand, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					sendErrorBroadcast(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set here even though savePlaylist may skip its own SAVING step when the playlist
				// or filename is missing.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is current. A null one ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	//-----------------------------------------------------------------------------------------------
	// onStartCommand
	//-----------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Handled here on the main thread because onHandleIntent would see the cancel only
			// after the running request finishes.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				// stopSelf ends the service once it returns, and the cancel intent is still passed
				// to super below.
				stopSelf();
			}
		}

		// super queues the intent for onHandleIntent on the worker thread and returns the
		// IntentService start mode.
		return super.onStartCommand(intent, flags, startId);
	}

	//-----------------------------------------------------------------------------------------------
	// sendPlaylistLoadedBroadcast
	//-----------------------------------------------------------------------------------------------
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before sending, so a receiver that calls getCurrentPlaylist gets the playlist just
		// loaded.
		currentPlaylist = playlist;

		intent.putExtra(FILENAME_EXTRA, filename);

		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

		localBroadcastManager.sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------------------------
	// sendPlaylistNotLoadedBroadcast
	//-----------------------------------------------------------------------------------------------
	private void sendPlaylistNotLoadedBroadcast(String filename)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status extra lets receivers tell why nothing was loaded.
		intent.putExtra(STATUS_EXTRA, status.name());

		intent.putExtra(FILENAME_EXTRA, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	//-----------------------------------------------------------------------------------------------
	// sendPlaylistExpandedBroadcast
	//-----------------------------------------------------------------------------------------------
	private void sendPlaylistExpandedBroadcast(Playlist playlist)
	{
		final Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The expanded playlist replaces its base as the current playlist before receivers are
		// told.
		currentPlaylist = playlist;

		intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

		localBroadcastManager.sendBroadcast(intent);
	}
}
