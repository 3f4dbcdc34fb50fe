/*
 * Shows one fixed playlist of audio tracks in a list with a control bar (play, pause, previous,
 * next, seek bar, shuffle and repeat), and drives playback through a bound AudioService and
 * download caching through a bound AudioCacheService. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded or expanded by Audio620549_PlaylistManager,
 * which passes the result back through a static holder and announces it with local broadcasts that
 * PlaylistManagerReceiver turns into a new adapter list synced with the service. onStart binds
 * both services and registers four local receivers, and onStop undoes all of it. Service
 * broadcasts update the control bar only while the service is playing this playlist. Shuffle and
 * repeat modes live in shared preferences and win over the playlist and service values, and
 * CacheSyncTask reconciles cache entries with files on disk off the main thread.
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
 * Serves as the click listener for every control bar button and as the item-click and context-menu
 * listener of PlaylistAdapter, which refreshList creates with this activity passed in all three
 * roles.
 */
public class Audio620549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener {
    /**
     * Managed dialog ids: showing DIALOG_GET_TRACK_INFO makes onPrepareDialog start a metadata
     * lookup behind a progress dialog, and the lookup's callback then shows DIALOG_TRACK_INFO with
     * the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_ACCESS_WRITE_SETTINGS = 50;
    /**
     * These three codes are used as runtime permission request codes and also stored in
     * pendingPermissionCode, so the code alone tells checkStorageThenSetSound and
     * onRequestPermissionsResult which RingtoneManager sound type to set.
     */
    private static final int PERMISSIONS_REQUEST_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_ALARM = 3;

    // Context menu group ids
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * The item id of each entry added with these groups is the track's playlist position, so
     * onContextItemSelected uses the group to choose the action and the item id as the index into
     * the playlist.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * onContextItemSelected handles groups 11 to 19, while onCreateTrackContextMenu itself adds
     * entries only for the info, ringtone, notification, alarm and share groups.
     */
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * File name handed to the playlist manager in the LOAD, SAVE and EXPAND intents and in the
     * load intent built for download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Audio620549_playlist.json";
    /**
     * LIST_INDEX, CURRENT_TRACK and PLAYER_STATE are keys in the activity's own getPreferences
     * file, written by saveListPosition; only LIST_INDEX is read back, by restoreListPosition.
     */
    private static final String LIST_INDEX = "listIndex";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * PLAYLIST_MODE and REPEAT_MODE hold enum names in the PREFS_NAME preferences file;
     * setShuffleMode and setRepeatMode write them and loadSavedShuffleMode and loadSavedRepeatMode
     * parse them with valueOf.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_NAME = "com.lorrerel.med_ghayti.AudioActivity";
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate;
     * HAVE_ACTION_ITEM stores needRefreshAction.
     */
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String HAVE_ACTION_ITEM = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String CURRENT_TRACK_STATUS = "StatusText";

    /**
     * Broadcast actions from the playlist manager, all handled by PlaylistManagerReceiver; the
     * manager is addressed by its own action strings built on the same prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.lorrerel.med_ghayti.Audio620549.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.lorrerel.med_ghayti.Audio620549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.lorrerel.med_ghayti.Audio620549.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.lorrerel.med_ghayti.Audio620549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.lorrerel.med_ghayti.Audio620549.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME";

    /**
     * Local broadcasts from AudioService, handled by AudioServiceReceiver; EXTRA_TRACK_INDEX and
     * EXTRA_PLAYER_TYPE are also put into the play intents this activity sends to the service.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.lorrerel.med_ghayti.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.lorrerel.med_ghayti.broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = "com.lorrerel.med_ghayti.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.lorrerel.med_ghayti.extra.PLAYER_TYPE";

    /**
     * Result broadcasts from SetRingtoneService, which setAsSoundFromItem starts.
     */
    private static final String ACTION_RINGTONE_SET = "com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.lorrerel.med_ghayti.SetRingtoneService.ERROR";

