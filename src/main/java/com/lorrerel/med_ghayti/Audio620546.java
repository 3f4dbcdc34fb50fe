/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService while mirroring that
 * service's state in a seek bar, time labels and a title line. onStart binds the playback and
 * cache services and registers local broadcast receivers, and onStop undoes each of those, so the
 * two must stay paired. Playlist loads and expansions run in Audio620546_PlaylistManager and come
 * back as broadcasts, after which the new list is handed to the service through
 * syncServicePlaylist and a CacheSyncTask reconciles cache flags with files on disk. Repeat and
 * shuffle modes live in shared preferences and are read back on each query. Per-track context
 * actions set ringtones, share, download or cache tracks, or fetch track info through progress
 * dialog 3 and info dialog 2.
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
import android.content.res.AssetManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Also serves as the click listener for the transport buttons and as the adapter's listener for
 * row clicks and track context menus, so all of those arrive in the methods of this class.
 */
public class Audio620546 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener
{
	private static boolean enabled = true;
	/**
	 * Static, so one instance serves every copy of this activity; isParentReachable passes this
	 * activity and the "material" key to it.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Filled when the playback binding connects and cleared in onDestroy; the binding is
	 * asynchronous and starts only in onStart, so nearly every control path checks this for null
	 * before using it.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Filled by cacheConnection and null until the cache service connects; the download, cancel
	 * and delete actions fall back to starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started when the cache service connects and again on PLAYLIST_LOADED, which cancels the
	 * earlier one first; onStop cancels it so it does not run against a stopped activity.
	 */
	private Audio620546.CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
	 * onSaveInstanceState reads the scroll offset of its ScrollView.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's ScrollView, saved and restored across recreation and
	 * reset to 0 each time fresh info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold the text of dialog 2; showTrackInfo fills them,
	 * onSaveInstanceState stores them and onCreate restores them, so the dialog can be prepared
	 * again after a configuration change without a new lookup.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched while progress dialog 3 is up; set before showDialog(3)
	 * and cleared when the result arrives, on cancel, or when an asset cannot be opened. It is
	 * saved as a parcelable so a recreated activity still knows a lookup was under way.
	 */
	AudioItem pendingInfoItem;
	/**
	 * The running lookup, kept so the progress dialog's cancel listener and onDestroy can cancel
	 * it; showTrackInfo clears it when a result arrives.
	 */
	TrackInfoTask infoTask;
	/**
	 * Uri of the last live stream whose lookup returned the empty TrackInfo; isNewMetadata uses it
	 * to skip a repeat request for that same stream. It is volatile, so a write from another
	 * thread is visible to the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources can be expanded by the playlist manager; onCreate then loads a
	 * cached playlist instead of building one, onStop saves the list, and onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayFirst;
	/**
	 * Set when the activity retains state for a configuration change and cleared on each pause.
	 */
	private boolean configRetained;
	protected RecyclerView trackList;
	protected LinearLayoutManager listLayoutManager;
	/**
	 * Refresh entry of the options menu, or null when the menu has not been built or has no
	 * refresh item; the spinner methods swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made while refreshMenuItem was still null, so onCreateOptionsMenu
	 * can start the spinner once the item exists; saved across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Whether the refresh action stays in the options menu; it follows playlistExpandable and is
	 * saved across recreation.
	 */
	private boolean needsRefresh;
	/**
	 * True while dialog 2 is meant to be visible; onPrepareDialog fills the dialog only when this
	 * is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private ActionHolder playlistLoadTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Resource id of the app name used in share text when no track text exists; -1 until onCreate
	 * fills it.
	 */
	int sourceTypeId = -1;
	/**
	 * Action group (1, 2 or 3) waiting on a permission result, with -1 meaning none; kept in a
	 * field because the write-settings and storage-permission results arrive in separate
	 * callbacks.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this holds the playlist position of the track waiting on a permission
	 * result, as passed to runStorageAction; -1 means none.
	 */
	private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast, so repeated mode messages go through one Toast object whose text is
	 * replaced before each show.
	 */
	private Toast toast = null;
	/**
	 * Tints for active and inactive controls; applyToolbarColors overwrites both from the toolbar
	 * palette or theme during onCreate.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is true only between onServiceConnected and a disconnect or onStop;
	 * bindRequested keeps onStart from binding twice while a bind is still connecting. onStop
	 * unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean allowRingtone = true;
	private boolean allowNotificationSound = true;
	private boolean allowAlarmSound = true;
	private boolean allowShare = true;
	private boolean showShareMenu = true;
	private boolean timeHidden = false;
	/**
	 * Posts dialog changes so they run after the current callback returns, instead of from inside
	 * onPrepareDialog or a lookup listener.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; it is played once the service
	 * is bound or the playlist view refreshes, then reset to -1 so it is played only once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Everything that needs the service instance waits for onServiceConnected here, since binding
	 * in onStart returns before the service is available.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The service reference can come back null, so the steps below check audioService
			// before each use.
			audioService = (AudioService)serviceBinder.serviceReference.get();

			serviceBound = true;

			// Runs first so the seek bar, times and buttons reflect the service as soon as it is
			// known, before the playlists are reconciled.
			refreshPlaybackControls();

			// A service paused on this screen's playlist starts the blinking time display,
			// matching what the Paused broadcast would do.
			if ((audioService != null) && isCurrentPlaylistActive())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					startTitleBlink();
				}
			}

			// Make sure the service and the local list use the same playlist.

			if (playlist != null)
			{
				if (audioService != null)
				{
					Playlist asPlaylist = audioService.getPlaylist();

					// A non-empty service playlist that matches ours is adopted, so the activity,
					// adapter and service share one object; an empty or missing service list is
					// given ours instead. A non-matching service list is left alone.
					if ((asPlaylist != null) && asPlaylist.size() != 0)
					{
						if (playlist.matches(asPlaylist))
						{
							playlist = asPlaylist;

							// Resets the service's start position and turns auto-resume off before
							// any play call below.
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(asPlaylist);
							}
						}
					}
					else
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
					}

					// A track index from the launching intent wins over autoPlayFirst; both flags
					// are cleared afterwards so a later reconnect does not start playback again.
					if (autoPlayTrack >= 0)
					{
						int playPosition = autoPlayTrack;
						playTrackAt(playPosition);

						autoPlayTrack = -1;
						autoPlayFirst = false;
					}
					else if (autoPlayFirst)
					{
						playTrackAt(0);
						autoPlayFirst = false;
					}
				}
			}

			// Repaints shuffle and repeat from the saved modes now that the service may hold
			// different playlist modes.
			updateIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy, so
			// later null checks still pass after a disconnect.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection =
		new ServiceConnection()
		{
			@Override
			public final void onServiceConnected(ComponentName className, IBinder binder)
			{
				ServiceBinder serviceBinder = (ServiceBinder)binder;
				cacheService = (AudioCacheService)serviceBinder.serviceReference.get();

				cacheBound = true;

				// These two calls are made on the cache service before the sync task starts, so
				// the task reads cache entries after both files have been set up.
				cacheService.changeCurrentFile("audio_cache.dat");
				cacheService.preload("Audio620546_cache.dat");

				// A sync runs here because the playlist may already be loaded; if it is not, the
				// task finds no playlist and the PLAYLIST_LOADED handler starts another sync
				// later.
				cacheSyncTask = new CacheSyncTask();
				cacheSyncTask.activity = Audio620546.this;
				cacheSyncTask.execute();
			}

			@Override
			public final void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				// Cleared together with cacheBound when the cache service disconnects.
				playlistLoadTask = null;
			}
		};

	// Toggles the current time display while playback is paused.
	private BlinkController titleBlinker = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips the current-time label between visible and invisible; timeHidden
			// records which way it went, and nothing happens before the view has been looked up.
			if (currentTimeView != null)
			{
				if (timeHidden)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Updates the bar and time label from the service once a second. It reschedules itself only
	 * while the service reports isPlaying, so a pause or stop ends the loop and
	 * refreshPlaybackControls starts it again.
	 */
	private Runnable seekBarUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					// A position of -1 leaves the label at 0:00 instead of a formatted time.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio620546.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	// Function and class override

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Check to see which hamburger menu item should be checked

