/*
 * Shows one screen's audio playlist and keeps its playback controls in step with a bound playback
 * service and a bound audio cache service. The playlist is built straight from resource arrays,
 * or, when those resources need expanding, a separate playlist manager service loads, expands and
 * saves it as a JSON file and reports back through local broadcasts. Broadcasts from the player
 * drive the title, seek bar, time labels, blinking pause indicator and play/pause buttons, while a
 * background task compares each track's cache record with the files on storage and redraws the
 * list when a record changes. Context menu choices lead through write-settings and storage
 * permission steps to setting a ringtone, or start sharing, track-info lookups shown in dialogs,
 * downloads, playback and cache clearing. onStart binds both services and registers the receivers;
 * onStop saves the playlist, cancels the sync, unbinds and unregisters them in turn.
 */
package com.lorrerel.med_ghayti;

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
import android.graphics.PorterDuff;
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

public class Audio620555 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener {
    /**
     * Dialog ids for the managed-dialog calls. GET_TRACK_INFO_DIALOG shows a spinner while
     * onPrepareDialog starts a lookup task, and SHOW_TRACK_INFO_DIALOG then displays the collected
     * fields; showTrackInfo removes the first before showing the second.
     */
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the "material" label.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means the app-name resource id is not yet known; onCreate resolves it once, and both
     * share paths hand it to AppNameHelper.getAppName when they have no track text to send.
     */
    int appNameId = -1;

    private LocalBroadcastManager localBroadcast;
    /**
     * The most recent cache reconcile task. The cache connection starts one, the playlist-loaded
     * broadcast cancels the old one before starting another, and onStop cancels it and drops the
     * reference.
     */
    private Audio620555.CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * Tint for active controls and for the shuffle and repeat icons in their inactive state; both
     * keep these starting values until applyColors reads the toolbar theme or the toolbar swatch
     * callback supplies a title color.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;

    /**
     * The playlist this screen shows and hands to the service. It can be swapped for the service's
     * own instance when the two match on connection, or for the list the playlist manager loaded
     * or expanded.
     */
    private Playlist playlist;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists, so onCreateOptionsMenu
     * can show the spinner once the menu is built; it is kept in the saved instance state across
     * recreation.
     */
    private boolean progressOnReady;
    /**
     * Whether the refresh menu entry is kept; onCreate sets it for expandable playlists, and
     * onCreateOptionsMenu removes the entry when it is false.
     */
    private boolean needRefresh;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * serviceBinding marks a bindService call that has been made, and serviceBound marks a live
     * connection. onStart skips binding while either is set, and onStop unbinds when either is set
     * and then clears both.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * True when the track resources need the playlist manager to expand them. It decides between
     * loading and building from resources in onCreate, and gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played once both the service and the playlist are ready;
     * onCreate clears it, and both consumers clear it after use so it fires at most once.
     */
    private boolean autoPlayFirst;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioService service;
    private AudioCacheService cacheService;
    /**
     * Alternates the current-time label's visibility while paused; started by the Paused state and
     * stopped through stopBlinking, which also leaves the label visible.
     */
    private BlinkController blinker;
    private ActionHolder actionHolder;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    /**
     * The refresh menu item, or null when the menu is not built yet or the entry was removed;
     * showRefreshAction and hideRefreshAction swap its action view between a progress layout and
     * nothing.
     */
    private MenuItem refreshItem;

    /**
     * The visibility the blink runnable applies on its next tick; it is flipped after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Bound to the thread that constructs the activity, which is the UI thread, so lookup results
     * posted here can show and remove dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * One Toast reused by showToast, so a second message replaces the text of the first instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * The last text passed to setTitleText, kept even when no title view exists. Several paths
     * compare it with the no_track string to decide whether the title may be overwritten or
     * blanked, and it is saved across recreation.
     */
    private String statusText;

