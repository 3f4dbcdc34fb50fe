/*
 * Runs a playlist screen: it shows audio tracks in a RecyclerView, drives playback through a bound
 * AudioService, and keeps each row's download state in step with a bound AudioCacheService.
 * onCreate either builds the playlist directly from string-array resources or, when
 * Playlist.isExpandable reports that the tracks need expanding, asks Audio620550_PlaylistManager
 * to load or expand it. PlaylistManagerReceiver later installs the result, hands it to the service
 * through syncServicePlaylist and refreshes the adapter. onStart binds both services and registers
 * the local broadcast receivers, and onStop releases them and clears the cached seekBar and
 * titleView. Shuffle and repeat modes live in shared preferences and are pushed to both the local
 * and the service playlist, while the row context menu leads to track info dialogs, sound
 * assignment behind permission prompts, sharing and download actions.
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
 * Main Activity for the Audio_620550 module.
 */
public class Audio620550 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener {

    /**
     * Ids of the two managed dialogs. onCreateDialog builds them and onPrepareDialog fills them:
     * the track info sheet, and the indeterminate progress dialog shown while that info is
     * fetched. onPrepareDialog is also where the fetch itself starts.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet.
     * onActivityResult matches on it to resume a sound assignment that was waiting for that grant.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Storage permission request codes that double as the pendingType values.
     * setRingtoneWithPermission passes the type straight to requestPermissions as the code, so
     * onRequestPermissionsResult can tell from the code alone whether a ringtone (1), notification
     * (2) or alarm (3) was asked for.
     */
    private static final int REQUEST_SET_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_SET_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_SET_ALARM_PERMISSION = 3;
    /**
     * Menu group ids for the row context menu. Each entry is added with the row position as its
     * item id, so onContextItemSelected reads the action from getGroupId and the playlist index
     * from getItemId.
     */
    private static final int AUDIO_RINGTONE_GROUP_ID = 1;
    private static final int AUDIO_NOTIFICATION_GROUP_ID = 2;
    private static final int AUDIO_ALARM_GROUP_ID = 3;
    private static final int AUDIO_SHARE_GROUP_ID = 4;
    private static final int AUDIO_TRACK_INFO_ID = 6;
    /**
     * Group ids for the download, cancel, play, select, pause, stop, restart and cache-removal
     * actions that onContextItemSelected handles. Like the ids above, they carry the row position
     * in the item id.
     */
    private static final int AUDIO_DOWNLOAD_PLAY_GROUP_ID = 11;
    private static final int AUDIO_DOWNLOAD_GROUP_ID = 12;
    private static final int AUDIO_DOWNLOAD_CANCEL_GROUP_ID = 13;
    private static final int AUDIO_PLAY_GROUP_ID = 14;
    private static final int AUDIO_SELECT_GROUP_ID = 15;
    private static final int AUDIO_PLAYER_PAUSE_GROUP_ID = 16;
    private static final int AUDIO_PLAYER_STOP_GROUP_ID = 17;
    private static final int AUDIO_PLAYER_RESTART_GROUP_ID = 18;
    private static final int AUDIO_DOWNLOAD_REMOVE_GROUP_ID = 19;

