/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, while a
 * bound AudioCacheService keeps each track's download and cache state. At creation the list is
 * either built directly from resource arrays or requested from the Audio620553_PlaylistManager
 * service. That service answers with local broadcasts, which PlaylistManagerReceiver handles by
 * handing the new list to the player via mergePlaylist and refreshing the adapter. onStart binds
 * both services and registers four receivers, and onStop saves the list, unbinds and unregisters
 * them, so those two methods must stay paired. Per-track context actions cover track-info dialogs,
 * ringtone export behind settings and storage permission steps, sharing and downloads, and shuffle
 * and repeat modes are kept in shared preferences.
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
 * Acts as the click listener for the control-bar buttons and as the row-click and context-menu
 * callback target of PlaylistAdapter, so all user input arrives through onClick, onItemClick and
 * onCreateTrackContextMenu/onContextItemSelected.
 */
public class Audio620553 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener {

	private static boolean          enabled             = true;
	/**
	 * Shared by every instance; only isParentReachable consults it.
	 */
	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

	/**
	 * Holds the last swatch colour from onToolbarSwatchReady, which is also painted onto the
	 * music-controls bar.
	 */
	private int                     toolbarColor;
	/**
	 * Holds the value from AppNameHelper.getAppNameResId, filled once in onCreate while still -1,
	 * and later passed to AppNameHelper.getAppName to build the fallback share text.
	 */
	int                             defaultColor        = -1;
	/**
	 * Both colours start equal; applyThemeColors overwrites them from the toolbar theme or a
	 * swatch, and the shuffle and repeat icons switch between them to show on and off.
	 */
	private int                     activeIconColor     = 0xdfffffff;
	private int                     inactiveIconColor   = 0xdfffffff;

	/**
	 * The export type and track that wait for a settings or storage permission answer; -1 in both
	 * means nothing is pending, and every path that finishes or abandons a request resets them.
	 */
	private int                     pendingRequestType  = -1;
	private int                     pendingRequestTrack = -1;

	/**
	 * Mirrors the text last given to setTrackTitle so it survives recreation and can be compared
	 * with the no_track placeholder.
	 */
	private String                  statusText;

	/**
	 * serviceBinding is set before bindService and serviceBound once the connection arrives;
	 * onStart checks both so it never binds twice, and onStop unbinds when either is set.
	 */
	private boolean                 serviceBound        = false;
	private boolean                 serviceBinding      = false;

	private AudioService            audioService;
	private AudioServiceReceiver    audioServiceReceiver;

	private boolean                 cacheServiceBound;
	/**
	 * Null until cacheConnection connects, which is why several menu actions fall back to starting
	 * AudioCacheService with an explicit intent.
	 */
	private AudioCacheService       audioCacheService;
	private ActionHolder            cacheLoader;

	private SetRingtoneReceiver     setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private LocalBroadcastManager   localBroadcastManager;

	/**
	 * At most one sync pass runs at a time: a new one cancels the old, and onStop cancels it
	 * because it reads this activity's fields off the main thread.
	 */
	private CacheSyncTask           cacheTask;

	protected RecyclerView          recyclerView;
	protected LinearLayoutManager   layoutManager;

	/**
	 * The view inflated for the track-info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View                    trackInfoView;
	/**
	 * These values feed the track-info dialog and are written to and read from the saved-state
	 * bundle, so the dialog can be filled again after recreation.
	 */
	int                             trackInfoScrollY;
	String                          trackInfoTitle;
	String                          trackInfoAlbum;
	String                          trackInfoArtist;
	String                          trackInfoYear;
	String                          trackInfoShoutcast;
	String                          trackInfoDescription;

	/**
	 * True while the track-info dialog is open; its OK button and cancel listener clear it.
	 */
	boolean                         showingTrackInfo;
	/**
	 * The track whose info is being fetched; it is saved as a parcelable, and a restored value
	 * forces a fresh playlist load in onCreate.
	 */
	AudioItem                       pendingItem;
	/**
	 * The running info fetch, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed so its listener cannot act afterwards.
	 */
	TrackInfoTask                   metadataTask;
	/**
	 * Holds the uri of the last live stream whose info came back empty, so a repeat request for
	 * that uri skips the network fetch; volatile because it is also written from a posted
	 * runnable.
	 */
	volatile String                 lastBadHtml;

	/**
	 * When true the list comes from Audio620553_PlaylistManager (loaded from a saved file or
	 * expanded from its sources) rather than straight from the resource arrays.
	 */
	private boolean                 playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the list are ready.
	 */
	private boolean                 autoPlayPending;
	private boolean                 configChanging;
	/**
	 * Remembers that the refresh spinner should appear once onCreateOptionsMenu supplies the
	 * refresh item.
	 */
	private boolean                 startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the list is expandable.
	 */
	private boolean                 needRefreshAction;
	private MenuItem                refreshMenuItem;

	/**
	 * The list shown by the adapter; it may be the same instance the service plays after
	 * onServiceConnected adopts the service's copy.
	 */
	private Playlist                playlist;

	private PlayerType              streamType          = PlayerType.STREAM;

	/**
	 * Created once and reused so a new message replaces the one still on screen.
	 */
	private Toast                   toast               = null;

	/**
	 * Looked up lazily and cached; onStop clears some of them so they are found again after the
	 * activity restarts.
	 */
	private ImageButton             playButton, pauseButton;
	private SeekBar                 seekBar;
	private TextView                trackTitleView;
	private TextView                currentTimeView;
	private TextView                totalTimeView;

	// The track number to play when the service connects. A value of -1 means
	// do not autoplay (this value comes from the AutoPlayTrack extra in the
	// intent used to launch this activity).
	private int                     autoPlayTrack       = -1;
	/**
	 * Feature switches that decide which context-menu entries appear and which handlers act, and
	 * whether the share action is shown.
	 */
	private boolean                 ringtoneEnabled          = true;
	private boolean                 notificationSoundEnabled = true;
	private boolean                 alarmSoundEnabled        = true;
	private boolean                 shareEnabled        = true;
	private boolean                 shareMenuVisible    = true;