    /**
     * State of a ringtone permission flow: requestCode holds the task (1 ringtone, 2 notification,
     * 3 alarm) and pendingTrack the playlist index; -1 in either means nothing is pending, and
     * every ending of the flow resets both.
     */
    private int requestCode = -1;
    private int pendingTrack = -1;
    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when its item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * Contents of the track-info dialog, filled by fillTrackInfo and written to and read from the
     * saved state so the dialog can be rebuilt after recreation; trackInfoScrollY is the
     * description's scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    /**
     * The item whose info is being looked up. It is saved under "GettingTrackInfo", and a restored
     * non-null value makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose lookup gave empty info; isNewBadHtml compares against it
     * so the same stream is not looked up again. Declared volatile so a read on any thread sees
     * the latest write.
     */
    volatile String lastBadHtml;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshList first has both a service and a playlist plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    private AudioServiceReceiver serviceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Connects the screen to the playback service: it refreshes the controls, resumes the blink if
     * this playlist is paused, reconciles the two playlists and then runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder carries a reference to the service; the result may be null, and each use
            // below checks for that.
            service = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            isSeekTraceEnabled();
            if ((service != null) && isPlayingThisPlaylist()
                    && (service.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) blinker.start();
            }
            // When the service has no list or an empty one it takes ours; when its list matches
            // ours, this screen adopts the service's instance so both share the current index and
            // state, and the adapter is pointed at it. A different non-empty service list is left
            // alone.
            if ((playlist != null) && (service != null)) {
                Playlist oldPlaylist = service.getPlaylist();
                if ((oldPlaylist == null) || (oldPlaylist.size() == 0)) {
                    service.setPlaylist(playlist);
                    service.startPosition = 0;
                    service.setAutoResume(isAutoplayEnabled());
                } else if (playlist.matches(oldPlaylist)) {
                    playlist = oldPlaylist;
                    service.startPosition = 0;
                    service.setAutoResume(isAutoplayEnabled());
                    isAutoplayEnabled();
                    PlaylistAdapter r_adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (r_adapter != null) {
                        r_adapter.setPlaylist(oldPlaylist);
                    }
                }
                isAutoplayEnabled();
                // A specific track from the intent wins over playing the first track; both flags
                // are cleared after playing, so a later refreshList does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connects to the cache service: it sets the service's current file to "audio_cache.dat" and
     * preloads this screen's own cache file, then starts a reconcile run against the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preload("Audio620555_cache.dat");
            // This run is started without cancelling an earlier task; the playlist-loaded
            // broadcast is the path that cancels before restarting.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.audio = Audio620555.this;
            cacheSyncTask.execute();
            isAutoplayEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName classname) {
            cacheBound = false;
            // actionHolder is dropped together with the cache connection.
            actionHolder = null;
            isAutoplayEnabled();
        }
    };

    /**
     * The blinker is built here so it exists before any service connection or broadcast can start
     * or stop it. Its runnable does nothing until currentTimeView has been looked up.
     */
    public Audio620555() {
        // Toggles the current time label while playback is paused.
        blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Walks the playlist on a background thread and brings each track's cache record in line with
     * what is on storage and what the player is doing. It returns whether any record was
     * rewritten, and onPostExecute then redraws the list once instead of once per record.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's fields directly from the
         * worker thread.
         */
        Audio620555 audio;

        /**
         * A cancelled task ends here instead of in onPostExecute, so a cancelled run never redraws
         * the list.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // The playlist reference is read once, so a list swapped in by a broadcast during the
            // loop does not change which list this run walks.
            Playlist currentPlaylist = audio.playlist;
            if ((currentPlaylist != null) && (audio.cacheService != null)) {
                // Storage and download availability are read once per run and applied to every
                // track.
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean cached_download_ok = NetworkState.canDownload();
                AudioService service = audio.service;
                if (service != null) {
                    // active is true when the service is playing this playlist; otherwise an empty
                    // placeholder item is what each track is compared against for itemIsActive.
                    boolean active = currentPlaylist.matches(service.getPlaylist());
                    AudioItem activeItem = active ? service.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        // Checked before every track so cancel(true) from onStop or from a newer
                        // run stops the walk promptly.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            boolean itemIsActive = item.matches(activeItem);
                            if (audio.cacheService.containsItem(key)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(key);
                                // A record flagged cached whose file is gone, or whose storage is
                                // unavailable, loses the flag.
                                if (cacheItem.cached) {
                                    boolean ok = storageAvailable && audio.cachedFileExists(cacheItem.fileName);
                                    if (!ok) {
                                        audio.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = storageAvailable && audio.cachedFileExists(cacheItem.fileName);
                                    if (ok) {
                                        audio.cacheService.setItemFlag(key, true);
                                    } else {
                                        audio.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Read from the record fetched above. Queued downloads start only
                                // when downloading is allowed and the track is remote and not a
                                // live stream.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (cached_download_ok && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        audio.cacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    if (!active || !itemIsActive) {
                                        audio.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves the record alone. This runs
                            // whether or not the cache already held a record for the key.
                            if (active && itemIsActive) {
                                if (service.isPlaying()) {
                                    audio.cacheService.setItemStatus(key, service.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    changed = true;
                                } else if (service.isPaused()) {
                                    audio.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the file-existence repairs run; no downloads start and
                    // no play states change.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String key = item.uri;
                            if (audio.cacheService.containsItem(key)) {
                                CacheItem cacheItem = audio.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean ok = storageAvailable && audio.cachedFileExists(cacheItem.fileName);
                                    if (!ok) {
                                        audio.cacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean ok = storageAvailable && audio.cachedFileExists(cacheItem.fileName);
                                    if (ok) {
                                        audio.cacheService.setItemFlag(key, true);
                                    } else {
                                        audio.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }

                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            // Runs on the UI thread. doInBackground returns a boolean in every path, so the
            // unboxing cannot meet null; the list is redrawn only for a finished, uncancelled run
            // that changed something.
            boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && (audio.recycler != null)) {
                RecyclerView.Adapter ad = audio.recycler.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * Stores the task and track, then either asks for storage access or, when it is already
     * granted, sets the sound at once. Requests use the task number as the request code, so
     * onRequestPermissionsResult receives the same 1, 2 or 3.
     */
    private void requestStoragePermission(int task, int pendingTrack) {
        this.requestCode = task;
        this.pendingTrack = pendingTrack;
        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation to the user first; the permission is requested
                // again only if the user confirms.
                showConfirm(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                // The same listener serves OK and Cancel. OK requests with the
                                // stored code; Cancel or any other button clears the pending task.
                                switch (id) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio620555.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                Audio620555.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio620555.this.requestCode = -1;
                                        Audio620555.this.pendingTrack = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audio620555.this.requestCode = -1;
                                Audio620555.this.pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        task);
            }
        } else {
            // Maps the task to a ringtone type: 1 to 1, 2 to 2, 3 to 4, the values getTypeLabel
            // accepts. For example, task 3 for track 5 calls setAsRingtone(5, 4), labelled as the
            // alarm sound; an unknown task does nothing.
            int type;
            switch (task) {
                case 1:
                    type = 1;
                    setAsRingtone(pendingTrack, type);
                    break;
                case 2:
                    type = 2;
                    setAsRingtone(pendingTrack, type);
                    break;
                case 3:
                    type = 4;
                    setAsRingtone(pendingTrack, type);
                    break;
                default:
                    break;
            }
            // The task finished synchronously, so the pending state is cleared here.
            requestCode = -1;
            this.pendingTrack = -1;
        }
    }
    /**
     * Registered in onStart for the ringtone service's set and error broadcasts; both actions are
     * matched and neither branch has a body.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies results from the playlist manager service to this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list at
                // all or its list matches the one shown until now.
                boolean wasPlayingThisPlaylist = (service != null) &&
                        ((service.getPlaylist() == null) || service.getPlaylist().matches(playlist));
                // The repeat and shuffle modes are read before the swap and copied onto the loaded
                // list, so the user's choices carry over; getRepeatMode and getShuffleMode read
                // the saved preferences first.
                Playlist.RepeatMode saved_repeat = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle = getShuffleMode();
                Playlist loaded = Audio620555_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    // The service gets the list with its current track kept, then the screen
                    // redraws and writes the loaded list back to the JSON file.
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    savePlaylistFile();
                    // The cache service may have connected before the list came, so the sync runs here too.
                    if (cacheService != null) {
                        if (cacheSyncTask != null) {
                            // The earlier run may still be walking the old list, so it is
                            // cancelled and a fresh run walks the new one.
                            cacheSyncTask.cancel(true);
                        }

                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.audio = Audio620555.this;
                        cacheSyncTask.execute();
                    }
                    // Points the service at the new instance when it was on this playlist or had
                    // none, so both sides share one list.
                    if (wasPlayingThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    // Refreshes the controls against the new list and restarts the blink when this
                    // playlist is paused.
                    isTrackRefreshEnabled();
                    refreshPlaybackUi();
                    isSeekTraceEnabled();
                    if ((service != null) && isPlayingThisPlaylist()
                            && (service.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) blinker.start();
                    }
                    isAutoplayEnabled();
                }
            } else if ("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list exists, so the manager is asked to build one from the
                // resource arrays.
                startPlaylistExpand();
            } else if ("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without the save, because the expand request asked the
                // manager to save, and without a cache sync; the refresh spinner is removed at the
                // end.
                boolean wasPlayingThisPlaylist = (service != null) &&
                        ((service.getPlaylist() == null) || service.getPlaylist().matches(playlist));
                Playlist.RepeatMode saved_repeat = getRepeatMode();
                Playlist.ShuffleMode saved_shuffle = getShuffleMode();
                Playlist loaded = Audio620555_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = saved_repeat;
                    playlist.shuffleMode = saved_shuffle;
                    applyPlaylistToService(playlist);
                    refreshList();
                    updateModeIcons();
                    if (wasPlayingThisPlaylist) {
                        service.setPlaylist(playlist);
                        service.startPosition = 0;
                    }
                    isAutoplayEnabled();
                }
                hideRefreshAction();
            } else if ("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra holds a PlaylistStatus constant name; valueOf throws
                // IllegalArgumentException for a name that is not one. Only ERROR_EXPANDING has an
                // effect, removing the refresh spinner.
                String errorName = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
                if (errorName != null) {
                    PlaylistStatus e = PlaylistStatus.valueOf(errorName);
                    switch (e) {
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
            isAutoplayEnabled();
        }
    }

    /**
     * Updates the controls from the player's broadcasts; every broadcast is ignored while the
     * service is not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;
            if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
                intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so the player must send a
                // PlaybackState name here.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // A track is being prepared: the title is taken from the service, the pause
                    // button is shown and the position restarts at zero.
                    case Preparing:
                        if (service != null) setTitleText(service.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) blinker.start();
                        break;
                    case Playing:
                        isTrackRefreshEnabled();
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // The seek bar is looked up again because onStop drops the reference. The
                    // title is blanked unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their indicators follow the player;
                // recycler is set in onCreate.
                RecyclerView.Adapter r_adapter = recycler.getAdapter();
                if (r_adapter != null) r_adapter.notifyDataSetChanged();
            } else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String current = TimeFormatter.format(position);
                    setCurrentTime(current);
                } else {
                    isSeekTraceEnabled();
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isTitleTraceEnabled();
                String text = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text while the player is stopped
                // blanks the title unless it already shows no_track; for example, with the title
                // "Song" and the service Stopped, a broadcast of "Song" sets the title to "".
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((service != null) && (service.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
                // The player's error message replaces the title; a broadcast without a message
                // changes nothing.
                String text = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
                if (text != null) setTitleText(text);
            }
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title, only the URL is used, and a shareable URL is appended
     * after a space.
     */
    private String nowPlayingText(AudioItem item) {
        StringBuilder sb = new StringBuilder();
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle == null) || (itemTitle.length() == 0)) {
                String itemUrl = item.uri;
                // The URI is used only when the item has no title.
                if ((itemUrl != null) && (itemUrl.length() > 0)) sb.append(item.uri);
            } else {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean hasArtist = (itemArtist != null) && (itemArtist.length() > 0);
                boolean hasAlbum = (itemAlbum != null) && (itemAlbum.length() > 0);
                boolean hasYear = (itemYear != null) && (itemYear.length() > 0);
                sb.append(itemTitle);
                // Brackets appear only when at least one detail is present; for example, title "T"
                // with only album "B" gives "T (B)", and artist "A", album "B" and year "1999"
                // give "T (A, B, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    sb.append(" (");
                    if (hasArtist) {
                        sb.append(itemArtist);
                        if (hasAlbum) sb.append(", ").append(itemAlbum);
                        if (hasYear) sb.append(", ").append(itemYear);
                    } else if (hasAlbum) {
                        sb.append(itemAlbum);
                        if (hasYear) sb.append(", ").append(itemYear);
                    } else if (hasYear) {
                        sb.append(itemYear);
                    }
                    sb.append(")");
                }
                if (item.hasShareableUri()) {
                    if (sb.length() > 0) sb.append(' ');
                    sb.append(item.uri);
                }
            }
        }

        // A null item, or one with nothing to describe, gives "" rather than the listening_to text.
        return (sb.length() == 0) ? "" : getString(R.string.listening_to, sb.toString());
    }

    /**
     * Asks the manager to load this screen's JSON playlist file. statusMaxAge is sent as the
     * maximum age in milliseconds; onCreate passes 0 when track info was showing or pending, and
     * 86400000, which is 24 hours, otherwise. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long statusMaxAge) {
        Intent loadIntent = new Intent("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.LOAD",
                null, Audio620555.this, Audio620555_PlaylistManager.class);
        loadIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620555_playlist.json");
        loadIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", statusMaxAge);
        startService(loadIntent);
    }

    /**
     * Fills the dialog fields from the item and any looked-up info. Artist, album and year are
     * blanked in every case, so onPrepareDialog hides those sections; the description comes from
     * the item.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // TrackInfo.empty() is compared by identity, as the shared empty instance marks a lookup
        // that found nothing.
        if ((info != null) && (info != TrackInfo.empty())) {
            String nl = System.getProperty("line.separator");
            // With a song title the dialog title is the item title, a blank line, then the song
            // title; otherwise the item title alone.
            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            // A non-zero status reads as online. The lines that follow show current against unique
            // listeners, then peak, max and bitrate.
            shoutcast = getString((info.status != 0)
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)
                    + nl + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                    + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                    + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                    + nl + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a lookup task's listener, so the dialog swap is posted to the UI-thread handler.
     * pendingItem and trackInfoTask are cleared first, so a recreated activity does not restart
     * the finished lookup.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingItem = null;
        trackInfoTask = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public final void run() {
                removeDialog(GET_TRACK_INFO_DIALOG);
                fillTrackInfo(item, info);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(SHOW_TRACK_INFO_DIALOG);
                // A live stream that gave empty info is remembered, and the next request for the
                // same URI shows the empty dialog without a network lookup.
                if (item.type.isLiveStream() && (info == TrackInfo.empty())) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    /**
     * Sets the shuffle icon and tint. SEQUENTIAL and unknown modes restore the plain drawable with
     * the inactive tint; SHUFFLE keeps the current drawable with the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
                case SHUFFLE:
                    color = tintColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveTintColor;
                    break;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, reshuffling each. The
     * service's list is not reshuffled when it already has the same order as ours, so one shared
     * instance is shuffled once. The mode is stored under "PLAYLIST_MODE", which getShuffleMode
     * reads before anything else.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = (service != null) ? service.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                    ((playlist != null) ? !serviceList.hasSameOrder(playlist) : true)) serviceList.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) showToast(toast);
    }

    /**
     * Sets the repeat icon and tint: ONE_TRACK uses the repeat-one drawable, while OFF, ALL_TRACKS
     * and unknown modes use the plain one. The unknown-mode branch returns after applying its own
     * filter.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTintColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = tintColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the repeat mode to the service and this screen's list, updates the icon and stores
     * it under "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (service != null) {
            service.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) showToast(toast);
    }

    /**
     * One listener serves both buttons, so callers switch on the button id; the cancel listener
     * covers dismissing the dialog with back or an outside tap.
     */
    private void showConfirm(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing and the service is playing this playlist; otherwise
     * the play button shows. Buttons are looked up the first time they are needed.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False with no cache service or a null or empty name; otherwise the cache service resolves
     * the path and the file's existence is checked. Called from the sync task's worker thread.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getCachedPath(fileName)).exists();
    }

    /**
     * True for a non-null URL that differs from the last live stream that gave empty info.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Stores the task and track, then asks the user; OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues to the storage step if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int task, int pendingTrack) {
        requestCode = task;
        this.pendingTrack = pendingTrack;
        showConfirm(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio620555.this.requestCode = -1;
                                Audio620555.this.pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio620555.this.requestCode = -1;
                        Audio620555.this.pendingTrack = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, keeping the track the service is on.
    private void applyPlaylistToService(Playlist loaded) {
        if ((service != null) && (loaded != null)) {
            Playlist oldPlaylist = service.getPlaylist();
            if (oldPlaylist != null) {
                // When the service's list is a different instance from ours, it must match the
                // loaded list or nothing is handed over.
                Playlist.sync();
                if (!oldPlaylist.isSameInstance(playlist)) {
                    if (!oldPlaylist.matches(loaded)) {
                        return;
                    }
                    // The old list's current index is kept when it still points at the service's
                    // current item; otherwise the item is looked up in the loaded list, first as
                    // an item and then by URI. For example, an old index of -1 with the playing
                    // track at 5 in the loaded list selects 5.
                    int index = oldPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(oldPlaylist.getItem(index), service.getCurrentItem())) {
                        AudioItem current = service.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) index = loaded.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid in the loaded list leaves the loaded list's own current
                    // index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The player's state is copied onto the loaded list.
                loaded.playerState = service.getState();
            }
            service.setPlaylist(loaded);
            service.startPosition = 0;
        }
    }

    private void showToast(String toast) {
        if ((toast != null) && (toast.length() > 0)) {
            if (this.toast == null) this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(toast);
                this.toast.show();
            }
        }
    }

    private static boolean isTrackRefreshEnabled() {
        return true;
    }

    private static boolean isSeekTraceEnabled() {
        return false;
    }

    private static boolean isTitleTraceEnabled() {
        return true;
    }

    private static boolean isAutoplayEnabled() {
        return false;
    }

    /**
     * A title color of -1 takes the tint from the toolbar theme's primary text color; any other
     * value is used as given. The inactive tint comes from the theme's secondary text color with
     * the tint as the fallback. Shuffle and repeat start inactive here; updateModeIcons later
     * applies the active tint where the mode calls for it.
     */
    private void applyColors(int toolbarTitleCol) {

        if (toolbarTitleCol == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // A theme id of 0 means no toolbar theme resolved, and the tint keeps its previous
            // value.
            if (themeId != 0) {
                tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            tintColor = toolbarTitleCol;
        }
        inactiveTintColor = tintColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tintColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null) {
            time_current.setTextColor(tintColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView time_total = (TextView) findViewById(R.id.time_total);
        if (time_total != null) {
            time_total.setTextColor(tintColor);
        }
    }

    /**
     * Checks storage, the playlist, the index, the track type and, for type 1, telephony, showing
     * a toast for the first check that fails. Otherwise it starts the ringtone service with the
     * item, playlist folder and type; the outcome arrives as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Type 1 needs a device with phone hardware; types 2 and 4 do not.
                        if (!hasTelephony() && (ringtoneType == 1)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent getRingtoneIntent = new Intent(Audio620555.this, SetRingtoneService.class);
                            getRingtoneIntent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", item);
                            getRingtoneIntent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            getRingtoneIntent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(getRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * Selects the index in this screen's list, then hands the list to the service with autoresume
     * off and sends its play action with the track index. Nothing is sent when the adapter has no
     * item at the index or the service is not yet connected.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter r_adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = (r_adapter != null) ? (AudioItem) r_adapter.getItem(index) : null;
        if (item != null) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                service.setAutoResume(false);
                Intent intent = new Intent(service.getPlayAction(),
                        null, Audio620555.this, service.getClass());
                intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", index);
                startService(intent);
                // The title view is dropped so the next setTitleText looks it up again.
                titleView = null;
                // When not bound yet, the play intent is used to bind; onServiceConnected then
                // refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) currentTimeView.setText(text);
    }

    /**
     * Gives "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4, the ringtone types used by setAsRingtone; any other value throws
     * IllegalArgumentException, so callers must map tasks first.
     */
    private String getTypeLabel(int ringtoneType) {
        int label;
        switch (ringtoneType) {
            case 1:
                label = R.string.ringtone;
                break;
            case 2:
                label = R.string.notification_sound;
                break;
            case 4:
                label = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(label);
    }

    /**
     * statusText is updated even when no title view exists, so later comparisons still see the
     * latest text.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the track index and its group id selects the action handled in
     * onContextItemSelected. The info entry is added only when the item exists, and the ringtone
     * entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The manager reads the target playlist from its static slot, so setPlaylist must come before
     * startService. The new list carries the current shuffle and repeat modes and this class name
     * as its owner.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.EXPAND", null,
                Audio620555.this.getApplicationContext(), Audio620555_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio620555/playlist_9";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist mgrList = builder.build();
        Audio620555_PlaylistManager.setPlaylist(mgrList);

        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620555_track_files);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620555_track_titles);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620555_track_descriptions);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620555_track_types);
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620555_playlist.json");
        expandIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Shows the spinner now, or marks it to be shown once the menu is built.
        showRefreshAction();
    }

    /** Call on the UI thread always. */
    private void refreshList() {
        // Creates the adapter on first use, with this activity as both click and context listener;
        // later calls swap the playlist into the existing adapter.
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(Audio620555.this,
                    this, this, playlist, R.layout.audio_list_row_audio620555));
        } else {
            PlaylistAdapter r_adapter = (PlaylistAdapter) recycler.getAdapter();
            if (r_adapter != null) r_adapter.setPlaylist(playlist);
        }
        // Scrolls back to the row saved by saveListPosition.
        restoreListPosition();
        if ((playlist != null) && (service != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.matches(service.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on a different
                // playlist. autoPlayTrack is cleared whether or not playback started.
                if (service.isStopped() || (service.isPaused() && !playingSame)) this.playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingSame = playlist.matches(service.getPlaylist());
                if (service.isStopped() || (service.isPaused() && !playingSame)) this.playTrack(0);
            } else {
                // Nothing pending: return without touching the flags.
                return;
            }
            // Reached after either autoplay branch, so autoPlayFirst fires at most once.
            autoPlayFirst = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Holds "PLAYLIST_MODE" and "REPEAT_MODE" in a file named by the constant string; list
     * position uses the separate per-activity preferences from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. getSavedRepeatMode falls back to OFF whenever preferences exist, so
     * the playlist and service values are used only when getPrefs returns null; with nothing saved
     * the result is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode save = getSavedRepeatMode();
        if (save != null) return save;
        return (playlist != null) ? playlist.repeatMode
                : ((service != null) ? service.getRepeatMode() : Playlist.RepeatMode.OFF);
    }

    /**
     * Same rule as getRepeatMode: with preferences present, an unsaved mode reads as SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode save = getSavedShuffleMode();
        if (save != null) return save;
        return (playlist != null) ? playlist.shuffleMode
                : ((service != null) ? service.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
        return (prefs != null)
                ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Redraws both mode icons from the saved or current modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // With nothing saved, the list scrolls to row 0.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1, meaning no row is fully visible, is stored as 0. The playlist's player state and
            // current index are saved alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
     * now allowed and a task is pending, the flow continues to the storage permission step;
     * otherwise the pending task is cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((this.requestCode != -1) && (pendingTrack != -1)) {
                        requestStoragePermission(this.requestCode, pendingTrack);
                    }
                } else {
                    this.requestCode = -1;
                    this.pendingTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons. Play hands the list to the service and plays its current
     * index, or 0 without a list. Prev and next go through the service when it plays this
     * playlist; otherwise they move this list's cursor and redraw, so the highlighted row changes
     * without playback. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        final int id = v.getId();
        if (id == R.id.play) {
            if (service != null) {
                service.setPlaylist(playlist);
                service.startPosition = 0;
                Intent playIntent = new Intent(service.getPlayAction(),
                        null, Audio620555.this, service.getClass());
                playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (service != null) {
                startService(new Intent(service.getPauseAction(),
                        null, Audio620555.this, service.getClass()));
            }
        } else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(),
                        null, Audio620555.this, service.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingThisPlaylist also guarantees service is non-null for the calls below.
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(service.getPreviousAction(),
                        null, Audio620555.this, service.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter r_adapter = recycler.getAdapter();
                    if (r_adapter != null) r_adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                startService(new Intent(service.getNextAction(),
                        null, Audio620555.this, service.getClass()));
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter r_adapter = recycler.getAdapter();
                    if (r_adapter != null) r_adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = getRepeatMode();
            switch (repeat) {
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

    /**
     * True only with both a service and a playlist, and when the service's list matches ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (service != null) && (playlist != null) && playlist.matches(service.getPlaylist());
    }

    /**
     * The item id is the track index passed to menu.add, and -1 is passed to the superclass.
     * Groups 1 to 3 first make sure settings can be written, then go through the storage step,
     * which sets the sound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int track = item.getItemId();
        if (track == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, track);
                    } else {
                        requestWriteSettingsPermission(1, track);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, track);
                    } else {
                        requestWriteSettingsPermission(2, track);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, track);
                    } else {
                        requestWriteSettingsPermission(3, track);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    AudioItem item_ = (playlist != null) ? playlist.getItem(track) : null;
                    if (item_ != null) {
                        String text = nowPlayingText(item_);
                        // When the item yields no text, the message names the app instead.
                        if (text.length() == 0) text = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        if (playlist != null) {
                            Toast.makeText(Audio620555.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Audio620555.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(track);
                    if (item_ != null) {
                        pendingItem = item_;
                        // showDialog triggers onPrepareDialog, which starts the lookup for
                        // pendingItem.
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11: // download, then play
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(track);
                    if ((item_ != null) && item_.isRemote() && !item_.type.isLiveStream()) {
                        // Each PendingIntent gets its own request id from IdGenerator, so intents
                        // for different tracks are kept as separate PendingIntents instead of
                        // replacing one another.
                        int requestId = IdGenerator.next();
                        Playlist mgrList = playlist;
                        String trackTitle = item_.title;
                        Intent autoPlayIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY",
                                null, Audio620555.this, AudioService.class);
                        autoPlayIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", track);
                        autoPlayIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                        if (mgrList != null) {
                            autoPlayIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", mgrList.id);
                        }
                        autoPlayIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio620555_PlaylistManager.getPackagePrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            autoPlayIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", trackTitle);
                        }
                        // The play intent also carries a PendingIntent that reloads this screen's
                        // playlist file, and the track title when it is non-empty.
                        Intent loadIntent = Audio620555_PlaylistManager.createLoadIntent(this,
                                "Audio620555_playlist.json");
                        autoPlayIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pending_play =
                                PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        if (pending_play != null) {
                            // A bound cache service queues the download with the play intent
                            // attached; otherwise the cache service is started with a DOWNLOAD
                            // action that carries the same intent and AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.queueDownload(item_.uri, false, true, pending_play);
                            } else {
                                Intent startIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", item_.uri);
                                startIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", pending_play);
                                startService(startIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12: // download
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(track);
                    if ((item_ != null) && item_.isRemote() && !item_.type.isLiveStream()) {
                        // Without a bound cache service, the download goes through a start intent
                        // with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.startDownload(item_.uri);
                        } else {
                            Intent startIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", item_.uri);
                            startIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;
            case 13: // stop queued download
                // Cancelling needs the bound cache service; without it nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item_ = playlist.getItem(track);
                    if (item_ != null) {
                        cacheService.cancelDownload(item_.uri);
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(track);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // pause
                if (service != null) {
                    // Pause and stop act only when the service plays this playlist and the track
                    // is its current one.
                    if ((playlist != null) && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        service.startPosition = 0;
                        service.setAutoResume(false);
                        startService(new Intent(service.getPauseAction(),
                                null, Audio620555.this, service.getClass()));
                    }
                }
                break;
            case 17: // stop
                if (service != null) {
                    if ((playlist != null) && playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        service.startPosition = 0;
                        service.setAutoResume(false);
                        startService(new Intent(service.getStopAction(),
                                null, Audio620555.this, service.getClass()));
                    }
                }
                break;
            case 18: // clear progress
                // For the service's current track in this playlist, the player seeks to 0 and the
                // cache size is reset; for any other track only the cache size is reset, which
                // needs the cache service. The rows are redrawn when either happened.
                if ((service != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.matches(service.getPlaylist()) && playlist.isCurrentIndex(track)) { // stop first
                        service.startPosition = 0;
                        service.setAutoResume(false);
                        service.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(track), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(track), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter r_adapter = recycler.getAdapter();
                        if (r_adapter != null) r_adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19: // clear cache
                if (playlist != null) {
                    AudioItem item_ = playlist.getItem(track);
                    if (item_ != null) {
                        // Without a bound cache service, the delete goes through a start intent
                        // with the track URI.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item_.uri);
                        } else {
                            Intent startIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", item_.uri);
                            startService(startIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620555_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker, with the "material" label, whether the parent screen can be
        // reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the player bar and list, restores saved state and reads the autoplay extra, then
     * picks the playlist source. With the manager idle, an expandable playlist is loaded from its
     * file, and any other is built from resources and shown at once. With the manager busy, its
     * result arrives through the receiver registered in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620555_activity_title);
        ViewStub stubControls = (ViewStub) findViewById(R.id.music_controls);
        if (stubControls != null) {
            stubControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stubControls.setInflatedId(View.NO_ID);
            View inflated = stubControls.inflate();
            if (inflated == null) stubControls.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) prev.setOnClickListener(this);
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) next.setOnClickListener(this);
        ImageButton indicator_shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator_shuffle != null) indicator_shuffle.setOnClickListener(this);
        ImageButton indicator_repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator_repeat != null) indicator_repeat.setOnClickListener(this);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);
        if (appNameId == -1) appNameId = AppNameHelper.getAppNameResId(this);
        boolean isInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isInfo = true;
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
                setTitleText(statusText);
            }
            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Audio620555_PlaylistManager.isLoadingOrExpanding(Audio620555.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620555_track_types, R.array.Audio620555_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A maximum age of 0 is used while track info was showing or being fetched, and
                // 86400000 (24 hours) otherwise.
                loadPlaylist((showingTrackInfo || isInfo) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio620555/playlist_9";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio620555_track_files,
                        R.array.Audio620555_track_titles,
                        R.array.Audio620555_track_descriptions,
                        R.array.Audio620555_track_types);
                resourceBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                // The list carries the current shuffle and repeat modes and this class name as its
                // owner.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag and refresh entry are worked out here; after
            // recreation the saved values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620555_track_types, R.array.Audio620555_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio620555_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        setVolumeControlStream(3);
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio620555.this, contentLayout);
        Display r = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (r != null) rotation = r.getRotation();
        // -1 takes the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyColors(-1);
    }

    /**
     * Share is shown as an action when shareVisible is set and removed otherwise. The refresh
     * entry is kept only when needRefresh is set, and a spinner requested before the menu existed
     * is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    /**
     * With the menu item present, the progress layout becomes its action view and the deferred
     * flag is cleared; without it, the flag is set so onCreateOptionsMenu shows the spinner later.
     */
    private void showRefreshAction() {
        boolean visible;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            visible = false;
        } else {
            visible = true;
        }
        progressOnReady = visible;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressOnReady = false;
    }

    /**
     * Acts only when both exist, and leaves the label visible so a stop during an invisible tick
     * does not hide the time.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(Audio620555.this, contentLayout);
    }

    /**
     * SHOW builds the info dialog around a view kept in trackInfoView, so onPrepareDialog and
     * onSaveInstanceState can reach its fields; OK or cancel clears showingTrackInfo. GET builds a
     * spinner whose cancel stops the lookup and removes the dialog, so the next request creates a
     * new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(Audio620555.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(Audio620555.this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For SHOW, each section's heading, line and text
     * are shown with its field or hidden when the field is empty. For GET, a lookup is started for
     * pendingItem according to its type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                View infoView = trackInfoView;
                if (showingTrackInfo && (infoView != null)) {
                    TextView title = ((TextView) infoView.findViewById(R.id.title_text));
                    if (title != null) title.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                        View artistHeading = infoView.findViewById(R.id.artist_heading);
                        View artistLine = infoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumHeading = infoView.findViewById(R.id.album_heading);
                        View albumLine = infoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearHeading = infoView.findViewById(R.id.year_heading);
                        View yearLine = infoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeading = infoView.findViewById(R.id.description_heading);
                        View descriptionLine = infoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the description text is
                                // laid out; restoring the offset earlier would have no content to
                                // scroll.
                                final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                break;
            case GET_TRACK_INFO_DIALOG:
                final AudioItem infoItem = pendingItem;
                if (infoItem != null) {
                    // A live stream is looked up over the stream unless it is the one that last
                    // gave empty info, in which case the empty dialog is shown at once.
                    if (infoItem.type.isLiveStream()) {
                        if (isNewBadHtml(infoItem.uri)) {
                            pendingItem = infoItem;
                            StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    showTrackInfo(infoItem, info);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(infoItem.uri);
                        } else {
                            showTrackInfo(infoItem, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = infoItem;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(infoItem, info);
                            }
                        };
                        // Assets are read through a file descriptor from the app's assets; other
                        // items are looked up by their URI.
                        if (infoItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filePath = infoItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // A non-empty playlist folder is prepended; for example, folder
                                // "music" and URI "a.mp3" open "music/a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                task.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            fillTrackInfo(infoItem, TrackInfo.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(SHOW_TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(infoItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Cancels any lookup so its listener does not post dialogs for a destroyed screen, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        service = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list position and starts an expand. Share sends the now-playing text, for
     * example listening_to with "Song" followed by a space and the track URI when it is shareable,
     * falling back to the app name. The shuffle items leave handled false, so the superclass also
     * sees them; the repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        if (id == R.id.refresh) {
            saveListPosition();
            startPlaylistExpand();
            eventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.share) {
            String shareMessage = "";
            // With a track loaded, the service's title is used unless it is the "no track" text. A
            // shareable URL is appended after a space.
            if ((service != null) && service.isPrepared()) {
                String title = service.getNowPlayingText();
                if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                    shareMessage = getString(R.string.listening_to, title);
                }
                AudioItem item_ = service.getCurrentItem();
                if ((item_ != null) && item_.hasShareableUri()) {
                    if (shareMessage.length() > 0) shareMessage = shareMessage + " ";
                    shareMessage = shareMessage + item_.uri;
                }
            } else {
                // Without a prepared player, the text is built from this list's current track.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareMessage = nowPlayingText(playlist.getCurrentItem());
                }
            }
            if (shareMessage.length() == 0) shareMessage = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameId));

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.goto_current_track) {
                Toast.makeText(Audio620555.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
        } else if (id == R.id.stop) {
            if (service != null) {
                startService(new Intent(service.getStopAction(),
                        null, Audio620555.this, service.getClass()));
            }
            handled = true;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The manager reads the list from its static slot, so setPlaylist must run before
     * startService.
     */
    private void savePlaylistFile() {
        Intent saveIntent = new Intent("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.action.SAVE",
                null, Audio620555.this, Audio620555_PlaylistManager.class);
        saveIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620555_playlist.json");
        Audio620555_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause, so refresh and restarts can scroll back to
        // it.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Marks the submenu entries that match the current shuffle and repeat modes; anything other
     * than ALL_TRACKS or ONE_TRACK marks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu subMenu = shuffle.getSubMenu();
            if (subMenu != null) {
                int shuffleModeId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu subMenu = repeat.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the tasks from requestStoragePermission and map to ringtone
     * types 1, 2 and 4. A denial or empty result only clears the pending state, and the state is
     * cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.requestCode = -1;
        pendingTrack = -1;
    }

    /**
     * For an expandable playlist, an EXPANDED status expands again and a SAVED status reloads the
     * file with a 24-hour maximum age; any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio620555_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * The scroll offset is read from the live view only while the dialog is showing; otherwise no
     * offset is written and a restore reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View infoView = trackInfoView;
            if (infoView != null) {
                View scrollView = infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressOnReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * The player is bound with its START action unless a connection exists or is pending. The
     * cache service is bound on every start to pair with the unbind on every stop. Receivers are
     * registered only when their field is null, and onStop nulls them, so each start registers one
     * fresh set.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent playerIntent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
                playerIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        if (serviceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) localBroadcast.registerReceiver(serviceReceiver, serviceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.lorrerel.med_ghayti.Audio620555.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, cacheFilter);
        }
        // Uses whatever service reference is held; with none, the controls show the idle no-track
        // state.
        refreshPlaybackUi();
    }

    private static boolean isStorageMounted() {
        return android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before Android M, writing settings needs no runtime grant, so this is true.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this)
                : true;
    }

    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony.
        return (telMgr == null) || (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Looks up the seek bar afresh each time. When the service plays this playlist, the bar is
     * enabled, its range, progress, labels and title come from the prepared player, and the
     * one-second updater starts while playing. Otherwise every control is reset to the idle
     * no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((service != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (service.isPrepared()) {
                    seekBar.setMax(service.getDuration());
                    // The title is taken from the service only when it looks unset: no view yet,
                    // no text, or the no_track text.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(service.getNowPlayingText());
                    }

                    int position = service.getCurrentPosition();
                    String currentText = "0:00";
                    // -1 from the service means no position, shown as 0 and "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentText);

                    int totalTime = service.getDuration();
                    currentText = "0:00";
                    if (totalTime != -1) {
                        currentText = TimeFormatter.format(totalTime);
                    }
                    setTotalTime(currentText);

                    if (service.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is installed anew on every refresh. It acts only on user drags; the
                // player seeks only when it plays this playlist, while the time label follows the
                // drag in every case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar paramAnonymousSeekBar, int progress, boolean fromUser) {
                        if (!fromUser) return;
                        if (service == null) return;
                        if (isPlayingThisPlaylist()) {
                            service.seekTo(progress);
                        }
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar paramAnonymousSeekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar paramAnonymousSeekBar) {}
                });

                updatePlayButtons(service.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter r_adapter = recycler.getAdapter();
                if (r_adapter != null) r_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Updates the bar and label once, then reposts itself one second later while the player is
     * playing. It ends when playback stops or pauses, the service reference is gone, or onStop has
     * dropped the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (service == null) return;
            if (seekBar != null) {
                int position = service.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTime(timeText);
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (service.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
                return;
            }
            isSeekTraceEnabled();
        }
    };

    /**
     * -1 for colorPrimary leaves the player bar background unchanged; the title color goes to
     * applyColors, where -1 means taking it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int actionBarTitleText) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(actionBarTitleText);
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding. The cache sync is
     * cancelled so it does not redraw a stopped screen. The player is unbound if binding is
     * pending or finished. View references are dropped so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio620555_PlaylistManager.isSavingOrExpanding(this)) savePlaylistFile();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        // Unbound without a check, pairing with the unconditional bind in onStart.
        unbindService(cacheConnection);
        if (serviceReceiver != null) {
            localBroadcast.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // Removes the spinner and clears the deferred flag.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the layout the base class installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