    /**
     * Static, so one checker serves every instance of this screen. isParentReachable asks it, with
     * the "material" key, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Taken from the binder in audioServiceConnection and cleared only in onDestroy, so it can
     * still refer to the service after onStop has unbound it. Every use below tests it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Obtained in onCreate. onStart registers each receiver with it and onStop unregisters and
     * nulls them, so registrations stay paired across restarts.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Resource id of the app name, looked up once in onCreate. The share actions use it to build
     * fallback text when neither the service nor the playlist yields a track description.
     */
    int appNameRes = -1;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog hides each
     * section whose text is null or empty, and onSaveInstanceState with the restore block in
     * onCreate carries them across recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's description. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog reapplies it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched while the progress dialog is up. After recreation a
     * non-null value makes onCreate treat info as showing, and onPrepareDialog starts the fetch
     * again for it.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it. showTrackInfo clears it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text written by setTrackTitle, even when the title view was missing. It is compared
     * with the no_track string to decide when the title may be replaced or cleared, and is saved
     * for recreation.
     */
    private String statusText;
    /**
     * Sound request code and playlist position of an assignment waiting on a permission answer. -1
     * in both means nothing is pending. Each path that ends the wait, whether by grant, denial,
     * cancel or completion, resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Uri of the last live stream whose info fetch came back empty. onPrepareDialog skips the
     * network fetch for that same uri and shows empty info straight away.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Tints for active controls and for inactive mode indicators. applyThemeColors derives both
     * from the toolbar theme, and the shuffle and repeat buttons switch between them to show
     * whether their mode is on.
     */
    private int controlColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    /**
     * Created on first use by showToast and then reused, with only its text changed before each
     * show.
     */
    private Toast toast = null;
    /**
     * serviceConnected tracks a live audio binding. serviceBindRequested stops onStart and
     * playTrackAt from binding twice, and tells onStop that an unbind is owed even if
     * onServiceConnected never ran.
     */
    private boolean serviceConnected = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches read by onCreateTrackContextMenu, onContextItemSelected and onCreateOptionsMenu to
     * offer or hide the ringtone, notification, alarm and share actions. All four start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink. Each blink tick shows or hides currentTimeView according to
     * this flag and then flips it.
     */
    private boolean timeVisible = false;
    /**
     * Built on the thread that constructs the activity, so runnables posted to it, such as dialog
     * removal in showTrackInfo, run on that thread's looper.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the track resources must be expanded by the playlist manager. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it, and it survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next service connection or adapter refresh that finds a playlist starts track
     * 0 and clears the flag. onCreate sets it false.
     */
    private boolean autoPlayPending;
    /**
     * Background pass that reconciles cache records with the playlist. A new playlist load cancels
     * the old pass and starts another, and onStop cancels it before unbinding the cache service.
     */
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. It is consumed by
     * whichever of onServiceConnected and refreshPlaylistAdapter first runs with both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The playlist shown in the list. onServiceConnected may swap it for the service's own object,
     * and PlaylistManagerReceiver for a loaded one, so code here compares playlists with matches
     * and isSameInstance rather than holding on to an old reference.
     */
    private Playlist playlist;
    private boolean cacheServiceBound;
    /**
     * Refresh action captured in onCreateOptionsMenu. It is null before the menu exists or when
     * the playlist is not expandable, and then showRefreshProgress can only record its request.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner asked for before the menu item existed. onCreateOptionsMenu shows it once
     * the item is available, and the flag is kept in the saved state.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    private ActionHolder actionHolder;
    /**
     * True while the info dialog is on screen. Its OK and cancel handlers clear it. onCreate
     * restores it, and a restored true value makes the playlist reload immediately instead of only
     * when older than a day.
     */
    boolean showingTrackInfo;
    /**
     * On connection it reconciles playlists. A service without tracks receives this playlist. A
     * service holding a matching playlist replaces the local object, so the list shows the
     * service's index and state. A service on a different playlist is left playing it. Any pending
     * auto-play then starts, and the shuffle and repeat indicators are redrawn from the current
     * modes.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName namePassed, final IBinder serviceBinder) {
            // The binder carries a reference to the service instance. The branches below still
            // test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceConnected = true;
            // With the service reachable, the seek bar, time labels and play/pause buttons can now
            // reflect its real state.
            updateSeekBar();
            // A track paused in this playlist restarts the blinking clock, the same as the Paused
            // branch of AudioServiceReceiver does.
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // The service doesn't already have a playlist so give it this one
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same content in a different object: adopt the service's playlist so index
                    // and state changes made by the service show in this list, and point the
                    // adapter at it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit auto-play index takes precedence over autoPlayPending. Both are
                // cleared so the track starts once even if the service connects again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName namePassed) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy
            // nulls it.
            serviceConnected = false;
        }
    };
    /**
     * On connection it points the cache service at its data file, preloads this screen's cache
     * file and starts a CacheSyncTask, so rows reflect the files actually present.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName namePassed, final IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio620550_cache.dat");
            // The task reads the activity's playlist and both services through this back-reference
            // from its worker thread.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio620550.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName namePassed) {
            // actionHolder is dropped together with the cache binding.
            cacheServiceBound = false;
            actionHolder = null;
        }
    };
    /**
     * Each tick from the controller toggles currentTimeView between visible and invisible to mark
     * a paused track. resetTimeBlink stops the controller and leaves the view visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Re-posts itself through the seek bar every second while the service reports playing, so the
     * loop ends on its own after a pause or stop. updateSeekBar starts it, and a seekBar nulled by
     * onStop also ends it at the next tick.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                final int currentPosition = audioService.getCurrentPosition();
                // When the service reports -1 for the position, the label stays at 0:00 instead of
                // a formatted time.
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // Streaming, so no progress indicator needed
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. With a title, the present parts follow it in parentheses, in album,
     * artist, year order: title "Intro" with artist "Band" and nothing else gives "Intro (Band)",
     * and a title alone gives "Intro". The uri is appended after a space only when hasShareableUri
     * is true, and only in the titled branch. Without a title the uri alone is used.
     */
    private String getListeningToText(final AudioItem item) {
        // The text starts empty and stays empty for a null item, which the last step turns into ""
        // rather than a listening_to sentence.
        String listeningToText = "";
        if (item != null) {
            final String itemTitle = item.title;
            final boolean itemTitleExists = ((itemTitle != null) && (itemTitle.length() > 0));
            if (itemTitleExists) {
                final String itemAlbum = item.album;
                final String itemArtist = item.artist;
                final String itemYear = item.year;
                final boolean itemAlbumExists = ((itemAlbum != null) && (itemAlbum.length() > 0));
                final boolean itemArtistExists = ((itemArtist != null) && (itemArtist.length() > 0));
                final boolean itemYearExists = ((itemYear != null) && (itemYear.length() > 0));
                // Details appear only when at least one of album, artist or year is non-empty, and
                // commas go only between the parts present. For example, album "A" with year
                // "1999" and no artist gives "Intro (A, 1999)".
                if (itemAlbumExists || itemArtistExists || itemYearExists) {
                    listeningToText = itemTitle + " (";
                    if (itemAlbumExists) {
                        listeningToText += itemAlbum;
                        if (itemArtistExists) {
                            listeningToText += ", " + itemArtist;
                        }
                        if (itemYearExists) {
                            listeningToText += ", " + itemYear;
                        }
                    } else {
                        if (itemArtistExists) {
                            listeningToText += itemArtist;
                            if (itemYearExists) {
                                listeningToText += ", " + itemYear;
                            }
                        } else {
                            if (itemYearExists) {
                                listeningToText += itemYear;
                            }
                        }
                    }
                    listeningToText += ")";
                } else {
                    listeningToText = itemTitle;
                }
                // Add the item's URI if it should be shared
                final boolean shouldShareUri = item.hasShareableUri();
                if (shouldShareUri) {
                    if (listeningToText.length() > 0) {
                        listeningToText += " ";
                    }
                    listeningToText += item.uri;
                }
            } else {
                final String itemFilename = item.uri;
                if ((itemFilename != null) && (itemFilename.length() > 0)) {
                    listeningToText = item.uri;
                }
            }
        }
        // A null item, or one with no title and no uri, gives "".
        String result = (listeningToText.length() == 0) ? "" : getString(R.string.listening_to, listeningToText);
        return result;
    }

