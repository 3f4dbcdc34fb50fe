/*
 * Shows one playlist of audio tracks with play, pause, previous, next, shuffle and repeat
 * controls, and a per-track context menu for track info, sharing, setting a track as a ringtone,
 * notification or alarm sound, and cache actions. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService; both references are filled in by the two
 * ServiceConnection objects and read by nearly every other method. When the track list is
 * expandable, Audio620552_PlaylistManager loads, expands and saves it on request; it receives
 * start-service intents and answers with local broadcasts that PlaylistManagerReceiver turns into
 * handlePlaylistLoaded or handlePlaylistExpanded. Player state reaches the screen through
 * AudioServiceReceiver broadcasts and a one-second progressRunnable. onStart binds both services
 * and registers all four receivers, and onStop saves, unbinds and unregisters them, so
 * service-dependent work happens only between the two.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistView passes this instance for both
 * roles.
 */
public class Audio620552 extends AndromoActivity implements View.OnClickListener,
      PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener {

   /**
    * The permission request codes double as pending-type values: requestStorageAndSet stores one
    * in pendingPermissionType, passes it as the request code, and onRequestPermissionsResult maps
    * it back to a sound type.
    */
   protected static final int CHECK_WRITE_FOR_RINGTONE_PERMISSION = 1;
   protected static final int CHECK_WRITE_FOR_NOTIFICATION_PERMISSION = 2;
   protected static final int CHECK_WRITE_FOR_ALARM_PERMISSION = 3;

   /**
    * Request code for the system write-settings screen opened by requestWriteSettings;
    * onActivityResult matches it. At 50 it stays apart from the permission codes 1 to 3.
    */
   protected static final int MODIFY_SETTINGS_PERMISSION = 50;

   /**
    * The context-menu group ids reuse the permission code values, so group 1 means ringtone, 2
    * notification and 3 alarm in both places.
    */
   protected static final int CONTEXT_MENU_SET_AS_RINGTONE = CHECK_WRITE_FOR_RINGTONE_PERMISSION;
   protected static final int CONTEXT_MENU_SET_AS_NOTIFICATION = CHECK_WRITE_FOR_NOTIFICATION_PERMISSION;
   protected static final int CONTEXT_MENU_SET_AS_ALARM = CHECK_WRITE_FOR_ALARM_PERMISSION;
   protected static final int CONTEXT_MENU_SHARE_TRACK = 4;

   /**
    * Context menu items carry the action in the group id and the track position in the item id;
    * onContextItemSelected reads both.
    */
   private static final int CONTEXT_MENU_TRACK_INFO = 6;

   /**
    * Group ids 11 to 19 are the cache and playback actions dispatched in onContextItemSelected;
    * their item ids also hold the track index.
    */
   private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
   private static final int CONTEXT_MENU_DOWNLOAD = 12;
   private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
   private static final int CONTEXT_MENU_PLAY = 14;
   private static final int CONTEXT_MENU_RESUME = 15;
   private static final int CONTEXT_MENU_PAUSE = 16;
   private static final int CONTEXT_MENU_STOP = 17;
   private static final int CONTEXT_MENU_RESET_POSITION = 18;
   private static final int CONTEXT_MENU_DELETE = 19;

   /**
    * Ids for the managed dialogs created in onCreateDialog: 2 shows the fetched track info and 3
    * is the spinner shown while it is fetched.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day; loadPlaylistFile sends it as the maximum age of
    * the saved playlist file.
    */
   private static final long TIME_BETWEEN_CHECK_FOR_PODCAST_UPDATES = 24 * 60 * 60 * 1000;

   /**
    * Sound type values sent as the RINGTONE_TYPE extra and named by getSoundTypeName; they differ
    * from the permission codes, since alarm is 4 here but 3 as a permission code.
    */
   private static final int TYPE_RINGTONE = 1;
   private static final int TYPE_NOTIFICATION = 2;
   private static final int TYPE_ALARM = 4;

   /**
    * Key in the activity's own preferences for the first fully visible row, written by
    * saveListState and read back by restoreListIndex.
    */
   private static final String PREF_LIST_INDEX = "listIndex";

   /**
    * Content view of the track info dialog, kept so onPrepareDialog can fill it and
    * onSaveInstanceState can read its scroll offset.
    */
   private View infoView;
   /**
    * The info fields hold what the track info dialog shows; they are saved in onSaveInstanceState
    * and restored in onCreate so the dialog can be refilled after recreation.
    */
   int infoScrollY;
   String infoTitle;
   String infoAlbum;
   String infoArtist;
   String infoYear;
   String infoShoutcast;
   String infoDescription;
   /**
    * Track whose info is being fetched; non-null only while the spinner dialog is meant to be up,
    * and saved as a parcelable so the fetch can start again after recreation.
    */
   AudioItem pendingItem;
   /**
    * Running info task, cancelled when the spinner is cancelled and in onDestroy.
    */
   TrackInfoTask infoLoader;
   /**
    * Live-stream uri whose last metadata query came back as TrackInfo.empty(); isNewInfoUrl uses
    * it to skip querying that uri again. It is set from a task listener, hence volatile.
    */
   volatile String lastBadHtml;
   /**
    * Set in playerConnection.onServiceConnected; onDestroy drops it, while onServiceDisconnected
    * only clears serviceBound.
    */
   private AudioService playerService;
   private boolean serviceBound = false;
   private AudioCacheService cacheService;
   private boolean cacheBound;
   /**
    * Each receiver is registered in onStart only while its field is null and is unregistered and
    * nulled in onStop, so none is registered twice.
    */
   private AudioServiceReceiver playerReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;
   private LocalBroadcastManager broadcastManager;
   /**
    * The single cache sync task; a new one replaces it when the cache service connects or a
    * playlist loads, and onStop cancels it.
    */
   private PlaylistCacheTask cacheTask;
   /**
    * -1 means not yet set; onCreate replaces it with AppNameHelper.getAppNameResId, and the share
    * code passes it to AppNameHelper.getAppName.
    */
   int accentColor = -1;
   /**
    * Named preferences file holding the shuffle and repeat modes as enum names, separate from the
    * per-activity preferences used for the list position.
    */
   private static final String PREFS_NAME = "com.lorrerel.med_ghayti.AudioActivity";
   private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
   private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

   /**
    * Launch intent extra with the track index to play on open; absent means -1, no auto-play.
    */
   private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
   private static final String BUNDLE_EXTRA_FROM_NOTIFICATION = "fromNotification";
   private final static String BUNDLE_EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private final static String BUNDLE_EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
   private final static String BUNDLE_EXTRA_LAST_BAD7_HTML = "LastBad7Html";

   private static final String BUNDLE_EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String BUNDLE_EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String BUNDLE_EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String BUNDLE_EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
   private static final String BUNDLE_EXTRA_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
   private static final String BUNDLE_EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
   private static final String BUNDLE_EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
   private final static String BUNDLE_EXTRA_STATUS_TEXT = "StatusText";

   private static boolean startupFlag = true;

   /**
    * Used by isParentReachable; shared by all instances as a static.
    */
   private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;

   private int toolbarColor;
   private String statusText;

   private MenuItem refreshItem;
   /**
    * refreshPending: the refresh spinner was requested before the refresh menu item existed.
    * needsRefresh: the refresh item stays in the menu. Both are saved in instance state.
    */
   private boolean refreshPending;
   private boolean needsRefresh;
   private boolean playlistExpandable;
   /**
    * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
    */
   private boolean configChanging;

   boolean showingTrackInfo;
   /**
    * Track index and sound type waiting on a permission dialog or the settings screen; -1 means
    * nothing pending, and every way out of the flow resets both.
    */
   private int pendingTrackIndex = -1;
   private int pendingPermissionType = -1;
   private Playlist playlist;
   private ActionHolder pendingLoader;
   /**
    * Asks for track 0 to be played once both the playlist and the service are ready;
    * onServiceConnected and refreshPlaylistView consume it.
    */
   private boolean resumePending;

   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * Built when the activity is constructed on the main thread, so runnables posted from task
    * listeners run on the UI thread.
    */
   private final Handler uiHandler = new Handler();

   private ServiceConnection playerConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         // The service comes from the binder's serviceReference; the checks below still allow for
         // it being null.
         ServiceBinder binder = (ServiceBinder) service;
         playerService = (AudioService) binder.serviceReference.get();

         serviceBound = true;

         // The seek bar, times and title can now reflect the service's actual state.
         updateSeekBar();

         // If this playlist is already paused in the service, the time display resumes blinking.
         if ((playerService != null) && (isPlayingThisPlaylist())) {
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
               if (titleBlinker != null) {
                  titleBlinker.start();
               }
            }
         }

         // With no list in the service, it gets ours. If the service already holds a list matching
         // ours, the activity adopts the service's instance so both share one object, and the
         // adapter is pointed at it.
         if ((playlist != null) && (playerService != null)) {
            Playlist serviceList = playerService.getPlaylist();
            if ((serviceList == null) || (serviceList.size() == 0)) {
               playerService.setPlaylist(playlist);
               playerService.startPosition = 0;
               playerService.setAutoResume(false);
            }
            else {
               if (playlist.matches(serviceList)) {
                  playlist = serviceList;
                  playerService.startPosition = 0;
                  playerService.setAutoResume(false);

                  PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(serviceList);
                  }
               }
            }

            // A launch-time auto-play index wins over resumePending; each is used once and
            // cleared, so reconnecting does not start playback again.
            if (autoPlayTrack >= 0) {
               playTrackAt(autoPlayTrack);
               autoPlayTrack = -1;
               resumePending = false;
            }
            else if (resumePending) {
               playTrackAt(0);
               resumePending = false;
            }
         }

         // Indicators are redrawn once service state is available, since getShuffleMode and
         // getRepeatMode can fall back to it.
         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         // Only the flag is cleared; playerService keeps its last reference until onDestroy.
         serviceBound = false;
      }
   };

   private ServiceConnection cacheConnection = new ServiceConnection() {

      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
         ServiceBinder binder = (ServiceBinder) service;
         cacheService = (AudioCacheService) binder.serviceReference.get();

         cacheBound = true;

         // The cache data file is selected and this activity's cache file preloaded before the
         // sync task starts, so the task runs after both calls.
         cacheService.changeCurrentFile("audio_cache.dat");
         cacheService.preload("Audio620552_cache.dat");
         // The task gets its activity through a field rather than a constructor, so activity must
         // be set before execute.
         cacheTask = new PlaylistCacheTask();
         cacheTask.activity = Audio620552.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         // The pending loader is dropped along with the connection.
         pendingLoader = null;
      }
   };

   /**
    * Set whenever bindService is called for playerConnection, so onStart does not bind twice and
    * onStop unbinds even if the connection never completed.
    */
   private boolean serviceBindRequested = false;

   private TextView currentTimeView;
   private TextView titleView;
   private ImageButton pauseButton;
   private ImageButton playButton;

   /**
    * Toggled on each blink tick to alternate visible and invisible.
    */
   private boolean titleBlinkOn = false;

   // blinks the current time while playback is paused
   private BlinkController titleBlinker = new BlinkController(new Runnable() {

      @Override
      public void run() {
         // currentTimeView is found lazily by setCurrentTimeText, so ticks before then do nothing.
         if (currentTimeView != null) {
            currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
            titleBlinkOn = !titleBlinkOn;
         }
      }
   });

   /**
    * Runs on the PLAYLIST_LOADED broadcast: it adopts the manager's current playlist, applies the
    * stored modes, syncs the service, redraws, saves the list, restarts the cache sync and
    * restores the paused blink. Nothing happens when the manager has no list.
    */
   private void handlePlaylistLoaded() {
      // Computed before playlist is replaced: true when the service exists and either holds no
      // list or one matching the old playlist; false with no service.
      boolean sameList = (playerService != null)
            && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().matches(playlist)));

      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      Playlist loadedPlaylist = Audio620552_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null) {
         playlist = loadedPlaylist;
         // Stored repeat and shuffle modes override whatever the loaded list carried.
         playlist.repeatMode = repeatMode;
         playlist.shuffleMode = shuffleMode;

         syncServicePlaylist(playlist);
         refreshPlaylistView();

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());
         // savePlaylist also makes this list the manager's current one before asking it to save.
         savePlaylist();
         // The cache service may have connected before the list came, so the sync runs here too.
         if (cacheService != null) {
            // The previous sync task is cancelled so only one runs against the new list.
            if (cacheTask != null) {
               cacheTask.cancel(true);
            }

            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Audio620552.this;
            cacheTask.execute();
         }
         // When the service had no list or the old one, it receives the new instance again with
         // start position 0.
         if (sameList) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
         }

         updateSeekBar();
         // Same paused-blink restore as in onServiceConnected, now against the new list.
         if ((playerService != null) && (isPlayingThisPlaylist())) {
            if (playerService.getState() == AudioService.PlaybackState.Paused) {
               if (titleBlinker != null) {
                  titleBlinker.start();
               }
            }
         }
      }
   }

   // hands the given playlist to the player service, keeping the playing track selected
   private void syncServicePlaylist(Playlist newList) {
      // Without a service or a new list nothing changes. With a service holding no list, the new
      // one is handed over at once.
      if ((playerService != null) && (newList != null)) {
         Playlist current = playerService.getPlaylist();
         if (current != null) {
            Playlist.sync();
            // When the service holds a different instance, a list that doesn't match means the
            // service is playing something else and it is left untouched.
            if (!current.isSameInstance(playlist)) {
               if (!current.matches(newList)) {
                  return;
               }

               // The service list's current index is kept only if it points at the item the
               // service is actually playing; otherwise the playing item is looked up in the new
               // list by item, then by uri. Example: current index 3 holds "b", the service plays
               // "c", and "c" sits at 5 in the new list, so index becomes 5.
               int index = current.getCurrentIndex();
               if ((index == -1) || (!AudioItem.areSame(current.getItem(index), playerService.getCurrentItem()))) {
                  AudioItem currentItem = playerService.getCurrentItem();
                  if (currentItem != null) {
                     index = newList.indexOf(currentItem);
                     if (index == -1) {
                        index = newList.indexOfUri(currentItem.uri);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               // An index of -1 or out of range leaves the new list's current index as it was.
               if (newList.isValidIndex(index)) {
                  newList.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state.
            newList.playerState = playerService.getState();
         }

         // Reached also when the service list is the same instance; the start position is reset to
         // 0 each time.
         playerService.setPlaylist(newList);
         playerService.startPosition = 0;
      }
   }

   /**
    * These initial values stay only when the toolbar theme attribute doesn't resolve in
    * applyThemeColors.
    */
   private int activeIconColor = -536870913;
   private int inactiveIconColor = -536870913;

   /**
    * Switches for the context menu and share menu entries; all are on here and nothing in this
    * class changes them.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Display rotation read in onCreate; -1 until then.
    */
   private int displayRotation = -1;
   private SeekBar seekBar;

   private TextView totalTimeView;

   /**
    * Index to auto-play from the launch intent; -1 once consumed or when absent.
    */
   private int autoPlayTrack = -1;

   private static String getEventName() {
      // Returns "audio_event".
      return ("Audio".toLowerCase() + "_event");
   }

   private static boolean isStorageMounted() {
      // True only for MEDIA_MOUNTED; read-only or absent storage gives false.
      String state = Environment.getExternalStorageState();
      return Environment.MEDIA_MOUNTED.equals(state);
   }

   /**
    * Records the type and index first so the dialog and permission callbacks can use them. Without
    * storage permission it either shows a rationale dialog or asks directly, using the type as
    * request code; with permission it sets the sound at once and clears the pending values.
    */
   private void requestStorageAndSet(int type, int index) {
      pendingPermissionType = type;
      pendingTrackIndex = index;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Positive requests the permission with pendingPermissionType as request code;
            // negative, other buttons and cancel clear both pending values.
            showPermissionDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {

                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              ActivityCompat.requestPermissions(Audio620552.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingPermissionType);
                              break;

                           case DialogInterface.BUTTON_NEGATIVE:
                           default:
                              pendingPermissionType = -1;
                              pendingTrackIndex = -1;
                              break;
                        }
                     }
                  }, new DialogInterface.OnCancelListener() {

                     @Override
                     public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                     }
                  });
         }
         else {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
         }
      }
      else {
         // Maps permission codes to sound types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
         // (2), 3 to TYPE_ALARM (4). An unknown type does nothing but still clears the pending
         // state.
         switch (type) {
            case CHECK_WRITE_FOR_RINGTONE_PERMISSION:
               setTrackAs(index, TYPE_RINGTONE);
               break;

            case CHECK_WRITE_FOR_NOTIFICATION_PERMISSION:
               setTrackAs(index, TYPE_NOTIFICATION);
               break;

            case CHECK_WRITE_FOR_ALARM_PERMISSION:
               setTrackAs(index, TYPE_ALARM);
               break;

            default:
               break;
         }

         pendingPermissionType = -1;
         pendingTrackIndex = -1;
      }
   }

   /**
    * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and a phone
    * radio for ringtones. Each failure shows a long toast and stops; success starts
    * SetRingtoneService with the item, playlist folder and type.
    */
   private void setTrackAs(int index, int type) {
      if (isStorageMounted()) {
         if (playlist != null) {
            AudioItem audioItem = null;

            if (playlist.isValidIndex(index)) {
               audioItem = playlist.getItem(index);
            }

            if (audioItem != null) {
               if (audioItem.type.isLiveStream()) {
                  // getSoundTypeName throws for values outside the three TYPE constants; every
                  // caller here passes one of them.
                  Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                        Toast.LENGTH_LONG)
                        .show();
                  return;
               }

               // Only ringtones need a phone radio; notification and alarm sounds go ahead on
               // devices without one.
               if (!hasCellular() && (type == TYPE_RINGTONE)) {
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
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                     Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
               Toast.LENGTH_LONG).show();
      }
   }

   private boolean hasCellular() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as cellular; only a reported PHONE_TYPE_NONE counts as
      // no radio.
      return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
   }

   /**
    * Makes the manager's current playlist a fresh one built only with id, auto mode, modes and
    * owner, then sends EXPAND with the resource ids of the track arrays. The answer arrives as
    * PLAYLIST_EXPANDED or ERROR; the spinner started here ends in handlePlaylistExpanded or on
    * ERROR_EXPANDING.
    */
   private void expandPlaylist() {
      Intent playlistIntent = new Intent("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio620552_PlaylistManager.class);

      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      // Same playlist id as the one built from resources in onCreate.
      builder.id = "Audio620552/playlist_6";
      builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
      builder.shuffleMode = getShuffleMode();
      builder.repeatMode = getRepeatMode();
      builder.ownerClassName = getClass().getName();
      Audio620552_PlaylistManager.setCurrentPlaylist(builder.build());

      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio620552_track_files);
      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio620552_track_titles);
      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio620552_track_descriptions);
      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio620552_track_types);
      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620552_playlist.json");
      // Tells the manager to save the list to the JSON file once expanded.
      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

      startService(playlistIntent);
      startRefreshProgress();
   }

   private void refreshPlaylistView() {
      // Before onCreate has found the RecyclerView there is nothing to draw into.
      if (playlistView == null) {
         return;
      }

      // The first call creates the adapter with this activity as both listeners; later calls only
      // swap its playlist.
      if (playlistView.getAdapter() == null) {
         playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
               R.layout.audio_list_row_audio620552));
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListIndex();

      if ((playlist != null) && (playerService != null)) {
         // Auto-play starts only when the service is stopped, or paused on a different list, so a
         // track of this list that is already paused is not restarted. autoPlayTrack is cleared
         // either way.
         if (autoPlayTrack >= 0) {
            boolean sameList = playlist.matches(playerService.getPlaylist());
            if (playerService.isStopped() || ((playerService.isPaused()) && (!sameList))) {
               playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
         }
         else if (resumePending) {
            boolean sameList = playlist.matches(playerService.getPlaylist());

            if (playerService.isStopped() || ((playerService.isPaused()) && (!sameList))) {
               playTrackAt(0);
            }
         }
         else {
            // With no pending request, resumePending is left as it is.
            return;
         }

         resumePending = false;
      }
   }

   /**
    * Marks the track current, hands the service this list, and sends the play action with the
    * track index. playlistView must have been set in onCreate; the item is read through its
    * adapter.
    */
   private void playTrackAt(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
      if ((item != null) && (playerService != null)) {
         playerService.setPlaylist(playlist);
         playerService.startPosition = 0;
         playerService.setAutoResume(false);

         Intent playIntent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
         playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", index);
         startService(playIntent);

         // Nulling titleView makes setTrackTitle look the view up again and lets updateSeekBar
         // take the new now-playing title.
         titleView = null;

         // When not yet bound, the play intent itself is bound; updateSeekBar then runs from
         // onServiceConnected.
         if (!serviceBound) {
            serviceBindRequested = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         updateSeekBar();
      }
   }

   private void restoreListIndex() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         // Defaults to row 0 when nothing was saved.
         int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public void onCreate(Bundle savedState) {
      // The base class sets up the window before the views below are looked up.
      super.onCreate(savedState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio620552_activity_title);

      // The controls stub is inflated with the music_controls layout; NO_ID keeps the inflated
      // root's own id instead of giving it the stub's id.
      ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
      if (viewStub != null) {
         viewStub.setLayoutResource(R.layout.music_controls);
         viewStub.setInflatedId(View.NO_ID);

         if (viewStub.inflate() == null) {
            viewStub.setVisibility(View.GONE);
         }
      }

      // Play and pause buttons are kept in fields because updatePlayPauseButtons switches their
      // visibility; the other buttons only need click listeners.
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

      // The RecyclerView must be in the layout; it is used without a null check here.
      playlistView = (RecyclerView) findViewById(R.id.recycler);

      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      if (accentColor == -1) {
         accentColor = AppNameHelper.getAppNameResId(this);
      }

      // The local flag shadows the field: it is also true when a fetch was pending, while the
      // field keeps only the saved dialog state.
      boolean showingTrackInfo = false;

      if (savedState != null) {
         showingTrackInfo = savedState.getBoolean(BUNDLE_EXTRA_SHOWING_TRACK_INFO);
         this.showingTrackInfo = showingTrackInfo;
         lastBadHtml = savedState.getString(BUNDLE_EXTRA_LAST_BAD7_HTML);

         // A restored pendingItem means the spinner dialog was up; when the framework restores
         // that managed dialog, onPrepareDialog starts the fetch again.
         pendingItem = savedState.getParcelable(BUNDLE_EXTRA_GETTING_TRACK_INFO);
         if (pendingItem != null) {
            showingTrackInfo = true;
         }

         infoTitle = savedState.getString(BUNDLE_EXTRA_TRACK_INFO_TITLE);
         infoAlbum = savedState.getString(BUNDLE_EXTRA_TRACK_INFO_ALBUM);
         infoArtist = savedState.getString(BUNDLE_EXTRA_TRACK_INFO_ARTIST);
         infoYear = savedState.getString(BUNDLE_EXTRA_TRACK_INFO_YEAR);
         infoShoutcast = savedState.getString(BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST);
         infoDescription = savedState.getString(BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION);
         infoScrollY = savedState.getInt(BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedState.getString(BUNDLE_EXTRA_STATUS_TEXT);
         // Puts back the title text that was on screen before recreation.
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         refreshPending = savedState.getBoolean(BUNDLE_EXTRA_START_PROGRESS_WHEN_ACTION_READY);
         needsRefresh = savedState.getBoolean(BUNDLE_EXTRA_NEED_REFRESH_ACTION);
         playlistExpandable = savedState.getBoolean(BUNDLE_EXTRA_PLAYLIST_IS_EXPANDABLE);
      }

      Intent intent = getIntent();
      if (intent != null) {
         // The from-notification extra is read but not kept.
         autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
         intent.getBooleanExtra(BUNDLE_EXTRA_FROM_NOTIFICATION, false);
      }

      resumePending = false;

      // When the manager is idle, the resource arrays decide whether the list is expandable.
      // Expandable lists are loaded from the saved file; others are built directly from the four
      // arrays and shown at once.
      if (!Audio620552_PlaylistManager.isLoadingOrExpanding(this)) {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio620552_track_types,
               R.array.Audio620552_track_files);
         if (playlistExpandable) {
            needsRefresh = true;
            long maxAgeMillis = TIME_BETWEEN_CHECK_FOR_PODCAST_UPDATES;

            // With a track info dialog showing or being fetched, a max age of 0 is sent instead of
            // one day.
            if ((this.showingTrackInfo) || (showingTrackInfo)) {
               maxAgeMillis = 0;
            }

            loadPlaylistFile(maxAgeMillis);
         }
         else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audio620552/playlist_6";
            Playlist.PlaylistBuilder filledBuilder = builder.fromResources(this,
                  R.array.Audio620552_track_files, R.array.Audio620552_track_titles,
                  R.array.Audio620552_track_descriptions, R.array.Audio620552_track_types);
            filledBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
            filledBuilder.shuffleMode = getShuffleMode();
            filledBuilder.repeatMode = getRepeatMode();
            filledBuilder.ownerClassName = getClass().getName();
            playlist = filledBuilder.build();
            refreshPlaylistView();
         }
      }
      else {
         // While the manager is busy, flags are recomputed only on a fresh start; a restored start
         // keeps the saved ones. Its result arrives by broadcast once onStart registers the
         // receiver.
         if (savedState == null) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620552_track_types,
                  R.array.Audio620552_track_files);
            needsRefresh = playlistExpandable;
         }

         // An expansion already in progress shows the refresh spinner.
         if (Audio620552_PlaylistManager.isExpanding(this)) {
            startRefreshProgress();
         }
      }

      // Volume keys adjust the music stream while this activity is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // -1 makes applyThemeColors take its colors from the toolbar theme.
      applyThemeColors(-1);
   }

   /**
    * Asks the manager to load the saved JSON list, accepting it only up to maxAgeMillis old. It
    * answers PLAYLIST_LOADED, handled by handlePlaylistLoaded, or PLAYLIST_NOT_LOADED, which
    * triggers expandPlaylist.
    */
   private void loadPlaylistFile(long maxAgeMillis) {
      Intent playlistIntent = new Intent("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.action.LOAD", null, this,
            Audio620552_PlaylistManager.class);

      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620552_playlist.json");
      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      startService(playlistIntent);
   }

   private String getSoundTypeName(int type) {
      switch (type) {
         case TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case TYPE_ALARM:
            return getString(R.string.alarm_sound);

         default:
            // Any other value, such as the permission code 3, throws.
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }
   }

   /**
    * Syncs the control bar with the service. When this playlist is playing it enables the seek
    * bar, copies duration, position and title from a prepared service and starts the one-second
    * refresh loop if playing. Otherwise it resets everything to "0:00" and the no-track title. The
    * seek bar is looked up again on every call.
    */
   private void updateSeekBar() {
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null) {
         if ((playerService != null) && (isPlayingThisPlaylist())) {
            seekBar.setEnabled(true);

            if (playerService.isPrepared()) {
               int maxPosition = playerService.getDuration();

               seekBar.setMax(maxPosition);

               // The service title is taken only when no title view is cached, no title was set,
               // or the title still reads no_track.
               if ((titleView == null) || (statusText == null)
                     || (statusText.equals(getString(R.string.no_track)))) {
                  String title = playerService.getNowPlayingText();
                  setTrackTitle(title);
               }

               int currentPosition = playerService.getCurrentPosition();
               String currentPositionString;
               // A position of -1 shows as progress 0 and "0:00".
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  currentPositionString = TimeFormatter.format(currentPosition);
               }
               else {
                  seekBar.setProgress(0);
                  currentPositionString = "0:00";
               }
               setCurrentTimeText(currentPositionString);

               int totalTime = playerService.getDuration();
               String totalTimeString;
               if (totalTime != -1) {
                  totalTimeString = TimeFormatter.format(totalTime);
               }
               else {
                  totalTimeString = "0:00";
               }

               setTotalTimeText(totalTimeString);

               // Starts the refresh loop in progressRunnable, which reschedules itself while
               // playback continues.
               if (playerService.isPlaying()) {
                  seekBar.postDelayed(progressRunnable, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            // The listener is replaced on every call. User drags seek only while this playlist is
            // playing, but the time text follows the drag either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

               @Override
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                  if (fromUser) {
                     if (playerService != null) {
                        if (isPlayingThisPlaylist()) {
                           playerService.seekTo(progress);
                        }

                        String progressString = TimeFormatter.format(progress);
                        setCurrentTimeText(progressString);
                     }
                  }
               }

               @Override
               public void onStartTrackingTouch(SeekBar seekBar) {
               }

               @Override
               public void onStopTrackingTouch(SeekBar seekBar) {
               }
            });

            updatePlayPauseButtons(playerService.isPlaying());
         }

         else {
            // With no service or another list playing, the controls show an idle state and the
            // list is redrawn.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitle(getString(R.string.no_track));

            stopTitleBlinking();

            RecyclerView.Adapter anyAdapter = playlistView.getAdapter();
            if (anyAdapter != null) {
               anyAdapter.notifyDataSetChanged();
            }
         }
      }
   }

   private void stopTitleBlinking() {
      if (titleBlinker != null) {
         // Only when the view is known; it is forced visible so it doesn't stay hidden mid-blink.
         if (currentTimeView != null) {
            titleBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
         }
      }
   }

   private void resetProgress() {
      // Looked up again because onStop nulls the field.
      if (seekBar == null) {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null) {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void updatePlayPauseButtons(boolean isPlayingOrPreparing) {
      // Pause shows only when playing or preparing and this playlist is the one in the service; in
      // every other case the play button shows. One of the two is visible at a time.
      boolean showPause = (isPlayingOrPreparing) && (isPlayingThisPlaylist());

      if (playButton == null) {
         playButton = (ImageButton) findViewById(R.id.play);
      }

      if (playButton != null) {
         if (showPause) {
            playButton.setVisibility(View.GONE);
         }
         else {
            playButton.setVisibility(View.VISIBLE);
         }
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }

      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   private void saveListState() {
      if (layoutManager != null) {
         // NO_POSITION (-1), as with an empty list, is stored as row 0.
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
         }

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt(PREF_LIST_INDEX, listIndex);

               if (playlist != null) {
                  // The player state name and current track index are stored alongside the row;
                  // commit writes them synchronously.
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * Publishes this list as the manager's current one before sending SAVE, so the save request
    * follows the update.
    */
   private void savePlaylist() {
      Intent playlistIntent = new Intent("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.action.SAVE", null, this,
            Audio620552_PlaylistManager.class);

      playlistIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620552_playlist.json");
      Audio620552_PlaylistManager.setCurrentPlaylist(playlist);
      startService(playlistIntent);
   }

   private boolean isPlayingThisPlaylist() {
      // Compared with matches rather than identity, so an equal list from another instance still
      // counts.
      return ((playerService != null) && (playlist != null) && (playlist.matches(playerService.getPlaylist())));
   }

   private boolean cachedFileExists(String fileName) {
      // False without a bound cache service or for a null or empty file name; otherwise the
      // cache's path for the name is checked on disk.
      return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
            && (new File(cacheService.getCachedPath(fileName)).exists());
   }

   @Override
   public void onBackPressed() {

      super.onBackPressed();

   }

   /**
    * True only for a non-null url that differs from lastBadHtml; it does not change
    * lastBadHtml.
    */
   private boolean isNewInfoUrl(String fullUrl) {
      return ((fullUrl != null) && (!fullUrl.equals(lastBadHtml)));
   }

   @Override
   public final void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
      if (position < 0) {
         return;
      }

      playTrackAt(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
      // An invalid position leaves the menu empty. Each entry uses its action as group id and the
      // track position as item id.
      if ((playlist != null) && (playlist.isValidIndex(position))) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only on devices with a phone radio, matching the check in
         // setTrackAs.
         if (ringtoneEnabled && hasCellular()) {
            menu.add(CONTEXT_MENU_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION, position, 0,
                  R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(CONTEXT_MENU_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   @SuppressWarnings("deprecation")
   public void onClick(View v) {
      // Dispatches on the clicked view's id.
      if (v != null) {
         int id = v.getId();

         if (id == R.id.play) {
            if (playerService != null) {
               // Play hands the service this list and starts the list's current track, or track 0
               // without a list, with player type 0.
               playerService.setPlaylist(playlist);
               playerService.startPosition = 0;

               Intent playIntent = new Intent(playerService.getPlayAction(), null, this,
                     playerService.getClass());
               int trackIndex = 0;
               if (playlist != null) {
                  trackIndex = playlist.getCurrentIndex();
               }
               playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
               playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
               startService(playIntent);

               getEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (playerService != null) {
               Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this,
                     playerService.getClass());
               startService(pauseIntent);
            }
         }
         else if (id == R.id.stop) {
            if (playerService != null) {
               Intent stopIntent = new Intent(playerService.getStopAction(), null, this,
                     playerService.getClass());
               startService(stopIntent);
            }
         }
         else if (id == R.id.prev) {
            // Previous and next go to the service only when this playlist is playing; otherwise
            // they move the selection in the local list and redraw it.
            if (isPlayingThisPlaylist()) {
               Intent prevIntent = new Intent(playerService.getPreviousAction(), null, this,
                     playerService.getClass());
               startService(prevIntent);
            }

            else {
               if (playlist != null) {
                  playlist.previous();

                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
               Intent nextIntent = new Intent(playerService.getNextAction(), null, this,
                     playerService.getClass());
               startService(nextIntent);
            }

            else {
               if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);

                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         }
         else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
            switch (getRepeatMode()) {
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
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      // Items from this class carry the track index as item id; an id of -1 goes to the base
      // class.
      int trackIndex = menuItem.getItemId();
      if (trackIndex == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      // Track info only stores the item and opens the spinner dialog; onPrepareDialog starts the
      // fetch.
      if (groupId == CONTEXT_MENU_TRACK_INFO) {
         if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
               pendingItem = item;

               showDialog(DIALOG_GETTING_TRACK_INFO);
            }
         }

         return true;
      }

      switch (groupId) {
         // Each sound type first needs permission to write system settings, then storage
         // permission, then setTrackAs. On API 23 or later without that permission the flow runs
         // requestWriteSettings, the settings screen, onActivityResult, requestStorageAndSet, the
         // permission prompt, onRequestPermissionsResult, and finally setTrackAs.
         case CONTEXT_MENU_SET_AS_RINGTONE:
            if (ringtoneEnabled) {
               if (canWriteSettings()) {
                  requestStorageAndSet(CHECK_WRITE_FOR_RINGTONE_PERMISSION, trackIndex);
               }
               else {
                  requestWriteSettings(CHECK_WRITE_FOR_RINGTONE_PERMISSION, trackIndex);
               }
            }

            break;

         case CONTEXT_MENU_SET_AS_NOTIFICATION:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestStorageAndSet(CHECK_WRITE_FOR_NOTIFICATION_PERMISSION, trackIndex);
               }
               else {
                  requestWriteSettings(CHECK_WRITE_FOR_NOTIFICATION_PERMISSION, trackIndex);
               }
            }

            break;

         case CONTEXT_MENU_SET_AS_ALARM:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestStorageAndSet(CHECK_WRITE_FOR_ALARM_PERMISSION, trackIndex);
               }
               else {
                  requestWriteSettings(CHECK_WRITE_FOR_ALARM_PERMISSION, trackIndex);
               }
            }

            break;

         // The share text comes from describeItem; when that is empty it falls back to
         // listening_to with the app name, sent as a plain-text ACTION_SEND.
         case CONTEXT_MENU_SHARE_TRACK:
            if (shareEnabled) {
               Intent chooseIntent = null;

               if (playlist != null) {
                  AudioItem item = playlist.getItem(trackIndex);
                  if (item != null) {
                     String messageToSend = describeItem(item);
                     if (messageToSend.length() == 0) {
                        messageToSend = getString(R.string.listening_to,
                              AppNameHelper.getAppName(this, accentColor));
                     }

                     Intent sendIntent = new Intent(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, messageToSend);

                     chooseIntent = sendIntent;
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                           Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }

               if (chooseIntent != null) {
                  startActivity(chooseIntent);
               }
            }

            break;

         // Only remote items that are not live streams can be downloaded. A play intent for
         // AudioService, with index, playlist id, manager prefix and title, is wrapped in a
         // PendingIntent and handed to the cache as its autoplay action.
         case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream())) {
                  // Fresh request codes from IdGenerator keep the two PendingIntents distinct, so
                  // the system does not reuse an earlier one with equal intent and code.
                  int requestCode = IdGenerator.next();

                  Playlist currentList = playlist;
                  String itemName = item.title;
                  Intent actualIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this,
                        AudioService.class);
                  actualIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
                  actualIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

                  if (currentList != null) {
                     actualIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", currentList.id);
                  }

                  actualIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio620552_PlaylistManager.getActionPrefix());

                  if ((itemName != null) && (!itemName.isEmpty())) {
                     actualIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", itemName);
                  }

                  // A second PendingIntent wraps a load request for the saved playlist and travels
                  // inside the play intent.
                  Intent playlistIntent = Audio620552_PlaylistManager.createLoadIntent(this,
                        "Audio620552_playlist.json");

                  PendingIntent pendingLoadAction = PendingIntent.getService(this,
                        IdGenerator.next(), playlistIntent, 0);
                  actualIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT", pendingLoadAction);

                  PendingIntent pendingPlayAction = PendingIntent.getService(this, requestCode,
                        actualIntent, 0);
                  if (pendingPlayAction != null) {
                     // A bound cache service gets the download queued directly; otherwise a
                     // DOWNLOAD intent with the autoplay extras starts it.
                     if (cacheService != null) {
                        cacheService.queueDownload(item.uri, false, true, pendingPlayAction);
                     }
                     else {
                        Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
                              getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", item.uri);
                        intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                        intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", pendingPlayAction);
                        startService(intent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                           Toast.LENGTH_LONG).show();
                  }
               }
            }

            break;

         case CONTEXT_MENU_DOWNLOAD:
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               // Same remote, non-live rule as download-and-play, without autoplay.
               if ((item != null) && (item.isRemote()) && (!item.type.isLiveStream())) {
                  if (cacheService == null) {
                     Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", item.uri);
                     intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else {
                     cacheService.startDownload(item.uri);
                  }
               }
            }

            break;

         case CONTEXT_MENU_CANCEL_DOWNLOAD:
            // Cancelling needs a bound cache service; without one nothing happens.
            if ((playlist != null) && (cacheService != null)) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  cacheService.cancelDownload(item.uri);
               }
            }

            break;

         case CONTEXT_MENU_PLAY:
         case CONTEXT_MENU_RESUME:
            playTrackAt(trackIndex);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         case CONTEXT_MENU_PAUSE:
            // Pause and stop act only on the track that is current in the list the service is
            // playing.
            if ((playerService != null) && (playlist != null)
                  && (playlist.matches(playerService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
               playerService.startPosition = 0;
               playerService.setAutoResume(false);

               startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
            }

            break;

         case CONTEXT_MENU_STOP:
            if ((playerService != null) && (playlist != null)
                  && (playlist.matches(playerService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
               playerService.startPosition = 0;
               playerService.setAutoResume(false);

               startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }

            break;

         case CONTEXT_MENU_RESET_POSITION:
            if ((playerService != null) && (playlist != null)) {
               boolean changed = false;

               // For the current playing track, the service seeks to 0 and the cache entry's size
               // is set to 0; for other tracks only the cache size is set, which needs a bound
               // cache. The list is redrawn only if one of these ran.
               if ((playlist.matches(playerService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
                  playerService.startPosition = 0;
                  playerService.setAutoResume(false);
                  playerService.seekTo(0);

                  if (cacheService != null) {
                     cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                  }

                  changed = true;
               }
               else if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                  changed = true;
               }

               if (changed) {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }

            break;

         case CONTEXT_MENU_DELETE:
            if (playlist != null) {
               AudioItem item = playlist.getItem(trackIndex);
               if (item != null) {
                  // Without a bound cache service the delete goes through a DELETE intent to
                  // AudioCacheService.
                  if (cacheService == null) {
                     Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", item.uri);
                     startService(intent);
                  }
                  else {
                     cacheService.deleteCachedFile(item.uri);
                  }
               }
            }

            break;

         default:
            return super.onContextItemSelected(menuItem);
      }

      // Every handled group, including ones whose checks skipped the action, counts as consumed.
      return true;
   }

   /**
    * Refreshes position and time each second and reposts itself only while the service is playing.
    * It stops when the service or seek bar is null; onStop nulls seekBar.
    */
   private Runnable progressRunnable = new Runnable() {

      @Override
      public void run() {
         if (playerService != null) {
            if (seekBar != null) {
               int currentPosition = playerService.getCurrentPosition();
               String currentPositionString;
               if (currentPosition != -1) {
                  seekBar.setProgress(currentPosition);
                  currentPositionString = TimeFormatter.format(currentPosition);
               }
               else {
                  seekBar.setProgress(currentPosition);
                  // A position of -1 shows as "0:00".
                  currentPositionString = "0:00";
               }
               setCurrentTimeText(currentPositionString);

               if (playerService.isPlaying()) {
                  seekBar.postDelayed(this, 1000);
               }
            }
         }
      }
   };

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // Share is pinned to the toolbar when enabled and removed otherwise.
      if (shareMenuEnabled) {
         MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(R.drawable.ic_share_black_24dp);
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // The refresh item is kept and remembered only when needsRefresh; a spinner requested
      // earlier starts now that the item exists.
      if (needsRefresh) {
         refreshItem = menu.findItem(R.id.refresh);
         if (refreshPending) {
            startRefreshProgress();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);

   }

   /**
    * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
    * opens.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if (shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if (subMenu != null) {
            MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
            // Starts at repeat_mode_off and is overridden for ONE_TRACK and ALL_TRACKS.
            int checkedId = R.id.repeat_mode_off;
            switch (getRepeatMode()) {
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

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled;

      switch (item.getItemId()) {
         case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

         // The list position is saved before the list is expanded again.
         case R.id.refresh:
            saveListState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

         // Repeat choices are handled only with a playlist; without one they go to the base class.
         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            else {
               handled = false;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            else {
               handled = false;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            else {
               handled = false;
            }
            break;

         // A prepared service gives the now-playing text through listening_to, then a space and
         // the shareable uri. For "X" and uri "u" that is listening_to("X") + " u". Without a
         // prepared service, the current list item is described instead, and the app name is the
         // last fallback.
         case R.id.share: {
            String message = "";
            if ((playerService != null) && (playerService.isPrepared())) {
               String nowPlaying = playerService.getNowPlayingText();
               if ((nowPlaying != null) && (nowPlaying.length() > 0)
                     && (!nowPlaying.equals(getString(R.string.no_track)))) {
                  message = getString(R.string.listening_to, nowPlaying);
               }

               AudioItem currentItem = playerService.getCurrentItem();
               if ((currentItem != null) && (currentItem.hasShareableUri())) {
                  if (message.length() > 0) {
                     message = message + " ";
                  }

                  message = message + currentItem.uri;
               }
            }
            else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
               message = describeItem(playlist.getCurrentItem());
            }

            if (message.length() == 0) {
               message = getString(R.string.listening_to, AppNameHelper.getAppName(this, accentColor));
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            handled = true;
            break;
         }

         // Shuffle choices apply the mode but report false, so the base class also receives the
         // item.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

         case R.id.stop:
            if (playerService != null) {
               startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
            }
            handled = true;
            break;

         default:
            handled = false;
            break;
      }

      // Unhandled items go on to the base class.
      return handled || super.onOptionsItemSelected(item);
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;
      switch (id) {
         case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // The view is kept in infoView so onPrepareDialog and onSaveInstanceState can reach
            // it.
            infoView = inflater.inflate(R.layout.audio_track_info, null);

            dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(infoView)
                                                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                     // OK and cancel both end the showing state, so the
                                                     // dialog is not restored after recreation.
                                                     public void onClick(DialogInterface dialog, int which) {
                                                        showingTrackInfo = false;
                                                     }
                                                  }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                     public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                     }
                  }).create();
            break;

         case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDlg = new ProgressDialog(this);
            dialog = progressDlg;

            progressDlg.setMessage(getString(R.string.getting_track_info));
            progressDlg.setIndeterminate(true);
            progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

               public void onCancel(DialogInterface dialog) {
                  // Cancelling stops the task and removes the spinner so it is rebuilt fresh next
                  // time; with no task running, cancel does nothing more.
                  if (infoLoader != null) {
                     infoLoader.cancel(true);
                     infoLoader = null;
                     pendingItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });

            break;

         default:
            dialog = super.onCreateDialog(id);
      }

      return dialog;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Fills the dialog from the info fields. Each section's heading, line and text show
            // only when the value is non-empty and are hidden otherwise.
            if ((showingTrackInfo) && (infoView != null)) {
               TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
               if (titleText != null) {
                  // An empty or missing title shows track_has_no_title.
                  if ((infoTitle == null) || (infoTitle.length() == 0)) {
                     titleText.setText(getString(R.string.track_has_no_title));
                  }
                  else {
                     titleText.setText(infoTitle);
                  }
               }

               View artistHeading = infoView.findViewById(R.id.artist_heading);
               View artistLine = infoView.findViewById(R.id.artist_line);
               TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
               if ((infoArtist != null) && (infoArtist.length() > 0)) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }

                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }

                  if (artistText != null) {
                     artistText.setText(infoArtist);
                     artistText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }

                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }

                  if (artistText != null) {
                     artistText.setVisibility(View.GONE);
                  }
               }

               View albumHeading = infoView.findViewById(R.id.album_heading);
               View albumLine = infoView.findViewById(R.id.album_line);
               TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
               if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }

                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }

                  if (albumText != null) {
                     albumText.setText(infoAlbum);
                     albumText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }

                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }

                  if (albumText != null) {
                     albumText.setVisibility(View.GONE);
                  }
               }

               View yearHeading = infoView.findViewById(R.id.year_heading);
               View yearLine = infoView.findViewById(R.id.year_line);
               TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
               if ((infoYear != null) && (infoYear.length() > 0)) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }

                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }

                  if (yearText != null) {
                     yearText.setText(infoYear);
                     yearText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }

                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }

                  if (yearText != null) {
                     yearText.setVisibility(View.GONE);
                  }
               }

               View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
               TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
               if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }

                  if (shoutcastText != null) {
                     shoutcastText.setText(infoShoutcast);
                     shoutcastText.setVisibility(View.VISIBLE);
                  }
               }
               else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }

                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }

                  if (shoutcastText != null) {
                     shoutcastText.setVisibility(View.GONE);
                  }
               }

               View descriptionHeading = infoView.findViewById(R.id.description_heading);
               View descriptionLine = infoView.findViewById(R.id.description_line);
               TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
               if ((infoDescription != null) && (infoDescription.length() > 0)) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }

                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }

                  if (descriptionText != null) {
                     descriptionText.setText(infoDescription);
                     descriptionText.setVisibility(View.VISIBLE);

                     final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The scroll is posted so it runs after the text has been laid out.
                        scrollView.post(new Runnable() {
                           public void run() {
                              scrollView.scrollTo(0, infoScrollY);
                           }
                        });
                     }
                  }
               }
               else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }

                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }

                  if (descriptionText != null) {
                     descriptionText.setVisibility(View.GONE);
                  }
               }
            }

            break;

         case DIALOG_GETTING_TRACK_INFO:
            // Starts the fetch for pendingItem when the spinner is shown: live streams go to
            // StreamInfoTask, assets to AssetTrackInfoTask, and other items to
            // RemoteTrackInfoTask. With no pending item the spinner is simply removed.
            final AudioItem item = pendingItem;
            if (item != null) {
               // A live stream is queried only when its uri differs from lastBadHtml;
               // otherwise the dialog opens with empty metadata.
               if (item.type.isLiveStream()) {
                  if (isNewInfoUrl(item.uri)) {
                     pendingItem = item;
                     TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                           if (metadata == TrackInfo.empty()) {
                              // An empty result marks the uri, so reopening info for it skips the
                              // query.
                              lastBadHtml = item.uri;
                           }
                           showTrackInfo(item, metadata);
                        }
                     };

                     StreamInfoTask streamTask = new StreamInfoTask(shoutcastListener);
                     infoLoader = streamTask;
                     streamTask.execute(new String[] { item.uri });
                  }
                  else {
                     showTrackInfo(item, TrackInfo.empty());
                  }
               }
               else {
                  pendingItem = item;
                  TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                     // A file without readable tags gives TrackInfo.empty() and shows the failure
                     // text; otherwise its album, artist and year are shown.
                     @Override
                     public void onTrackInfo(final TrackInfo info) {
                        if (info == TrackInfo.empty()) {
                           failed(item);
                        }
                        else {
                           gotInfo(item, info.album, info.artist, info.year, item.description);
                        }
                     }

                     // Pending state is cleared at once; the dialog swap is posted to uiHandler so
                     // it runs on the main thread. The spinner is removed, not dismissed, so it is
                     // rebuilt on the next showDialog.
                     private void gotInfo(final AudioItem item, final String album, final String artist,
                           final String year, final String description) {
                        pendingItem = null;
                        infoLoader = null;

                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 infoScrollY = 0;
                                 showingTrackInfo = true;
                                 infoTitle = item.title;
                                 infoAlbum = album;
                                 infoArtist = artist;
                                 infoYear = year;
                                 // An empty value hides that section of the dialog.
                                 infoShoutcast = "";
                                 infoDescription = description;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewInfoUrl(item.uri);
                              }
                           });
                        }
                     }

                     private void failed(final AudioItem item) {
                        pendingItem = null;
                        infoLoader = null;

                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);

                                 infoScrollY = 0;
                                 showingTrackInfo = true;
                                 infoTitle = item.title;
                                 // The failure message goes in the infoShoutcast section, and
                                 // album, artist and year are blanked.
                                 infoShoutcast = getString(R.string.failed_to_load_track_info);
                                 infoAlbum = "";
                                 infoArtist = "";
                                 infoYear = "";
                                 infoDescription = item.description;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewInfoUrl(item.uri);
                              }
                           });
                        }
                     }
                  };

                  if (item.isAsset()) {
                     AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                     infoLoader = assetTask;

                     // Asset paths are prefixed with the playlist folder when it is set: folder
                     // "audio" and uri "a.mp3" give "audio/a.mp3".
                     String relativePath = item.uri;

                     String subFolderPath = (playlist != null) ? playlist.folder : null;
                     if ((subFolderPath != null) && (!"".equals(subFolderPath))) {
                        relativePath = subFolderPath + "/" + relativePath;
                     }

                     try {
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(relativePath) });
                     }
                     catch (IOException e) {
                        e.printStackTrace();

                        infoLoader = null;
                        pendingItem = null;

                        if (uiHandler != null) {
                           uiHandler.post(new Runnable() {
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);

                                 infoScrollY = 0;
                                 showingTrackInfo = true;
                                 infoTitle = item.title;
                                 infoShoutcast = getString(R.string.failed_to_load_track_info);
                                 infoAlbum = "";
                                 infoArtist = "";
                                 infoYear = "";
                                 infoDescription = item.description;
                                 showDialog(DIALOG_TRACK_INFO);

                                 isNewInfoUrl(item.uri);
                              }
                           });
                        }
                     }
                  }
                  else {
                     RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
                     infoLoader = metadataTask;
                     metadataTask.execute(new String[] { item.uri });
                  }
               }
            }
            else {
               if (uiHandler != null) {
                  uiHandler.post(new Runnable() {
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
               }
            }

            break;

         default:
            break;
      }
   }

   /**
    * Shows live-stream info: clears pending state, then on the UI thread replaces the spinner with
    * the info dialog. Album, artist and year are always blanked for streams.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo info) {
      pendingItem = null;
      infoLoader = null;

      if (uiHandler != null) {
         uiHandler.post(new Runnable() {
            public void run() {
               removeDialog(DIALOG_GETTING_TRACK_INFO);

               String shoutcastString = "";
               // Compared by reference: only the exact object from TrackInfo.empty() means no
               // metadata. With a song title, the title reads as the item title, two line
               // separators, then the song.
               if ((info == null) || (info == TrackInfo.empty())) {
                  infoTitle = item.title;
               }
               else {
                  String newLine = System.getProperty("line.separator");
                  if (info.getSongTitle().length() > 0) {
                     infoTitle = item.title + newLine + newLine + info.getSongTitle();
                  }
                  else {
                     infoTitle = item.title;
                  }

                  // Status reads online when status is non-zero, then current and unique
                  // listeners, peak, max and bitrate, one per line.
                  shoutcastString = getString((info.status != 0) ? R.string.metadata_status_online
                                                                 : R.string.metadata_status_offline) + newLine +
                        getString(R.string.metadata_current_listeners, info.currentListeners,
                              info.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, info.bitrate);
               }

               infoShoutcast = shoutcastString;
               infoAlbum = "";
               infoArtist = "";
               infoYear = "";
               infoDescription = item.description;

               infoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DIALOG_TRACK_INFO);

               isNewInfoUrl(item.uri);
            }
         });
      }
   }

   /**
    * Builds the share text. Title "Song" with album "A", artist "B" and year "Y" gives "Song (A,
    * B, Y)"; without the album, "Song (B, Y)"; with no extras, just "Song". A shareable uri is
    * appended after a space. Without a title, the uri alone is used. A non-empty result goes
    * through listening_to; with neither, "" is returned.
    */
   private String describeItem(AudioItem item) {
      String message = "";

      if (item != null) {
         String title = item.title;
         if ((title != null) && (title.length() > 0)) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            boolean hasAlbum = ((album != null) && (album.length() > 0));
            boolean hasArtist = ((artist != null) && (artist.length() > 0));
            boolean hasYear = ((year != null) && (year.length() > 0));
            if ((hasAlbum) || (hasArtist) || (hasYear)) {
               title = title + " (";
               if (hasAlbum) {
                  title = title + album;
                  if (hasArtist) {
                     title = title + ", " + artist;
                  }
                  if (hasYear) {
                     title += ", " + year;
                  }
               }
               else {
                  if (hasArtist) {
                     title = title + artist;
                     if (hasYear) {
                        title += ", " + year;
                     }
                  }
                  else {
                     if (hasYear) {
                        title = title + year;
                     }
                  }
               }

               title += ")";
            }

            if (item.hasShareableUri()) {
               if (title.length() > 0) {
                  title = title + " ";
               }

               title = title + item.uri;
            }

            message = title;
         }
         else {
            String itemUrl = item.uri;
            if ((itemUrl != null) && (itemUrl.length() > 0)) {
               message = item.uri;
            }
         }

      }

      return (message.length() == 0) ? "" : getString(R.string.listening_to, message);
   }

   /**
    * -1 takes the active color from the toolbar theme's primary text color; any other value is
    * used as given. The inactive color is the theme's secondary text color derived from it, or
    * equals the active color when the theme attribute doesn't resolve. Buttons and times get the
    * active tint, while shuffle and repeat start inactive until their update methods run.
    */
   private void applyThemeColors(int iconColor) {
      if (iconColor == -1) {
         int themeAttribute = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (themeAttribute != 0) {
            activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeAttribute));
         }
      }
      else {
         activeIconColor = iconColor;
      }

      inactiveIconColor = activeIconColor;
      int toolbarThemeID = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeID != 0) {
         inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeID),
               activeIconColor);
      }

      ImageView playButton = (ImageView) findViewById(R.id.play);
      if (playButton != null) {
         playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseButton = (ImageView) findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView) findViewById(R.id.track_title);
      if (trackTitle != null) {
         trackTitle.setTextColor(activeIconColor);
      }

      TextView currentTime = (TextView) findViewById(R.id.time_current);
      if (currentTime != null) {
         currentTime.setTextColor(activeIconColor);
      }

      ImageView prevButton = (ImageView) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextButton = (ImageView) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
      }

      TextView totalTime = (TextView) findViewById(R.id.time_total);
      if (totalTime != null) {
         totalTime.setTextColor(activeIconColor);
      }
   }

   /**
    * Turns the manager's broadcasts into activity work: loaded calls handlePlaylistLoaded, not
    * loaded calls expandPlaylist, expanded calls handlePlaylistExpanded.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            handlePlaylistLoaded();
         }
         else if ("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            expandPlaylist();
         }
         else if ("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            handlePlaylistExpanded();
         }
         else if ("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.ERROR".equals(action)) {
            // The status must be a PlaylistStatus constant name, since valueOf throws otherwise;
            // only ERROR_EXPANDING stops the spinner.
            String statusString = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
            if (statusString != null) {
               PlaylistStatus status = PlaylistStatus.valueOf(statusString);

               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshProgress();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   private void startRefreshProgress() {
      // If the menu item doesn't exist yet, refreshPending records the request so
      // onCreateOptionsMenu starts the spinner later.
      if (refreshItem != null) {
         MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
         refreshPending = false;
      }
      else {
         refreshPending = true;
      }
   }

   private void stopRefreshProgress() {
      if (refreshItem != null) {
         // Clears the spinner view and any pending request.
         MenuItemCompat.setActionView(refreshItem, (View) null);
      }

      refreshPending = false;
   }

   /**
    * Like handlePlaylistLoaded but without saving or restarting the cache sync, and it stops the
    * refresh spinner even when the manager has no list.
    */
   private void handlePlaylistExpanded() {
      boolean sameList = (playerService != null)
            && ((playerService.getPlaylist() == null) || (playerService.getPlaylist().matches(playlist)));

      Playlist.RepeatMode repeatMode = getRepeatMode();
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      Playlist loadedPlaylist = Audio620552_PlaylistManager.getCurrentPlaylist();
      if (loadedPlaylist != null) {
         playlist = loadedPlaylist;
         playlist.repeatMode = repeatMode;
         playlist.shuffleMode = shuffleMode;
         syncServicePlaylist(playlist);

         refreshPlaylistView();

         updateShuffleIcon(getShuffleMode());
         updateRepeatIcon(getRepeatMode());

         if (sameList) {
            playerService.setPlaylist(playlist);
            playerService.startPosition = 0;
         }
      }

      stopRefreshProgress();
   }

   @Override
   public void onStart() {
      super.onStart();
      playerType = PodcastPreferences.getPlayerType(this);

      // Binds the player with the START action only if not bound or already requested. The cache
      // service is bound on every start because onStop always unbinds it.
      if ((!serviceBound) && (!serviceBindRequested)) {
         serviceBindRequested = true;

         Intent bindIntent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
         bindIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
         bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (playerReceiver == null) {
         IntentFilter playerIntentFilter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
         playerIntentFilter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
         playerIntentFilter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
         playerIntentFilter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
         playerIntentFilter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
         playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         playerReceiver = new AudioServiceReceiver();
         if (playerReceiver != null) {
            broadcastManager.registerReceiver(playerReceiver, playerIntentFilter);
         }
      }

      if (ringtoneReceiver == null) {
         IntentFilter ringtoneFilter = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
         ringtoneFilter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
         ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter = new IntentFilter(
               "com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620552.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            broadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      if (cacheReceiver == null) {
         IntentFilter cacheFilter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
         cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
         cacheReceiver = new AudioCacheServiceReceiver();
         broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
      }

      // With no service yet this shows the idle controls; onServiceConnected refreshes them.
      updateSeekBar();
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable list is saved on stop unless the manager is already saving or expanding.
      if (playlistExpandable) {
         if (!Audio620552_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // A bind that was requested but never connected is also unbound, and both flags reset so
      // onStart binds again.
      if (serviceBound || serviceBindRequested) {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBindRequested = false;
      }
      unbindService(cacheConnection);

      if (playerReceiver != null) {
         broadcastManager.unregisterReceiver(playerReceiver);
         playerReceiver = null;
      }

      if (ringtoneReceiver != null) {
         broadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         broadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      if (cacheReceiver != null) {
         broadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      // Dropping these makes the next updateSeekBar and setTrackTitle look the views up again; a
      // null seekBar also ends the progressRunnable loop.
      titleView = null;
      seekBar = null;

      stopRefreshProgress();
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // For expandable lists, the manager's saved status decides: EXPANDED expands again, SAVED
      // reloads the file with the one-day max age, and any other status does nothing.
      if (playlistExpandable) {
         AdHelper.reset();

         PlaylistStatus status = Audio620552_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED) {
            expandPlaylist();
            return;
         }

         if (status == PlaylistStatus.SAVED) {
            loadPlaylistFile(TIME_BETWEEN_CHECK_FOR_PODCAST_UPDATES);
         }
      }
   }

   @Override
   public void onDestroy() {
      // The fetch task is cancelled and references dropped before the base class tears down.
      if (infoLoader != null) {
         infoLoader.cancel(true);
         infoLoader = null;
      }

      pendingItem = null;

      playerService = null;

      super.onDestroy();
   }

   /**
    * Mirrors player broadcasts into the controls, ignoring all of them while the service plays a
    * different list.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if (!isPlayingThisPlaylist()) {
            return;
         }

         if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
            String playbackStateString = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
            intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

            // The state extra must be a PlaybackState constant name.
            AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(
                  playbackStateString);
            switch (playbackState) {
               // Preparing shows the new title and the pause button and zeroes the progress.
               case Preparing:
                  if (playerService != null) {
                     String title = playerService.getNowPlayingText();

                     setTrackTitle(title);
                  }
                  updatePlayPauseButtons(true);
                  stopTitleBlinking();

                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTimeText("0:00");

                  break;

               // Playing goes through updateSeekBar, which also restarts the one-second progress
               // loop.
               case Playing:
                  updateSeekBar();
                  updatePlayPauseButtons(true);
                  stopTitleBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  if (titleBlinker != null) {
                     titleBlinker.start();
                  }
                  break;

               case Stopped:
                  resetProgress();

                  updatePlayPauseButtons(false);
                  stopTitleBlinking();

                  // On stop, an existing title is cleared to "" unless it already reads no_track.
                  if ((statusText != null)
                        && (statusText.equals(getString(R.string.no_track)) == false)) {
                     setTrackTitle("");
                  }
                  break;

               default:
                  break;
            }

            // The list is redrawn after any state change.
            RecyclerView.Adapter anyAdapter = playlistView.getAdapter();
            if (anyAdapter != null) {
               anyAdapter.notifyDataSetChanged();
            }
         }
         else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               int seekPosition = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);

               seekBar.setProgress(seekPosition);

               String seekPositionString = TimeFormatter.format(seekPosition);
               setCurrentTimeText(seekPositionString);
            }
         }
         else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
            // Missing or empty text shows no_track. Non-empty text becomes "" when the service is
            // stopped and a real title is already shown.
            if ((nowPlayingText != null) && (nowPlayingText.length() != 0)) {
               boolean nowStopped = ((playerService != null)
                     && (playerService.getState() == AudioService.PlaybackState.Stopped));
               boolean oldStatusIsSet = ((statusText != null)
                     && (!statusText.equals(getString(R.string.no_track))));

               if ((nowStopped) && (oldStatusIsSet)) {
                  nowPlayingText = "";
               }
            }
            else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
            String message = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
            if (message != null) {
               setTrackTitle(message);
            }
         }

      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

      @Override
      public void onReceive(Context context, Intent intent) {
      }
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Marks a configuration change in progress; onPause clears it.
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   protected void onToolbarSwatchReady(int backingColor, int iconColor) {
      // A backing color of -1 leaves the controls background alone; the icon color is passed on,
      // and -1 there means the theme color.
      if (backingColor != -1) {
         toolbarColor = backingColor;

         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null) {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(iconColor);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected boolean isParentReachable() {
      return navigationChecker.isReachable(this, "material");
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio620552_activity_title);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      super.onRestoreInstanceState(savedInstanceState);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // pendingItem is saved only while a fetch is pending; its presence tells onCreate the
      // spinner was up.
      if (pendingItem != null) {
         outState.putParcelable(BUNDLE_EXTRA_GETTING_TRACK_INFO, pendingItem);
      }

      outState.putString(BUNDLE_EXTRA_LAST_BAD7_HTML, lastBadHtml);
      outState.putBoolean(BUNDLE_EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);

      // The scroll offset is read from the live dialog only while it shows; otherwise no offset is
      // saved and onCreate reads 0.
      if ((showingTrackInfo) && (infoView != null)) {
         View scrollView = infoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            infoScrollY = scrollView.getScrollY();
            outState.putInt(BUNDLE_EXTRA_TRACK_INFO_SCROLL_Y, infoScrollY);
         }
      }

      outState.putString(BUNDLE_EXTRA_TRACK_INFO_TITLE, infoTitle);
      outState.putString(BUNDLE_EXTRA_TRACK_INFO_ALBUM, infoAlbum);
      outState.putString(BUNDLE_EXTRA_TRACK_INFO_ARTIST, infoArtist);
      outState.putString(BUNDLE_EXTRA_TRACK_INFO_YEAR, infoYear);
      outState.putString(BUNDLE_EXTRA_TRACK_INFO_SHOUTCAST, infoShoutcast);
      outState.putString(BUNDLE_EXTRA_TRACK_INFO_DESCRIPTION, infoDescription);
      outState.putBoolean(BUNDLE_EXTRA_START_PROGRESS_WHEN_ACTION_READY, refreshPending);
      outState.putBoolean(BUNDLE_EXTRA_NEED_REFRESH_ACTION, needsRefresh);
      outState.putBoolean(BUNDLE_EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
      outState.putString(BUNDLE_EXTRA_STATUS_TEXT, statusText);
   }

   /**
    * The time, total and title views are looked up on first use and cached; onStop clears
    * titleView.
    */
   private void setCurrentTimeText(String currentTime) {
      if (currentTimeView == null) {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }

      if (currentTimeView != null) {
         currentTimeView.setText(currentTime);
      }
   }

   private void setTotalTimeText(String totalTime) {
      if (totalTimeView == null) {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }

      if (totalTimeView != null) {
         totalTimeView.setText(totalTime);
      }
   }

   private void setTrackTitle(String title) {
      // statusText records the title even when no view exists; it is saved in instance state and
      // compared with no_track elsewhere.
      statusText = title;

      if (titleView == null) {
         titleView = (TextView) findViewById(R.id.track_title);
      }

      if (titleView != null) {
         titleView.setText(title);
      }
   }

   /**
    * One Toast is reused, so each message replaces the last rather than queueing; empty or null
    * messages are skipped.
    */
   private Toast toast = null;

   private void showToast(String message) {
      if ((message != null) && (message.length() > 0)) {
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
   public void onPause() {
      super.onPause();
      // Saves the list position and current track whenever the activity leaves the foreground.
      saveListState();

      configChanging = false;
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

      // Only the first grant result counts, and the saved pendingTrackIndex picks the track.
      // Pending values are cleared afterwards for every request code.
      switch (requestCode) {
         case CHECK_WRITE_FOR_RINGTONE_PERMISSION:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setTrackAs(pendingTrackIndex, TYPE_RINGTONE);
               }
            }
            break;

         case CHECK_WRITE_FOR_NOTIFICATION_PERMISSION:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setTrackAs(pendingTrackIndex, TYPE_NOTIFICATION);
               }
            }
            break;

         case CHECK_WRITE_FOR_ALARM_PERMISSION:
            if (grantResults.length > 0) {
               if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                  setTrackAs(pendingTrackIndex, TYPE_ALARM);
               }
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingPermissionType = -1;
      pendingTrackIndex = -1;
   }

   private boolean canWriteSettings() {
      // API 23 and later need the write-settings grant; earlier versions always allow it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         return (Settings.System.canWrite(this));
      }

      return true;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case MODIFY_SETTINGS_PERMISSION:
            // The grant is re-read from the system rather than taken from resultCode, and the flow
            // goes on only if both pending values are still set.
            if (canWriteSettings()) {
               if (pendingPermissionType != -1) {
                  if (pendingTrackIndex != -1) {
                     requestStorageAndSet(pendingPermissionType, pendingTrackIndex);
                  }
               }
            }
            else {
               pendingPermissionType = -1;
               pendingTrackIndex = -1;
            }

            break;

         default:
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Stores the pending values, then on OK opens the system write-settings screen for this package
    * with request code 50; cancel or negative clears them.
    */
   private void requestWriteSettings(final int permissionType, final int trackIndex) {
      pendingPermissionType = permissionType;
      pendingTrackIndex = trackIndex;

      showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
                        startActivityForResult(intent, MODIFY_SETTINGS_PERMISSION);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener() {

               @Override
               public void onCancel(DialogInterface dialog) {
                  pendingPermissionType = -1;
                  pendingTrackIndex = -1;
               }
            });
   }

   private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
         DialogInterface.OnCancelListener cancelListener) {
      // One listener serves both buttons; it tells them apart by the which argument.
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * The stored preference comes first; the playlist, then the service, then OFF are used only if
    * loading gave null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode repeatMode = loadRepeatMode();

      if (repeatMode == null) {
         if (playlist != null) {
            repeatMode = playlist.repeatMode;
         }
         else if (playerService != null) {
            repeatMode = playerService.getRepeatMode();
         }
         else {
            repeatMode = Playlist.RepeatMode.OFF;
         }
      }

      return repeatMode;
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode shuffleMode = loadShuffleMode();

      if (shuffleMode == null) {
         if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
         }
         else if (playerService != null) {
            shuffleMode = playerService.getShuffleMode();
         }
         else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return shuffleMode;
   }

   /**
    * The stored name defaults to OFF; a stored string that isn't a RepeatMode constant name makes
    * valueOf throw.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      Playlist.RepeatMode repeatMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String repeatModeString = prefs.getString(PREF_REPEAT_MODE,
               Playlist.RepeatMode.OFF.name());
         repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
      }

      return repeatMode;
   }

   /**
    * Applies the mode to the service and the playlist, redraws the indicator and commits the
    * preference; a toast appears only for a non-empty message.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String successString) {
      if (playerService != null) {
         playerService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_REPEAT_MODE, repeatMode.name());
            editor.commit();
         }
      }

      if ((successString != null) && (successString.length() > 0)) {
         showToast(successString);
      }
   }

   private Playlist.ShuffleMode loadShuffleMode() {
      Playlist.ShuffleMode shuffleMode = null;

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         String shuffleModeString = prefs.getString(PREF_PLAYLIST_MODE,
               Playlist.ShuffleMode.SEQUENTIAL.name());

         shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
      }

      return shuffleMode;
   }

   /**
    * Shuffling reorders the local list. The service's list is shuffled only when its order differs
    * from ours; when it is the same instance, it was already reordered just above and isn't
    * shuffled twice.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String successString) {
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }

      Playlist playing = (playerService != null) ? playerService.getPlaylist() : null;
      if (playing != null) {
         playing.shuffleMode = shuffleMode;

         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            boolean firstShuffleNeeded = (playlist != null) ? (!playing.hasSameOrder(playlist)) : true;

            if (firstShuffleNeeded) {
               playing.shuffle();
            }
         }
      }

      updateShuffleIcon(shuffleMode);

      SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
            editor.commit();
         }
      }

      if ((successString != null) && (successString.length() > 0)) {
         showToast(successString);
      }
   }

   /**
    * SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE keeps the drawable and tints it
    * active.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         int colorFilter = -1;

         switch (shuffleMode) {
            case SEQUENTIAL:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               colorFilter = inactiveIconColor;
               break;

            case SHUFFLE:
               colorFilter = activeIconColor;
               break;

            default:
               indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         indicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * OFF gets the plain drawable with the inactive tint; ONE_TRACK gets the repeat-one drawable
    * and ALL_TRACKS the plain one, both ending with the active tint in SRC_IN.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
      if (iv != null) {
         int colorFilter = -1;

         switch (repeatMode) {
            case OFF:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               colorFilter = inactiveIconColor;
               break;

            case ONE_TRACK:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               colorFilter = activeIconColor;
               break;

            case ALL_TRACKS:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               colorFilter = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
               iv.setColorFilter(colorFilter);
               colorFilter = activeIconColor;
               break;

            default:
               iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               iv.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
               return;
         }

         iv.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
      }
   }

   // brings the cache states of the playlist items in line with the files and the player
   final class PlaylistCacheTask extends AsyncTask {
      /**
       * Must be set before execute; the task reads the playlist and both services through it.
       */
      Audio620552 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         // Runs off the main thread. With a player service it reconciles the cached flag, starts
         // queued downloads and marks play states; without one it only reconciles the flag.
         // Returns whether any entry changed.
         Playlist currentList = activity.playlist;
         boolean changed = false;

         if ((currentList != null) && (activity.cacheService != null)) {
            // Storage and download availability are read once for the whole pass.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean downloadAllowed = NetworkState.canDownload();

            AudioService service = activity.playerService;
            if (service != null) {
               boolean sameList = currentList.matches(service.getPlaylist());
               // When the service plays another list, each item is compared with AudioItem.empty()
               // instead of the playing item.
               AudioItem playingItem = sameList ? service.getCurrentItem() : AudioItem.empty();
               int count = currentList.size();
               changed = false;

               // The loop stops early once the task is cancelled.
               for (int index = 0; (index < count) && (!isCancelled()); index++) {
                  AudioItem item = currentList.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     boolean isPlayingItem = item.matches(playingItem);

                     if (activity.cacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        // The downloaded flag is dropped when the cache's storage can't be used or
                        // the file is gone. A DOWNLOADED state without the flag becomes downloaded
                        // again if the file exists, or NONE if not.
                        if (cacheItem.cached) {
                           if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                              activity.cacheService.setItemFlag(uri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.cacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                           changed = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // A queued entry starts downloading only when downloads are allowed and
                        // the item is remote and not a live stream.
                        if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                           if (item.isRemote() && (!item.type.isLiveStream())) {
                              activity.cacheService.startDownload(item.uri);
                           }
                        }
                        else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                              && ((!sameList) || (!isPlayingItem))) {
                           activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The playing item gets STREAMING while streaming, PLAYING while playing
                     // locally and PAUSED while paused; in any other service state it is skipped
                     // and its entry left as is.
                     if (sameList && isPlayingItem) {
                        CacheItem.CacheState newState;
                        if (service.isPlaying()) {
                           if (service.isStreaming()) {
                              newState = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              newState = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else {
                           if (!service.isPaused()) {
                              continue;
                           }
                           newState = CacheItem.CacheState.PAUSED;
                        }

                        activity.cacheService.setItemStatus(uri, newState);
                        changed = true;
                     }
                  }
               }
            }
            else {
               int count = currentList.size();
               changed = false;

               // Without a player service only the cached flag is reconciled, by the same rules as
               // the pass above.
               for (int index = 0; (index < count) && (!isCancelled()); index++) {
                  AudioItem item = currentList.getItem(index);
                  if (item != null) {
                     String uri = item.uri;
                     if (activity.cacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                        if (cacheItem.cached) {
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                              continue;
                           }
                           activity.cacheService.setItemFlag(uri, false);
                        }
                        else {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                              continue;
                           }

                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                              activity.cacheService.setItemFlag(uri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                           }
                        }

                        // Reached only after a correction; each continue above skips entries that
                        // needed none.
                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final void onPostExecute(Object result) {
         // The result is the boxed flag from doInBackground; the list is redrawn only if the task
         // wasn't cancelled and something changed.
         Boolean changed = (Boolean) result;
         if ((!isCancelled()) && (changed) && (activity.playlistView != null)) {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