    /**
     * Actions used to start AudioCacheService directly, with the item URI in EXTRA_FROM_URI, when
     * the service is not bound and its methods cannot be called.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.lorrerel.med_ghayti.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "com.lorrerel.med_ghayti.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.lorrerel.med_ghayti.extra.AUTOPLAY";

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Text shown by the track-info dialog: showTrackInfo fills these, onPrepareDialog copies them
     * into the views, and onSaveInstanceState and onCreate carry them across recreation so the
     * dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track-info dialog is open; cleared by its OK button and by cancelling it, and
     * saved in the instance state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved on recreation and restored by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose metadata is being fetched; non-null means a lookup is running. It is saved as a
     * parcelable so onCreate can tell that a lookup was in progress, and it is cleared when the
     * result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last live stream whose lookup gave no info; isNewBadHtml compares against it so
     * the same stream is not queried again. It is volatile because lookup callbacks may touch it
     * from another thread.
     */
    private volatile String lastBadHtml;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is absent; several methods
     * compare it with the no_track string to decide whether to overwrite it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in playbackConnection; null until the first
     * connection and set to null again in onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one sync task is kept here: a new one is started on each cache connection and each
     * loaded playlist, and the old one is cancelled first, or in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * True when the playlist comes from the playlist manager; it decides whether onStop saves the
     * list, whether onRestart reloads it and whether the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once both a playlist and the service exist; refreshList and the
     * service connection consume it, and autoPlayIndex takes precedence over it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared on each pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh item of the options menu, or null until the menu is created or when the menu has no
     * refresh item; the refresh animation is shown as its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh animation was asked for before the menu existed;
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; set for expandable playlists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private ActionHolder metadataItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * App name string resource, -1 until onCreate resolves it; used for the fallback share text.
     */
    int appNameRes = -1;
    /**
     * Sound request waiting on a permission dialog or the settings screen; both are -1 when
     * nothing is pending, and every exit path of the permission flow resets them to -1.
     */
    private int pendingPermissionCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Player type read from the podcast preferences each time the activity starts.
     */
    private PlayerType audioPrefs = PlayerType.STREAM;
    private Toast toast = null;
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * Binding is set before bindService and stays set until onStop, so onStart does not bind the
     * playback service a second time while a connection is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    // Context menu options
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;
    /**
     * Visibility the next blink tick applies to the current-time view; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; lookup callbacks
     * use it to run dialog work there.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" start extra, or -1; it is consumed once, by refreshList
     * or by the service connection, and then reset to -1.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Adopts the service on connection: refreshes the control bar, resumes blinking if this
        // list is paused, then reconciles playlists and runs any pending auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be this app's ServiceBinder; the service is read from its
            // serviceReference, so audioService can still be null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            // Runs before the playlists are reconciled, so the control bar reflects the service
            // state as soon as the service is known.
            updateSeekBarState();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startProgressTicker();
            }
            // If the service already holds a non-empty list that matches this one, that instance
            // replaces the local field so the adapter shows the service's current index and
            // states; if the service holds no list, this one is handed over; a non-matching list
            // in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Same reset that playTrackAt does whenever it hands a playlist to the
                        // service: start position back to 0 and auto-resume off.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // Auto-play waited for the service: an explicit index wins, otherwise a pending
                // request plays track 0, and both are cleared so playback starts only once. With
                // autoPlayIndex 3 and no service list, the local list is handed over and track 3
                // plays.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so later calls still
            // reach the old instance until it is replaced or onDestroy clears it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected and this screen's own cache file preloaded before
            // the sync task starts reading cache entries.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio620549_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The owner must be set before execute because doInBackground reads the playlist, the
            // services and cachedFileExists through it.
            cacheSyncTask.owner = Audio620549.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCacheService itself stays set, so later calls still use the old instance until
            // the next connection replaces it.
            cacheServiceBound = false;
            metadataItem = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkController progressTicker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // BlinkController decides the timing; each run only flips visibility, and
            // stopProgressTicker forces the view back to visible so a stopped blink never leaves
            // the time hidden.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the position once a second and reposts itself only while the service
     * is playing, so it stops on its own after pause or stop. A position of -1 goes to the bar
     * unchanged while the text shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list becomes the shown playlist,
     * takes over the saved modes and is synced with the service; a missing saved list triggers
     * expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Worked out before the field is replaced: true when the service has no list yet
                // or its list matches the old local one, so the new list may take its place in the
                // service.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap so the saved preferences, or the old playlist's
                // values, carry over to the loaded list instead of whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The loaded list comes through the manager's static holder, not in the broadcast;
                // null leaves everything as it was.
                Playlist loadedPlaylist = Audio620549_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshList lets the adapter show the service's current track
                    // in the new list.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Written straight back through the manager, so the saved file holds the modes
                    // just applied.
                    savePlaylist();
                    // The cache service may have connected before the list came, so the sync runs here too.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            // A sync still running against the old list is cancelled so only one
                            // task updates the cache flags.
                            cacheSyncTask.cancel(true);
                        }

                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.owner = Audio620549.this;
                        cacheSyncTask.execute();
                    }
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarState();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startProgressTicker();
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays;
                // the manager answers with EXPANDED or with ERROR and status ERROR_EXPANDING.
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same adoption as for a loaded list, but without saving, since the expand request
                // already asks the manager to save afterwards, and without a cache sync; the
                // refresh animation stops even when no list arrives.
                boolean playingThisList = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio620549_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (playingThisList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status is an enum name; valueOf throws for a name that is not a
                // PlaylistStatus, and only ERROR_EXPANDING is acted on.
                String statusStr = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
     * Every service broadcast is dropped while the service plays another playlist, so this
     * screen's controls never show a foreign list's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if (BROADCAST_STATE_CHANGED.equals(action)) {
                String state = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, takes the title from the service and
                    // resets the bar and the time to 0.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressTicker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // After a stop the title is blanked, unless it already shows the no_track
                    // text, which is kept.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopProgressTicker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // updateSeekBarState sets the maximum, position and times and restarts the
                    // once-a-second position updates.
                    case Playing:
                        updateSeekBarState();
                        updatePlayPauseButtons(true);
                        stopProgressTicker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressTicker();
                        break;
                    default:
                        break;
                }
                // Each state change redraws all rows, since rows can show the playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (BROADCAST_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes no_track; a non-empty text that arrives while
                // the service is stopped and the title is not no_track is blanked instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here; only ERROR changes the title, to the service's
            // message when it has one.
            if (!BROADCAST_TRACK_CHANGED.equals(action) && BROADCAST_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist off the main thread and brings each cache entry in line with the files on
     * disk and with the service's playback state; it returns whether any entry changed so the list
     * can be redrawn.
     */
    class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio620549 owner;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean doRefresh = false;