    /**
     * Records the request in pendingType and pendingIndex, then either asks for storage
     * permission, showing a rationale dialog first when the platform recommends one, or calls
     * setAsSound directly. The type is used as the permission request code, so
     * onRequestPermissionsResult knows which sound was wanted. Each branch that ends without a
     * pending permission request clears the pair.
     */
    private void setRingtoneWithPermission(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingType rather than the type argument; the two are
                                // equal unless another request overwrote the pair while this
                                // dialog was open.
                                ActivityCompat.requestPermissions(Audio620550.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            // Any other button, such as a neutral one, drops the request the same
                            // way Cancel does.
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // We have permission to write, so set the ringtone
            switch (type) {
                // type is one of the three request codes. Any other value assigns nothing but
                // still clears the pending pair below.
                case REQUEST_SET_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Starts the playlist manager's LOAD action for the saved JSON file, passing maxAge in
     * milliseconds as the age limit: onCreate and onRestart use one day, and onCreate uses 0 when
     * track info was showing. The outcome arrives later through PlaylistManagerReceiver, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(final long maxAge) {
        final Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.action.LOAD", null, this,
                Audio620550_PlaylistManager.class);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620550_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a fetch result for item. The task and pending item are cleared first so the
     * progress dialog's cancel listener and onSaveInstanceState no longer refer to them, and the
     * dialog work is posted to handler so it runs on the thread that built the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null; // No longer getting progress item
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO); // Close progress dialog (if open)
                    final String lineEnd = System.getProperty("line.separator");
                    // info is compared by reference with TrackInfo.empty(), not by content.
                    if (info != null && info != TrackInfo.empty()) {
                        // With stream metadata the dialog title stacks the item title, a blank
                        // line and the current song, for example "Radio", two line separators,
                        // then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. The lines after it give current and
                        // unique listeners, peak, maximum and bitrate, one per line, each from a
                        // format string.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineEnd;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked for every item here, so onPrepareDialog
                    // hides those three sections whenever this method fills the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    // An empty result for a live stream records its uri, so the next info request
                    // for that stream skips the network fetch (see isDifferentFromLastBad).
                    if (((info == null) || (info == TrackInfo.empty())) && item.type.isLiveStream()
                            && isDifferentFromLastBad(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Tints the shuffle button with controlColor when shuffle is on and indicatorColor when
     * sequential. An unrecognised mode gets the default icon with the indicator tint and returns
     * before the shared setColorFilter call.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            final int shuffleColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = indicatorColor;
                    break;
                case SHUFFLE:
                    shuffleColor = controlColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
     * saves the mode under PLAYLIST_MODE and shows the toast if one is given. Turning shuffle on
     * reorders the local playlist first; the service playlist is reshuffled only when its order
     * differs from the local one, so when both already share one order it is not shuffled a second
     * time.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceMainPlaylist = null;
        if (audioService != null) {
            serviceMainPlaylist = audioService.getPlaylist();
        }
        if (serviceMainPlaylist != null) {
            serviceMainPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!serviceMainPlaylist.hasSameOrder(playlist)) {
                        serviceMainPlaylist.shuffle();
                    }
                } else {
                    serviceMainPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // Save the shuffle mode to the shared preferences so it can be applied the next time the playlist is loaded
        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // getShuffleMode reads this key first, so from here on the saved value wins over
                // whatever mode a playlist carries.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF keeps the plain repeat icon with the indicator tint, ONE_TRACK switches to the
     * repeat-one icon, and both repeat-on modes end with controlColor. The colorPrimary filter set
     * for ALL_TRACKS is replaced by the final setColorFilter call, so ALL_TRACKS and ONE_TRACK
     * differ only in icon.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            final int repeatColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatColor = indicatorColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatColor = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatColor = controlColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service first and then to the local playlist, redraws the indicator
     * and saves it under REPEAT_MODE. onClick cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF
     * through this method.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            // Update the repeat mode in the audio service
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save the repeat mode so it can be applied the next time the playlist is loaded
        SharedPreferences prefs = null;
        prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument. Back
     * or a touch outside goes to cancelListener instead, which callers use to clear their pending
     * state.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing this
     * screen's playlist, so playback started by another screen leaves play visible here. The
     * buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean shouldDisplayPauseButton = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (shouldDisplayPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldDisplayPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri, so a live stream with no uri never starts a network fetch and goes
     * straight to empty info.
     */
    private boolean isDifferentFromLastBad(final String uri) {
        final boolean result = ((uri != null) && !uri.equals(lastBadHtml));
        return result;
    }

    // Checks that the cache file exists on local storage
    private boolean isCacheFilePresent(final String fileName) {
        // The bound cache service is needed to turn a cache name into a file path; without it, or
        // with a null or empty name, the file counts as missing.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected
    private void syncServicePlaylist(final Playlist newPlaylist) {
        // Gives newPlaylist to the service. If the service already holds a playlist that fails
        // isSameInstance against the activity's playlist and also fails matches against
        // newPlaylist, the method returns and leaves the service alone. Otherwise the service's
        // track is located in newPlaylist in this order: the service's own current index, if it
        // still matches the playing item; then a match on the item; then a match on its uri. An
        // index that newPlaylist rejects leaves its selection unchanged. A null service or a null
        // newPlaylist makes the whole call a no-op.
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                // When the service already holds the activity's own playlist object, the index
                // search below is skipped and newPlaylist keeps whatever index it already has.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service is on index 3 but item 3 is no longer the playing item.
                    // The playing item is then looked up in newPlaylist as an item and, failing
                    // that, by uri; if found at 5, newPlaylist selects 5.
                    if ((trackIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, even when no
                // index could be found.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Explains the need and then opens the system screen where the user lets this app modify
     * system settings. onActivityResult, on REQUEST_WRITE_SETTINGS_PERMISSION, re-enters
     * setRingtoneWithPermission with the pending pair once canWriteSettings passes. Cancel, other
     * buttons and a dismissed dialog clear the pair.
     */
    private void requestWriteSettingsThenSet(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Launch permission request intent
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens that screen on this app's own entry.
                                intent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );

    }

    private void showToast(final String message) {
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

    // Apply a color to items with colored icons
    private void applyThemeColors(final int color) {
        // A color of -1 means none was supplied. The control color then comes from the toolbar
        // theme's primary text color, or keeps its previous value when no toolbar theme is set.
        // The indicator color is derived from the control color, so it is computed second; without
        // a toolbar theme it simply equals controlColor.
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = color;
        }
        indicatorColor = controlColor;
        final int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        // Play, pause, previous, next, both time labels and the title take controlColor. The
        // shuffle and repeat indicators take indicatorColor here, and updateShuffleIndicator and
        // updateRepeatIndicator later change their tint per mode.
        final ImageView playImageButton = (ImageView) findViewById(R.id.play);
        if (playImageButton != null) {
            playImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseImageButton = (ImageView) findViewById(R.id.pause);
        if (pauseImageButton != null) {
            pauseImageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(controlColor);
        }
        final TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(controlColor);
        }
        final ImageView prevImagePlayButton = (ImageView) findViewById(R.id.prev);
        if (prevImagePlayButton != null) {
            prevImagePlayButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextImagePlayButton = (ImageView) findViewById(R.id.next);
        if (nextImagePlayButton != null) {
            nextImagePlayButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorShuffleImagePlayButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleImagePlayButton != null) {
            indicatorShuffleImagePlayButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView indicatorRepeatImagePlayButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatImagePlayButton != null) {
            indicatorRepeatImagePlayButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(controlColor);
        }
    }

    /**
     * Sets the current item as the system ringtone, notification sound, or alarm sound.
     *
     * @param index The index of the current item in the audio list.
     * @param type The type of sound to set; one of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, or RingtoneManager.TYPE_ALARM.
     */
    private void setAsSound(int index, int type) {
        // Checks run in order: mounted external storage, a playlist, a valid index, not a live
        // stream, and for ringtones a device with telephony. Each failed check shows a long toast
        // naming the problem and stops. The live-stream and storage messages include the sound
        // type's name from getSoundTypeName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Can't set live streams as sounds
                        Toast.makeText(Audio620550.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        // Can't set ringtone on non-phone device
                        Toast.makeText(Audio620550.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The assignment itself is done by SetRingtoneService, which receives the
                    // item, the playlist folder and the sound type. Its RINGTONE_SET or ERROR
                    // broadcast reaches SetRingtoneReceiver.
                    Intent intent = new Intent(Audio620550.this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    // Could not get item
                    Toast.makeText(Audio620550.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No data; can't get item
                Toast.makeText(Audio620550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not mounted
            Toast.makeText(Audio620550.this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Selects trackIndex in the local playlist, hands that playlist to the service and starts the
     * service's play action with TRACK_INDEX. Nothing plays when the adapter has no item at that
     * index or audioService is still null. If the connection is not up, a bind is requested and
     * the seek bar is left for onServiceConnected to refresh.
     */
    private void playTrackAt(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assigned in onCreate, before any path that reaches this method can run.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Dropping titleView makes the next setTrackTitle look the view up again.
            titleView = null;
            final boolean shouldUpdateProgress;
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                shouldUpdateProgress = false;
            } else {
                shouldUpdateProgress = true;
            }
            if (shouldUpdateProgress) {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getSoundTypeName(final int soundTypeFlag) {
        final int soundTypeName;

        switch (soundTypeFlag) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundTypeFlag);
        }
        return (getString(soundTypeName));
    }

    /**
     * statusText is updated even when the title view cannot be found, so onSaveInstanceState and
     * the no_track comparisons still see the latest title.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four track resource arrays and to
     * save it to the JSON file afterwards. The refresh spinner runs until PlaylistManagerReceiver
     * gets PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio620550_PlaylistManager.class);
        // An empty builder carrying the fixed id and the current modes is registered with the
        // manager through setLoadedPlaylist before its service is started.
        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio620550/playlist_4"; // This is the same name used for the main playlist when it was created; do not change!
        expander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio620550_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620550_track_files);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620550_track_titles);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620550_track_descriptions);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620550_track_types);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620550_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist, then restores the
     * saved scroll row. With both a playlist and a service, a pending auto-play starts only if the
     * service is stopped, or paused on a different playlist; it never interrupts a playing
     * service. Example: autoPlayTrack 2 with the service paused on another playlist plays track 2,
     * and autoPlayTrack is reset either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // Initialize the PlaylistAdapter
            final PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620550);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                final boolean currentMainPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentMainPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                final boolean currentMainPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentMainPlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared file holding the shuffle and repeat keys. restoreListScroll and saveListScroll use
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // First try loading from preferences
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        // loadSavedRepeatMode supplies OFF when the key is missing, so it returns null only when
        // getPrefs does. The playlist and service fallbacks below are reached only in that case.
        if (repeatMode == null) {
            // No repeat mode saved, so try getting repeat mode from current playlist
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                // No playlist, so try getting repeat mode from audio service
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    // No audio service, so just return the default repeat mode
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    // Determine the initial shuffle mode
    private Playlist.ShuffleMode getShuffleMode() {
        // First try loading from preferences
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        // As for repeat, loadSavedShuffleMode defaults to SEQUENTIAL for a missing key, so the
        // playlist and service fallbacks below run only when getPrefs returns null.
        if (shuffleMode == null) {
            // No shuffle mode saved, so try getting shuffle mode from current playlist
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                // No playlist, so try getting shuffle mode from audio service
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    // No audio service, so just return the default shuffle mode
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored text is not the name of a
            // RepeatMode constant.
            result = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return result;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String playlistModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // Reads the key that setShuffleMode writes; valueOf throws IllegalArgumentException
            // for a name that is not a ShuffleMode constant.
            result = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        return result;
    }

    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved yet.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // NO_POSITION, returned for an empty list or when no row is fully visible, is stored
            // as row 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // False while unbound or before any playlist exists; otherwise true when the service's
        // playlist matches this screen's.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before Android 6.0 (M) there is no runtime write-settings grant to ask for, so the
        // result stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private boolean isCellularPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE, as on a device
        // without telephony, returns false.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        boolean result = false;
        final String state = Environment.getExternalStorageState();
        result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * If the menu item does not exist yet, the request is kept in progressPending and replayed by
     * onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        progressPending = pending;
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Looks the seek bar up on each call because onStop clears the field. For this screen's
     * playlist it enables seeking, sets the maximum to the duration, fills both labels and, while
     * playing, starts progressUpdater. Otherwise it disables the bar, shows 0:00 and 0:00 with the
     * no_track title, stops the blink and redraws the list.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it is the no_track placeholder, so a title or error text set by
                    // AudioServiceReceiver stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int currentPosition = audioService.getCurrentPosition();
                    final String currentPositionText;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentPositionText = TimeFormatter.format(currentPosition);
                    } else {
                        // Streaming, so no progress indicator needed
                        seekBar.setProgress(0);
                        currentPositionText = "0:00";
                    }
                    setCurrentTimeText(currentPositionText);
                    final int duration = audioService.getDuration();
                    // A duration of -1 shows as 0:00 in the total label.
                    final String durationText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. Only user drags seek, and only while
                // this screen's playlist is the one playing; the current-time label follows the
                // thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                @SuppressWarnings("rawtypes")
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registers the current playlist with the manager and starts its SAVE action for the JSON
     * file. The reply is a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.action.SAVE", null, this,
                Audio620550_PlaylistManager.class);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620550_playlist.json");
        Audio620550_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and forces the clock visible, so stopping during the hidden phase does not
     * leave it invisible. Nothing happens until currentTimeView has been looked up.
     */
    private void resetTimeBlink() {
        if (blinkController != null) {
            if (currentTimeView != null) {
                blinkController.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Negative positions, such as RecyclerView.NO_POSITION for a row no longer bound, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() { // Used for Analytics
        return (getString(R.string.Audio620550_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() { // Used for Analytics
        return ("Audio");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchPrimaryColor, final int swatchTextColor) {
        // -1 for the primary color means no swatch: the controls keep their background and only
        // the text color is applied through applyThemeColors.
        int toolbarColor = -1;
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {
            final int viewId = v.getId();
            // Play hands the local playlist to the service and plays its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // When this screen's playlist is not the one playing, previous and next only move
                // the local selection and redraw the list, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        @SuppressWarnings("rawtypes")
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        @SuppressWarnings("rawtypes")
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle shuffle off/on and apply it
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) { // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else { // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycle through the repeat modes
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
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
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the controls, restores dialog and title state, reads AutoPlayTrack from the
        // launching intent, sets up the playlist and finally tints the controls.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        boolean showingInfo = false;
        setToolbarTitle(R.string.Audio620550_activity_title);
        // The music_controls stub is replaced by the controls layout. setInflatedId(NO_ID) leaves
        // the inflated root with whatever id that layout gives it.
        final ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            final View inflatedMusicControls = musicControlsView.inflate();
            if (inflatedMusicControls == null) {
                musicControlsView.setVisibility(View.GONE);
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton indicatorShuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        final ImageButton indicatorRepeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that item changes do not alter its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppNameHelper.getAppNameResId(this);
        }
        // Keys here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch still pending before recreation counts as showing info, which below forces
            // an immediate playlist reload.
            if (gettingTrackInfoItem != null) {
                showingInfo = true;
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

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent activityIntent = getIntent();
        if (activityIntent != null) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false; // Do not automatically play current track when loading activity
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing is started here. Otherwise the resources decide between a manager
        // load and a direct build.
        if (!Audio620550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio620550_track_types, R.array.Audio620550_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; // Need to show refresh action button in options menu
                // Time delta is 1 day if not showing track info...
                long timeDelta = 86400000L;
                // ...otherwise 0, so the playlist is always reloaded
                if (showingTrackInfo || showingInfo) {
                    timeDelta = 0;
                }
                loadPlaylistIfStale(timeDelta);
            } else {
                // The playlist does not need expanding, so build it from the resources
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // Built synchronously from the resource arrays, so no manager broadcast follows
                // and refreshPlaylistAdapter can run at once.
                expander.id = "Audio620550/playlist_4";
                final Playlist.PlaylistBuilder resourceExpander = expander.fromResources(this,
                        R.array.Audio620550_track_files,
                        R.array.Audio620550_track_titles,
                        R.array.Audio620550_track_descriptions,
                        R.array.Audio620550_track_types);
                resourceExpander.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist manager has a saved or pending playlist
            if (savedInstanceState == null) {
                // A fresh start recomputes expandability; a recreated activity keeps the flags
                // restored from its saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio620550_track_types, R.array.Audio620550_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Show the spinner for an expansion already under way.
            if (Audio620550_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Specify that the audio stream is managed by volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects theme-derived colors until onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries matching the current shuffle and repeat modes each time the
        // menu is prepared. Any repeat mode other than ONE_TRACK or ALL_TRACKS checks
        // repeat_mode_off.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleModeItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                final MenuItem shuffleModeItem = shuffleSubMenu.findItem(shuffleModeItemId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            final SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                final Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (playlistRepeatMode) {
                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                final MenuItem repeatModeMenuItem = repeatModeSubMenu.findItem(repeatModeItemId);
                if (repeatModeMenuItem != null) {
                    repeatModeMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        // Each dialog is built once per id. removeDialog discards the progress dialog so it is
        // rebuilt next time, while the info dialog is kept and refilled by onPrepareDialog on each
        // showing.
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling aborts the fetch and clears the pending item, so onSaveInstanceState
                // no longer saves it and a recreated activity does not restart the fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return (dialog);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Each section, artist, album, year, stream status and description, shows its heading,
            // rule and text only when its text is non-empty; otherwise all three views are hidden.
            if (showingTrackInfo && (trackInfoView != null)) {
                final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String titleText;
                    // A null or empty title shows the track_has_no_title string instead.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        titleText = trackInfoTitle;
                    } else {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(titleText);
                }
                final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // The fetch starts here rather than where the dialog is requested, so a progress
            // dialog brought back after recreation also restarts its fetch. Live streams use
            // StreamInfoTask unless the uri is the last one that came back empty, assets are read
            // from the app's assets, and other items use RemoteTrackInfoTask.
            final AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isDifferentFromLastBad(item.uri)) {
                        gettingTrackInfoItem = item;
                        final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        final StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    // Assets are opened as a file descriptor on this thread and handed to the
                    // task.
                    if (item.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            final String uri = item.uri;
                            final String folder = (playlist != null) ? playlist.folder : null;
                            final String path;
                            // Example: folder "audio" with uri "a.mp3" gives the asset path
                            // "audio/a.mp3"; a null or empty folder gives "a.mp3".
                            if ((folder != null) && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            final AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null; // No longer getting progress item
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed on a later turn of the
                // handler's loop rather than inside its own prepare call.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Called when a context menu is created for a track. The menu has a header (the title of the track) and the
     * following options: Track info, Set as Ringtone, Set as Notification, Set as Alarm Sound, Share.
     *
     * @param menu The menu to create depending on the track clicked.
     * @param position Position in the list where the track can be found.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // An invalid position or a missing playlist leaves the menu empty.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_TRACK_INFO_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only where isCellularPhone holds, the same condition
            // setAsSound checks again before assigning.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(AUDIO_RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(AUDIO_NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(AUDIO_ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(AUDIO_SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, an EXPANDED status from the manager triggers another
        // expansion, and SAVED a reload if the stored copy is older than one day. Any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Audio620550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L); // 1 day
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll row and player state each time the screen leaves the foreground.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Uses pendingIndex, not the request data, so the index must survive until the answer
        // arrives. A denial, an empty result from an interrupted request, or an unknown code all
        // end with the pending pair cleared.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE_PERMISSION: {
                // If request is accepted, set sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_PERMISSION: {
                // If request is accepted, set sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM_PERMISSION: {
                // If request is accepted, set sound
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the write-settings screen's result is handled here; super still sees every result.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                // Set the pending ringtone if permission granted
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                // Canceled settings permission request
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is shown now that the item is there.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        // The shuffle entries leave handled false, so super also receives them. The repeat entries
        // count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                saveListScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String listeningToText = "";
                // Share text prefers the service's now-playing text, with the current item's uri
                // appended when shareable. Otherwise it is built from the local current item, and
                // with neither it wraps the app name in the listening_to string.
                if ((audioService != null) && audioService.isPrepared()) {
                    final String currentTrackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if ((currentTrackTitle != null) && (currentTrackTitle.length() > 0) && !currentTrackTitle.equals(getString(R.string.no_track))) {
                        listeningToText = getString(R.string.listening_to, currentTrackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    final boolean shouldShareUri = ((currentItem != null) && currentItem.hasShareableUri());
                    if (shouldShareUri) {
                        if (listeningToText.length() > 0) {
                            listeningToText += " ";
                        }
                        listeningToText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    final AudioItem currentItem = playlist.getCurrentItem();
                    listeningToText = getListeningToText(currentItem);
                }
                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final int itemId = item.getItemId();
        // A NO_POSITION item id is not a row action and goes to super.
        if (itemId != RecyclerView.NO_POSITION) {
            final int group = item.getGroupId();
            switch (group) {
                case AUDIO_TRACK_INFO_ID: {
                    if (playlist != null) {
                        // showDialog leads to onPrepareDialog, which starts the fetch for
                        // gettingTrackInfoItem.
                        final AudioItem trackInfoItem = playlist.getItem(itemId);
                        if (trackInfoItem != null) {
                            // Show progress
                            gettingTrackInfoItem = trackInfoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case AUDIO_RINGTONE_GROUP_ID: {
                    if (ringtoneEnabled) {
                        // When write settings are not yet allowed, that grant is asked for first.
                        // Storage permission is then handled inside setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_RINGTONE_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case AUDIO_NOTIFICATION_GROUP_ID: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_NOTIFICATION_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case AUDIO_ALARM_GROUP_ID: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM_PERMISSION, itemId);
                        } else {
                            requestWriteSettingsThenSet(REQUEST_SET_ALARM_PERMISSION, itemId);
                        }
                    }
                    break;
                }
                case AUDIO_SHARE_GROUP_ID: {
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(itemId);
                            if (shareItem != null) {
                                String listeningToText = getListeningToText(shareItem);
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, listeningToText);
                            } else {
                                // Could not get item
                                Toast.makeText(Audio620550.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            // No data; can't get item
                            Toast.makeText(Audio620550.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                }
                case AUDIO_PLAY_GROUP_ID:
                case AUDIO_SELECT_GROUP_ID:
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // The play request is wrapped in a PendingIntent for the cache service to use as
                // its auto-play action. It carries the track index, the playlist id, the manager's
                // action prefix and a second PendingIntent that reloads the playlist JSON. Each
                // PendingIntent gets a fresh request code from IdGenerator.
                case AUDIO_DOWNLOAD_PLAY_GROUP_ID:
                    // Download the item and play it when done
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        // Only remote, non-live items are downloaded here.
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            final int requestCode = IdGenerator.next();
                            final Playlist mainPlaylist = playlist;
                            final String trackTitle = selectedItem.title;
                            final Intent playIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                            if (mainPlaylist != null) {
                                playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", mainPlaylist.id);
                            }
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX", Audio620550_PlaylistManager.getActionPrefix());
                            if ((trackTitle != null) && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", trackTitle);
                            }
                            final Intent loadIntent = Audio620550_PlaylistManager.createLoadIntent(this, "Audio620550_playlist.json");
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent playingPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playingPendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes as a DOWNLOAD intent that starts the
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(selectedItem.uri, false, true, playingPendingIntent);
                                } else {
                                    final Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", playingPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Could not create pending intent
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case AUDIO_DOWNLOAD_GROUP_ID:
                    // Download the item without playing it
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        // Same rules as above, but without an auto-play action.
                        if ((selectedItem != null) && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                final Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(selectedItem.uri);
                            }
                        }
                    }
                    break;
                case AUDIO_DOWNLOAD_CANCEL_GROUP_ID:
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                case AUDIO_PLAYER_PAUSE_GROUP_ID:
                    // Pause and stop act only on the row that is current in this screen's playlist
                    // while the service holds that playlist.
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case AUDIO_PLAYER_STOP_GROUP_ID:
                    if ((audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case AUDIO_PLAYER_RESTART_GROUP_ID:
                    // Rewind the item to its start
                    if ((audioService != null) && (playlist != null)) {
                        // For the playing row the service seeks to 0. For any row, with the cache
                        // bound, the cached item size is reset to 0. The list is redrawn only if
                        // one of these happened.
                        boolean changed = false;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            @SuppressWarnings("rawtypes")
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly through the bound cache service or through a
                // DELETE intent when it is not bound.
                case AUDIO_DOWNLOAD_REMOVE_GROUP_ID:
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            if (audioCacheService == null) {
                                final Intent removeItemIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                removeItemIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", selectedItem.uri);
                                startService(removeItemIntent);
                            } else {
                                audioCacheService.deleteCachedFile(selectedItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return super's answer directly, skipping handled = true.
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return (handled);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Counterpart of the restore block in onCreate.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description's live scroll offset is read only while the info dialog is showing.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the audio service unless a binding already exists or is pending, binds the cache
        // service on every start, registers each receiver once and then refreshes the seek bar.
        // onStop reverses each of these.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent playIntent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache binding is requested on each onStart and released on each onStop, so the two
        // calls stay paired.
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    public void onStop() {
        super.onStop();
        // A playlist that came from the manager is handed back for saving, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio620550_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache binding it reads from is released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding only when a bind was made avoids the IllegalArgumentException unbindService
        // throws for a connection that is not registered.
        if (serviceConnected || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceConnected = false;
            serviceBindRequested = false;
        }
        unbindService(cacheServiceConnection);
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
        // These views are re-found after the next start. Clearing seekBar also ends the
        // progressUpdater loop at its next tick.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished info fetch and releases the service reference, which onStop leaves
        // in place.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; neither action
     * changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do
            } else if ("com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do
            }
        }
    }

    /**
     * Applies the playlist manager's replies. A loaded or expanded playlist becomes the activity's
     * playlist with the saved modes, PLAYLIST_NOT_LOADED starts an expansion, and PLAYLIST_SAVED
     * needs nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Give the loaded playlist to the service if it has none or is playing the current playlist
                boolean setPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                // setPlaylist was computed before the swap below, so matches compared the
                // service's playlist with the old local one.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio620550_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // The saved shuffle and repeat modes, read before the swap, override whatever
                    // the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, now carrying the current modes, is handed back to the
                    // manager to be written.
                    savePlaylist();
                    // The cache service may have connected before the list came, so the sync runs here too.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }

                        // The previous pass ran against the old playlist, so it is cancelled and a
                        // new one started.
                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio620550.this;
                        cacheSyncTask.execute();
                    }
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused track in this playlist starts the blinking clock, as in
                    // onServiceConnected.
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing stored to load, so the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as PLAYLIST_LOADED without the save, the cache pass and the seek bar
                // refresh. The spinner is hidden even when no playlist came back.
                boolean setPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Audio620550_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.lorrerel.med_ghayti.Audio620550.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must hold a PlaylistStatus name or valueOf throws. Only ERROR_EXPANDING
                    // has an effect: it stops the refresh spinner.
                    final PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
                    // The status name is turned into a PlaylistStatus before it is switched on.
                    switch (loadStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service plays this screen's
     * playlist; broadcasts about any other playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
                intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                // STATE must name a PlaybackState constant; valueOf throws
                // IllegalArgumentException for any other text and NullPointerException for a
                // missing extra.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows pause and resets the clock at once, so the buttons react
                    // before audio starts.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    // Paused shows play and starts the blinking clock; updateSeekBar stops the
                    // one-second progress loop from re-posting.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped resets the bar and clock and clears the title, unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so each row's playback marker follows the
                // service.
                @SuppressWarnings("rawtypes")
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra reads as 0.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, new text is blanked
                // unless the title already reads no_track.
                if ((newTitle == null) || (newTitle.length() == 0)) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // The track has been stopped, so clear the title
                        newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
                final String error;
                // An error message replaces the title; a broadcast without one leaves the title as
                // it is.
                error = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Synchronizes the cache state of the playlist's items with the audio service and the cached files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Set by the creator before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Audio620550 activity;

        /**
         * Walks the playlist on a worker thread and corrects each item's cache record, returning
         * true when any record changed so onPostExecute redraws the list. Without an audio service
         * only the cached flag and the DOWNLOADED state are reconciled; with one, playback states
         * are also aligned with what the service is doing. The loop ends early once the task is
         * cancelled.
         */
        @Override
        protected final Boolean doInBackground(final Object... params) {
            final Playlist taskPlaylist = activity.playlist;
            boolean result = false;
            if ((taskPlaylist != null) && (activity.audioCacheService != null)) {
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean networked = NetworkState.isConnected();
                AudioService service = activity.audioService;
                if (service != null) {
                    final boolean audioServicePlaylistActive = taskPlaylist.matches(service.getPlaylist());
                    // When the service is on another playlist, the current item is
                    // AudioItem.empty(); the checks below also test audioServicePlaylistActive, so
                    // no row counts as current then.
                    final AudioItem audioServiceCurrentItem = audioServicePlaylistActive ? service.getCurrentItem() : AudioItem.empty();
                    final int numItems = taskPlaylist.size();
                    result = false;
                    for (int x = 0; (x < numItems) && !isCancelled(); ++x) {
                        final AudioItem audioItem = taskPlaylist.getItem(x);
                        if (audioItem != null) {
                            final String audioFileName = audioItem.uri;
                            final boolean itemIsCurrentItem = audioItem.matches(audioServiceCurrentItem);
                            // Items with no cache entry skip straight to the current-item step.
                            if (activity.audioCacheService.containsItem(audioFileName)) {
                                final CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(audioFileName);
                                // If the entry is flagged downloaded but the cache's storage can't
                                // be used or the file is gone, the flag is cleared.
                                if (audioCacheItem.cached) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(audioCacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioFileName, false);
                                        result = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioFileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                final CacheItem.CacheState cacheState = audioCacheItem.state;
                                // While online, queued downloads are started, but only for remote
                                // items that are not live streams.
                                if (networked && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!audioServicePlaylistActive || !itemIsCurrentItem)) {
                                    // A PLAYING or STREAMING mark on a row the service is not
                                    // playing becomes STOPPED.
                                    activity.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current row then takes STREAMING, PLAYING or PAUSED from the
                            // service. A stopped service leaves its record unchanged.
                            if (audioServicePlaylistActive && itemIsCurrentItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (service.isPaused()) {
                                    activity.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: result is set for each item with a cache entry that was not
                    // skipped, that is, for every flag or state that was rewritten.
                    final int numItems = taskPlaylist.size();
                    result = false;
                    for (int x = 0; (x < numItems) && !isCancelled(); ++x) {
                        final AudioItem audioItem = taskPlaylist.getItem(x);
                        if (audioItem != null) {
                            final String audioFileName = audioItem.uri;
                            if (activity.audioCacheService.containsItem(audioFileName)) {
                                final CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(audioFileName);
                                if (audioCacheItem.cached) {
                                    if (storageAvailable && activity.isCacheFilePresent(audioCacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(audioFileName, false);
                                } else {
                                    // Unflagged entries in any state other than DOWNLOADED are
                                    // left alone.
                                    if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(audioCacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioFileName, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(audioFileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // No redraw after cancellation or when nothing changed.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                @SuppressWarnings("rawtypes")
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
