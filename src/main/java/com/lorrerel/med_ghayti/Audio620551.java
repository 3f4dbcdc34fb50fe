/*
 * Shows a playlist of audio tracks above a bar of playback controls, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks. The
 * playlist is either built straight from resource arrays or, when those arrays are expandable,
 * loaded or expanded by Audio620551_PlaylistManager, whose results arrive as local broadcasts.
 * Player state changes arrive the same way and update the seek bar, title and play/pause buttons.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters them, so the receivers and bindings exist only between those two calls. Shuffle
 * and repeat modes are stored in a private preference file and pushed to both the local playlist
 * and the service's copy, and a per-row context menu can fetch track info into a dialog, share a
 * track, or set it as ringtone, notification or alarm sound once the needed permissions are
 * granted.
 */
package com.lorrerel.med_ghayti;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity that is its own click listener for the control buttons and its own item and
 * context-menu listener for the PlaylistAdapter, so row taps and row menus all come back to
 * onItemClick, onCreateTrackContextMenu and onContextItemSelected. Much of its state is plain
 * fields read both on the UI thread and by CacheSyncTask's worker thread.
 */
public class Audio620551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackContextListener
{
	private static boolean enabled = true;

	/* Fields */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Last toolbar background reported by onToolbarSwatchReady, also painted onto the controls
	 * bar; a report of -1 leaves it unchanged.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle. It survives recreation through the instance state, and it
	 * is compared with the no_track string to decide whether a stopped player should blank the
	 * title.
	 */
	private String statusText;

	/**
	 * Player service taken from the binder in onServiceConnected. It stays null until the first
	 * connection and is set back to null in onDestroy, so nearly every use is guarded by a null
	 * check.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between connection and disconnection of the cache service.
	 */
	private boolean cacheBound;
	/**
	 * Cache service taken from the binder. CacheSyncTask reads it from its worker thread, and
	 * context-menu actions fall back to starting the service with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	/**
	 * Obtained in onCreate; every receiver registered in onStart goes through it and is removed
	 * through it in onStop, so these broadcasts stay inside the app's process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/* Audio cache */
	private CacheSyncTask cacheTask;

	/**
	 * Inflated when dialog 2 is created and filled each time onPrepareDialog runs for it;
	 * onSaveInstanceState reads its scroll view to keep the scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by fillTrackInfo and written to and read back from the
	 * instance state, so the info dialog can show the same text after the activity is recreated.
	 * trackInfoScrollY is the vertical scroll of that dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched. onPrepareDialog for dialog 3 starts the fetch from it,
	 * showTrackInfo and a cancelled progress dialog clear it, and it is saved as a parcelable so a
	 * fetch interrupted by recreation starts again.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Running info lookup; cancelled by onDestroy and by cancelling the progress dialog.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose info lookup gave TrackInfo.empty(). It is volatile so a
	 * write from the lookup callback is seen by other threads; isNewErrorHtml compares against it
	 * to skip repeating a lookup that just failed.
	 */
	volatile String lastBadHtml;

	/**
	 * Whether the resource arrays describe a playlist that Audio620551_PlaylistManager must
	 * expand. It selects the load or expand path in onCreate and onRestart, and decides whether
	 * onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once the playlist and the service are both ready;
	 * onServiceConnected and refreshList clear it after use, and autoPlayTrack takes priority over
	 * it.
	 */
	private boolean pendingRefresh;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item of the options menu, or null when the menu is not built yet or the refresh item
	 * was removed; showRefreshAction swaps a progress view into it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show refresh progress made before the menu item existed, so
	 * onCreateOptionsMenu can apply it later; it is also kept across recreation.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction; // Whether the refresh action is shown in the options menu
	/**
	 * True while the track info dialog is meant to be on screen; cleared by its OK button and by
	 * cancelling it, and saved in the instance state.
	 */
	boolean showingTrackInfo;

	/**
	 * Playlist shown in the list. It can be replaced by the service's copy on connection, or by
	 * the playlist manager's copy when a load or expansion finishes, and the adapter is then
	 * pointed at the new object.
	 */
	private Playlist playlist;
	private ActionHolder cacheSession;

	/**
	 * Control views are looked up lazily and cached; onStop drops seekBar and trackTitleView so
	 * the next lookup finds the views again.
	 */
	private SeekBar            seekBar;
	private TextView           currentTimeView;
	private TextView           totalTimeView;
	private TextView           trackTitleView;
	private ImageButton        playButton;
	private ImageButton        pauseButton;