	/**
	 * Links the activity to the playback service: it records the service, refreshes the controls,
	 * reconciles which playlist instance both sides use, and then runs any pending auto-play.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder binder) {
			// The binder carries a reference to the service; the null checks below guard against
			// get() returning null.
			audioService =
					(AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			// If we're currently playing when we're (re-)created then
			// the view needs an immediate update.
			updatePlaybackUi();

			// A track of this list left paused needs the blinking time display restored right
			// away.
			if( audioService != null ) {
				if( isPlayingThisPlaylist() ) {
					if( audioService.getState() == AudioService.PlaybackState.Paused ) {
						if( titleBlinker != null ) titleBlinker.start();
					}
				}
			}

			// If the service already plays a non-empty list that matches ours, the activity adopts
			// the service's instance so both share the current index and state; a non-empty
			// non-matching list is left alone.
			if( playlist != null && audioService != null ) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if( currentPlaylist != null && currentPlaylist.size() != 0 ) {
					// The adapter must be pointed at the adopted instance too, or rows would show
					// the stale copy.
					if( playlist.matches( currentPlaylist ) ) {
						playlist = currentPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						// Update the playlist for the adapter.
						PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
						if( adapt != null ) {
							adapt.setPlaylist( currentPlaylist );
						}
					}
				}
				else {
					// The service has no list or an empty one, so ours becomes its list;
					// startPosition 0 and no auto-resume make the next play start at the
					// beginning.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}

				// autoPlayTrack is consumed once here so a later reconnect does not replay it.
				if( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if( autoPlayPending ) {
					playTrack( 0 );
					autoPlayPending = false;
				}
			}
			// The mode icons are refreshed after binding because getShuffleMode and getRepeatMode
			// can fall back to the service's modes.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Links the activity to the cache service; each connection selects the cache files by name and
	 * then starts a sync pass between the list and the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className,
		                                     IBinder binder) {
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;

			// These file-name calls must come before the sync task, which reads the cache through
			// the same service.
			audioCacheService.changeCurrentFile( "audio_cache.dat" );
			audioCacheService.preload( "Audio620553_cache.dat" );

			// The task is given the activity explicitly because it reads this activity's fields
			// from its background thread.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio620553.this;
			cacheTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			// Clearing the flag alone leaves audioCacheService set until a later connection
			// replaces it.
			cacheServiceBound  = false;
			cacheLoader = null;
		}
	};

	/**
	 * Lower-cases the type name and appends the suffix, giving "audio_event".
	 */
	private static String getEventName() {
		return ("Audio").toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio620553_activity_title );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The parent counts as reachable when the shared checker accepts this activity under the
	 * "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return helper.isReachable( this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.audio_main );
	}

	/**
	 * Order matters here: the controls stub is inflated before the buttons are looked up, the list
	 * is restored before deciding how to load it, and theme colours are applied last so they reach
	 * every inflated view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio620553_activity_title );

		// The stub is absent from some layouts, so everything that touches it is guarded.
		ViewStub stub = (ViewStub) findViewById( R.id.music_controls );

		if( stub != null ) {
			stub.setLayoutResource( R.layout.music_controls );
			// NO_ID leaves the inflated root with the id from its own layout instead of overriding
			// it.
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();

			if( inflated == null ) {
				stub.setVisibility( View.GONE );
			}
		}

		// Each button is looked up only when not yet cached and given this activity as its
		// listener; a missing view is skipped.
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null ) {
			playButton.setOnClickListener( this );
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}
		ImageButton prev = (ImageButton) findViewById( R.id.prev );
		if( prev != null ) {
			prev.setOnClickListener( this );
		}
		ImageButton next = (ImageButton) findViewById( R.id.next );
		if( next != null ) {
			next.setOnClickListener( this );
		}

		ImageButton shuffleBtn = (ImageButton) findViewById( R.id.indicator_shuffle );
		if( shuffleBtn != null ) {
			shuffleBtn.setOnClickListener( this );
		}

		ImageButton repeatBtn = (ImageButton) findViewById( R.id.indicator_repeat );
		if( repeatBtn != null ) {
			repeatBtn.setOnClickListener( this );
		}

		// The layout must contain the recycler, since it is used without a null check here and in
		// later methods.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );
		recyclerView.setHasFixedSize( true );
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		// -1 marks an unset value, so the lookup runs only once per instance.
		if( defaultColor == -1 ) {
			defaultColor = AppNameHelper.getAppNameResId( this );
		}

		// Restore saved state in case this is from a config
		// change or a killed process.
		boolean needListDownload = false;
		// A non-null bundle means recreation after a configuration change or process death, so
		// dialog, fetch and menu state are read back using the same keys onSaveInstanceState
		// writes.
		if( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			// An open info dialog or an unfinished fetch needs a fresh list, which forces the load
			// below to ignore the saved file's age.
			needListDownload = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString( "LastBad7Html" );

			pendingItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if( pendingItem != null ) {
				needListDownload = true;
			}
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0 );

			statusText =  savedInstanceState.getString( "StatusText" );
			// Restores the last visible title even before the service reconnects.
			if( statusText != null ) {
				setTrackTitle( statusText );
			}

			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}

		// AutoPlayTrack defaults to -1, meaning nothing plays automatically.
		Intent intent = getIntent();
		if( intent != null ) {
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayPending = false;

		// While the manager is already loading or expanding, its broadcast will deliver the list,
		// so no new request is sent.
		if( !Audio620553_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Audio620553_track_types,
					R.array.Audio620553_track_files);
			if( playlistExpandable ) {
				needRefreshAction = true;
				// The age limit is 24 × 60 × 60 × 1000 = 86,400,000 ms (one day); passing 0
				// instead requests a load whatever the file's age.
				startPlaylistLoad(
					// Load regardless of age if we're showing the track info
					// or have been restored while getting it.
					( showingTrackInfo || needListDownload )
							? 0
							: 24 * 60 * 60 * (long)1000 );
			}
			else {
				// A list that needs no expanding is built synchronously from four parallel
				// resource arrays with the same id that expandPlaylist uses, then shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio620553/playlist_7";
				builder = builder.fromResources(
						this,
						R.array.Audio620553_track_files,
						R.array.Audio620553_track_titles,
						R.array.Audio620553_track_descriptions,
						R.array.Audio620553_track_types );
				builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();

				// refreshList creates the adapter and may start auto-play if the service is
				// already bound.
				refreshList();
			}
		}
		else {
			// On a fresh start with the manager busy, expandability is still computed so the
			// refresh menu item is offered.
			if( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Audio620553_track_types,
						R.array.Audio620553_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion in progress shows the refresh spinner until PLAYLIST_EXPANDED or an
			// error arrives.
			if( Audio620553_PlaylistManager.isExpanding( this ) ) {
				enableRefresh();
			}
		}
		// Routes the hardware volume keys to the music stream while this screen is visible.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// The current rotation is recorded into lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(); 
		if( display != null ) {
			lastRotation = display.getRotation();
		}
		// -1 means no swatch colour yet, so icon colours come from the toolbar theme.
		applyThemeColors( -1 );
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Cancelling the fetch keeps its listener from showing dialogs after the activity is gone.
	 */
	@Override
	public void onDestroy() {
		if( metadataTask != null ) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	/**
	 * Colours the control bar: play, pause, previous, next, title and times use the active colour,
	 * while shuffle and repeat start in the inactive colour until their update methods retint them
	 * by mode. A lightColor of -1 means derive the active colour from the toolbar theme's primary
	 * text colour; without such a theme the previous value is kept.
	 */
	private void applyThemeColors(int lightColor) {
		if( lightColor == -1 ) {
			// No color given, so take the icon color from the toolbar theme if there is one.
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme );
			if( toolbarTheme != 0 ) {
				activeIconColor = ThemeUtils.getPrimaryTextColor( ThemeUtils.getThemedContext(this, toolbarTheme ) );
			}
		}
		else {
			activeIconColor = lightColor;
		}
		// The inactive colour starts equal to the active one and is only changed when a toolbar
		// theme supplies a secondary text colour.
		inactiveIconColor = activeIconColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme );
		if( toolbarTheme != 0 ) {
			inactiveIconColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext(this, toolbarTheme ), activeIconColor );
		}

		ImageView playIcon = (ImageView) findViewById( R.id.play );
		if( playIcon != null ) playIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView) findViewById( R.id.pause );
		if( pauseIcon != null ) pauseIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		TextView titleText = (TextView) findViewById( R.id.track_title );
		if( titleText != null ) titleText.setTextColor( activeIconColor );

		TextView currentTimeText = (TextView) findViewById( R.id.time_current );
		if( currentTimeText != null ) currentTimeText.setTextColor( activeIconColor );

		ImageView previewIcon = (ImageView) findViewById( R.id.prev );
		if( previewIcon != null ) previewIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		ImageView nextIcon = (ImageView) findViewById( R.id.next );
		if( nextIcon != null ) nextIcon.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);

		// The mode indicators start in the inactive colour; updateShuffleIcon and updateRepeatIcon
		// switch them to the active one when a mode is on.
		ImageView shuffleIndicator = (ImageView) findViewById( R.id.indicator_shuffle );
		if( shuffleIndicator != null ) shuffleIndicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );

		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if( repeatIndicator != null ) repeatIndicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );

		TextView totalText = (TextView) findViewById( R.id.time_total );
		if( totalText != null ) totalText.setTextColor( activeIconColor );
	}


	private int lastRotation = -1;

	/**
	 * Binds to the playback service unless already bound or binding, always binds the cache
	 * service, registers the four local receivers that onStop removed, and refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// The player type preference is re-read on each start.
		streamType = PodcastPreferences.getPlayerType( this );

		// Bind to the playback service when our activity starts.
		if( !serviceBound && !serviceBinding ) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again.
			serviceBinding = true;
			Intent intent = new Intent(
					"com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class );
			intent.putExtra( "com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0 );
			bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
		}
		// The cache service is bound on every start; onStop's unconditional unbind is its partner.
		bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );

		// Each receiver is registered only while its field is null; onStop unregisters and nulls
		// it, which keeps registrations one-to-one.
		if( audioServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.med_ghayti.broadcast.STATE_CHANGED" );
			filter.addAction( "com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			filter.addAction( "com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED" );
			filter.addAction( "com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED" );
			filter.addAction( "com.lorrerel.med_ghayti.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null ) {
				localBroadcastManager.registerReceiver( audioServiceReceiver, filter );
			}
		}

		if( setRingtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET" );
			filter.addAction( "com.lorrerel.med_ghayti.SetRingtoneService.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			setRingtoneReceiver = new SetRingtoneReceiver();
			if( setRingtoneReceiver != null ) {
				localBroadcastManager.registerReceiver( setRingtoneReceiver, filter );
			}
		}

		if( playlistManagerReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			filter.addAction( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			filter.addAction( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			filter.addAction( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			filter.addAction( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.ERROR" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if( playlistManagerReceiver != null ) {
				localBroadcastManager.registerReceiver( playlistManagerReceiver, filter );
			}
		}

		if( cacheServiceReceiver == null ) {
			IntentFilter filter = new IntentFilter( "com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE" );
			filter.addCategory( Intent.CATEGORY_DEFAULT );

			cacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver( cacheServiceReceiver, filter );
		}

		// Brings the controls up to date with any playback that went on while the activity was
		// stopped.
		updatePlaybackUi();
	}

	/**
	 * When the activity comes back from being stopped, an expandable list is re-synced with the
	 * manager: an EXPANDED status triggers a new expansion, SAVED a reload if the file is older
	 * than a day, and other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if( playlistExpandable ) {
			AdHelper.reset();

			// The status is read from the manager, which keeps it across activity instances.
			PlaylistStatus status = Audio620553_PlaylistManager.readStatus(this);
			if( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			}
			else if( status == PlaylistStatus.SAVED ) {
				startPlaylistLoad(24 * 60 * 60 * (long)1000);
			}
		}
	}

	@Override
	public void onPause() {
		// Stores the list position and player state each time the activity leaves the foreground.
		super.onPause();
		saveScrollPosition();
		configChanging = false;
	}

	/**
	 * Saves the list, cancels background work, unbinds both services without stopping them so
	 * playback continues, unregisters every receiver and clears the refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if( playlistExpandable ) {
			// A save is skipped while the manager is already saving or expanding.
			if( !Audio620553_PlaylistManager.isSavingOrExpanding( this ) ) {
				savePlaylist();
			}
		}

		// The sync task reads activity fields in the background, so it must not outlive the
		// visible activity.
		if( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind service but don't stop it or we won't be able to play audio
		if( serviceBound || serviceBinding ) {
			unbindService( playbackConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		// Paired with the unconditional bindService for the cache in onStart.
		unbindService( cacheConnection );

		// Each receiver field is nulled after unregistering so onStart registers a fresh one.
		if( audioServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( setRingtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		if( playlistManagerReceiver != null ) {
			localBroadcastManager.unregisterReceiver(
					playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		if( cacheServiceReceiver != null ) {
			localBroadcastManager.unregisterReceiver( cacheServiceReceiver );
			cacheServiceReceiver = null;
		}

		// Unlink views
		trackTitleView = null;
		// Both views are looked up again on demand, by setTrackTitle and by the Stopped state
		// handler or updatePlaybackUi.
		seekBar = null;

		// Removes any spinner view from the refresh item and clears the pending request for one.
		disableRefresh();
	}

	/**
	 * Ids for the activity's managed dialogs, used with showDialog and removeDialog.
	 */
	private static final int OPEN_TRACK_INFO_DIALOG      = 2;
	private static final int SHOW_PROGRESS_DIALOG        = 3;

	/**
	 * Builds the two managed dialogs: the track-info dialog, whose view is kept for
	 * onPrepareDialog to fill, and an indeterminate progress dialog whose cancel stops the running
	 * fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case OPEN_TRACK_INFO_DIALOG: {
				// Inflated here once per dialog instance; onPrepareDialog writes the texts into
				// this view.
				trackInfoView = LayoutInflater.from(this)
						.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialogInterface,
							                          int which) {
								// Either way of closing the dialog clears the flag, so a later
								// save does not reopen it.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener( new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				} break;

			case SHOW_PROGRESS_DIALOG: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage( getString( R.string.getting_track_info ) );
				progress.setIndeterminate( true );
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling stops the fetch and removes the dialog so the next showDialog
						// builds and prepares a fresh one.
						if( metadataTask != null ) {
							metadataTask.cancel( true );
							metadataTask = null;
							pendingItem = null;
							removeDialog( SHOW_PROGRESS_DIALOG );
						}
					}
				});
				} break;

			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it fills the view from the trackInfo fields;
	 * for the progress dialog it starts the fetch for pendingItem, choosing a stream, asset or
	 * remote task.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog( id, dialog );
		if( id == OPEN_TRACK_INFO_DIALOG ) {
			// The view is filled only while the dialog is meant to be showing and its view exists.
			if( showingTrackInfo && trackInfoView != null ) {
				TextView titleText = (TextView) trackInfoView.findViewById( R.id.title_text );
				if( titleText != null ) {
					// A null or empty title falls back to the track_has_no_title string.
					titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString( R.string.track_has_no_title ) );
				}

				View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
				View artistLine = trackInfoView.findViewById( R.id.artist_line );
				TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
				// Each section (heading, rule line, text) is shown only when its value is
				// non-empty and hidden with GONE otherwise; the same rule repeats for album, year,
				// stream status and description.
				if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if( artistHeading != null ) artistHeading.setVisibility( View.VISIBLE );
					if( artistLine != null ) artistLine.setVisibility( View.VISIBLE );
					if( artistText != null ) {
						artistText.setText( trackInfoArtist );
						artistText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( artistHeading != null ) artistHeading.setVisibility( View.GONE );
					if( artistLine != null ) artistLine.setVisibility( View.GONE );
					if( artistText != null ) artistText.setVisibility( View.GONE );
				}

				View albumHeading = trackInfoView.findViewById( R.id.album_heading );
				View albumLine = trackInfoView.findViewById( R.id.album_line );
				TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
				if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if( albumHeading != null ) albumHeading.setVisibility( View.VISIBLE );
					if( albumLine != null ) albumLine.setVisibility( View.VISIBLE );
					if( albumText != null ) {
						albumText.setText( trackInfoAlbum );
						albumText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( albumHeading != null ) albumHeading.setVisibility( View.GONE );
					if( albumLine != null ) albumLine.setVisibility( View.GONE );
					if( albumText != null ) albumText.setVisibility( View.GONE );
				}

				View yearHeading = trackInfoView.findViewById( R.id.year_heading );
				View yearLine = trackInfoView.findViewById( R.id.year_line );
				TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
				if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if( yearHeading != null ) yearHeading.setVisibility( View.VISIBLE );
					if( yearLine != null ) yearLine.setVisibility( View.VISIBLE );
					if( yearText != null ) {
						yearText.setText( trackInfoYear );
						yearText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( yearHeading != null ) yearHeading.setVisibility( View.GONE );
					if( yearLine != null ) yearLine.setVisibility( View.GONE );
					if( yearText != null ) yearText.setVisibility( View.GONE );
				}

				View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastText = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.VISIBLE );
					if( shoutcastLine != null ) shoutcastLine.setVisibility( View.VISIBLE );
					if( shoutcastText != null ) {
						shoutcastText.setText( trackInfoShoutcast );
						shoutcastText.setVisibility( View.VISIBLE );
					}
				}
				else {
					if( shoutcastHeading != null ) shoutcastHeading.setVisibility( View.GONE );
					if( shoutcastLine != null ) shoutcastLine.setVisibility( View.GONE );
					if( shoutcastText != null ) shoutcastText.setVisibility( View.GONE );
				}

				View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLine = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
				// Only the description section restores the saved scroll offset, posted so it runs
				// after layout gives the scroll view a size.
				if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if( descriptionHeading != null ) descriptionHeading.setVisibility( View.VISIBLE );
					if( descriptionLine != null ) descriptionLine.setVisibility( View.VISIBLE );
					if( descriptionText != null ) {
						descriptionText.setText( trackInfoDescription );
						descriptionText.setVisibility( View.VISIBLE );

						// Restore the saved scroll position once laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if( scrollView != null ) {
							scrollView.post( new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo( 0, trackInfoScrollY );
								}
							});
						}
						return;
					}
				}
				else {
					if( descriptionHeading != null ) descriptionHeading.setVisibility( View.GONE );
					if( descriptionLine != null ) descriptionLine.setVisibility( View.GONE );
					if( descriptionText != null ) descriptionText.setVisibility( View.GONE );
				}
				return;
			}
		}
		else if( id == SHOW_PROGRESS_DIALOG ) {
			// Copied to a final local so the listeners below still see this item after pendingItem
			// is cleared.
			final AudioItem requested = pendingItem;
			if( requested != null ) {
				// Live streams get status metadata from the stream instead of file tags.
				if( requested.type.isLiveStream() ) {
					// For example, if the last empty result was for uri X, a new request for X
					// skips the fetch and shows the item's own fields at once.
					if( isNewBadHtml( requested.uri ) ) {
						pendingItem = requested;
						StreamInfoTask streamTask = new StreamInfoTask( new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								onTrackInfoReady( requested, info );
							}
						});
						metadataTask = streamTask;
						// The stream task's result goes through onTrackInfoReady, which posts the
						// dialog change to the handler.
						streamTask.execute( new String[]{ requested.uri } );
						return;
					}
					// The empty info still opens the dialog, titled from the item alone.
					onTrackInfoReady( requested, TrackInfo.empty() );
					return;
				}
				// Files and remote tracks share one listener that closes the progress dialog and
				// opens the info dialog with tag data.
				pendingItem = requested;
				TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(TrackInfo info) {
						metadataTask = null;
						pendingItem = null;
						removeDialog( SHOW_PROGRESS_DIALOG );
						// The tag title wins when non-empty; otherwise the playlist item's title
						// is used.
						trackInfoTitle = info.getSongTitle().length() > 0 ? info.getSongTitle() : requested.title;
						trackInfoArtist = info.artist;
						trackInfoAlbum = info.album;
						trackInfoYear = info.year;
						// Non-stream tracks have no stream status, so that section stays hidden.
						trackInfoShoutcast = "";
						trackInfoDescription = requested.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog( OPEN_TRACK_INFO_DIALOG );
					}
				};
				// Assets are read through a file descriptor opened from the app's asset folder.
				if( requested.isAsset() ) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask( listener );
					metadataTask = assetTask;
					try {
						String uri = requested.uri;
						String folder = ( playlist != null ) ? playlist.folder : null;
						// For folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or
						// empty folder leaves "a.mp3".
						String path = folder != null && !"".equals( folder ) ? folder + "/" + uri : uri;
						assetTask.execute( new AssetFileDescriptor[]{ getAssets().openFd( path ) } );
						return;
					}
					catch( IOException e ) {
						// If the asset cannot be opened, the dialog still opens using only the
						// item's own fields.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if( handler != null ) {
							// Posting runs the dialog changes after the current showDialog call
							// has finished.
							handler.post( new Runnable() {
								@Override
								public final void run() {
									removeDialog( SHOW_PROGRESS_DIALOG );
									setStreamTrackInfo( requested, null );
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog( OPEN_TRACK_INFO_DIALOG );
								}
							});
						}
						return;
					}
				}
				// Anything neither live nor an asset is fetched by uri.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask( listener );
				metadataTask = remoteTask;
				remoteTask.execute( new String[]{ requested.uri } );
				return;
			}
			// With no pending item the progress dialog has nothing to wait for and is removed on
			// the next loop pass.
			if( handler != null ) {
				handler.post( new Runnable() {
					@Override
					public final void run() {
						removeDialog( SHOW_PROGRESS_DIALOG );
					}
				});
			}
		}
	}

	/**
	 * Builds share text of the form title (album, artist, year) followed by the uri, where missing
	 * parts and their commas are left out. For example, title "Song", artist "Band", year "1999"
	 * and no shareable uri gives "Song (Band, 1999)". A title-less item uses its uri alone, and an
	 * empty result stays "" instead of being wrapped in listening_to.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if( item != null ) {
			String name = item.title;
			if( name != null && name.length() > 0 ) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parenthesis is added only when at least one of album, artist or year is
				// present.
				if( hasAlbum || hasArtist || hasYear ) {
					name += " (";
					if( hasAlbum ) {
						name += album;
						if( hasArtist ) name += ", " + artist;
						if( hasYear ) name += ", " + year;
					}
					else if( hasArtist ) {
						name += artist;
						if( hasYear ) name += ", " + year;
					}
					else if( hasYear ) {
						name += year;
					}
					name += ")";
				}
				// The uri is appended only when hasShareableUri allows it.
				if( item.hasShareableUri() ) {
					if( name.length() > 0 ) {
						name += " ";
					}
					name += item.uri;
				}
				description = name;
			}
			else {
				// Without a title the uri is used even when it is not shareable.
				String link = item.uri;
				if( link != null && link.length() > 0 ) {
					description = item.uri;
				}
			}
		}
		// An empty description returns "" so callers can substitute the app-name message.
		return ( description.length() == 0 ) ? "" : getString( R.string.listening_to, description );
	}

	/**
	 * These codes double as permission request codes, matched by cases 1 to 3 in
	 * onRequestPermissionsResult.
	 */
	private static final int EXPORT_RINGTONE         = 1;
	private static final int EXPORT_NOTIFICATION     = 2;
	private static final int EXPORT_ALARM            = 3;

	/**
	 * Second step of an export, after write-settings access: it stores the pending request and
	 * either asks for storage permission (showing a rationale dialog first if the system wants
	 * one) or, when already granted, exports at once.
	 */
	private void requestStoragePermission(int requestType,
	                                      int trackIndex) {
		pendingRequestType = requestType;
		pendingRequestTrack = trackIndex;

		int writePermission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if ( writePermission != PackageManager.PERMISSION_GRANTED ) {
			// The rationale dialog's OK asks for the permission; Cancel or dismissing it abandons
			// the pending export.
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
				// Explain to the user why our app needs this permission before asking for it.
				DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface,
					                          int which) {
						switch( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is the request code, so the result callback
								// knows which export to finish.
								ActivityCompat.requestPermissions( Audio620553.this,
										new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType );
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestType = -1;
						pendingRequestTrack = -1;
					}
				};
				showConfirmDialog(
						getString( R.string.file_save_permission_request ),
						onClickListener, onCancelListener );
			}
			else {
		        // Without a rationale the request goes straight to the system, using the export
		        // type as request code.
		        ActivityCompat.requestPermissions( this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType );
		    }
		}
		else {
			// Permission already held: pendingRequestType was just set to requestType, so the
			// matching export runs now.
			switch( pendingRequestType ) {
				case EXPORT_RINGTONE:
					setRingtone( trackIndex, RingtoneManager.TYPE_RINGTONE );
					break;

				case EXPORT_NOTIFICATION:
					setRingtone( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
					break;

				case EXPORT_ALARM:
					setRingtone( trackIndex, RingtoneManager.TYPE_ALARM );
					break;
			}
			// Clearing here means a later permission result cannot repeat this export.
			pendingRequestType = -1;
			pendingRequestTrack = -1;
		}
	}

	// Executed when we return from the settings page that handled
	// the request to grant write settings permission.
	@Override
	public void onActivityResult(int requestCode,
								 int resultCode,
								 Intent data) {
		// Only the write-settings request is handled here; every code still reaches super
		// afterwards.
		switch( requestCode ) {
			case REQUEST_WRITE_SETTINGS_PERMISSION: {
				// Access is checked again because the user may have left the settings page without
				// granting it.
				if( canWriteSettings() ) {
					if( pendingRequestType != -1 &&
					    pendingRequestTrack != -1 ) {
						// With settings access granted, the export continues to the
						// storage-permission step.
						requestStoragePermission(
								pendingRequestType, pendingRequestTrack );
					}
				}
				else {
					pendingRequestType = -1;
					pendingRequestTrack = -1;
				}
				} break;

			default:
				break;
		}
        super.onActivityResult(
        	requestCode, resultCode, data );
	}

	/**
	 * Finishes an export after the storage-permission dialog: the request code gives the sound
	 * type and pendingRequestTrack the track. The pending pair is cleared on every path, so a
	 * denial abandons the export.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch( requestCode ) {
			// Case 1, 2 and 3 equal EXPORT_RINGTONE, EXPORT_NOTIFICATION and EXPORT_ALARM.
			case 1: {
				if( grantResults.length > 0 &&
				    grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRequestTrack, RingtoneManager.TYPE_RINGTONE );
				}
				} break;

			case 2: {
				if( grantResults.length > 0 &&
				    grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION );
				}
				} break;

			case 3: {
				if( grantResults.length > 0 &&
				    grantResults[ 0 ] == PackageManager.PERMISSION_GRANTED ) {
					setRingtone( pendingRequestTrack, RingtoneManager.TYPE_ALARM );
				}
				} break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingRequestType = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Menu group ids; each menu item's own id holds the track position, which is how
	 * onContextItemSelected knows the track.
	 */
	private static final int CONTEXT_MENU_RINGTONE          = 1;
	private static final int CONTEXT_MENU_NOTIFICATION      = 2;
	private static final int CONTEXT_MENU_ALARM             = 3;
	private static final int CONTEXT_MENU_SHARE             = 4;
	private static final int CONTEXT_MENU_TRACK_INFO        = 6;
	private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_DOWNLOAD          = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD   = 13;
	private static final int CONTEXT_MENU_PLAY              = 14;
	private static final int CONTEXT_MENU_PLAY_CACHED       = 15;
	private static final int CONTEXT_MENU_PAUSE             = 16;
	private static final int CONTEXT_MENU_STOP              = 17;
	private static final int CONTEXT_MENU_RESET             = 18;
	private static final int CONTEXT_MENU_DELETE_DOWNLOAD   = 19;

	/**
	 * Negative positions are ignored; a row tap plays that track.
	 */
	@Override
	public final void onItemClick(int position) {
		if (position >= 0) {
			playTrack( position );

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a track's context menu; entries appear only for a valid index, and the header shows
	 * the track title when the item exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu,
					int position) {
		if( playlist != null && playlist.isValidIndex( position ) ) {
			AudioItem item = playlist.getItem( position );
			if( item != null ) {
				menu.setHeaderTitle( item.title );
				// The item id carries the position so the selection handler can find the track
				// again.
				menu.add( CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info );
			}
			else {
				menu.setHeaderTitle( R.string.audio_context_menu_title );
			}
			if( ringtoneEnabled ) {
				// The ringtone entry also needs isNotGsm to be true, which holds when no
				// TelephonyManager is returned or the phone type is not NONE.
				if( isNotGsm() ) {
					menu.add( CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone );
				}
			}
			if( notificationSoundEnabled ) {
				menu.add( CONTEXT_MENU_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound );
			}
			if( alarmSoundEnabled ) {
				menu.add( CONTEXT_MENU_ALARM, position, 0, R.string.audio_context_menu_alarm_sound );
			}
			if( shareEnabled ) {
				menu.add( CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * A swatch colour of -1 leaves the bar colour unchanged; the text colour always goes to
	 * applyThemeColors, where -1 again means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor,
	                                    int swatchTextColor) {
		if( swatchColor != -1 ) {
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById( R.id.music_controls );
			if( controls != null ) {
				controls.setBackgroundColor( toolbarColor );
			}
		}

		applyThemeColors( swatchTextColor );
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Dispatches a context-menu choice by group id, using the item id as the track index. Export
	 * entries go through the settings and storage permission steps; pause and stop act only on the
	 * service's current track of this list; the download entries fall back to intents when the
	 * cache service is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		// The item id is the track position set in onCreateTrackContextMenu, and -1 marks entries
		// that belong to the superclass.
		int track = item.getItemId();
		if( track != -1 ) {
			switch( item.getGroupId() ) {
				case CONTEXT_MENU_RINGTONE:
					if( ringtoneEnabled ) {
						// On API 23 and up, write-settings access must come first;
						// requestWriteSettings leads back here through onActivityResult.
						if( canWriteSettings() ) {
							requestStoragePermission( EXPORT_RINGTONE, track );
						}
						else {
							requestWriteSettings( EXPORT_RINGTONE, track );
						}
					}
					break;

				case CONTEXT_MENU_NOTIFICATION:
					if( notificationSoundEnabled ) {
						if( canWriteSettings() ) {
							requestStoragePermission( EXPORT_NOTIFICATION, track );
						}
						else {
							requestWriteSettings( EXPORT_NOTIFICATION, track );
						}
					}
					break;

				case CONTEXT_MENU_ALARM:
					if( alarmSoundEnabled ) {
						if( canWriteSettings() ) {
							requestStoragePermission( EXPORT_ALARM, track );
						}
						else {
							requestWriteSettings( EXPORT_ALARM, track );
						}
					}
					break;

				case CONTEXT_MENU_PLAY:
				case CONTEXT_MENU_PLAY_CACHED:
					playTrack( track );

					getEventName();
					getActivityTitleForAnalytics();
					break;

				// Pause and stop apply only when the service plays this list and the chosen track
				// is its current one.
				case CONTEXT_MENU_PAUSE:
					if( audioService != null && playlist != null ) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if( playlist.matches( currentPlaylist ) &&
						    playlist.isCurrentIndex( track ) ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;

				case CONTEXT_MENU_STOP:
					if( audioService != null && playlist != null ) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if( playlist.matches( currentPlaylist ) &&
						    playlist.isCurrentIndex( track ) ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);

							Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
							startService( intent );
						}
					}
					break;

				// Resetting rewinds the current track and sets the cache item's size to 0; for
				// other tracks only the cache size is reset, and rows are redrawn when anything
				// changed.
				case CONTEXT_MENU_RESET: {
					boolean requestRefresh = false;
					if( audioService != null && playlist != null ) {
						Playlist currentPlaylist = audioService.getPlaylist();
						if( playlist.matches( currentPlaylist ) && playlist.isCurrentIndex( track ) ) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);

							if( audioCacheService != null ) {
								// The cache entry is found by the track's uri.
								audioCacheService.setItemSize( playlist.getUri(track), 0 );
							}
							requestRefresh = true;
						}
						else if( audioCacheService != null ) {
							// A track that is not current still has its cache size reset.
							audioCacheService.setItemSize( playlist.getUri(track), 0 );
							requestRefresh = true;
						}
						if( requestRefresh ) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if( adapter != null ) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					} break;

				// Only the item is recorded here; onPrepareDialog for the progress dialog starts
				// the actual fetch.
				case CONTEXT_MENU_TRACK_INFO:
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( track );
						if( audioItem != null ) {
							pendingItem = audioItem;
							showDialog( SHOW_PROGRESS_DIALOG );
						}
					}
					break;

				// Only remote, non-live tracks can be downloaded; without a bound cache service
				// the download is started by intent.
				case CONTEXT_MENU_DOWNLOAD: {
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( track );
						if( audioItem != null &&
						    audioItem.isRemote() &&
						    !audioItem.type.isLiveStream() ) {
							// With the cache service unbound, a DOWNLOAD intent carries the uri
							// with AUTOPLAY set to false.
							if( audioCacheService == null ) {
								Intent intent = new Intent(
										"com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri );
								intent.putExtra( "com.lorrerel.med_ghayti.extra.AUTOPLAY", false );
								startService( intent );
							}
							else {
								audioCacheService.startDownload( audioItem.uri );
							}
						}
					}
					} break;

				// Queues a download that starts playback when done: a PLAY intent for AudioService
				// is wrapped in a PendingIntent and handed to the cache service, together with
				// what the player needs to reload this list.
				case CONTEXT_MENU_DOWNLOAD_AND_PLAY: {
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( track );
						if( audioItem != null &&
						    audioItem.isRemote() &&
						    !audioItem.type.isLiveStream() ) {

							// A fresh request code per PendingIntent keeps them distinct, since
							// PendingIntent.getService returns the existing one for the same code
							// and an equal intent.
							int pendingIntentId = IdGenerator.next();

							Playlist playlistToStream = playlist;
							String title = audioItem.title;

							Intent serviceIntent = new Intent(
									"com.lorrerel.med_ghayti.audio.action.PLAY", null, this, AudioService.class );
							serviceIntent.putExtra( "com.lorrerel.med_ghayti.extra.TRACK_INDEX", track );
							serviceIntent.putExtra( "com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0 );

							// The playlist id, manager prefix and load intent let the
							// service reload the playlist.
							if( playlistToStream != null ) {
								serviceIntent.putExtra( "com.lorrerel.med_ghayti.extra.PLAYLIST_ID",
										playlistToStream.id );
							}
							serviceIntent.putExtra( "com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
									Audio620553_PlaylistManager.getPrefix() );

							if( title != null && !title.isEmpty() ) {
								serviceIntent.putExtra( "com.lorrerel.med_ghayti.extra.TITLE", title );
							}

							// The load intent names the saved playlist file, so the player can
							// restore the list.
							Intent loadIntent = Audio620553_PlaylistManager.buildLoadIntent(
									this, "Audio620553_playlist.json" );
							serviceIntent.putExtra( "com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0) );

							// Flags 0 create or reuse the PendingIntent with its original extras.
							PendingIntent autoPlayIntent =
									PendingIntent.getService(this, pendingIntentId, serviceIntent, 0);

							if( autoPlayIntent != null ) {
								// With the service bound, the download is queued directly;
								// otherwise the same request goes by a DOWNLOAD intent with
								// AUTOPLAY true.
								if( audioCacheService != null ) {
									audioCacheService.queueDownload(audioItem.uri,
											false, true, autoPlayIntent);
								}
								else {
									Intent intent = new Intent(
											"com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra( "com.lorrerel.med_ghayti.extra.FROM_URI",
											audioItem.uri );
									intent.putExtra( "com.lorrerel.med_ghayti.extra.AUTOPLAY", true );
									intent.putExtra( "com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT",
			                                autoPlayIntent );
									startService( intent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					} break;

				case CONTEXT_MENU_CANCEL_DOWNLOAD: {
					if( playlist != null && audioCacheService != null ) {
						AudioItem audioItem = playlist.getItem( track );
						if( audioItem != null ) {
							audioCacheService.cancelDownload( audioItem.uri );
						}
					}
					} break;

				case CONTEXT_MENU_DELETE_DOWNLOAD: {
					if( playlist != null ) {
						AudioItem audioItem = playlist.getItem( track );
						if( audioItem != null ) {
							if( audioCacheService == null ) {
								Intent intent = new Intent(
										"com.lorrerel.med_ghayti.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri );
								startService( intent );
							}
							else {
								audioCacheService.deleteCachedFile( audioItem.uri );
							}
						}
					}
					} break;

				// Shares plain text via ACTION_SEND, using describeTrack's text or the app-name
				// fallback.
				case CONTEXT_MENU_SHARE: {
					if( shareEnabled ) {
						String message = "";
						Intent intent = null;

						if( playlist != null ) {
							AudioItem audioItem = playlist.getItem( track );
							if( audioItem != null ) {
								message = describeTrack( audioItem );
								// describeTrack returns "" when the item has no title and no uri.
								if( message.length() == 0 ) {
									message = getString( R.string.listening_to, AppNameHelper.getAppName( this, defaultColor ) );
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if( intent != null ) {
							startActivity( intent );
						}
					}
					} break;

				default:
					handled = super.onContextItemSelected( item );
					break;
			}
		}
		else {
			handled = super.onContextItemSelected( item );
		}
		return handled;
	}

	/**
	 * Handles the toolbar menu; handled stays false for the shuffle cases and for repeat without a
	 * playlist, so super also sees those items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch( item.getItemId() ) {
			case R.id.share: {
				String message = "";
				Intent intent;

				// A prepared player supplies the now-playing text, skipping the no_track
				// placeholder, plus the current item's uri when it may be shared.
				if( audioService != null && audioService.isPrepared() ) {
					String trackName = audioService.getNowPlayingText();
					// The placeholder text is skipped so the share never says "listening to" it.
					if( trackName != null && trackName.length() > 0 && !trackName.equals( getString( R.string.no_track ) ) ) {
						message = getString( R.string.listening_to, trackName );
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if( audioItem != null &&
					    audioItem.hasShareableUri() ) {
						if( message.length() > 0 ) {
							message += " ";
						}
						message += audioItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 ) {
					// Without a prepared player, the list's current item is described instead.
					AudioItem audioItem = playlist.getCurrentItem();
					message = describeTrack( audioItem );
				}
				// Nothing to describe falls back to the app name.
				if( message.length() == 0 ) {
					message = getString( R.string.listening_to, AppNameHelper.getAppName( this, defaultColor ) );
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity( intent );

				handled = true;
				} break;

			case R.id.stop: {
				if( audioService != null ) {
					Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				} break;

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				} break;

			// The scroll position is saved first, since the new list will replace the adapter
			// contents.
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();

				handled = true;
				} break;

			// Shuffle changes from the menu pass null text, so no toast appears.
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				break;

			// Repeat changes from the menu need a list; without one nothing is set.
			case R.id.repeat_mode_all:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				}
				break;
		}
		// Anything not handled here is passed to super.
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * Shows the spinner on the refresh item if the menu exists; otherwise records the wish so
	 * onCreateOptionsMenu can show it later.
	 */
	private void enableRefresh() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the pending wish as well, so a later menu rebuild does not show a stale
	 * spinner.
	 */
	private void disableRefresh() {
		if( refreshMenuItem != null ) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Inflates the list menu, pins the share action when shown, and keeps the refresh item only
	 * for expandable lists, starting its spinner if one was requested before the menu existed.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if( shareMenuVisible ) {
			MenuItem shareItem = menu.findItem( R.id.share );
			if( shareItem != null ) {
				shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if( shareItem != null ) {
					shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					shareItem.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		}
		else {
			menu.removeItem( R.id.share );
		}
		// refreshMenuItem is kept only while a refresh action is needed; otherwise it is nulled
		// and the item removed.
		if( needRefreshAction ) {
			refreshMenuItem =
					menu.findItem( R.id.refresh );
			if( startProgressWhenReady ) {
				enableRefresh();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}
        // Uses the base class's three-argument overload with the already-inflated menu.
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

	/**
	 * Ticks the submenu entries that match the current shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem( R.id.shuffle_mode );
		if( item != null ) {
			SubMenu shuffleGroup = item.getSubMenu();
			if( shuffleGroup != null ) {
				item = shuffleGroup.findItem(
						(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
								? R.id.shuffle_mode_off : R.id.shuffle_mode_on );
				if( item != null ) item.setChecked( true );
			}
		}
		item = menu.findItem( R.id.repeat_mode );
		if( item != null ) {
			SubMenu newRepeatGroup = item.getSubMenu();
			if( newRepeatGroup != null ) {
				int id = R.id.repeat_mode_off;
				switch( getRepeatMode() ) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case OFF:
					default:
						break;
				}
				item = newRepeatGroup.findItem( id );
				if( item != null ) item.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Writes the keys onCreate reads back; the scroll offset is taken from the live dialog view
	 * only while it is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState( outState );
		if( pendingItem != null ) {
			outState.putParcelable( "GettingTrackInfo", pendingItem );
		}
		outState.putString( "LastBad7Html", lastBadHtml );
		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// Without an open dialog the previously saved trackInfoScrollY is not written.
		if( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById( R.id.scrollview );
			if( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );
		outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		outState.putBoolean( "NeedRefreshAction", needRefreshAction );
		outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		outState.putString( "StatusText", statusText );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState( savedInstanceState );
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change; onPause clears the flag again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;

		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Shuffle and repeat modes live in this named file, while the list position uses the
	 * activity's own preferences.
	 */
	private static final String PREFS_NAME = "com.lorrerel.med_ghayti.AudioActivity";

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	/**
	 * Returns OFF when nothing is stored; valueOf only ever sees names written by setRepeatMode.
	 * It returns null only if no preferences object is obtained.
	 */
	private Playlist.RepeatMode loadRepeatPref() {
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			return Playlist.RepeatMode.valueOf(
					prefs.getString( "REPEAT_MODE", Playlist.RepeatMode.OFF.name() ) );
		}
		return null;
	}

	private Playlist.ShuffleMode loadShufflePref() {
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			return Playlist.ShuffleMode.valueOf(
					prefs.getString( "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name() ) );
		}
		return null;
	}

	/**
	 * Preferences normally win, so the playlist and service fallbacks apply only when
	 * loadRepeatPref returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode;
		mode = loadRepeatPref();
		if( mode == null ) {
			// Without preferences fall back to the playlist's,
			// then the service's mode.
			if( playlist != null ) {
				mode = playlist.repeatMode;
			}
			else if( audioService != null ) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode;
		mode = loadShufflePref();
		if( mode == null ) {
			// Without preferences fall back to the playlist's,
			// then the service's mode.
			if( playlist != null ) {
				mode = playlist.shuffleMode;
			}
			else if( audioService != null ) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Shows the shuffle state: SEQUENTIAL and unknown modes reset the drawable and use the
	 * inactive colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if( button != null ) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
					button.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;

				// SHUFFLE keeps the current drawable and only switches to the active colour.
				case SHUFFLE:
					button.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					button.setImageDrawable( getResources().getDrawable(R.drawable.ic_shuffle_black_24dp) );
					button.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
			}
		}
	}

	/**
	 * Shows the repeat state: OFF uses the plain icon in the inactive colour, ONE_TRACK the
	 * repeat-one icon in the active colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
		if( indicator != null ) {
			switch( repeatMode ) {
				case OFF:
					indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
					indicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;

				case ONE_TRACK:
					indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp) );
					indicator.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
					break;

				// The second setColorFilter call replaces the first, so the icon ends tinted with
				// activeIconColor in SRC_IN mode.
				case ALL_TRACKS:
					indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
					indicator.setColorFilter( ThemeUtils.resolveColor( this, R.attr.colorPrimary ) );
					indicator.setColorFilter( activeIconColor, PorterDuff.Mode.SRC_IN );
					break;

				default:
					indicator.setImageDrawable( getResources().getDrawable(R.drawable.ic_repeat_black_24dp) );
					indicator.setColorFilter( inactiveIconColor, PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's list and the service's list, updates the icon,
	 * stores the mode and shows text only when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		// Passing an empty value for text to this function
		// suppresses the toast. Otherwise, it displays the
		// value of text as a toast message.
		Playlist serviceList = null;
		if( playlist != null ) {
			playlist.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				playlist.shuffle();
			}
		}
		if( audioService != null ) {
			serviceList = audioService.getPlaylist();
		}
		// The service's list is shuffled only when it is missing from this side or its order
		// differs, so one shared or identically ordered list is not shuffled twice.
		if( serviceList != null ) {
			serviceList.shuffleMode = mode;
			if( mode == Playlist.ShuffleMode.SHUFFLE ) {
				if( playlist == null ||
				    !serviceList.hasSameOrder( playlist ) ) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIcon( mode );

		// commit writes the preference synchronously before returning.
		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		if( text != null && text.length() > 0 ) {
			showToast( text );
		}
	}

	/**
	 * Applies a repeat mode to the service and the activity's list, updates the icon, persists the
	 * mode and shows text only when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
	                           String text) {
		// Passing an empty value for text to this function
		// suppresses the toast. Otherwise, it displays the
		// value of text as a toast message.

		// Update AudioService and save in preferences.
		if( audioService != null ) {
			audioService.setRepeatMode( mode );
		}
		if( playlist != null ) {
			playlist.repeatMode = mode;
		}

		updateRepeatIcon( mode );

		SharedPreferences prefs = getPrefs();
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				editor.commit();
			}
		}

		if( text != null && text.length() > 0 ) {
			showToast( text );
		}
	}

	/**
	 * Updates the seek bar and elapsed time, then reposts itself every 1000 ms while the service
	 * plays; the loop stops once playback stops or the seek bar is cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if( audioService != null ) {
				if( seekBar != null ) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is known, so the time shows "0:00".
					if( position != -1 ) {
						seekBar.setProgress( position );
						setCurrentTimeText( TimeFormatter.format( position ) );
					}
					else {
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}

					// Rescheduling through the seek bar ties the loop to that view's message
					// queue.
					if( audioService.isPlaying() ) {
						seekBar.postDelayed( progressUpdater, 1000 );
					}
				}
			}
		}
	};

	/**
	 * Asks the manager to load the saved list file within the given age; the answer arrives as
	 * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
	 */
	private void startPlaylistLoad(long maxAgeMilliseconds) {
		Intent intent = new Intent(
				"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.LOAD",
				null, this, Audio620553_PlaylistManager.class );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
				"Audio620553_playlist.json" );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMilliseconds );
		startService( intent );
	}

	/**
	 * Starts an expansion: a fresh empty list with this activity's id and modes is handed to the
	 * manager, which fills it from the resource arrays, saves it to the file and broadcasts
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		// Expand the playlist from its source and save it afterwards.
		Intent intent = new Intent(
				"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio620553_PlaylistManager.class );

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio620553/playlist_7";
		builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		// The list object goes through a static setter, not through the intent.
		Audio620553_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio620553_track_files );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio620553_track_titles );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio620553_track_descriptions );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio620553_track_types );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
				"Audio620553_playlist.json" );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( intent );

		// The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		enableRefresh();
	}

	/**
	 * Creates the adapter on first use and afterwards swaps its list, restores the saved scroll
	 * position, and then runs any pending auto-play.
	 */
	private void refreshList() {
		if( recyclerView == null ) return;

		// The adapter receives this activity as context and as its click and context-menu
		// listener.
		if( recyclerView.getAdapter() == null ) {
			PlaylistAdapter adapt = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620553);
			recyclerView.setAdapter(adapt);
		}
		else {
			PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
			if( adapt != null ) {
				adapt.setPlaylist( playlist );
			}
		}
		// Restores the first fully visible row stored by saveScrollPosition.
		restoreScrollPosition();

		if( playlist != null && audioService != null ) {
			// Auto-play happens only if the service is stopped or paused on a different list, so
			// playback already under way is not interrupted; the request is consumed either way.
			if( autoPlayTrack >= 0 ) {
				boolean currentPlaylist = playlist.matches( audioService.getPlaylist() );
				// Paused on this same list leaves the pause in place.
				if( audioService.isStopped() || ( audioService.isPaused() && !currentPlaylist ) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			}
			else if( autoPlayPending ) {
				boolean currentPlaylist = playlist.matches( audioService.getPlaylist() );
				if( audioService.isStopped() || ( audioService.isPaused() && !currentPlaylist ) ) {
					playTrack( 0 );
				}
			}
			else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// Hands the new playlist to the audio service, keeping the service's
	// current track selected if the service plays the same list.
	private void mergePlaylist(Playlist newPlaylist) {
		// Both the service and the new list are needed; otherwise nothing happens.
		if( audioService != null && newPlaylist != null ) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if( audioServicePlaylist != null ) {
				// Playlist.sync() runs before the lists are compared.
				Playlist.sync();
				// When the service already holds this activity's list instance, no index matching
				// is needed.
				if( !audioServicePlaylist.isSameInstance((Object) playlist) ) {
					// A service playing an unrelated list keeps it and the new list is not handed
					// over.
					if( !audioServicePlaylist.matches( newPlaylist ) ) {
						return;
					}
					// The service's index is kept when its item is still the service's current
					// item; otherwise the current item is searched for in the new list, first as
					// an item and then by uri, and -1 means not found.
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if( currentIndex == -1 ||
					    !AudioItem.areSame( audioServicePlaylist.getItem( currentIndex ), audioService.getCurrentItem() ) ) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if( currentTrack != null ) {
							currentIndex = newPlaylist.indexOf( currentTrack );
							if( currentIndex == -1 ) {
								currentIndex = newPlaylist.indexOfUri( currentTrack.uri );
							}
						}
						else {
							currentIndex = -1;
						}
					}
					if( newPlaylist.isValidIndex( currentIndex ) ) {
						newPlaylist.setCurrentIndex( currentIndex );
					}
				}
				// The new list takes over the service's playback state before replacing the
				// service's list.
				newPlaylist.playerState = audioService.getState();
			}
			// Runs even when the service had no list, so it always ends up with the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.startPosition = 0;
		}
	}

	/**
	 * Reacts to the manager's results: LOADED and EXPANDED install the new list, NOT_LOADED starts
	 * an expansion, an ERROR with ERROR_EXPANDING stops the spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				boolean atStartOfList;
				// Computed before playlist is replaced: false with no service or when the service
				// holds a different non-null list, so true also means audioService was non-null
				// here.
				if( audioService == null ||
				    audioService.getPlaylist() != null &&
				    !audioService.getPlaylist().matches( playlist ) ) {
					atStartOfList = false;
				}
				else {
					atStartOfList = true;
				}
				// The stored modes are read first so the new list keeps the user's choices instead
				// of whatever the manager built it with.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio620553_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergePlaylist( playlist );

					refreshList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					// A freshly loaded list is saved and the cache sync is rerun, since the cache
					// service may have connected before the list arrived.
					savePlaylist();
					// The cache service may have connected before the list came, so the sync runs here too.
					if( audioCacheService != null ) {
						if( cacheTask != null ) {
							cacheTask.cancel(true);
						}

						cacheTask = new CacheSyncTask();
						cacheTask.activity = Audio620553.this;
						cacheTask.execute();
					}
					// The service gets the new instance directly when it was on this list or had
					// none.
					if( atStartOfList ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
					updatePlaybackUi();

					if( audioService != null ) {
						if( isPlayingThisPlaylist() ) {
							if( audioService.getState() == AudioService.PlaybackState.Paused ) {
								if( titleBlinker != null ) titleBlinker.start();
							}
						}
					}
				}
			}
			else if( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
				// No saved file could be used, so the list is rebuilt from its sources.
				expandPlaylist();
			}
			else if( "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
				boolean atStartOfList;
				if( audioService == null ||
				    audioService.getPlaylist() != null &&
				    !audioService.getPlaylist().matches( playlist ) ) {
					atStartOfList = false;
				}
				else {
					atStartOfList = true;
				}
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist newPlaylist = Audio620553_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					mergePlaylist( playlist );
					refreshList();
					updateShuffleIcon( getShuffleMode() );
					updateRepeatIcon( getRepeatMode() );

					if( atStartOfList ) {
						audioService.setPlaylist( playlist );
						audioService.startPosition = 0;
					}
				}
				// The spinner is cleared even when the manager returned no list.
				disableRefresh();
			}
			else if( !"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) &&
			         "com.lorrerel.med_ghayti.Audio620553.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				// The status travels as an enum name; only ERROR_EXPANDING changes anything here.
				String statusName = intent.getStringExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS" );
				if( statusName != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf( statusName );
					switch( status ) {
						case ERROR_EXPANDING:
							disableRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to write the current list to the playlist file; the list object itself is
	 * handed over through the static setter.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.lorrerel.med_ghayti.Audio620553.PlaylistManager.action.SAVE",
				null, this, Audio620553_PlaylistManager.class );
		intent.putExtra( "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
				"Audio620553_playlist.json" );
		// The setter call comes before startService so the list is in place when the request is
		// sent.
		Audio620553_PlaylistManager.setCurrentPlaylist( playlist );
		startService( intent );
	}

	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type other
	 * than NONE.
	 */
	private boolean isNotGsm() {
		TelephonyManager manager = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	/**
	 * Below API 23 there is no separate write-settings permission, so access is assumed.
	 */
	private boolean canWriteSettings() {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			return Settings.System.canWrite( this );
		}
		else {
        	return true;
        }
	}

	/**
	 * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
	 */
	private String getTypeName(int type) {
		int resId;
		switch( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
		return getString( resId );
	}

	/**
	 * Exports a track as a system sound after checking that external storage is mounted, the list
	 * exists, the index is valid and the track is not a live stream; each failure shows a toast
	 * instead.
	 */
	private void setRingtone(int track,
	                         int type) {
		if( isExternalStorageMounted() ) {
			if( playlist != null ) {
				AudioItem audioItem = null;
				if( playlist.isValidIndex( track ) ) {
					audioItem = playlist.getItem( track );
				}
				if( audioItem != null ) {
					if( audioItem.type.isLiveStream() ) {
						Toast.makeText(
								this,
								getString( R.string.unable_to_set_live_stream, getTypeName( type ) ),
								Toast.LENGTH_LONG )
								.show();
					}
					else {
						// Ringtones also need isNotGsm; notification and alarm sounds do not.
						if( isNotGsm() || type != RingtoneManager.TYPE_RINGTONE ) {
							Intent intent = new Intent( this, SetRingtoneService.class );
							intent.putExtra( "com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", audioItem );
							intent.putExtra( "com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
							intent.putExtra( "com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", type );
							startService( intent );
						}
						else {
							Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG )
								.show();
						}
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG )
						.show();
				}
			}
			else {
				Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG )
					.show();
			}
		}
		else {
			Toast.makeText(
				this,
				getString( R.string.unable_to_set_no_external_storage, getTypeName( type ) ),
				Toast.LENGTH_LONG )
				.show();
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; dismissing
	 * the dialog goes to cancelListener.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder( this )
			.setMessage( message )
			.setPositiveButton( android.R.string.ok, listener )
			.setNegativeButton( android.R.string.cancel, listener )
			.setOnCancelListener( cancelListener )
			.create().show();
	}

	/**
	 * Request code for the settings page, checked in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * First step of an export on API 23 and up: records the request, explains why settings access
     * is needed, and on OK opens the system's write-settings page for this package.
     */
    private void requestWriteSettings(int type, int track) {
        pendingRequestType = type;
        pendingRequestTrack = track;
		// Explain to the user why our app needs this permission
		// then, if OK is selected, bring up the settings page
		// where the permission can be granted.
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
            public final void onClick(DialogInterface dialogInterface,
                                      int which) {
				switch( which ) {
					case DialogInterface.BUTTON_POSITIVE: {
						// The result returns through onActivityResult with
						// REQUEST_WRITE_SETTINGS_PERMISSION.
						Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						intent.setData( Uri.parse( "package:com.lorrerel.med_ghayti" ));
						startActivityForResult( intent, REQUEST_WRITE_SETTINGS_PERMISSION );
						} break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
            public final void onCancel(DialogInterface dialogInterface) {
				pendingRequestType = -1;
				pendingRequestTrack = -1;
			}
		};
        showConfirmDialog(
			getString( R.string.write_settings_permission_request ),
			onClickListener, onCancelListener );
	}

	/**
	 * Records the title in statusText for saving and comparison, and shows it when the title view
	 * can be found.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById( R.id.track_title );
		}
		if( trackTitleView != null ) {
			trackTitleView.setText( title );
		}
	}

	private void setCurrentTimeText(String time) {
		if( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if( currentTimeView != null ) {
			currentTimeView.setText( time );
		}
	}

	private void setTotalTimeText(String time) {
		if( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if( totalTimeView != null ) {
			totalTimeView.setText( time );
		}
	}

	/**
	 * Makes a track current and asks the service to play it; nothing is sent unless the adapter
	 * has an item at that index and the service is bound.
	 */
	private void playTrack(int track) {
		if( playlist != null ) {
			playlist.setCurrentIndex( track );
		}

		// Make sure there's a track at this index
		// and start playing it.
		PlaylistAdapter adapt = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedTrack = null;
		if( adapt != null ) {
			// The adapter's lookup doubles as a check that the index holds a track.
			selectedTrack = (AudioItem) adapt.getItem(track);
		}
		if( selectedTrack != null &&
		    audioService != null ) {
			// Update the service's playlist reference before
			// we start the service.
			audioService.setPlaylist( playlist );
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			intent.putExtra( "com.lorrerel.med_ghayti.extra.TRACK_INDEX", track );
			startService( intent );

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// If service is not bound then bind.
			if( !serviceBound ) {
				// Binding with the play intent itself restores the connection if it was lost.
				serviceBinding = true;
				bindService( intent, playbackConnection, Context.BIND_AUTO_CREATE );
			}
			else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * True only when the service's list matches this activity's list, which gates most UI updates
	 * and service commands.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
			playlist != null &&
			playlist.matches( audioService.getPlaylist() );
	}

	/**
	 * Ignores null or empty text; one Toast is reused so messages replace each other.
	 */
	private void showToast(String text) {
		if( text != null && text.length() > 0 ) {
			if( toast == null ) {
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			}
			if( toast != null ) {
				toast.setText( text );
				toast.show();
			}
		}
	}


	/**
	 * Stores the first fully visible row (0 when none), plus the list's player state and current
	 * index, in the activity's private preferences.
	 */
	private void saveScrollPosition() {
		if( layoutManager != null ) {
			int firstVisibleIndex =
				layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION occurs when no row is fully visible, for example on an empty list.
			if( firstVisibleIndex == RecyclerView.NO_POSITION ) firstVisibleIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null ) {
				SharedPreferences.Editor editor = prefs.edit();
				if( editor != null ) {
					editor.putInt( "listIndex", firstVisibleIndex );
					// State and index are written only when a list exists.
					if( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls back to the stored row, defaulting to the top.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null ) {
			int index = prefs.getInt("listIndex", 0 );
			if( layoutManager != null ) {
				layoutManager.scrollToPosition( index );
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result is acted upon.
			if( !"com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
				"com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals( action );
			}
		}
	}

	/**
	 * Reflects service broadcasts in the controls, but only while the service plays this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another list are ignored so this screen does not show its progress.
			if( isPlayingThisPlaylist() == false ) {
				return;
			}

			if( "com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals( action ) ) {
				String updatedState = intent.getStringExtra( "com.lorrerel.med_ghayti.extra.STATE" );
				intent.getIntExtra( "com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0 );
				// The state arrives as an enum name and is turned back with valueOf.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( updatedState );
				switch( state ) {
					case Preparing:
						if( audioService != null ) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons( true );
						stopTitleBlink();

						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						break;

					case Stopped:
						// The seek bar is looked up again because onStop nulls it.
						if( seekBar == null ) {
							seekBar = (SeekBar) findViewById( R.id.seekbar );
						}
						if( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTimeText( "0:00" );
						updatePlayPauseButtons( false );
						stopTitleBlink();

						// The title is cleared unless it already shows the no_track placeholder.
						if( statusText != null &&
						    !statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;

					case Playing:
						// A full refresh sets duration, position and the progress loop for the new
						// track.
						updatePlaybackUi();
						updatePlayPauseButtons( true );
						stopTitleBlink();
						break;

					case Paused:
						updatePlayPauseButtons( false );

						// Blink the time to show playback is paused.
						if( titleBlinker != null ) titleBlinker.start();
						break;

					default:
						break;
				}
				// Every state change redraws the rows so per-track state icons follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if( adapter != null ) adapter.notifyDataSetChanged();
			}
            else if( "com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals( action ) ) {
				// Position updates are dropped while no seek bar is cached.
				if( seekBar != null ) {
					int position = intent.getIntExtra( "com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( position );
					setCurrentTimeText( TimeFormatter.format( position ) );
				}
			}
			else if( "com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String text = intent.getStringExtra( "com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT" );
				// Empty text shows the no_track placeholder; while the service is stopped any
				// other text is blanked unless the title already shows the placeholder.
				if( text == null || text.length() == 0 ) {
					text = getString( R.string.no_track );
				}
				else if( audioService != null &&
				    audioService.getState() == AudioService.PlaybackState.Stopped &&
						statusText != null &&
						!statusText.equals( getString( R.string.no_track ) ) ) {
					text = "";
				}
				setTrackTitle( text );
			}
			else if( "com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals( action ) ) {
				// Update is handled by other messages
			}
			else if( "com.lorrerel.med_ghayti.broadcast.ERROR".equals( action ) ) {
				// An error message replaces the title; a missing message changes nothing.
				String message = intent.getStringExtra( "com.lorrerel.med_ghayti.extra.ERROR_MESSAGE" );
				if( message != null ) {
					setTrackTitle( message );
				}
			}
        }
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			// Cache broadcasts need no handling here.
		}
	}

	// Brings the cache states of the playlist's items in line with the
	// cached files and with what the player is doing.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by the code that creates the task, before execute, since the task reads and updates
		 * this activity's fields.
		 */
		Audio620553 activity;

		/**
		 * Walks every track and brings its cache entry in line with the files and the player: the
		 * cached flag is cleared when storage is unavailable or the file is missing, DOWNLOADED
		 * entries are flagged cached or reset to NONE, queued downloads start when allowed, and
		 * stale PLAYING or STREAMING entries become STOPPED. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			Playlist taskPlaylist = activity.playlist;
			if( taskPlaylist != null && activity.audioCacheService != null ) {
				// Storage and download availability are read once for the whole pass.
				boolean cacheIsEnabled = NetworkState.isStorageAvailable();
				boolean downloadIsEnabled = NetworkState.canDownload();
				boolean currentPlaylist = false;
				AudioItem currentTrack = null;

				AudioService service = activity.audioService;
				if( service != null ) {
					// When another list is playing, AudioItem.empty() is compared against instead
					// of the service's current item.
					currentPlaylist = taskPlaylist.matches( service.getPlaylist() );
					currentTrack = currentPlaylist
							? service.getCurrentItem()
							: AudioItem.empty();
					// The loop checks isCancelled on every track so onStop can end it early.
					int trackCount = taskPlaylist.size();
					for (int track = 0; track < trackCount; track++) {
						if (isCancelled()) break;
						AudioItem item = taskPlaylist.getItem(track);
						if (item == null) continue;

						String trackUrl = item.uri;
						boolean playingThisTrack = item.matches( currentTrack );
						if (activity.audioCacheService.containsItem(trackUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
							// A cached flag is trusted only if a non-empty file name points at a
							// file that exists.
							if (cacheItem.cached) {
								if (!cacheIsEnabled ||
										activity.audioCacheService == null ||
								    cacheItem.fileName == null ||
								    cacheItem.fileName.length() <= 0 ||
								    !new File(activity.audioCacheService.getCachedPath( cacheItem.fileName )).exists()) {
									activity.audioCacheService.setItemFlag(trackUrl, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download whose file exists is flagged cached; without
								// the file the entry returns to NONE.
								if (cacheIsEnabled &&
										activity.audioCacheService != null &&
								    cacheItem.fileName != null &&
								    cacheItem.fileName.length() > 0 &&
								    new File(activity.audioCacheService.getCachedPath( cacheItem.fileName )).exists()) {
									activity.audioCacheService.setItemFlag(trackUrl, true );
								}
								else {
									activity.audioCacheService.setItemStatus(
											trackUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}

							// Queued items start downloading only when downloads are allowed and
							// the item is remote and not live.
							CacheItem.CacheState status = cacheItem.state;
							if( downloadIsEnabled &&
							    status == CacheItem.CacheState.QUEUED ) {
								if( item.isRemote() &&
								    !item.type.isLiveStream() ) {
									activity.audioCacheService.startDownload( item.uri );
								}
							}
							else if( status == CacheItem.CacheState.PLAYING ||
							         status == CacheItem.CacheState.STREAMING ) {
								// Items no longer being played are marked stopped.
								if( !currentPlaylist || !playingThisTrack ) {
									activity.audioCacheService.setItemStatus( trackUrl, CacheItem.CacheState.STOPPED );
									changed = true;
								}
							}
						}
						// The current track's status follows the player: streaming, playing or
						// paused.
						if( currentPlaylist && playingThisTrack ) {
							AudioCacheService targetService;
							CacheItem.CacheState cacheStatus;
							if( service.isPlaying() ) {
								if( service.isStreaming() ) {
									targetService = activity.audioCacheService;
									cacheStatus = CacheItem.CacheState.STREAMING;
								}
								else {
									targetService = activity.audioCacheService;
									cacheStatus = CacheItem.CacheState.PLAYING;
								}
							}
							else if( service.isPaused() ) {
								targetService = activity.audioCacheService;
								cacheStatus = CacheItem.CacheState.PAUSED;
							}
							else {
								// A stopped or preparing player leaves the current track's status
								// unchanged.
								continue;
							}
							targetService.setItemStatus( trackUrl, cacheStatus );
							changed = true;
						}
					}
				}
				else {
					// Without an audio service only the cached flags are checked.
					int trackCount = taskPlaylist.size();
					for (int track = 0; track < trackCount; track++) {
						if (isCancelled()) break;
						AudioItem item = taskPlaylist.getItem(track);
						if (item == null) continue;

						String trackUrl = item.uri;
						if (activity.audioCacheService.containsItem(trackUrl)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
							if (cacheItem.cached) {
								if (!cacheIsEnabled ||
										activity.audioCacheService == null ||
								    cacheItem.fileName == null ||
								    cacheItem.fileName.length() <= 0 ||
								    !new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setItemFlag(trackUrl, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheIsEnabled &&
								    activity.audioCacheService != null &&
								    cacheItem.fileName != null &&
								    cacheItem.fileName.length() > 0 &&
								    new File(activity.audioCacheService.getCachedPath(cacheItem.fileName)).exists()) {
									activity.audioCacheService.setItemFlag(trackUrl, true );
								}
								else {
									activity.audioCacheService.setItemStatus(
											trackUrl, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			else if( activity.playlist != null ) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The result is boxed into a Boolean for onPostExecute.
			return changed;
		}

		/**
		 * Rows are redrawn only when the pass changed something and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if( !isCancelled() && changed ) {
				if( activity.recyclerView != null ) {
					RecyclerView.Adapter adapt = activity.recyclerView.getAdapter();
					if( adapt != null ) {
						adapt.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Stopping the blink also makes the time visible, since the blink may have left it INVISIBLE;
	 * nothing is done until the time view has been cached.
	 */
	private void stopTitleBlink() {
		if( titleBlinker != null && currentTimeView != null ) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Flips on each blink tick and chooses the visibility for the next tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Toggles the elapsed-time view between visible and invisible; BlinkController decides when
	 * the runnable runs.
	 */
	private BlinkController titleBlinker = new BlinkController( new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility( titleBlinkOn ?  View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Created with the activity on the main thread, so posted runnables run there.
	 */
	private final Handler handler = new Handler(); 

    /**
     * Syncs the control bar with the service. When it plays this list the seek bar gets the
     * duration, position and a touch listener, and the progress loop starts if playing; otherwise
     * everything resets to the idle no_track state and rows are redrawn.
     */
    private void updatePlaybackUi() {
		// Looked up on every call because onStop nulls the cached seek bar.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if( seekBar != null ) {
			if( audioService != null && isPlayingThisPlaylist() ) {
				int currentPosition;

				// Seeking is allowed only while this list is in the service.
				seekBar.setEnabled( true );
				if( audioService.isPrepared() ) {
					int duration = audioService.getDuration();
					// Max equals the duration, so progress values are positions in the same units.
					seekBar.setMax( duration );

					// Set the status
					if( trackTitleView == null ||
					    statusText == null ||
					    statusText.equals( getString( R.string.no_track ) ) ) {
						// The service's text is used when no title view is cached yet or the title
						// is empty or the placeholder.
						String statusText = audioService.getNowPlayingText();
						setTrackTitle( statusText );
					}

					// -1 from the service means no position, which is shown as 0 and "0:00".
					currentPosition = audioService.getCurrentPosition();
					if( currentPosition != -1 ) {
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( TimeFormatter.format( currentPosition ) );
					}
					else {
						currentPosition = 0;
						seekBar.setProgress( currentPosition );
						setCurrentTimeText( "0:00" );
					}

					duration = audioService.getDuration();
					if( duration != -1 ) {
						setTotalTimeText( TimeFormatter.format( duration ) );
					}
					else {
						setTotalTimeText( "0:00" );
					}
					// The progress loop starts only while playing.
					if( audioService.isPlaying() ) {
						final int delay = 1000;
						seekBar.postDelayed( progressUpdater, delay );
					}
				}
				else {
					currentPosition = 0;
					seekBar.setProgress( currentPosition );
				}

				// Only user drags seek; progress set from code has fromTouch false and is ignored.
				seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
							// The time label follows the drag even if the service has moved to
							// another list.
							if( fromTouch ) {
								if( audioService != null ) {
									if( isPlayingThisPlaylist() ) {
										audioService.seekTo( progress );
									}
									setCurrentTimeText( TimeFormatter.format( progress ) );
								}
							}
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}
					}
				);

				// Play and pause swap according to whether the service is playing.
				updatePlayPauseButtons( audioService.isPlaying() );
			}
			else {
				// The idle state disables seeking and clears times and title.
				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayPauseButtons( false );
				setCurrentTimeText( "0:00" );
				setTotalTimeText( "0:00" ); 
				setTrackTitle( getString( R.string.no_track ) );

				stopTitleBlink();

				// Reset the icons
				RecyclerView.Adapter adapt = recyclerView.getAdapter();
				if( adapt != null ) {
					adapt.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Shows pause while this list is playing and play otherwise, so exactly one of the two buttons
	 * is visible whenever both exist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// Playback of some other list counts as not playing for this screen.
		playing = playing && isPlayingThisPlaylist();

		// change play button into pause button
		if( playButton == null ) {
			playButton = (ImageButton) findViewById( R.id.play );
		}
		if( playButton != null ) {
			if( playing ) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById( R.id.pause );
		}
		if( pauseButton != null ) {
			if( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri counts as not new, so a live stream with no uri goes straight to the empty
	 * result.
	 */
	private boolean isNewBadHtml(String badHtml) {
		// True when the given text differs from the last bad html seen.
		return badHtml != null && !badHtml.equals( lastBadHtml );
	}

	// Fills the track info fields from the item and its stream metadata.
	private void setStreamTrackInfo(AudioItem item,
	                                TrackInfo result) {
		// With no metadata the title is the item's own; otherwise the stream's song title is added
		// below it after a blank line and the stream status lines are built. Artist, album and
		// year are blanked so the dialog hides those sections.
		String shoutcastInfo;
		// The empty marker is compared by identity, so only the exact TrackInfo.empty() object
		// counts.
		if (result == null ||
		    result == TrackInfo.empty()) {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		else {
			// The platform line separator is used between the title and the status lines.
			final String BR = System.getProperty("line.separator");

			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + BR + BR + result.getSongTitle()
					: item.title;

			// A non-zero status shows online, zero offline, followed by listener counts and
			// bitrate.
			shoutcastInfo = getString(result.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) +
					BR + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
					BR + getString(R.string.metadata_peak_listeners, result.peakListeners) +
					BR + getString(R.string.metadata_max_listeners, result.maxListeners) +
					BR + getString(R.string.metadata_bitrate, result.bitrate);
		}
		trackInfoShoutcast = shoutcastInfo;
		// Blank strings make onPrepareDialog hide these sections for streams.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Stream-info completion: clears the fetch state at once, then on the main loop closes the
	 * progress dialog, fills the info fields and opens the info dialog.
	 */
	private void onTrackInfoReady(final AudioItem item,
	                              final TrackInfo result) {
		// Cleared before posting so a save in between does not store a fetch that has already
		// finished.
		metadataTask = null;
		pendingItem = null;
		if( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public final void run() {
					removeDialog( SHOW_PROGRESS_DIALOG );
					setStreamTrackInfo( item, result );
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(OPEN_TRACK_INFO_DIALOG);
					// An empty result records the uri so the next request for the same stream
					// skips the fetch.
					if( result == TrackInfo.empty() ) {
						lastBadHtml = item.uri;
					}
				}
			});
		}
	}

	/**
	 * Handles the control-bar buttons: play, pause and stop go to the service; previous and next
	 * go to the service when it plays this list and otherwise move the list's own current index;
	 * the shuffle and repeat indicators cycle their modes with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();

			// Play hands this list to the service and plays its current index, or 0 when there is
			// no list.
			if (id == R.id.play) {
				if (audioService != null) {
					// Update the service's playlist reference before
					// we start the service.
					audioService.setPlaylist( playlist );
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The track index comes from the list's current index, which previous and next
					// move while the service is not playing this list.
					intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0) );
					intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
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
				// When the service plays this list it moves the track; otherwise only the
				// highlighted row changes.
				if( isPlayingThisPlaylist() ) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if( playlist != null ) {
					playlist.previous();

					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if( adapt != null ) {
						adapt.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}

			else if (id == R.id.next) {
				// Next uses AdvanceReason.MANUAL when moving the list's own index.
				if( isPlayingThisPlaylist() ) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if( playlist != null ) {
					playlist.next( Playlist.AdvanceReason.MANUAL );
					RecyclerView.Adapter adapt = recyclerView.getAdapter();
					if( adapt != null ) {
						adapt.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			}

			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state.
				if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
					setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
				}
				else {
					setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
				}
			}

			else if (id == R.id.indicator_repeat) {
				// Switch to the next state 
				switch( getRepeatMode() ) {
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
					// each step.
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;
				}
			}
		}
	}
}