            Playlist currentPlaylist = owner.playlist;
            // Nothing to do without both a playlist and a bound cache service; the result is then
            // false.
            if (currentPlaylist != null && owner.audioCacheService != null) {
                // Storage and download conditions are sampled once per pass, so every item in the
                // pass is judged against the same values.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean onWifi = NetworkState.canDownload();
                AudioService service = owner.audioService;
                if (service != null) {
                    boolean playingThisList = currentPlaylist.matches(service.getPlaylist());
                    // AudioItem.empty() stands for the current item when the service plays another
                    // list, so the current-item checks below fail for every track.
                    AudioItem currentItem = (playingThisList ? service.getCurrentItem() : AudioItem.empty());
                    final int n = currentPlaylist.size();
                    // Cancellation is checked before each item, so a cancelled task stops part way
                    // and leaves the remaining entries as they were.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matchCurrentItem = item.matches(currentItem);
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry stays cached only while the cache's storage
                                    // can be used and its file still exists. Otherwise it is marked
                                    // uncached, so unusable storage is handled the same way as a
                                    // missing file.
                                    if (!(storageAvailable && owner.cachedFileExists(cacheItem.fileName))) {
                                        owner.audioCacheService.setItemFlag(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when canDownload allows it and only
                                // for remote items that are not live streams.
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisList || !matchCurrentItem)) {
                                    // This is not the current (playing) item, so mark it stopped
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    doRefresh = true;
                                }
                            }
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its entry unchanged.
                            if (playingThisList && matchCurrentItem) {
                                // Update current (playing) item cache status
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    doRefresh = true;
                                } else if (service.isPaused()) {
                                    owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    doRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service only the cached flag is reconciled, by the same
                    // file-presence rules, and no playback state is touched.
                    final int n = currentPlaylist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        // An entry that is cached with its file present needs no
                                        // change and does not request a redraw.
                                        continue;
                                    }
                                    owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.cachedFileExists(cacheItem.fileName)) {
                                        owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                doRefresh = true;
                            }
                        }
                    }
                }
            }

            return doRefresh;
        }

        /**
         * Runs on the main thread; a cancelled task skips the redraw, and the adapter is redrawn
         * only when some entry changed.
         */
        @Override
        protected void onPostExecute(Boolean refreshList) {
            if (!isCancelled()) {
                if (refreshList && owner.recyclerView != null) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only when the service, the local playlist and a matching service playlist all exist; it
     * gates service broadcasts, the seek bar, seeking and the play/pause buttons.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is shown only when playing is requested and the service plays this
        // list; in every other case the play button shows.
        playing = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            // Looked up lazily because the buttons live in the inflated control bar and may not
            // exist.
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return (("Audio").toLowerCase() + "_event");
    }

    /**
     * A status bar color other than -1 becomes the background of the control bar; the toolbar
     * color goes to applyToolbarColor, which treats -1 as a request to use the theme's colors.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBarColor, int toolbarColor) {
        if (statusBarColor != -1) {
            this.toolbarColor = statusBarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Re-binds both services and re-registers the four local receivers each time the activity
     * becomes visible; onStop releases them all.
     */
    @Override
    public void onStart() {
        super.onStart();
        audioPrefs = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding, so repeated starts while a connection is
        // pending issue a single bind.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, matching the unconditional
        // unbind in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when its field is null; onStop sets the
        // fields back to null, so every start registers fresh ones.
        if (audioServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
            localFilter.addAction(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            localFilter.addAction(BROADCAST_POSITION_CHANGED);
            localFilter.addAction(BROADCAST_TRACK_CHANGED);
            localFilter.addAction(BROADCAST_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, localFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter localFilter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, localFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter localFilter = new IntentFilter(ACTION_RINGTONE_SET);
            localFilter.addAction(ACTION_RINGTONE_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, localFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter localFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            localFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            localFilter.addAction(ACTION_PLAYLIST_SAVED);
            localFilter.addAction(ACTION_PLAYLIST_EXPANDED);
            localFilter.addAction(ACTION_PLAYLIST_ERROR);
            localFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, localFilter);
            }
        }
        // On the first start audioService is still null, so this shows the idle state with the bar
        // disabled and the no_track title.
        updateSeekBarState();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the sync task, unbinds both services,
     * unregisters the receivers and drops cached views.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The save is skipped while the manager reports a save or expansion in progress; lists
        // built from resources are never saved.
        if (playlistExpandable) {
            if (!Audio620549_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even while the bind is still pending, so a connection that had not yet arrived
        // is released too.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(playbackConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        unbindService(cacheConnection);
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping these views makes the lazy lookups in setTrackTitle and resetSeekBar fetch them
        // again later.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Because a default name is supplied, this returns null only when getAudioPrefs returns null,
     * so the fallbacks in getShuffleMode matter only then; a stored name that is not a ShuffleMode
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Works like loadSavedShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * A missing TelephonyManager counts as having a radio; only PHONE_TYPE_NONE reports no radio,
     * and that hides the ringtone action.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist; then it restores
     * the scroll position and runs any pending auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620549));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play runs only if the service is stopped, or paused on another list, so a track
            // already playing is not restarted. The index is cleared either way: with
            // autoPlayIndex 3 and the service playing this list, nothing starts and the index
            // becomes -1.
            if (autoPlayIndex >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // Without pending auto-play the method ends here, so autoPlayPending stays
                // unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * The saved preference wins; the playlist, the service and then OFF are used only when no
     * preference could be read.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the index that saveListPosition wrote, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Starts the manager's EXPAND action, which builds the list from the resource arrays, saves it
     * and answers with PLAYLIST_EXPANDED; the refresh animation runs until that answer, an
     * expansion error or onStop.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.lorrerel.med_ghayti.Audio620549.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio620549_PlaylistManager.class);

        // Before the service starts, a list with only the id, the current modes and the owner
        // class goes into the manager's static holder; the id matches the one used when onCreate
        // builds the list directly.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio620549/playlist_3";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio620549_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620549_track_files);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620549_track_titles);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620549_track_descriptions);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620549_track_types);
        expandIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        // The manager saves after expanding, which is why the EXPANDED handler does not save
        // again.
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the player state
     * and current index when a playlist exists; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist travels to the manager through its static holder, set just before the SAVE
     * intent starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.lorrerel.med_ghayti.Audio620549.PlaylistManager.action.SAVE", null, Audio620549.this, Audio620549_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio620549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite is only available from API 23 on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        // Below API 23 no write-settings grant exists, so setting a sound goes straight to the
        // storage check.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACCESS_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingItemIndex != -1) {
                    checkStorageThenSetSound(pendingPermissionCode, pendingItemIndex);
                }
            } else {
                pendingPermissionCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending request before asking, because the answer comes back in onActivityResult.
     * OK opens the system screen for this package; Cancel, any other button or dismissing the
     * dialog clears the request.
     */
    private void requestWriteSettingsPermission(int code, int itemIndex) {
        pendingPermissionCode = code;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
                                startActivityForResult(intent, REQUEST_ACCESS_WRITE_SETTINGS);
                                break;
                            // The default label falls through into the negative case, so every
                            // button other than OK clears the pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before setting a sound. Without it, a rationale dialog or a
     * direct request is shown with the sound code as request code; with it, the sound is set at
     * once and the pending request cleared.
     */
    private void checkStorageThenSetSound(int code, int itemIndex) {
        pendingPermissionCode = code;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the argument because the
                                // listener runs later, when the dialog is answered.
                                ActivityCompat.requestPermissions(Audio620549.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            switch (code) {
                case PERMISSIONS_REQUEST_RINGTONE:
                    setAsSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_REQUEST_NOTIFICATION:
                    setAsSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_REQUEST_ALARM:
                    setAsSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One Toast is reused and its text replaced, so quick successive messages replace each other
     * instead of queuing; null or empty messages show nothing.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case PERMISSIONS_REQUEST_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case PERMISSIONS_REQUEST_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Only expandable lists are reloaded when the user comes back to a stopped activity; the
     * manager's stored status decides whether to re-expand or to load the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio620549_PlaylistManager.readStatus(this);
            // EXPANDED status means the list is expanded again rather than loaded, and the method
            // returns without loading.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reload if the saved playlist is older than one day
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so restoreListPosition can bring it back after
     * the list is replaced or the activity recreated.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * The lookup is cancelled and the pending item dropped before the activity goes away, so no
     * info dialog is requested for a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Keeps the dialog, lookup and title state across recreation; the dialog's scroll offset is
     * read from its view only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(HAVE_ACTION_ITEM, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(CURRENT_TRACK_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The share item is pinned to the action bar; the refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entry for the current modes, read through getShuffleMode and
     * getRepeatMode so saved preferences win; SHUFFLE keeps the default shuffle_mode_on id,
     * SEQUENTIAL switches to shuffle_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int id = R.id.shuffle_mode_on;
                switch(shuffleMode) {
                    case SHUFFLE:
                        break;
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track only shows a message. Refresh saves the scroll position and expands the
     * list again. The shuffle entries leave handled false, so super also sees them; the repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(Audio620549.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio620549.this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                {
                    // With a prepared service the text is the listening_to line for its title,
                    // plus the URI when shareable; otherwise the playlist's current item is
                    // described. If both give "", the app name is shared instead. A title equal to
                    // no_track adds no line, so only the URI, if any, remains.
                    String url = "";
                    if (audioService != null && audioService.isPrepared()) {
                        String title = audioService.getNowPlayingText();
                        String nowPlayingLine = (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ? getString(R.string.listening_to, title) : "");
                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.hasShareableUri()) {
                            if (nowPlayingLine.length() > 0) nowPlayingLine += " ";
                            nowPlayingLine += item2.uri;
                        }
                        url = nowPlayingLine;
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        url = describeNowPlaying(playlist.getCurrentItem());
                    }
                    String shareMessage = (url.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes)) : url);
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    startActivity(sendIntent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }
        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * Applies the mode to the local list and the service's list, updates the indicator, stores the
     * mode name in preferences and shows the optional message; choosing SEQUENTIAL only changes
     * the mode and does not reorder either list.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled separately only when it is not already in the same
            // order as this playlist, which was already shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                // With no local playlist the service list is always shuffled on its own.
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the mode on the service and on the local list, updates the indicator and persists it,
     * so getRepeatMode returns it from preferences afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar clicks. Play hands the local list to the service and starts it at the list's
     * current index, or 0 without a list. Previous and next go through the service only while it
     * plays this list; otherwise they move the local index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, Audio620549.this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, Audio620549.this, audioService.getClass()));
            }
            break;
        case R.id.prev:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, Audio620549.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio620549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, Audio620549.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio620549.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
            // Toggles between SEQUENTIAL and SHUFFLE with a message naming the new state.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a message for each new
            // mode.
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Maps a RingtoneManager type to its label; any other type throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int ringtoneType) {
        String label;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order that external storage is mounted, that the index is valid, that the track is
     * not a live stream and, for ringtones, that a phone radio exists, then hands the item, the
     * playlist folder and the type to SetRingtoneService; each failed check shows its own message.
     */
    private void setAsSoundFromItem(int itemIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set live streams as sounds
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            // Cannot set ringtone when no phone radio is available
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {

                            // Start service to set sound
                            Intent rsIntent = new Intent(this, SetRingtoneService.class);
                            // The service gets the item itself, not its index, together with the
                            // playlist folder.
                            rsIntent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", item);
                            rsIntent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            rsIntent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(rsIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Wires the control bar, sets up the list and then obtains the playlist, either through the
     * playlist manager or by building it from resources. The broadcast manager is created first
     * because onStart registers every receiver with it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620549_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated control bar keep the id from its own layout, so the
            // findViewById calls below reach its buttons.
            stub.setInflatedId(ViewStub.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so the RecyclerView can skip
        // re-measuring on adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameResId(this);
        }

        // True when the info dialog was showing or a lookup was pending at recreation; it then
        // changes the load's maximum age from one day to 0.
        boolean scheduleChecked;
        if (savedInstanceState != null) {
            scheduleChecked = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = scheduleChecked;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                scheduleChecked = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(CURRENT_TRACK_STATUS);
            // Restores the title text before the service connects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(HAVE_ACTION_ITEM);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        } else {
            scheduleChecked = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A load or expansion that the manager already has running is not started again; its
        // broadcast will deliver the list. Only a fresh start recomputes the flags, since a
        // recreated activity restored them from the bundle.
        if (!Audio620549_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list must come from the playlist manager is decided from the track types
            // and files arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620549_track_types, R.array.Audio620549_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload if the saved playlist is older than one day
                long refreshInterval = (!showingTrackInfo && !scheduleChecked ? 86400000L : 0L);
                startPlaylistLoad(refreshInterval);
            } else {
                // A list that cannot be expanded is built at once from the four resource arrays;
                // refreshList may run before the service connects, in which case auto-play waits
                // for the connection.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio620549/playlist_3";
                builder = builder.fromResources(this, R.array.Audio620549_track_files,
                        R.array.Audio620549_track_titles,
                        R.array.Audio620549_track_descriptions,
                        R.array.Audio620549_track_types);
                builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620549_track_types, R.array.Audio620549_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The animation is requested now and deferred by startRefreshAnimation until the menu
            // exists.
            if (Audio620549_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take its colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the share text. For example, title "Song", album "A", artist "B" and no album artist
     * give "Song (A, B)", followed by " " and the URI when it is shareable, all wrapped in the
     * listening_to string. With neither a title nor a URI, "" is returned.
     */
    private String describeNowPlaying(AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            String itemText = item.title;
            if (itemText != null && itemText.length() > 0) {
                String album = item.album;
                String albumArtist = item.albumArtist;
                String artist = item.artist;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasAlbumArtist = (albumArtist != null && albumArtist.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                if (hasAlbum || hasAlbumArtist || hasArtist) {
                    itemText += " (";
                    if (hasAlbum) {
                        itemText += album;
                        if (hasAlbumArtist) {
                            itemText += ", " + albumArtist;
                        }
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                    } else if (hasAlbumArtist) {
                        itemText += albumArtist;
                        if (hasArtist) {
                            itemText += ", " + artist;
                        }
                    } else if (hasArtist) {
                        itemText += artist;
                    }
                    itemText += ")";
                }
                if (item.hasShareableUri()) {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += item.uri;
                }

                trackDescription = itemText;
            } else if (item.uri != null && item.uri.length() > 0) {
                trackDescription = item.uri;
            }
        }
        return (trackDescription.length() == 0) ? "" : getString(R.string.listening_to, trackDescription);
    }

    /**
     * Clears the lookup state at once, then on the handler's thread closes the progress dialog,
     * stores the dialog text and shows the info dialog. Artist, album and year are always blank on
     * this path.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() { public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                String infoTitle;
                String infoShoutcast;
                if (info != null && info != TrackInfo.empty()) {
                    String lineSep = System.getProperty("line.separator");
                    // With a stream song title, the dialog title is the item title, a blank line
                    // and the song title; server statistics are built only for non-empty info.
                    infoTitle = (info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title);
                    infoShoutcast = getString((info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                            + lineSep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                            + lineSep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                            + lineSep + getString(R.string.metadata_max_listeners, info.maxListeners)
                            + lineSep + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    infoTitle = item.title;
                    infoShoutcast = "";
                }
                trackInfoTitle = infoTitle;
                trackInfoShoutcast = infoShoutcast;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                // A live stream that produced no info is remembered, so the next info request for
                // the same URI skips the network lookup.
                if ((info == null || info == TrackInfo.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }});
        }
    }

    /**
     * False for null and for the URI last recorded as bad, so only a different, non-null URI is
     * looked up.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * False when the cache service is missing or the file name is null or empty; otherwise the
     * path comes from the cache service and is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons see the
     * intended text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * SHUFFLE keeps the current icon and applies the active color; SEQUENTIAL and unknown modes
     * reset the icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and ONE_TRACK end with the active
     * color, OFF and unknown modes with the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    // Brings the new playlist in line with the one the service is playing
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds another instance of a matching list, its current position is copied
        // into the new list. A service list that does not match makes the method return without
        // handing the new list over. Without a service list the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service list's own index is trusted only when it points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item and then by URI, and -1 means not found.
                    int top = servicePlaylist.getCurrentIndex();
                    if (top == -1 || !AudioItem.areSame(servicePlaylist.getItem(top), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            top = newPlaylist.indexOf(serviceItem);
                            if (top == -1) {
                                top = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            top = -1;
                        }
                    }
                    // Only a valid index is applied, so when the item is not found the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(top)) {
                        newPlaylist.setCurrentIndex(top);
                    }
                }
                // The service's playback state is copied so rows can show it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Separate from the getPreferences file: this named file holds only the shuffle and repeat
     * modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Sets the local index, then plays only if the adapter has an item at that index and the
     * service exists. The play intent carries the index, and the same intent is used to bind when
     * the service is not bound yet.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        PlaylistAdapter playlistAdapter = (adapter != null ? (PlaylistAdapter) adapter : null);
        AudioItem item = (playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(listIndex) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio620549.this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, listIndex);
            startService(intent);

            // Dropping the title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBarState();
            }
        }
    }

    /**
     * Re-finds the seek bar each time. When the service is absent or plays another list, the whole
     * bar is reset to an idle state; otherwise maximum, position, times and title come from the
     * prepared service and a seek listener is attached.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopProgressTicker();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown text only when there is no title view,
                    // no text or only no_track, so an error message already shown stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int ms = audioService.getCurrentPosition();
                    String currentPosition;
                    if (ms != -1) {
                        seekBar.setProgress(ms);
                        currentPosition = TimeFormatter.format(ms);
                    } else {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTimeText(currentPosition);
                    ms = audioService.getDuration();
                    currentPosition = (ms != -1 ? TimeFormatter.format(ms) : "0:00");
                    setTotalTimeText(currentPosition);
                    // Each call while playing posts another position update; the runnable then
                    // keeps reposting while playback continues.
                    if (audioService.isPlaying()) {
                        // Start updating progress bar
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and the service is moved only while it plays this
                    // list; the time text follows the drag either way.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch) {
                        if (isTouch && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Clears the bar and the current time without touching the total time or the title.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startProgressTicker() {
        if (progressTicker != null) {
            progressTicker.start();
        }
    }

    /**
     * Does nothing until the current-time view has been looked up; after stopping it forces the
     * view visible so the blink never ends hidden.
     */
    private void stopProgressTicker() {
        if (progressTicker != null && currentTimeView != null) {
            progressTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The view is looked up lazily because the control bar may not contain it; a missing view
     * drops the text silently.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A negative index means no track was chosen and is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) return;         // No track selected
        playTrackAt(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 carries no track position and goes to super. Otherwise the group picks the action
     * and the item id is the track index; every handled group returns true even when its
     * conditions fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();

        switch (groupId) {
        case CONTEXT_GROUP_TRACK_INFO:
            // The lookup itself starts in onPrepareDialog, which reads pendingTrackItem when the
            // progress dialog is shown.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    pendingTrackItem = item;
                    showDialog(DIALOG_GET_TRACK_INFO);
                }
            }
            return true;
        case CONTEXT_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                // Without the write-settings grant the settings screen is requested first;
                // otherwise the storage permission is checked next.
                if (canWriteSettings()) {
                    checkStorageThenSetSound(PERMISSIONS_REQUEST_RINGTONE, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSIONS_REQUEST_RINGTONE, itemId);
                }
            }
            return true;
        case CONTEXT_GROUP_NOTIFICATION_SOUND:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    checkStorageThenSetSound(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSIONS_REQUEST_NOTIFICATION, itemId);
                }
            }
            return true;
        case CONTEXT_GROUP_ALARM_SOUND:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    checkStorageThenSetSound(PERMISSIONS_REQUEST_ALARM, itemId);
                } else {
                    requestWriteSettingsPermission(PERMISSIONS_REQUEST_ALARM, itemId);
                }
            }
            return true;
        case CONTEXT_GROUP_SHARE:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null) {
                        String description = describeNowPlaying(item);
                        if (description.length() == 0) {
                            description = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            return true;
        case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    // Distinct request codes keep these PendingIntents from replacing each other,
                    // since PendingIntents that differ only in extras are treated as the same one.
                    int requestCode = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = item.title;
                    Intent intent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra(EXTRA_TRACK_INDEX, itemId);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    if (currentPlaylist != null) {
                        intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX", Audio620549_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        intent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", title);
                    }
                    // The play intent also carries a pending load intent for the saved playlist,
                    // so when the download finishes the service can reload this list before
                    // playing the index.
                    Intent loadIntent = Audio620549_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent playResult = PendingIntent.getService(this, requestCode, intent, 0);
                    if (playResult != null) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri, false, true, playResult);
                        } else {
                            // Without a bound cache service the download is requested by starting
                            // the service with the auto-play flag and the pending play intent.
                            Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                    Audio620549.this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                            cacheIntent.putExtra(EXTRA_AUTOPLAY, true);
                            cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", playResult);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(Audio620549.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            return true;
        // Starts a plain download for a remote, non-live track, directly through the bound service
        // or by starting it with auto-play off.
        case CONTEXT_GROUP_DOWNLOAD:
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                Audio620549.this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);
                        cacheIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(cacheIntent);
                    } else {
                        audioCacheService.startDownload(item.uri);
                    }
                }
            }
            return true;
        case CONTEXT_GROUP_CANCEL_DOWNLOAD:
            // Cancelling needs the bound cache service; without it the request is ignored.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            return true;
        case CONTEXT_GROUP_PLAY:
        case CONTEXT_GROUP_PLAY_CACHED:
            // Do as if user clicked on the item
            playTrackAt(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        case CONTEXT_GROUP_PAUSE:
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            if (audioService != null && playlist != null &&
                    (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;
        case CONTEXT_GROUP_STOP:
            if (audioService != null && playlist != null &&
                    (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))) {
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;
        case CONTEXT_GROUP_RESET_POSITION:
            if (audioService != null && playlist != null) {
                boolean updateView = false;
                // For the current track the service also seeks to 0; for any other track only the
                // stored cache size is reset, and that needs the bound cache service.
                if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    }
                    updateView = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    updateView = true;
                }
                if (updateView) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            return true;
        case CONTEXT_GROUP_DELETE_DOWNLOAD:
            // Deletes the cached file through the bound service, or by starting the cache service
            // with the DELETE action when it is not bound.
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemId);
                if (item != null) {
                    if (audioCacheService == null) {
                        Intent cacheIntent = new Intent(ACTION_CACHE_DELETE, null,
                                Audio620549.this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra(EXTRA_FROM_URI, item.uri);

                        startService(cacheIntent);
                    } else {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * The manager loads the saved file; refreshInterval is passed as its maximum age in
     * milliseconds, so 86400000 is 24 * 60 * 60 * 1000, one day.
     */
    private void startPlaylistLoad(long refreshInterval) {
        Intent loadIntent = new Intent("com.lorrerel.med_ghayti.Audio620549.PlaylistManager.action.LOAD", null, this, Audio620549_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        loadIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", refreshInterval);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog from the stored fields, hiding each empty section with its heading and
     * line, or starts the metadata lookup when the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistSep = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) artistLabel.setVisibility(View.VISIBLE);
                    if (artistSep != null) artistSep.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLabel != null) artistLabel.setVisibility(View.GONE);
                    if (artistSep != null) artistSep.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumSep = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) albumLabel.setVisibility(View.VISIBLE);
                    if (albumSep != null) albumSep.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLabel != null) albumLabel.setVisibility(View.GONE);
                    if (albumSep != null) albumSep.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearSep = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) yearLabel.setVisibility(View.VISIBLE);
                    if (yearSep != null) yearSep.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLabel != null) yearLabel.setVisibility(View.GONE);
                    if (yearSep != null) yearSep.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSep = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.VISIBLE);
                    if (shoutcastSep != null) shoutcastSep.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLabel != null) shoutcastLabel.setVisibility(View.GONE);
                    if (shoutcastSep != null) shoutcastSep.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSep = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.VISIBLE);
                    if (descriptionSep != null) descriptionSep.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // without that the saved offset could exceed the content height at
                            // this point.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLabel != null) descriptionLabel.setVisibility(View.GONE);
                    if (descriptionSep != null) descriptionSep.setVisibility(View.GONE);
                    if (description != null) description.setVisibility(View.GONE);
                }

            }
            break;
            case DIALOG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams use a stream lookup unless this URI was last recorded as
                        // giving no info, in which case the dialog is filled with empty info at
                        // once.
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Skip the lookup for the stream last marked as bad
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        // Bundled assets are read through a file descriptor; other items are
                        // fetched by URI with a remote lookup.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            metadataTask = assetTask;
                            try {
                                String streamUri = item.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // With folder "music" and URI "a.mp3" the asset path is
                                // "music/a.mp3"; an empty or missing folder leaves "a.mp3".
                                String assetPath = (assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + streamUri : streamUri);
                                assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, TrackInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to look up the progress dialog is removed through a post, after
                    // this preparation has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * The info view is inflated each time the dialog is created and kept for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater factory = LayoutInflater.from(Audio620549.this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(Audio620549.this)
                .setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                   public void onCancel(DialogInterface dialog) {
                       showingTrackInfo = false;
                   }
                })
                .create();
            break;
            case DIALOG_GET_TRACK_INFO:
            {
                // Cancelling the progress dialog stops the lookup and removes the dialog, so the
                // next request creates and prepares a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Loads the content ad into the same layout onCreate uses.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 takes the active color from the toolbar theme's primary text color; any other value is
     * used as is. The inactive color is the theme's secondary text color, or equals the active one
     * when the theme has no toolbar theme.
     */
    private void applyToolbarColor(int tintColor) {
        if (tintColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = tintColor;
        }

        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleIndicator = (TextView) findViewById(R.id.track_title);
        if (titleIndicator != null) {
            titleIndicator.setTextColor(activeColor);
        }

        TextView timeIndicator = (TextView) findViewById(R.id.time_current);
        if (timeIndicator != null) {
            timeIndicator.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both mode indicators get the inactive color here; the updateShuffleIndicator and
        // updateRepeatIndicator calls decide their final tint.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalIndicator = (TextView) findViewById(R.id.time_total);
        if (totalIndicator != null) {
            totalIndicator.setTextColor(activeColor);
        }
    }

    /**
     * Called before the menu exists, for example from onCreate, it only sets
     * startProgressWhenReady, and onCreateOptionsMenu starts the animation once the refresh item
     * is found.
     */
    private void startRefreshAnimation() {
        int wantProgress = 0;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        } else {
            // The menu is not ready yet, so start once it is created
            wantProgress = 1;
        }
        startProgressWhenReady = (wantProgress == 1);
    }

    /**
     * Clears the deferred flag too, so a later menu creation does not restart an animation that
     * was already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
}