	/**
	 * Starts at -1 as an unset marker; onCreate fills it from AppNameHelper.getAppNameResId, and
	 * the share fallbacks pass it to AppNameHelper.getAppName.
	 */
	int accentColor = -1;
	/**
	 * Sound request waiting on a permission. The type is 1 for ringtone, 2 for notification sound
	 * and 3 for alarm, as used by the context menu groups, and pendingTrackIndex is the playlist
	 * row. Both are -1 when nothing is pending and are reset once a request finishes or is
	 * declined.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerStreamType = PlayerType.STREAM;
	/**
	 * One Toast is reused, so quick successive mode changes replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;
	/**
	 * Tints for the controls: primaryColor for active controls and text, secondaryColor for the
	 * inactive shuffle and repeat indicators. applyTheme replaces both from the toolbar theme or
	 * from a reported text color.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives. onStart skips binding while either is true and onStop unbinds when either is true,
	 * which keeps the player binding to one per start.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Feature switches deciding which context menu entries and whether the toolbar share action
	 * appear; onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareButtonEnabled = true;

	/**
	 * Visibility that the next blink tick applies to the current time text; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created when the activity object is built on the main thread, so runnables posted to it run
	 * on the UI thread; showTrackInfo and dialog 3 use it to touch dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation recorded in onCreate, or -1 when no display is found.
	 */
	private int displayRotation = -1;
	/**
	 * Row to start playing, taken from the launching intent's AutoPlayTrack extra, -1 for none. It
	 * is used once, when both the playlist and the player are available, and then set back to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when the player binding is established. The UI is refreshed first, then the
		// service's playlist and ours are reconciled, and only after that is any requested track
		// started, so play commands go to a service that already holds this screen's list.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service; if that reference yields null,
			// audioService stays null and the guarded steps below are skipped, although the
			// binding is still marked as bound.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			// A paused player that holds this playlist is shown by a blinking current-time text.
			if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// Hand our playlist to the service, or adopt the service's copy when it is the same playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is not overwritten here. If it matches ours, the
				// service's object is adopted so the list rows and the player share one instance;
				// if it holds a different playlist it is left alone. An empty or missing service
				// playlist takes ours.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (pAdapter != null) {
							pAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// A track requested by the launching intent wins over a pending refresh; both are
				// cleared so they run only once even if the service reconnects.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				}
				else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The indicators are refreshed last because getShuffleMode and getRepeatMode can fall
			// back to the service once it is known.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// On connection the cache service is pointed at its shared cache file, this screen's
			// own cache file is preloaded, and a CacheSyncTask reconciles the cache with the
			// playlist. If the playlist is still null the task returns without changes, and
			// PLAYLIST_LOADED starts another sync later.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			audioCacheService.changeCurrentFile("audio_cache.dat");
			audioCacheService.preload("Audio620551_cache.dat");
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio620551.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Runnable stepped by BlinkController while playback is paused: each run flips the current
	 * time text between visible and invisible. It does nothing until currentTimeView has been
	 * looked up.
	 */
	private BlinkController progressBlinker = new BlinkController(new Runnable() {
		@Override
		public void run()
		{
			if (currentTimeView != null) {
				boolean visible = blinkVisible;
				currentTimeView.setVisibility((visible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !visible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the player once a second to move the seek bar and the time text. It
			// reschedules itself only while the service reports playing, so a pause or stop ends
			// the polling until refreshPlaybackUi starts it again. A position of -1 from the
			// service is shown as 0:00.
			if (audioService != null && seekBar != null) {
				int position = audioService.getCurrentPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/*
	 * INNER CLASSES
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Receives the player service's local broadcasts. Every broadcast is ignored unless the
		 * service currently holds this screen's playlist, so a player busy with another list does
		 * not change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
				intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or names no PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing: the new track's title is shown and the pause button appears at
					// once, with the progress reset to zero.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					// Stopped: the controls are reset, and the title is blanked unless it already
					// shows the no_track placeholder, so the placeholder survives a stop.
					case Stopped: {
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					// Playing: a full refresh sets the seek bar maximum and restarts the
					// one-second progress polling.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					// Paused: the play button is shown and the time text starts blinking.
					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					default:
						break;
				}

				// The list is redrawn after any state change so rows are bound again against the
				// new player state.
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
				// Seek jumps reported by the service move the bar and the time text directly.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder. A non-empty text is blanked when
				// the player is stopped and the title is not already the placeholder, matching the
				// Stopped case above.
				String text = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if (!"com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)
					&& "com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED is registered but takes no branch here; only ERROR shows its
				// message, in the title line, and a missing message leaves the title alone.
				String message = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results of the ringtone service are not reported to the user
			String action = intent.getAction();
			if (!"com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the results of requests sent to Audio620551_PlaylistManager by
	 * loadPlaylistWithMaxAge, expandPlaylist and savePlaylist, and installs the finished playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before playlist is replaced: true when the service exists and holds
				// either no playlist or one matching the old list. For example a service still
				// holding this list gives true, a service holding another list gives false, and no
				// service gives false, so a foreign playlist in the player is not overwritten.
				boolean useServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)));
				// The modes are read before the swap, so the user's choice, taken from preferences
				// first, is carried onto the loaded list rather than whatever the saved file held.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager keeps the finished playlist in a static slot; null leaves the
				// current list and the UI unchanged.
				Playlist currentPlaylist = Audio620551_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Service position and state are carried over, the list and indicators are
					// redrawn, and the result is saved back through the manager.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					// The cache service may have connected before the list came, so the sync runs here too.
					if (audioCacheService != null) {
						if (cacheTask != null) {
							cacheTask.cancel(true);
						}

						cacheTask = new CacheSyncTask();
						cacheTask.activity = Audio620551.this;
						cacheTask.execute();
					}
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// The controls are refreshed last so they reflect the service after it has
					// been given the loaded list.
					refreshPlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved copy was usable, so the playlist is built by expanding the resource
				// arrays instead.
				expandPlaylist();
			}
			else if ("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same installation as PLAYLIST_LOADED, but without a save (the expand request
				// already carries SAVE_AFTER_EXPANDING), without restarting the cache sync and
				// without a controls refresh; the refresh progress is hidden even when no playlist
				// came back.
				boolean useServicePlaylist = !(audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist currentPlaylist = Audio620551_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					playlist = currentPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (useServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if (!"com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.ERROR".equals(action)) {
				// PLAYLIST_SAVED takes no branch; only ERROR is acted on. The STATUS extra must
				// name a PlaylistStatus constant or valueOf throws, and only ERROR_EXPANDING has
				// an effect: the refresh progress is hidden.
				String statusString = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Worker pass that, for each item of the playlist, reconciles its cache record with the files
	 * on disk and with the player. It returns true when anything was changed so onPostExecute can
	 * redraw the list. It reads the activity's fields directly from the worker thread rather than
	 * taking copies at start.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Audio620551 activity;

		@Override
		protected Boolean doInBackground(Void... nothings)
		{
			boolean cacheChanged = false;
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// When storage is unavailable every file check counts as missing, so for example a
				// track flagged cached gets its flag cleared and a DOWNLOADED track drops back to
				// NONE.
				boolean checkFiles = NetworkState.isStorageAvailable();
				boolean canDownload = NetworkState.canDownload();

				AudioService service = activity.audioService;
				if (service != null) {
					boolean serviceMatchesMyPlaylist = currentPlaylist.matches(service.getPlaylist());
					// Tracks are compared with the player's current item only when the player
					// holds this playlist; otherwise AudioItem.empty() is compared instead.
					AudioItem currentItem = (serviceMatchesMyPlaylist) ? service.getCurrentItem() : AudioItem.empty();
					final int count = currentPlaylist.size();
					// The loop stops early when the task is cancelled, for example by onStop or by
					// a newer sync after a playlist load.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;
							boolean trackIsCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

								// A cached flag without its file is cleared. A DOWNLOADED record
								// with its file is flagged cached, and without it is reset to
								// NONE; both cases count as a change.
								if (cacheItem.cached) {
									boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
									if (!fileExists) {
										// Flagged as cached but the file is gone: clear the flag.
										activity.audioCacheService.setItemFlag(uri, false);
										cacheChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									cacheChanged = true;
								}

								CacheItem.CacheState status = cacheItem.state;
								// QUEUED records start downloading only when a download is allowed
								// and the track is remote and not a live stream. Otherwise a
								// record still marked PLAYING or STREAMING for a track the player
								// is not on is set to STOPPED.
								if (canDownload && status == CacheItem.CacheState.QUEUED) {
									final boolean downloadable = audioItem.isRemote() && !audioItem.type.isLiveStream();
									if (downloadable) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								}
								else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!serviceMatchesMyPlaylist || !trackIsCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									cacheChanged = true;
								}
							}

							// Mirror the player's state on the current track.
							if (serviceMatchesMyPlaylist && trackIsCurrent) {
								AudioCacheService cacher;
								CacheItem.CacheState newStatus;
								// The current track's record mirrors the player: STREAMING or
								// PLAYING while playing, PAUSED while paused. Any other player
								// state leaves the record as it is and does not count as a change.
								if (service.isPlaying()) {
									if (service.isStreaming()) {
										cacher = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									}
									else {
										cacher = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								}
								else {
									if (!service.isPaused()) {
										continue;
									}
									cacher = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								cacher.setItemStatus(uri, newStatus);
								cacheChanged = true;
							}
						}
					}
				}
				else {
					// Without the player service only the cache files are checked.
					final int count = currentPlaylist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = currentPlaylist.getItem(i);
						if (audioItem != null) {
							final String uri = audioItem.uri;

							// Without the player only disk checks run. A cached record whose file
							// is present, or an uncached record not in DOWNLOADED state, is
							// skipped without counting a change; the rest are corrected as in the
							// branch above and counted.
							if (activity.audioCacheService.containsItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = checkFiles && activity.cacheFileExists(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService cacher = activity.audioCacheService;
			}
			return cacheChanged;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean cacheChanged) {
			// Runs on the UI thread; the list is redrawn only when the sync changed something and
			// was not cancelled.
			if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
				RecyclerView.Adapter listAdapter = activity.recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * False for a null or empty name or when the cache service is gone; otherwise the service maps
	 * the name to a path and the file's presence is checked.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCachedPath(fileName)).exists();
	}

	/**
	 * The repeat mode is applied to the player, the local playlist and the indicator, then stored
	 * under REPEAT_MODE so getRepeatMode returns it later; commit writes synchronously. A null or
	 * empty toast text shows nothing, which is how menu selections stay silent while button taps
	 * announce the mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Icon and tint follow the mode: OFF uses the plain repeat icon in secondaryColor, ONE_TRACK
	 * the repeat-one icon in primaryColor, ALL_TRACKS the plain icon in primaryColor. The filter
	 * set after the switch replaces any set inside it, and the default branch tints and returns on
	 * its own.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode)
			{
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the shuffle mode on the local playlist and on the player's playlist, shuffling where
	 * needed, then updates the indicator and stores the mode under PLAYLIST_MODE. Switching to
	 * SEQUENTIAL only records the mode on both lists; no order is restored here.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist player_playlist = null;
		if (audioService != null) {
			player_playlist = audioService.getPlaylist();
		}
		if (player_playlist != null) {
			player_playlist.shuffleMode = mode;
			// The service's playlist is only shuffled when it does not share our order.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !player_playlist.hasSameOrder(playlist) : true)) {
				player_playlist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * SEQUENTIAL resets the icon and dims it with secondaryColor; SHUFFLE keeps the current icon
	 * and tints it primaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Both indicators are redrawn from getShuffleMode and getRepeatMode, so they show the stored
	 * preference when one exists.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Builds the event name from the lower-cased type, giving audio_event.
	 */
	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * True whenever the service holds a playlist matching ours, whether it is playing, paused or
	 * stopped; the receivers and controls use it to ignore a player busy with another list.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/*
	 * MAIN METHODS
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup order: the controls are inflated and wired, the list and its layout manager are
		// created, saved state is restored, and then the playlist is obtained. The playlist either
		// comes from the manager service, whose answer arrives later through
		// PlaylistManagerReceiver, or is built from the resource arrays right away.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio620551_activity_title);

		// The controls layout is inflated into the stub; a failed inflation hides the stub.
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			musicControls.setInflatedId(View.NO_ID);
			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached; each one found sends its clicks to onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = AppNameHelper.getAppNameResId(this);
		}

		// A local flag is used beside the field: the field restores the saved dialog state, while
		// the local one is also true when an info lookup was pending. The maximum playlist age
		// below tests both.
		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;

			// These keys must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingAudioItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingAudioItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			showingTrackInfo = false;
		}

		// AutoPlayTrack names a row to play once the player connects; -1 when absent.
		Intent i = getIntent();
		if (i != null) {
			autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
			i.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

		// While the manager is already loading, nothing new is requested: the flags are only
		// recomputed on a fresh start, and the progress action is shown if it is expanding, with
		// the result arriving through PlaylistManagerReceiver.
		if (!Audio620551_PlaylistManager.isLoading(this)) {
			playlistExpandable =
					Playlist.isExpandable(this, R.array.Audio620551_track_types,
							R.array.Audio620551_track_files);
			if (playlistExpandable) {
				// Load from saved or expand; while track info is shown any saved copy is accepted
				needRefreshAction = true;
				// 86400000 ms is one day, 24 × 60 × 60 × 1000; a restored track info state passes
				// 0 instead.
				loadPlaylistWithMaxAge(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// Same id as in expandPlaylist, so both paths produce a playlist with the same id.
				builder.id = "Audio620551/playlist_5";
				Playlist.PlaylistBuilder loaded = builder.fromResources(this, R.array.Audio620551_track_files,
						R.array.Audio620551_track_titles, R.array.Audio620551_track_descriptions,
						R.array.Audio620551_track_types);
				loaded.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.ownerClassName = getClass().getName();
				playlist = loaded.build();
				refreshList();
			}
		}
		else {
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio620551_track_types,
						R.array.Audio620551_track_files);
			}

			if (Audio620551_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyTheme take colors from the toolbar theme until onToolbarSwatchReady
		// supplies a text color.
		applyTheme(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio620551_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * The share item is pinned to the toolbar when sharing is enabled and removed otherwise. The
	 * refresh item is kept only when needRefreshAction is set, and a progress request made before
	 * the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareButtonEnabled) {
			final MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	/**
	 * Runs each time the menu opens, so the checked shuffle and repeat entries follow the current
	 * modes. Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on, and any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Shows the progress view in the refresh item when it exists; otherwise the request is
	 * remembered in startProgressWhenReady. For example an expansion started in onCreate, before
	 * the menu is built, becomes a spinner once onCreateOptionsMenu runs.
	 */
	private void showRefreshAction() {
		boolean startLater;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startLater = false;
		}
		else {
			startLater = true;
		}
		startProgressWhenReady = startLater;
	}

	/**
	 * Clears the progress view and any deferred request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// The running info lookup is cancelled and the pending item dropped before the service
		// reference is cleared.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/*
	 * UI things
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button is shown only when playing is requested and the service holds this
		// playlist; otherwise the play button is shown. Each found button gets the opposite
		// visibility of the other.
		playing = (playing && isCurrentPlaylistPlaying());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True for a non-null URI that differs from the last one whose live stream lookup failed; null
	 * gives false.
	 */
	private boolean isNewErrorHtml(String errorHtml) {
		return ((errorHtml != null) && (!errorHtml.equals(lastBadHtml)));
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; a stored name that is not a RepeatMode constant makes
	 * valueOf throw. Null is returned only when no preferences object is available.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; a stored name that is not a ShuffleMode
	 * constant makes valueOf throw, and null comes back only without a preferences object.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		SharedPreferences prefs = getPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Private preference file holding REPEAT_MODE and PLAYLIST_MODE; the list position and player
	 * state go to getPreferences instead.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored preference wins; the playlist's mode, then the service's, then SEQUENTIAL are
	 * used only when no preferences object is available.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as getShuffleMode, ending at OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * A theColor of -1 means take the primary color from the toolbar theme, keeping the current
	 * value if that theme attribute is absent; any other value is used directly. secondaryColor
	 * starts equal to primaryColor and is derived from it when the theme is present. Transport
	 * buttons and time texts get primary, the shuffle and repeat indicators secondary.
	 */
	private void applyTheme(int theColor)
	{
		if (theColor == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}
		else {
			primaryColor = theColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
		}

		ImageView playIndicator = (ImageView)findViewById(R.id.play);
		if (playIndicator != null) {
			playIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
		if (pauseIndicator != null) {
			pauseIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView trackCurrent = (TextView)findViewById(R.id.time_current);
		if (trackCurrent != null) {
			trackCurrent.setTextColor(primaryColor);
		}

		ImageView prevIndicator = (ImageView)findViewById(R.id.prev);
		if (prevIndicator != null) {
			prevIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextIndicator = (ImageView)findViewById(R.id.next);
		if (nextIndicator != null) {
			nextIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTotal = (TextView)findViewById(R.id.time_total);
		if (trackTotal != null) {
			trackTotal.setTextColor(primaryColor);
		}
	}

	/**
	 * A background of -1 leaves the toolbar color and the controls bar unchanged; the text color
	 * goes to applyTheme, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(textColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Fills the dialog fields for audioItem. Real stream info, meaning anything other than the
	 * TrackInfo.empty() instance compared by identity, adds the song title two line breaks under
	 * the item title and a block of statistics, one line each for status, current and unique
	 * listeners, peak, maximum and bitrate. Artist, album and year are set empty, so those
	 * sections stay hidden.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackInfo info) {
		String shoutcastStats;
		if (info != null && info != TrackInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = (info.getSongTitle().length() > 0) ?
					audioItem.title + lineSeparator + lineSeparator + info.getSongTitle()
					: audioItem.title;

			shoutcastStats =
					getString((info.status != 0) ?
						R.string.metadata_status_online :
						R.string.metadata_status_offline
					) + lineSeparator +
					getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + lineSeparator +
					getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
					getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
					getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			shoutcastStats = "";
		}

		trackInfoShoutcast = shoutcastStats;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Called from a lookup listener or a posted failure. The pending fields are cleared at once;
	 * the dialog work is posted to the handler so the progress dialog is removed and the info
	 * dialog shown on the UI thread, starting at scroll offset 0. removeDialog makes dialog 3 be
	 * built afresh next time.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio620551.this.removeDialog(3);
					fillTrackInfo(audioItem, info);
					trackInfoScrollY = 0;

					Audio620551.this.showingTrackInfo = true;
					Audio620551.this.showDialog(2);

					Audio620551.this.isNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Asks the manager service to read the saved playlist file with the given maximum age; its
	 * broadcasts are handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAgeInMillis) {
		Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.action.LOAD", null,
				this, Audio620551_PlaylistManager.class);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620551_playlist.json");
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * The manager is first given a playlist built from a bare builder carrying the id, modes and
	 * owner class, then asked to expand the resource arrays and save the result to the same file
	 * the load reads. The progress action stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status arrives.
	 */
	private void expandPlaylist() {
		Intent pIntent = new Intent("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio620551_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio620551/playlist_5";
		builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio620551_PlaylistManager.setCurrentPlaylist(builder.build());

		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620551_track_files);
		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620551_track_titles);
		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620551_track_descriptions);
		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620551_track_types);
		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620551_playlist.json");
		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(pIntent);

		showRefreshAction();
	}

	/**
	 * Blinking marks the paused state.
	 */
	private void startBlinking()
	{
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	/**
	 * Stops the blink and makes the time text visible again so it is not left hidden mid-blink;
	 * nothing happens before the time view has been looked up.
	 */
	private void stopBlinking()
	{
		if (progressBlinker == null || currentTimeView == null) {
			return;
		}
		progressBlinker.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks the seek bar up again if onStop dropped it.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Creates the adapter on first use, or points the existing one at the current playlist, then
	 * restores the saved scroll row. A track requested at launch is played only when the player is
	 * stopped, or paused on another playlist; with the player already playing another list the
	 * request is dropped, since autoPlayTrack is cleared either way.
	 */
	private void refreshList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620551));
		}
		else {
			PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (pAdapter != null) {
				pAdapter.setPlaylist(playlist);
			}
		}
		restoreListIndex();

		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
		else if (pendingRefresh) {
			boolean samePlaylist = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
				playTrackAt(0);
			}
		}
		else {
			return;
		}
		pendingRefresh = false;
	}

	// Copies the service's position and state into the freshly loaded playlist and hands it to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing is done without both a service and a new playlist.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service does not hold the activity's current playlist object, a service
				// list that does not match the new one leaves the service untouched through the
				// early return, and a matching one passes its position on.
				if (!servicePlaylist.isSameInstance((Object)playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					// The service's index is kept if it points at the item being played. Otherwise
					// the item is searched in the new list, first as an item, then by URI; for
					// example if the service is at index -1 but playing a track that is third in
					// the new list, the index becomes 2. An index not valid in the new list is not
					// applied.
					int trackNum = servicePlaylist.getCurrentIndex();
					if (trackNum == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackNum), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackNum = newPlaylist.indexOf(audioItem);
							if (trackNum == -1) {
								trackNum = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackNum = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackNum)) {
						newPlaylist.setCurrentIndex(trackNum);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			// The new playlist goes to the service even when the service had none, with the start
			// position reset.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info is
	 * fetched. The framework keeps a created dialog per id until removeDialog, which is why dialog
	 * 3 is removed after each lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id) {
			case 2: {
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields and scroll view.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								Audio620551.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								Audio620551.this.showingTrackInfo = false;
							}
						}).create();

				break;
			}

			case 3: {
				ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface progressDialog)
					{
						// Cancelling the progress dialog cancels the lookup and removes the
						// dialog, so a later request builds a fresh one.
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							Audio620551.this.removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 is filled from the trackInfo fields; each section's heading, line and text are
		// hidden when its text is empty.
		if (id == 2) {
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			// An empty title shows the track_has_no_title string.
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ?
						getString(R.string.track_has_no_title)
						: trackInfoTitle);

			}
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView field = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (field != null) {
					field.setVisibility(View.GONE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (field != null) {
					field.setText(trackInfoArtist);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.album_heading);
			line = trackInfoView.findViewById(R.id.album_line);
			field = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (field != null) {
					field.setVisibility(View.GONE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (field != null) {
					field.setText(trackInfoAlbum);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.year_heading);
			line = trackInfoView.findViewById(R.id.year_line);
			field = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear == null || trackInfoYear.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (field != null) {
					field.setVisibility(View.GONE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (field != null) {
					field.setText(trackInfoYear);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.shoutcast_heading);
			line = trackInfoView.findViewById(R.id.shoutcast_line);
			field = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (field != null) {
					field.setVisibility(View.GONE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (field != null) {
					field.setText(trackInfoShoutcast);
					field.setVisibility(View.VISIBLE);
				}
			}

			heading = trackInfoView.findViewById(R.id.description_heading);
			line = trackInfoView.findViewById(R.id.description_line);
			field = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
				if (heading != null) {
					heading.setVisibility(View.GONE);
				}
				if (line != null) {
					line.setVisibility(View.GONE);
				}
				if (field != null) {
					field.setVisibility(View.GONE);
				}
			}
			else {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (field != null) {
					field.setText(trackInfoDescription);
					field.setVisibility(View.VISIBLE);

					// The saved scroll offset is applied after layout by posting to the scroll
					// view; this happens only when the description section is shown.
					final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scroller != null) {
						scroller.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (id == 3) {
			// Preparing dialog 3 starts the lookup for pendingAudioItem, so it also restarts after
			// recreation when the item was restored from saved state.
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				// Live streams: a URI that failed last time is not looked up again and gets empty
				// info at once. Otherwise a StreamInfoTask runs, and an empty result records the
				// URI, so a second request for the same failing stream skips the lookup.
				if (audioItem.type.isLiveStream()) {
					if (isNewErrorHtml(audioItem.uri)) {
						pendingAudioItem = audioItem;
						StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo info)
							{
								if (info == TrackInfo.empty()) {
									lastBadHtml = audioItem.uri;
								}
								showTrackInfo(audioItem, info);
							}
						});
						pendingTask = task;
						task.execute(new String[] { audioItem.uri });
						return;
					}
					showTrackInfo(audioItem, TrackInfo.empty());
					return;
				}

				pendingAudioItem = audioItem;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						showTrackInfo(audioItem, info);
					}
				};
				// Assets are opened through the asset manager, prefixed by the playlist folder
				// when it has one; for example folder music and URI a.mp3 give music/a.mp3. A
				// failure to open clears the pending state and posts empty info so the progress
				// dialog is replaced.
				if (audioItem.isAsset()) {
					AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
					pendingTask = task;
					try {
						String assetPath = audioItem.uri;
						String folder = (playlist != null) ? playlist.folder : null;
						String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException ex) {
						ex.printStackTrace();
						pendingTask = null;
						pendingAudioItem = null;
						if (handler != null) {
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo(audioItem, TrackInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Any other item is looked up remotely by its URI.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				pendingTask = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}

			// With no pending item, for example after the lookup was cancelled, the progress
			// dialog is removed again.
			if (handler != null) {
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio620551.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning from the background refreshes an expandable playlist: a manager status of
		// EXPANDED triggers a new expansion, SAVED a load with a one-day maximum age, and any
		// other status does nothing.
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio620551_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylistWithMaxAge(86400000L);
			}
		}
	}

	@Override
	public void onPause()
	{
		// The list position is saved on each pause so refreshList can scroll back to it.
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	private void saveListState()
	{
		// Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
		// player state and current index, in the activity's own preferences.
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == RecyclerView.NO_POSITION) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Scrolls back to the row saved by saveListState, or to row 0.
	 */
	private void restoreListIndex() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker whether the parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last recorded value is kept. Keys match the reads in onCreate.
		super.onSaveInstanceState(outState);

		if (pendingAudioItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View outerScroller = trackInfoView.findViewById(R.id.scrollview);
			if (outerScroller != null) {
				trackInfoScrollY = outerScroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onClick(View clickedView)
	{
		// Play hands this playlist to the service and asks it to play the current row. Previous
		// and next go through the service only while it holds this playlist; otherwise they move
		// the local selection and redraw the list, or show an error without a playlist. Shuffle
		// toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
		// naming the new mode.
		if (clickedView == null) {
			return;
		}

		int id = clickedView.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the play request names row 0.
				int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true for handled items and otherwise lets the base class try; the shuffle
		// entries return false after acting, so the base class sees them as well.
		int id = item.getItemId();
		boolean handled;
		switch (id) {
			// This item only reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share: {
				String message = "";
				// Share text comes from what is playing when the player is prepared: the
				// listening_to text with the now playing title, unless it is empty or the
				// placeholder, plus the item's URI when it can be shared. Without a prepared
				// player the selected row is described, and if both give nothing the app name is
				// used.
				if (audioService != null && audioService.isPrepared()) {
					// Now playing
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem playing = audioService.getCurrentItem();
					if (playing != null && playing.hasShareableUri()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += playing.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Now selected
					message = describeTrack(playlist.getCurrentItem());
				}

				if (message.length() == 0) {
					// Fallback "listening to X"
					message = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	private void setTrackTitle(String theTitle)
	{
		// statusText is updated even when the view is not found, so the text is saved and
		// reapplied after recreation.
		statusText = theTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(theTitle);
		}
	}

	private void setTotalTimeText(String totalText)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalText);
		}
	}

	private void setCurrentTimeText(String currentText)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentText);
		}
	}

	/*
	 * Broadcast receivers
	 */
	@Override
	public void onStart()
	{
		// The player is bound with its START action and BIND_AUTO_CREATE, which creates the
		// service if needed, and the binding flags prevent a second bind while one is pending. The
		// cache service is bound on every start and unbound on every stop. Receivers are created
		// only when null, and onStop nulls them, so each start registers one set.
		super.onStart();
		playerStreamType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
			audioServiceFilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
			}
		}

		if (cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addCategory("android.intent.category.DEFAULT");
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheFilter);
		}

		refreshPlaybackUi();
	}

	/**
	 * Re-reads the seek bar and updates every control from the service. When the service holds
	 * this playlist and is prepared, the maximum, position, total time and title are set and
	 * polling starts if playing; when it holds this playlist but is not prepared, the bar is
	 * enabled at zero. Otherwise the controls show idle placeholders and the list is redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the view was dropped, the
					// title is unset, or it is the placeholder; playTrackAt drops the view to
					// force this.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					String currentTime;
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);

					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Only user drags seek the player, and only while it holds this playlist, so
				// progress set by the poller does not feed back into seekTo.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager saves the playlist held in its static slot, so this list is placed there first.
	 */
	private void savePlaylist() {
		Intent pIntent = new Intent("com.lorrerel.med_ghayti.Audio620551.PlaylistManager.action.SAVE", null,
				this, Audio620551_PlaylistManager.class);
		pIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620551_playlist.json");
		Audio620551_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pIntent);
	}

	@Override
	public void onStop()
	{
		// The playlist is saved only when it is expandable and the manager is not already saving.
		// The sync is cancelled, bindings and receivers are released, and the cached seek bar and
		// title views are dropped so they are looked up again after the next start.
		super.onStop();
		if (playlistExpandable && (!Audio620551_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		unbindService(cacheServiceConnection);
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/*
	 * PLAYBACK
	 */
	private void playTrackAt(int trackIndex)
	{
		// Selects the row, then plays it only if the adapter returns an item and the service is
		// known: the playlist is handed to the service and a play command with the row index is
		// sent. If the binding is not established, the same intent is used to bind and the UI
		// refresh waits for onServiceConnected.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter pAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (pAdapter != null) ? (AudioItem)pAdapter.getItem(trackIndex) : null;

		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes refreshPlaybackUi take the new title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 no write-settings grant is needed, so true is returned.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Remembers the request, explains why the write-settings grant is needed and, on OK, opens the
	 * system screen for this package with request code 50 so onActivityResult can resume the
	 * request. Cancel, any other button, or dismissing the dialog clears the pending request.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		permissionRequestCode = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
						startActivityForResult(settingsIntent, 50);
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Back from the settings screen: if the grant now holds and a request is pending, the
		// storage permission step follows; if not, the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
					requestPermissionAndSet(permissionRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; otherwise the phone type decides.
	 */
	private boolean hasTelephony() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * Storage, a valid row, live streams and, for ringtones, telephony are checked in that order,
	 * each failure ending with a toast; then SetRingtoneService is started with the item, the
	 * playlist folder and the sound type.
	 */
	private void setTrackAsSound(int trackIndex, int type)
	{
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist != null) {
			final AudioItem audioItem;
			if (playlist.isValidIndex(trackIndex)) {
				audioItem = playlist.getItem(trackIndex);
			}
			else {
				audioItem = null;
			}

			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					return;
				}
				else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Request types 1, 2 and 3 map to ringtone, notification and alarm, and double as the
	 * permission request code so onRequestPermissionsResult can map back. Without the storage
	 * permission the request stays pending while a rationale dialog or the system prompt is shown.
	 * With it the sound is set at once and the pending fields are cleared.
	 */
	private void requestPermissionAndSet(int requestType, int trackIndex)
	{
		permissionRequestCode = requestType;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show the rationale before asking again
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio620551.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}

		switch (requestType) {
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code is the sound type from requestPermissionAndSet and the row comes from
		// pendingTrackIndex. A denied or empty result sets nothing, and the pending fields are
		// cleared in every case.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * PlaylistAdapter.ItemClickListener
	 */
	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored; any other tapped row starts playing.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Group ids carry the action and item ids the row: 6 track info, 1 ringtone (only with
		// telephony), 2 notification sound, 3 alarm, 4 share. For example the alarm entry on row 4
		// is added with group 3 and id 4, and onContextItemSelected reads both back.
		if (playlist == null) {
			return;
		}
		else if (!playlist.isValidIndex(position)) {
			return;
		}

		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position, with -1 handed to the base class. Groups 1 to 3 go
		// through the write-settings and storage permission steps; the other known groups act on
		// the row directly, and unknown groups go to the base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem audioItem;
		boolean doAnalytics = false;
		switch (groupId) {
			case 1: // set as ringtone
			case 2: // set as notification sound
			case 3: { // set as alarm sound
				if (groupId == 1 && !ringtoneEnabled) {
					break;
				} else if (groupId == 2 && !notificationEnabled) {
					break;
				} else if (groupId == 3 && !alarmEnabled) {
					break;
				}

				if (canWriteSettings()) {
					requestPermissionAndSet(groupId, position);
				}
				else {
					requestWriteSettingsPermission(groupId, position);
				}
				break;
			}

			case 4: // share
			{
				if (!shareEnabled) {
					break;
				}

				Intent share = null;
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						String message = describeTrack(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
						}

						share = new Intent(Intent.ACTION_SEND);
						share.setType("text/plain");
						share.putExtra(Intent.EXTRA_TEXT, message);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (share != null) {
					startActivity(share);
				}
				break;
			}

			// pendingAudioItem is set before showDialog(3) because onPrepareDialog starts the
			// lookup from it.
			case 6: { // Track info
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						pendingAudioItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}

			// Autoplay
			case 11: {
				// Autoplay for a remote non-live track: a pending intent that will play the row,
				// carrying the playlist id, manager prefix, title and a pending load intent for
				// the saved playlist, is handed over with the download, to the bound cache service
				// or through a DOWNLOAD intent. Each pending intent gets its own request code from
				// IdGenerator.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						int requestCode = IdGenerator.next();
						Playlist player_playlist = playlist;
						String audioTitle = audioItem.title;

						Intent service = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this, AudioService.class);
						service.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", position);
						service.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
						if (player_playlist != null) {
							service.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", player_playlist.id);
						}
						service.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
								Audio620551_PlaylistManager.getActionPrefix());
						if (audioTitle != null && !audioTitle.isEmpty()) {
							service.putExtra("com.lorrerel.med_ghayti.extra.TITLE", audioTitle);
						}

						Intent plvLoadIntent = Audio620551_PlaylistManager.createLoadIntent(this, "Audio620551_playlist.json");
						service.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, IdGenerator.next(), plvLoadIntent, 0));

						PendingIntent pIntent = PendingIntent.getService(this, requestCode, service, 0);
						if (pIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.queueDownload(audioItem.uri, false, true, pIntent);
							}
							else {
								Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
								intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", pIntent);
								startService(intent);
							}
							doAnalytics = true;
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			// Enqueue
			case 12: {
				// Enqueue downloads a remote non-live track without playing it, through the bound
				// service or a DOWNLOAD intent.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
							startService(intent);
						}
						else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			}

			// Dequeue
			case 13: {
				// Dequeue acts only while the cache service is bound.
				if (playlist != null && audioCacheService != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			// Play audio
			case 14:
			// Both play groups start the row as a tap does.
			case 15: {
				playTrackAt(position);
				doAnalytics = true;
				break;
			}

			// Pause audio
			case 16: {
				// Pause here, and stop below, apply only when the row is the current track of the
				// player's matching playlist.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// Stop audio
			case 17: {
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}

			// Rewind
			case 18: {
				// Rewind seeks to 0 when the row is the player's current track, and resets the
				// row's cached size to 0 when the cache service is bound; the list is redrawn when
				// either happened.
				if (audioService != null && playlist != null) {
					boolean notify = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						notify = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						notify = true;
					}
					if (notify) {
						RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null) {
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Delete audio
			case 19: {
				// Delete goes through the bound cache service or a DELETE intent.
				if (playlist != null) {
					audioItem = playlist.getItem(position);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else {
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}
		if (doAnalytics) {
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	/**
	 * Builds share text for an item. With a title, any album, artist and year follow in
	 * parentheses in that order, separated by commas, and a shareable URI is appended; for example
	 * title Song with album Live and artist Band gives Song (Live, Band). Without a title the URI
	 * alone is used.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;

				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";

					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}

				if (audioItem.hasShareableUri()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}

				description = title;
			}
			else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					description = audioItem.uri;
				}
			}
		}

		// A non-empty description is wrapped in the listening_to text; an empty one gives "".
		return (description.length() == 0) ? "" : getString(R.string.listening_to, description);
	}
}