		Playlist.ShuffleMode shuffleMode = getShuffleMode();

		// Only the item for the current mode is checked: SEQUENTIAL maps to the off item and any
		// other shuffle mode to the on item; a missing menu item or submenu is skipped.
		MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (miShuffleMode != null)
		{
			SubMenu submenu = miShuffleMode.getSubMenu();
			if (submenu != null)
			{
				int menuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem miShuffle = submenu.findItem(menuItemId);
				if (miShuffle != null)
				{
					miShuffle.setChecked(true);
				}
			}
		}

		// The mode comes from getRepeatMode, so the saved preference decides which item is
		// checked; OFF and any unlisted mode both map to the off item.
		Playlist.RepeatMode repeatMode = getRepeatMode();
		int repeatId = R.id.repeat_mode_off;
		switch(repeatMode)
		{
			case OFF:
			default:
			{
				repeatId = R.id.repeat_mode_off;
				break;
			}
			case ONE_TRACK:
			{
				repeatId = R.id.repeat_mode_single;
				break;
			}
			case ALL_TRACKS:
			{
				repeatId = R.id.repeat_mode_all;
				break;
			}
		}

		MenuItem miRepeatMode = menu.findItem(R.id.repeat_mode);
		if (miRepeatMode != null)
		{
			SubMenu submenu = miRepeatMode.getSubMenu();
			if (submenu != null)
			{
				MenuItem miRepeat = submenu.findItem(repeatId);
				if (miRepeat != null)
				{
					miRepeat.setChecked(true);
				}
			}
		}

		return(super.onPrepareOptionsMenu(menu));
	}

	/**
	 * Items handled here return true; anything left unhandled, including the shuffle items, is
	 * passed on to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
			// Saves the list position, then asks the playlist manager to rebuild the list from
			// resources and starts the spinner; the result arrives as PLAYLIST_EXPANDED or ERROR
			// in PlaylistManagerReceiver.
			case R.id.refresh:
			{
				saveListPosition();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;
			}
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;
			}
			// Sent as a started-service intent with the service's own stop action and class, and
			// skipped while the service is not bound.
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
			}
			// The repeat items count as handled only when a playlist exists; without one, the mode
			// is not changed and the base class gets the item.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}

				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}
			// The shuffle items are applied even with no playlist, since setShuffleMode also
			// updates the service copy and the preferences.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Share text comes from the service when it has a prepared track: the listening_to
			// text around the now-playing text, followed by the track uri when that is shareable.
			// Without a prepared service it uses the playlist's current item, and as a last resort
			// the app name.
			case R.id.share:
			{
				String shareString = "";

				if ((audioService != null) && audioService.isPrepared())
				{
					String np = audioService.getNowPlayingText();
					// The no_track placeholder is left out, so a share never quotes the
					// empty-track text as the song.
					if ((np != null) && (np.length() > 0) && !np.equals(getString(R.string.no_track)))
					{
						shareString = getString(R.string.listening_to, np);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && audioItem.hasShareableUri())
					{
						if (shareString.length() > 0)
						{
							shareString = shareString + " ";
						}

						// For example, now-playing text N and a shareable uri U give the
						// listening_to text for N, a space, then U.
						shareString = shareString + audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
				{
					shareString = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (shareString.length() == 0)
				{
					shareString = getString(R.string.listening_to,
						AppNameHelper.getAppName(this, sourceTypeId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareString);
				startActivity(intent);

				handled = true;
				break;
			}
		}

		if (! handled)
		{
			handled = super.onOptionsItemSelected(item);
		}

		return(handled);
	}

	/**
	 * Inflates the list options menu, then adjusts the share and refresh entries to the current
	 * settings.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// With sharing enabled the share item is pinned to the action bar with its icon; otherwise
		// it is removed from the menu.
		if (showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept so the spinner methods can swap its action view; a spinner
		// requested before the menu existed is started now. Without a needed refresh, the item is
		// removed and the field cleared.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshPending)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return(super.onCreateOptionsMenu(inflater, menu, true));
	}

	/**
	 * Managed dialogs are filled here each time they are shown; dialog 2 shows stored info and
	 * dialog 3 starts a lookup.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each info field shows its heading, separator line and text only when non-empty and
			// hides all three otherwise, so missing fields take no space in the dialog.
			case 2:
			{
				if (showingTrackInfo && (trackInfoView != null))
				{
					{
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null)
						{
							// An empty title falls back to the track_has_no_title string instead
							// of hiding the row.
							titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
						}
					}

					// Artist
					{
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View separator = trackInfoView.findViewById(R.id.artist_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								CharSequence text = trackInfoArtist;
								textView.setText(text);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}

					// Album
					{
						View heading = trackInfoView.findViewById(R.id.album_heading);
						View separator = trackInfoView.findViewById(R.id.album_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.album_text);

						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								CharSequence text = trackInfoAlbum;
								textView.setText(text);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}

					// Year
					{
						View heading = trackInfoView.findViewById(R.id.year_heading);
						View separator = trackInfoView.findViewById(R.id.year_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.year_text);

						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								CharSequence text = trackInfoYear;
								textView.setText(text);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}

					// Shoutcast
					{
						View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View separator = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								CharSequence text = trackInfoShoutcast;
								textView.setText(text);
								textView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}

					// Description
					{
						View heading = trackInfoView.findViewById(R.id.description_heading);
						View separator = trackInfoView.findViewById(R.id.description_line);
						TextView textView = (TextView)trackInfoView.findViewById(R.id.description_text);

						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (heading != null)
							{
								heading.setVisibility(View.VISIBLE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.VISIBLE);
							}

							if (textView != null)
							{
								CharSequence text = trackInfoDescription;
								textView.setText(text);
								textView.setVisibility(View.VISIBLE);

								// The scroll restore is posted so it runs after layout, when the
								// ScrollView knows its content height; trackInfoScrollY is the
								// saved offset or 0 for fresh info.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public final void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null)
							{
								heading.setVisibility(View.GONE);
							}

							if (separator != null)
							{
								separator.setVisibility(View.GONE);
							}

							if (textView != null)
							{
								textView.setVisibility(View.GONE);
							}
						}
					}
				}

				break;
			}
			// Dialog 3 is the progress dialog, and preparing it starts the lookup for
			// pendingInfoItem. Live streams fetch only when the uri differs from lastBadHtml;
			// otherwise empty info is shown at once. Assets are read through the playlist's asset
			// folder, and everything else goes to RemoteTrackInfoTask.
			case 3:
			{
				final AudioItem infoItem = pendingInfoItem;

				if (infoItem != null)
				{
					if (infoItem.type.isLiveStream())
					{
						// A failed stream lookup records its uri in the listener below, so opening
						// info for that same stream again shows empty info at once without a new
						// request.
						if (isNewMetadata(infoItem.uri))
						{
							pendingInfoItem = infoItem;

							TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
							{
								@Override
								public void onTrackInfo(TrackInfo trackInfo)
								{
									// Compared by reference, so only the shared empty() instance
									// marks the uri as bad; other results are shown as they are.
									if (trackInfo == TrackInfo.empty())
									{
										lastBadHtml = infoItem.uri;
									}
									showTrackInfo(infoItem, trackInfo);
								}
							};

							// Kept in infoTask so cancelling the progress dialog or destroying the
							// activity can stop it.
							StreamInfoTask shoutcastTask = new StreamInfoTask(listener);
							infoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{ infoItem.uri });
						}
						else
						{
							showTrackInfo(infoItem, TrackInfo.empty());
						}
					}
					else
					{
						// Already the same item; it stays set while the lookup runs and
						// showTrackInfo clears it.
						pendingInfoItem = infoItem;

						TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(TrackInfo trackInfo)
							{
								showTrackInfo(infoItem, trackInfo);
							}
						};

						if (infoItem.isAsset())
						{
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							infoTask = assetTask;

							try
							{
								AssetManager mgr = getAssets();

								// Asset paths are relative to the playlist folder when one is set;
								// for example folder "audio" and uri "a.mp3" open "audio/a.mp3",
								// while an empty or null folder opens the uri as given.
								String path = infoItem.uri;
								String assetsFolder = (playlist != null) ? playlist.folder : null;
								if ((assetsFolder != null) && !"".equals(assetsFolder))
								{
									path = assetsFolder + "/" + path;
								}

								AssetFileDescriptor afd = mgr.openFd(path);

								assetTask.execute(new AssetFileDescriptor[]{ afd });
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the lookup is dropped and empty
								// info is shown through the handler, so the dialog change happens
								// after this prepare call returns.
								e.printStackTrace();

								infoTask = null;
								pendingInfoItem = null;

								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											showTrackInfo(infoItem, TrackInfo.empty());
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
							infoTask = metadataTask;
							metadataTask.execute(new String[]{ infoItem.uri });
						}
					}
				}
				else
				{
					// With no item to look up, the progress dialog is removed on the next handler
					// pass rather than from inside its own prepare call.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public final void run()
							{
								removeDialog(3);
							}
						});
					}
				}

				break;
			}
		}
	}

	/**
	 * The list position is saved on each pause, so restoreListPosition finds it when the playlist
	 * view is rebuilt.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListPosition();
		configRetained = false;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Loads the content ad into contentAdLayout once the base class calls for the delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	/**
	 * The player type is read from preferences before binding, and bindings and receivers are
	 * registered only when not already present, so repeated starts do not stack them.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested guards against a second bind while the first is still connecting; the
		// start intent carries player type 0.
		if (! serviceBound && ! bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
			this.bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on each start, and onStop unbinds it each time, which keeps
		// the two balanced.
		this.bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register for playback state changes

		if (audioServiceReceiver == null)
		{
			// All receivers use the local broadcast manager, so only broadcasts sent inside this
			// process reach them; each is created once and cleared in onStop.
			IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
			filter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter =
				new IntentFilter("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}

		// Refreshed here as well, so a service that is already bound is reflected without waiting
		// for a broadcast.
		refreshPlaybackControls();
	}

	/**
	 * Tears down what onStart set up: the cache sync, both service bindings and the four
	 * receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved on each stop unless the manager is already saving or
		// expanding, so a later start can load it from the cached file.
		if (playlistExpandable)
		{
			if (! Audio620546_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding only when a bind was requested or completed avoids calling unbindService for a
		// connection that was never bound, which would throw IllegalArgumentException.
		if (serviceBound || bindRequested)
		{
			this.unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		this.unbindService(cacheConnection);

		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Cached views are dropped; the setters and refreshPlaybackControls look them up again
		// after the next start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// An unfinished info lookup is cancelled so its result does not reach this activity after
		// it is gone.
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves the lookup item, the last failed stream uri, the dialog text and the refresh flags
	 * under the keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view at save time, since only the view
		// knows how far the user scrolled.
		if (showingTrackInfo && (trackInfoView != null))
		{
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null)
			{
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshPending);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Builds the two managed dialogs: 2 for track info and 3 for the lookup progress; other ids go
	 * to the base class.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
			case 2:
			{
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach the
				// dialog's fields; OK and cancel both clear showingTrackInfo.
				trackInfoView = LayoutInflater
					.from(this)
					.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();

				break;
			}
			case 3:
			{
				ProgressDialog progress = new ProgressDialog(Audio620546.this);
				dialog = progress;

				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling while a lookup runs stops it and removes the dialog, so the next
				// showDialog(3) builds it fresh and starts a new lookup from onPrepareDialog.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingInfoItem = null;
							removeDialog(3);
						}
					}
				});

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return (dialog);
	}

	/**
	 * Item ids carry the playlist position set when the context menu was built, and group ids
	 * choose the action; an id of -1 or an unknown group goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		if (itemId == -1)
		{
			return(super.onContextItemSelected(item));
		}

		int groupId = item.getGroupId();

		// Group 6 shows the track info dialog.
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingInfoItem = audioItem;
					showDialog(3);
				}
			}

			return(true);
		}

		boolean logEvent = false;

		switch (groupId)
		{
			// Groups 1 to 3 set the track as ringtone, notification sound or alarm sound; the
			// system write-settings permission is checked first, and the group number doubles as
			// the request code for runStorageAction.
			case 1:
			{
				if (allowRingtone)
				{
					if (canWriteSettings())
					{
						runStorageAction(1, itemId);
					}
					else
					{
						requestWriteSettings(1, itemId);
					}
				}

				break;
			}
			case 2:
			{
				if (allowNotificationSound)
				{
					if (canWriteSettings())
					{
						runStorageAction(2, itemId);
					}
					else
					{
						requestWriteSettings(2, itemId);
					}
				}

				break;
			}
			case 3:
			{
				if (allowAlarmSound)
				{
					if (canWriteSettings())
					{
						runStorageAction(3, itemId);
					}
					else
					{
						requestWriteSettings(3, itemId);
					}
				}

				break;
			}
			// Shares the track's formatted text, or the app name when the track gives no text; a
			// missing item or playlist shows an error toast instead.
			case 4:
			{
				if (allowShare)
				{
					Intent intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);
							String shareString = (text.length() == 0) ?
								getString(R.string.listening_to, AppNameHelper.getAppName(this, sourceTypeId)) : text;

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareString);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}

				break;
			}
			case 11:
			{
				// Download the track and play it once it is cached.
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					// Only remote tracks that are not live streams can be downloaded.
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// The play intent is wrapped in a PendingIntent with a fresh request code
						// so it is not merged with an earlier one, and is passed along with the
						// download request.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;

						Intent playIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this,
							AudioService.class);
						playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
							Audio620546_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty())
						{
							playIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", title);
						}

						// The manager's load intent for this screen's playlist file travels inside
						// the play intent as a second PendingIntent with its own request code.
						Intent loadIntent = Audio620546_PlaylistManager.createLoadIntent(this, "Audio620546_playlist.json");
						playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service gets the download directly; otherwise an
							// intent starts AudioCacheService with the same uri and the play
							// intent as its autoplay intent.
							if (cacheService != null)
							{
								cacheService.queueDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							logEvent = true;
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}

				break;
			}
			case 12:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// Download without autoplay, with the same direct-or-intent choice as
						// group 11.
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.startDownload(audioItem.uri);
						}
					}
				}

				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; while it is not bound the request is
				// dropped.
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
					}
				}

				break;
			}
			// Both groups play the chosen position and are logged for analytics.
			case 14:
			case 15:
			{
				playTrackAt(itemId);
				logEvent = true;
				break;
			}
			case 16:
			{
				// Pause applies only when the service holds this playlist and the row is its
				// current track; other rows are ignored.
				if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}

				break;
			}
			case 17:
			{
				// Stop follows the same rule as pause: only the service's current track on this
				// playlist is affected.
				if ((audioService != null) && (playlist != null)
					&& playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}

				break;
			}
			case 18:
			{
				// Rewind the track to its start.
				if ((audioService != null) && (playlist != null))
				{
					boolean reset = false;

					// For the current track the service seeks to 0 and the cached item size is
					// cleared; for any other track only the cache entry is reset, and only while
					// the cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(itemId), 0);
						}

						reset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						reset = true;
					}

					if (reset)
					{
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}

				break;
			}
			case 19:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						// Deletes the track's cached file, through the bound cache service or,
						// when unbound, through a DELETE intent.
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
				}

				break;
			}
			default:
			{
				return(super.onContextItemSelected(item));
			}
		}

		// Only play and download actions set this flag.
		if (logEvent)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return(true);
	}

	// Class-specific functions

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		// Applies the mode to the service and the local playlist, repaints the indicator, and
		// stores it under REPEAT_MODE, which getRepeatMode reads first; a non-empty msg is shown
		// as a toast.
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (this.playlist != null)
		{
			this.playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences sp = getAudioPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service copy, reshuffling each when shuffle
	 * is turned on, then stores it under PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		if (this.playlist != null)
		{
			this.playlist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		Playlist asPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

		if (asPlaylist != null)
		{
			asPlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service copy is shuffled on its own only when hasSameOrder returns false for
				// the local list, or when there is no local list.
				if ((this.playlist != null) ? (! asPlaylist.hasSameOrder(this.playlist)) : true)
				{
					asPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences sp = getAudioPrefs();
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0))
		{
			showToast(msg);
		}
	}

	/**
	 * readSavedRepeatMode falls back to OFF when nothing is stored, so the null branch runs only
	 * when the preferences object is null; an unrecognised stored name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = readSavedRepeatMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return(mode);
	}

	/**
	 * Same order as getRepeatMode: saved preference first, with SEQUENTIAL as the stored default,
	 * then the playlist, the service, and SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = readSavedShuffleMode();

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return(mode);
	}

	/**
	 * Registers a newly built playlist with the manager under this screen's fixed id and current
	 * modes, then asks the manager service to fill it from four parallel resource arrays and save
	 * it to the playlist file. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status stops it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio620546_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio620546/playlist_0";
		builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio620546_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID", R.array
			.Audio620546_track_files);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID", R.array
			.Audio620546_track_titles);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
			.Audio620546_track_descriptions);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array
			.Audio620546_track_types);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620546_playlist.json");

		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * The SAVE intent carries only the file name; the playlist itself reaches the manager through
	 * setCurrentPlaylist.
	 */
	private void savePlaylist()
	{
		Intent intent =
			new Intent("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.action.SAVE", null, this,
				Audio620546_PlaylistManager.class);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620546_playlist.json");

		Audio620546_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * maxAge in milliseconds limits how old the saved file may be, and onCreate passes 0 while
	 * track info is restored. The reply is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers
	 * expandPlaylist.
	 */
	private void loadPlaylistFromCache(long maxAge)
	{
		Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.action.LOAD", null,
			this, Audio620546_PlaylistManager.class);
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620546_playlist.json");
		intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	private void restoreListPosition()
	{
		// Reads the activity's private preferences written by saveListPosition; with nothing saved
		// it scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (listLayoutManager != null)
			{
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition()
	{
		if (listLayoutManager != null)
		{
			// NO_POSITION, when no row is fully visible as with an empty list, is stored as 0; the
			// playlist's player state and current track are saved in the same commit.
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();

			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		boolean can = true;

		// Before API 23 the write-settings permission is granted at install time, so it is treated
		// as held.
		if (Build.VERSION.SDK_INT >= 23)
		{
			can = Settings.System.canWrite(this);
		}

		return(can);
	}

	private void startRefreshAnimation()
	{
		// With no menu item yet, the request is remembered in refreshPending and replayed by
		// onCreateOptionsMenu.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshPending = false;
		}
		else
		{
			refreshPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		// Clears the pending flag even without a menu item, so a stop before the menu exists
		// cancels the deferred start.
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}

		refreshPending = false;
	}

	private void setTrackTitle(String title)
	{
		// statusText keeps the last title for comparison with no_track and for saving; the view is
		// looked up lazily because onStop and playTrackAt clear it.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			CharSequence text = title;
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String time)
	{
		// Looked up on first use, so the label can be set before or after the controls stub is
		// inflated.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			CharSequence text = time;
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			CharSequence text = time;
			totalTimeView.setText(text);
		}
	}

	private void startTitleBlink()
	{
		if (titleBlinker != null)
		{
			titleBlinker.start();
		}
	}

	private void stopTitleBlink()
	{
		// The label is forced back to visible since the blinker may stop while it is hidden;
		// nothing happens before the time view has been found.
		if ((titleBlinker != null) && (currentTimeView != null))
		{
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar()
	{
		// Returns the bar to 0 and the label to 0:00, looking the bar up first if onStop cleared
		// it.
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	private void updateIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void showToast(String msg)
	{
		// Empty or null messages are ignored.
		if ((msg != null) && (msg.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons report to one listener, which tells them apart by its which argument;
		// dismissing with back goes to cancelListener instead.
		new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
			// SEQUENTIAL shows the plain icon with the inactive tint, SHUFFLE keeps the current
			// icon with the active tint, and any other mode resets to the plain icon and inactive
			// tint.
			int color = this.inactiveColor;

			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					color = this.inactiveColor;
					android.graphics.drawable.Drawable drawable =
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
					indicator.setImageDrawable(drawable);
					break;
				}
				case SHUFFLE:
				{
					color = this.activeColor;
					break;
				}
				default:
				{
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
			// ONE_TRACK swaps in the repeat-one icon with the active tint; OFF and ALL_TRACKS both
			// use the plain repeat icon and end up differing by tint, inactive for OFF and active
			// for ALL_TRACKS.
			int color = this.inactiveColor;

			switch (repeatMode)
			{
				case OFF:
				{
					color = this.inactiveColor;
					android.graphics.drawable.Drawable drawable =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					break;
				}
				case ALL_TRACKS:
				{
					color = this.activeColor;
					android.graphics.drawable.Drawable drawable =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					break;
				}
				case ONE_TRACK:
				{
					color = this.activeColor;
					android.graphics.drawable.Drawable drawable =
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
					indicator.setImageDrawable(drawable);
					break;
				}
				default:
				{
					android.graphics.drawable.Drawable drawable =
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					indicator.setImageDrawable(drawable);
					indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! "com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the service's broadcasts only while the service is on this screen's playlist, so
	 * playback from another playlist does not move these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (! isCurrentPlaylistActive())
			{
				return;
			}

			if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action))
			{
				// valueOf throws NullPointerException for a missing state and
				// IllegalArgumentException for an unknown name.
				String stateName = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
				intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					// While a track prepares, the now-playing text is shown, the pause button
					// appears, blinking stops and the bar is zeroed.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");

						break;
					}
					// A stop resets the bar and shows the play button, then blanks the title
					// unless it already reads no_track.
					case Stopped:
					{
						resetSeekBar();

						updatePlayPauseButtons(false);
						stopTitleBlink();

						if ((statusText != null) && ! statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}
					// Playing refreshes the controls, which also restarts the once-a-second seek
					// bar updater.
					case Playing:
					{
						refreshPlaybackControls();
						updatePlayPauseButtons(true);
						stopTitleBlink();

						break;
					}
					case Paused:
					{
						updatePlayPauseButtons(false);
						startTitleBlink();

						break;
					}
					default:
					{
						break;
					}
				}

				// Rows are redrawn after each state change so anything in them that depends on the
				// player state follows the service.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");

				// An empty title shows no_track; a real title is blanked while the service is
				// stopped and something other than no_track is showing, matching the Stopped case.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if (audioService != null)
				{
					if ((audioService.getState() == AudioService.PlaybackState.Stopped) &&
						(statusText != null) && ! statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.lorrerel.med_ghayti.broadcast.ERROR".equals(action))
			{
				// The service's error text replaces the title; a broadcast without a message
				// changes nothing.
				String err = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");

				if (err != null)
				{
					setTrackTitle(err);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles the playlist manager's replies; LOADED and EXPANDED both adopt the manager's current
	 * playlist while keeping this screen's repeat and shuffle modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before this.playlist is replaced: the service gets the new list below
				// only if it had no playlist or held one matching the old list.
				boolean currentActive = (audioService != null) &&
					((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(Audio620546.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio620546_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio620546.this.playlist = playlist;

					Audio620546.this.playlist.repeatMode = repeatMode;
					Audio620546.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio620546.this.playlist);
					refreshPlaylistView();
					updateIndicators();

					// The loaded list is handed straight back to the manager's SAVE action.
					savePlaylist();
					// The cache service may have connected before the list came, so the sync runs here too.
					if (cacheService != null)
					{
						// Any sync still running on the old list is cancelled before a new one
						// starts on the loaded list.
						if (cacheSyncTask != null)
						{
							cacheSyncTask.cancel(true);
						}

						cacheSyncTask = new CacheSyncTask();
						cacheSyncTask.activity = Audio620546.this;
						cacheSyncTask.execute();
					}

					if (currentActive)
					{
						audioService.setPlaylist(Audio620546.this.playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackControls();

					// Resumes blinking when the adopted list is the one the service has paused.
					if ((audioService != null) && isCurrentPlaylistActive()
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startTitleBlink();
					}
				}
			}
			else if ("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable cached file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			}
			else if ("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean currentActive = (audioService != null) &&
					((audioService.getPlaylist() == null)
						|| audioService.getPlaylist().matches(Audio620546.this.playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist playlist = Audio620546_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Audio620546.this.playlist = playlist;

					Audio620546.this.playlist.repeatMode = repeatMode;
					Audio620546.this.playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(Audio620546.this.playlist);

					refreshPlaylistView();
					updateIndicators();

					if (currentActive)
					{
						audioService.setPlaylist(Audio620546.this.playlist);
						audioService.startPosition = 0;
					}
				}

				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if ("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.lorrerel.med_ghayti.Audio620546.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING stops the spinner; other statuses are ignored, and an
				// unknown status name makes valueOf throw.
				String statusName = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	// Carries the service's current track and state over to the given playlist,
	// then hands that playlist to the service.
	private void syncServicePlaylist(Playlist playlist)
	{
		if ((audioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.sync();

				// Unless the service already holds this exact object, a service list that does not
				// match leaves the service untouched, and a matching one passes its current track
				// position to the new list.
				if (! servicePlaylist.isSameInstance(this.playlist))
				{
					if (! servicePlaylist.matches(playlist))
					{
						return;
					}

					// The service list's index is used only when its item is the track the service
					// is on; otherwise that track is looked up in the new list by object, then by
					// uri, so a reloaded list with fresh item objects still finds it by uri.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) ||
						! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = playlist.indexOf(currentItem);
							if (index == -1)
							{
								index = playlist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or out of range leaves the new list's own current index.
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}

				// The new list takes over the service's playback state before the service is
				// handed that list.
				playlist.playerState = audioService.getState();
			}

			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
		}
	}

	private void showTrackInfo(final AudioItem infoItem, final TrackInfo trackInfo)
	{
		// Clearing these first ends the lookup, so the progress dialog's cancel listener finds no
		// task to cancel.
		infoTask = null;
		pendingInfoItem = null;

		if (handler != null)
		{
			// Removal of dialog 3 and display of dialog 2 are posted to the handler, so they
			// happen on its thread even when the listener is called from elsewhere.
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(3);

					// Without metadata the title is the playlist title and the stream section is
					// empty; with metadata the song title follows the track title after a blank
					// line, and the stream section lists status, listeners, peak, maximum and
					// bitrate on separate lines.
					if ((trackInfo == null) || (trackInfo == TrackInfo.empty()))
					{
						trackInfoTitle = infoItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineBreak = System.getProperty("line.separator");

						if (trackInfo.getSongTitle().length() > 0)
						{
							trackInfoTitle = infoItem.title + lineBreak + lineBreak + trackInfo.getSongTitle();
						}
						else
						{
							trackInfoTitle = infoItem.title;
						}

						// A status of 0 reads as offline and any other value as online.
						trackInfoShoutcast =
							getString((trackInfo.status != 0) ?
								R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo
								.uniqueListeners) + lineBreak +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineBreak
								+
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineBreak +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}

					// Artist, album and year are blanked each time, so those rows stay hidden in
					// dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = infoItem.description;

					// A fresh result starts scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewMetadata(infoItem.uri);
				}
			});
		}
	}

	private boolean isNewMetadata(String url)
	{
		boolean result = false;

		// True for any non-null url that differs from lastBadHtml; a null url never counts as
		// new.
		if ((url != null) && ! url.equals(lastBadHtml))
		{
			result = true;
		}

		return(result);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise checks
	 * that the file at getCachedPath exists on disk.
	 */
	private boolean isCachedFilePresent(String fileName)
	{
		return((cacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(cacheService.getCachedPath(fileName)).exists());
	}

	/**
	 * requestCode is the action group and ringtoneType the playlist position; both are stored
	 * first because, with storage permission missing, the answer arrives later in
	 * onRequestPermissionsResult under requestCode.
	 */
	private void runStorageAction(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			// When Android says a rationale is due, the user first confirms a message; OK requests
			// the permission, while the negative button, another button or back clears the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio620546.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							}
							default:
							{
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Groups 1, 2 and 3 map to ringtone uses 1, 2 and 4, the values getRingtoneTypeLabel
			// accepts; pending state is cleared once the action has run.
			switch (requestCode)
			{
				case 1:
				{
					startSetRingtone(ringtoneType, 1);
					break;
				}
				case 2:
				{
					startSetRingtone(ringtoneType, 2);
					break;
				}
				case 3:
				{
					startSetRingtone(ringtoneType, 4);
					break;
				}
			}

			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Stores the pending action, then asks the user to open the system write-settings screen; the
	 * answer comes back in onActivityResult under request code 50.
	 */
	private void requestWriteSettings(int requestCode, int ringtoneType)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;

		String msg = getString(R.string.write_settings_permission_request);
		showConfirmDialog(msg, new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Opens the system page for this app's package; declining or backing out
						// clears the pending request instead.
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
					{
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		});
	}

	/**
	 * Checks external storage, then the playlist, a valid position and a non-live track, in that
	 * order; each failure shows a toast. ringtoneUse is 1, 2 or 4, and position is the playlist
	 * index.
	 */
	private void startSetRingtone(int position, int ringtoneUse)
	{
		if (! isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeLabel(ringtoneUse)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(position))
			{
				item = playlist.getItem(position);
			}

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					// A live stream can't be used as a ringtone.
					Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneUse)),
						Toast.LENGTH_LONG).show();
				}
				else
				{
					// Ringtone use 1 needs a phone radio; notification and alarm sounds do not.
					if (hasPhoneService() || (ringtoneUse != 1))
					{
						// The work runs in SetRingtoneService, which receives the item, the
						// playlist folder for asset paths, and the use.
						Intent msg = new Intent(Audio620546.this, SetRingtoneService.class);

						msg.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", item);
						msg.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						msg.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", ringtoneUse);

						startService(msg);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private SharedPreferences getAudioPrefs()
	{
		// Named preference file holding REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE.
		return(this.getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", 0));
	}

	private Playlist.RepeatMode readSavedRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		return(mode);
	}

	private Playlist.ShuffleMode readSavedShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(
				prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		return(mode);
	}

	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// The pause button shows only while playing with the service on this playlist; in every
		// other case the play button shows. Both buttons are looked up lazily.
		boolean currentActive = (isPlaying && isCurrentPlaylistActive());
		boolean showPauseButton = currentActive;

		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (showPauseButton)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (showPauseButton)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaybackControls()
	{
		// The bar is looked up on each call, since onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// With this playlist active, seeking is enabled, duration and position come from the
			// service, and the once-a-second updater restarts while playing; otherwise bar, times,
			// title and buttons return to an idle state and the list redraws.
			if ((audioService != null) && isCurrentPlaylistActive())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is overwritten only when no view or no text is known yet or it
					// reads no_track, so an error message or other text set by a broadcast stays.
					if ((trackTitleView == null) || (statusText == null)
						|| statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					String timeNow;

					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1)
					{
						seekBar.setProgress(seekPosition);
						timeNow = TimeFormatter.format(seekPosition);
					}
					else
					{
						seekBar.setProgress(0);
						timeNow = "0:00";
					}

					setCurrentTimeText(timeNow);

					int duration = audioService.getDuration();
					// A duration of -1 shows 0:00, and the bar's maximum comes from the same
					// getDuration call.
					String total = ((duration != -1) ?
						TimeFormatter.format(duration) : "0:00");
					setTotalTimeText(total);

					if (audioService.isPlaying())
					{
						// Restart the seek bar updater while playing
						seekBar.postDelayed(seekBarUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the service is on this playlist; the time
				// label follows the drag either way while the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (audioService != null))
						{
							if (isCurrentPlaylistActive())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopTitleBlink();

				RecyclerView.Adapter adapter = trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the service is bound and its playlist matches this screen's.
	 */
	private boolean isCurrentPlaylistActive()
	{
		return ((audioService != null) &&
			(playlist != null) &&
			playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * A device is assumed to have a phone when the telephony service is unavailable; otherwise any
	 * phone type other than NONE counts.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhone = true;

		TelephonyManager telephonyManager =
			(TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);

		if (telephonyManager != null)
		{
			hasPhone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return(hasPhone);
	}

	/**
	 * Accepts only uses 1, 2 and 4 as produced by runStorageAction and onRequestPermissionsResult;
	 * any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int resId = 0;

		switch (ringtoneType)
		{
			case 1:
			{
				resId = R.string.ringtone;
				break;
			}
			case 2:
			{
				resId = R.string.notification_sound;
				break;
			}
			case 4:
			{
				resId = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw(new IllegalArgumentException("Invalid type: " + ringtoneType));
			}
		}

		return(this.getString(resId));
	}

	private static boolean isExternalStorageMounted()
	{
		boolean mounted = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			mounted = true;
		}

		return(mounted);
	}

	/**
	 * Formats "title (artist, album, year)" with only the parts present; for example title T,
	 * artist A and year Y give "T (A, Y)", and a shareable uri follows after a space. Without a
	 * title the uri alone is used, and an empty result returns "" so callers can choose their own
	 * fallback.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String s = "";

		if (item != null)
		{
			boolean hasTitle = false;
			boolean hasArtist = false;
			boolean hasAlbum = false;
			boolean hasYear = false;

			if ((item.title != null) && (item.title.length() > 0))
			{
				hasTitle = true;
			}

			if ((item.artist != null) && (item.artist.length() > 0))
			{
				hasArtist = true;
			}

			if ((item.album != null) && (item.album.length() > 0))
			{
				hasAlbum = true;
			}

			if ((item.year != null) && (item.year.length() > 0))
			{
				hasYear = true;
			}

			if (hasTitle)
			{
				String trackName = item.title;

				if (hasArtist || hasAlbum || hasYear)
				{
					trackName += " (";

					if (hasArtist)
					{
						trackName += item.artist;

						if (hasAlbum)
						{
							trackName += ", " + item.album;
						}

						if (hasYear)
						{
							trackName += ", " + item.year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							trackName += item.album;

							if (hasYear)
							{
								trackName += ", " + item.year;
							}
						}
						else
						{
							if (hasYear)
							{
								trackName += item.year;
							}
						}
					}

					trackName += ")";
				}

				if (item.hasShareableUri())
				{
					if (trackName.length() > 0)
					{
						trackName += " ";
					}

					trackName += item.uri;
				}

				s = trackName;
			}
			else
			{
				if ((item.uri != null) && (item.uri.length() > 0))
				{
					s = item.uri;
				}
			}
		}

		// Non-empty text is wrapped in the listening_to string.
		return((s.length() == 0) ? "" : getString(R.string.listening_to, s));
	}

	/**
	 * Moves the local index first, then sends a PLAY intent with the position; nothing is sent
	 * when the adapter has no item there or the service is not bound.
	 */
	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = (adapter != null) ?
			(AudioItem)adapter.getItem(position) : null;

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			audioServiceIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", position);

			this.startService(audioServiceIntent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// A service reference without serviceBound means the connection dropped; binding again
			// with the play intent lets onServiceConnected refresh the controls.
			if (! serviceBound)
			{
				bindRequested = true;
				this.bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackControls();
			}
		}
	}

	/**
	 * Walks the playlist off the main thread, bringing each cache entry's flag and state in line
	 * with files on disk and with the service's current playback, and returns whether anything
	 * changed. The activity field is set before execute() by each caller.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio620546 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = activity.playlist;
			boolean cacheUpdated = false;

			if ((currentPlaylist != null) && (activity.cacheService != null))
			{
				// playCache and downloadCache come from NetworkState's storage and download checks
				// and decide whether cached files count and queued downloads start.
				boolean playCache = NetworkState.isStorageAvailable();
				boolean downloadCache = NetworkState.canDownload();

				AudioService service = activity.audioService;
				if (service != null)
				{
					boolean currentActive = currentPlaylist.matches(service.getPlaylist());
					// With another playlist playing, the player item is AudioItem.empty(), so no
					// row matches as current.
					AudioItem playerItem = currentActive ? service.getCurrentItem() : AudioItem.empty();

					int listSize = currentPlaylist.size();
					for (int i = 0; (i < listSize) && ! isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean currentItem = item.matches(playerItem);

							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A cached flag without a usable file is cleared; a DOWNLOADED
								// entry is marked cached if its file exists, or reset to NONE if
								// not.
								if (cacheItem.cached)
								{
									if (! (playCache && activity.isCachedFilePresent(cacheItem.fileName)))
									{
										activity.cacheService.setItemFlag(uri, false);
										cacheUpdated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (playCache && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}

									cacheUpdated = true;
								}

								// A QUEUED remote, non-live entry starts downloading when
								// downloads are allowed; a PLAYING or STREAMING entry that is not
								// the service's current track on this playlist becomes STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadCache && (state == CacheItem.CacheState.QUEUED))
								{
									if (item.isRemote() && ! item.type.isLiveStream())
									{
										activity.cacheService.startDownload(item.uri);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) && ((! currentActive) || ! currentItem))
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									cacheUpdated = true;
								}
							}

							// The service's current track gets PLAYING, STREAMING or PAUSED; when
							// the service is neither playing nor paused the entry is left as it is
							// and not counted.
							if (currentActive && currentItem)
							{
								if (service.isPlaying())
								{
									if (service.isStreaming())
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								}
								else
								{
									if (! service.isPaused())
									{
										continue;
									}

									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}

								cacheUpdated = true;
							}
						}
					}
				}
				else
				{
					// Without a bound playback service only the cached flag and DOWNLOADED entries
					// are checked against disk.
					int listSize = currentPlaylist.size();
					for (int i = 0; (i < listSize) && ! isCancelled(); i++)
					{
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (activity.cacheService.containsItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

								if (cacheItem.cached)
								{
									if (playCache && activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}

									activity.cacheService.setItemFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (playCache && activity.isCachedFilePresent(cacheItem.fileName))
									{
										activity.cacheService.setItemFlag(uri, true);
									}
									else
									{
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}

								cacheUpdated = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.cacheService;
			}

			return(cacheUpdated);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled task changes nothing on screen; otherwise the list redraws only if some
			// entry changed.
			Boolean cacheUpdated = (Boolean)result;

			if (! isCancelled() && cacheUpdated && (activity.trackList != null))
			{
				RecyclerView.Adapter adapter = activity.trackList.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return(getString(R.string.Audio620546_activity_title));
	}

	private static String getAnalyticsEventName()
	{
		// Yields "audio_event".
		return( "Audio".toLowerCase() + "_event");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return ("Audio");
	}

	@Override
	public void onClick(View view)
	{
		Intent audioServiceIntent;

		if (view != null)
		{
			int id = view.getId();

			// Play hands the service this playlist and plays its current index, or 0 when there is
			// no playlist.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					audioServiceIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
					int index = (playlist != null) ? playlist.getCurrentIndex() : 0;

					audioServiceIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", index);
					audioServiceIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
					this.startService(audioServiceIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService
						.getClass());
					this.startService(audioServiceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService
						.getClass());
					this.startService(audioServiceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// Prev and next go through the service when it holds this playlist; otherwise they
				// only move the local selection and redraw the list, or show an error toast with
				// no playlist.
				if (isCurrentPlaylistActive())
				{
					audioServiceIntent = new Intent(audioService
						.getPreviousAction(), null, this,
						audioService.getClass());
					this.startService(audioServiceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isCurrentPlaylistActive())
				{
					audioServiceIntent = new Intent(audioService
						.getNextAction(), null, this,
						audioService.getClass());
					this.startService(audioServiceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE and names the new mode in a toast.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch(repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return(false);
	}

	@Override
	protected boolean isParentReachable()
	{
		return(activityHelper.isReachable(this, "material"));
	}

	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative positions, such as a click on a row that is no longer bound, are ignored.
		if (trackIndex < 0)
		{
			return;
		}

		playTrackAt(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each item's id is the row position and its group the action that onContextItemSelected
		// acts on; the ringtone entry appears only on devices with a phone radio, and an invalid
		// position adds nothing.
		if ((playlist != null) && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasPhoneService())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (allowNotificationSound)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (allowAlarmSound)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (allowShare)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
		return( classNames);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 50 is the request code of the write settings screen.
		if (requestCode == 50)
		{
			// If the permission was granted, the pending action resumes through runStorageAction,
			// which may still ask for storage permission; if not, the pending request is cleared.
			if (canWriteSettings())
			{
				if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
				{
					runStorageAction(pendingRequestCode, pendingRingtoneType);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// Request codes are the action groups 1 to 3 from runStorageAction; an empty
				// grantResults, as from an interrupted request, counts as denied. Pending state is
				// cleared afterwards in every case.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingRingtoneType, 1);
				}

				break;
			}
			case 2:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingRingtoneType, 2);
				}

				break;
			}
			case 3:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					startSetRingtone(pendingRingtoneType, 4);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For an expandable playlist, an EXPANDED status re-expands from resources and SAVED
		// reloads the cached file if it is at most a day old.
		if (playlistExpandable)
		{
			AdHelper.reset();

			PlaylistStatus status = Audio620546_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFromCache(86400000L);
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return(true);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return(false);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Flags the state retention for a configuration change; the base class supplies the
		// retained object.
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int background, int primary)
	{
		// A background of -1 leaves the controls' colour alone; the primary colour is always
		// passed on, with -1 meaning the theme decides.
		if (background != -1)
		{
			this.toolbarColor = background;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(primary);
	}

	private void applyToolbarColors(int primary)
	{
		// A primary of -1 takes the active colour from the toolbar theme's primary text colour;
		// inactiveColor is then derived from the theme's secondary text colour and activeColor.
		// Transport buttons, title and times get the active colour, while shuffle and repeat start
		// inactive until their indicator updates run.
		if (primary == -1)
		{
			int paletteType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (paletteType != 0)
			{
				activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, paletteType));
			}
		}
		else
		{
			activeColor = primary;
		}

		inactiveColor = activeColor;

		int paletteType = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (paletteType != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext
				(this, paletteType), activeColor);
		}

		ImageView imageView;
		TextView textView;

		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
		{
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(activeColor);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Created first, because onStart registers every receiver through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio620546_activity_title);

		// With NO_ID the inflated controls keep the id from their own layout; a null inflation
		// hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View music_controls = stub.inflate();
			if (music_controls == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		// A fixed-size list lets the RecyclerView skip re-measuring itself when adapter contents
		// change.
		trackList = (RecyclerView)findViewById(R.id.recycler);
		trackList.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(listLayoutManager);

		if (sourceTypeId == -1)
		{
			sourceTypeId = AppNameHelper.getAppNameResId(this);
		}

		boolean trackInfoPending;

		// Restores the track-info dialog state and the refresh flags; a saved lookup item means a
		// lookup was under way, which also counts as pending track info.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingInfoItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if ((intent != null))
		{
			// Read on each creation; the play itself waits for the service connection or the
			// playlist view refresh.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;

		// When the manager is already loading or expanding, no new request is sent and a reply
		// broadcast delivers the list; the expandable flag is recomputed only on a fresh start,
		// since a restore brings it back from the bundle.
		if (Audio620546_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio620546_track_types,
					R.array.Audio620546_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio620546_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}
		else
		{
			// Expandable lists come from the cached file through the manager; others are built at
			// once from the four resource arrays with the saved modes and shown.
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Audio620546_track_types,
				R.array.Audio620546_track_files);

			if (playlistExpandable)
			{
				needsRefresh = true;

				// Accept a cached playlist up to one day old, unless track info is being restored.
				long maxAge =
					(! showingTrackInfo && ! trackInfoPending) ? 86400000L : 0L;

				loadPlaylistFromCache(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio620546/playlist_0";
				Playlist.PlaylistBuilder trackBuilder =
					builder.fromResources(this, R.array.Audio620546_track_files,
						R.array.Audio620546_track_titles,
						R.array.Audio620546_track_descriptions,
						R.array.Audio620546_track_types);
				trackBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();

				playlist = trackBuilder.build();

				refreshPlaylistView();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout =
				(LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		Display display =
			((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies a
		// palette colour.
		applyToolbarColors(-1);
	}

	/**
	 * Creates the adapter on the first call and swaps the playlist into it afterwards, then
	 * restores the saved scroll position.
	 */
	private void refreshPlaylistView()
	{
		if (trackList != null)
		{
			if (trackList.getAdapter() == null)
			{
				RecyclerView.Adapter myAdapter =
					new PlaylistAdapter(this, this,
						this, playlist, R.layout
						.audio_list_row_audio620546);
				trackList.setAdapter(myAdapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}

			restoreListPosition();

			// Auto-play runs only when the service is stopped, or paused on another playlist, so a
			// playing service or one paused on this list is left alone; autoPlayTrack is consumed
			// either way.
			if ((playlist != null) && (audioService != null))
			{
				if (autoPlayTrack >= 0)
				{
					boolean currentActive = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() ||
						((audioService.isPaused() && !currentActive)))
					{
						int position = autoPlayTrack;
						playTrackAt(position);
					}

					autoPlayTrack = -1;
				}
				else if (autoPlayFirst)
				{
					boolean currentActive = playlist.matches(audioService.getPlaylist());

					if (audioService.isStopped() ||
						(audioService.isPaused() && !currentActive))
					{
						int position = 0;
						playTrackAt(position);
					}
				}

				autoPlayFirst = false;
			}
		}
	}
}
