/*
 * Shows one playlist as a scrolling list with a control bar, and drives playback through a bound
 * AudioService while AudioCacheService tracks downloaded copies of the tracks. The playlist comes
 * from one of two places. A fixed playlist is built from resource arrays in onCreate. An
 * expandable one is loaded or expanded by the Audio620554_PlaylistManager service, which hands it
 * back through local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers the receivers, and onStop saves, unbinds and unregisters them again, so the two
 * callbacks must stay paired. The playlist field is shared with the audio service and may be
 * swapped for the service's own instance. Shuffle and repeat modes persist in SharedPreferences,
 * and the track-info dialog fields survive recreation through the saved instance state.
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
 * Activity that lists the tracks of a playlist and controls their playback.
 */
public class Audio620554 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextListener
{
    /* context menu group ids */
    private static final int MENU_RINGTONE_ID = 1;
    /**
     * Each context-menu entry carries its action in the group id and the track's list index in the
     * item id, so onContextItemSelected picks the action from the group alone and the track from
     * the item id.
     */
    private static final int MENU_NOTIFICATION_ID = 2;
    private static final int MENU_ALARM_ID = 3;
    private static final int MENU_SHARE_ID = 4;
    private static final int MENU_TRACK_INFO_ID = 6;

    /**
     * These groups are handled in onContextItemSelected with the same rule: the item id is the
     * index of the track the action applies to.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY_ID = 11;
    private static final int MENU_DOWNLOAD_ID = 12;
    private static final int MENU_CANCEL_DOWNLOAD_ID = 13;
    private static final int MENU_PLAY_FROM_LIST_ID = 14;
    private static final int MENU_PLAY_FROM_STATUS_ID = 15;
    private static final int MENU_PAUSE_ID = 16;
    private static final int MENU_STOP_ID = 17;
    private static final int MENU_RESTART_ID = 18;
    private static final int MENU_DELETE_ID = 19;

    /**
     * Each of these codes names the sound slot to set as well as the permission request.
     * setRingtoneWithPermission and onRequestPermissionsResult map 1, 2 and 3 to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_PERMISSION_ALARM = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches it and, once
     * writing is allowed, replays the ringtone request stored in pendingRequestCode and
     * pendingItemIndex.
     */
    private static final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    /**
     * Id given to every playlist built here, whether from resources or before an expansion, so the
     * manager and the audio service can tell this activity's playlist apart.
     */
    private static final String PLAYLIST_KEY = "Audio620554/playlist_8";

    /**
     * Dialog ids for the managed showDialog, onCreateDialog and onPrepareDialog calls: one for the
     * finished track-info view and one for the progress dialog shown while the info is fetched.
     */
    private static final int ALERT_TRACK_INFO = 2;
    private static final int ALERT_GETTING_TRACK_INFO = 3;

    /* member data */
    private String statusText;

    /**
     * -1 means the app-name resource has not been looked up yet. onCreate fills it in, and the
     * share actions use it to word their fallback text when a track gives no description.
     */
    int iconResId = -1;

    private RecyclerView recycler;
    private LinearLayoutManager layoutManager;

    /** The toolbar's Refresh action/menu item */
    private MenuItem refreshItem;

    /** Starts our refresh spinner when/if the menu is inflated */
    private boolean progressWhenReady;

    /** whether the Refresh action is enabled */
    private boolean needRefresh;
    /**
     * True when the tracks come from the playlist manager, which loads and expands them, rather
     * than being fixed by resources. It decides whether onStop saves the playlist and whether
     * onRestart reloads it, and it is kept across recreation under KEY_EXPANDABLE.
     */
    private boolean playlistExpandable;
    /**
     * A request to play something once both the playlist and the service are ready. autoPlayTrack,
     * read from the "AutoPlayTrack" intent extra, names a track index, and -1 means none. It takes
     * priority over autoPlayPending, which plays track 0. Both requests are consumed by
     * onServiceConnected or refreshList, whichever runs first with a playlist and a service.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * The values the track-info dialog displays. showTrackInfo fills them from the fetched info,
     * and onSaveInstanceState stores them so onPrepareDialog can rebuild the dialog after
     * recreation. showingTrackInfo is cleared when the dialog is closed with OK or cancelled.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URI of the last live stream whose info fetch came back empty. isNewHtml compares against it,
     * so the same stream is not fetched again until another stream succeeds or fails. volatile
     * makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is non-null only while a fetch is pending, and
     * showTrackInfo and the cancel path clear it. It is saved in the instance state, and onCreate
     * uses its presence to pick a zero playlist age. infoTask holds the running fetch so the
     * progress dialog's cancel and onDestroy can stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;

    /**
     * Replaced in onStart with the value read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * The playlist shown in the list. It is replaced wholesale when the manager loads or expands
     * one, and onServiceConnected may swap it for the service's own matching instance so both
     * sides work on one object.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBinding is set as soon as bindService is called, and serviceBound once
     * onServiceConnected runs. Together they stop onStart and playTrack from binding twice, and
     * onStop unbinds when either flag is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection. cacheService is read directly by the menu handlers and
     * CacheSyncTask, and where it is null they fall back to starting AudioCacheService with an
     * intent.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private ActionHolder pendingAction;

    /**
     * The four receivers are registered with broadcastManager in onStart and unregistered and
     * nulled in onStop. The null check in onStart keeps a receiver from being registered twice.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Inflated by onCreateDialog for ALERT_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll position of its ScrollView.
     */
    private View trackInfoView;

    private LocalBroadcastManager broadcastManager;

    /**
     * The running cache reconciliation, if any. onStop cancels it, and PLAYLIST_LOADED cancels it
     * before starting a fresh one for the new playlist.
     */
    private CacheSyncTask cacheTask;

    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * View references looked up lazily by their setters. onStop nulls seekBar and trackTitleView,
     * so they are looked up again after the activity comes back.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * trackTitleView being null is also a signal: refreshPlaybackUi rewrites the title from the
     * service only when it is null or when the title shows the no-track text, which is why
     * playTrack nulls it.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Tints for the control bar. applyToolbarColors overwrites both, with the shuffle and repeat
     * indicators using secondaryColor when a mode is off and primaryColor when it is active.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Switches that gate both adding the matching context-menu entries and acting on them in
     * onContextItemSelected. shareActionEnabled controls the toolbar share action instead.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and the asset-error path use it to change dialogs from there.
     */
    private final Handler handler = new Handler();

    /* for saving/restoring list state */
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";

    private static final String KEY_SHOW_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    private static final String KEY_START_REFRESH_SPINNER = "StartProgressWhenActionReady";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /* for the "blinking" current time text view */
    private boolean timeBlinkOn = false;
    /**
     * Each call flips the current-time label between visible and invisible, giving the paused
     * blink. BlinkController calls it repeatedly once started, and showTimeLabel stops it and
     * forces the label visible so it is never left hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Shared by all instances. isParentReachable asks it whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean enabled = true;

    /* the rotation we were at the last time we checked */
    private int displayRotation = -1;

    /**
     * A ringtone request waiting for a permission, held across dialogs, the permission prompt and
     * the write-settings screen. -1 means no request is pending. Every outcome, whether granted,
     * denied, cancelled or the setting performed, resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Builds the "listening to" text for sharing. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". A shareable URL is appended after a space. With no
     * title, the URL alone is used. A null item or an empty URL gives "".
     */
    private String describeItem(final AudioItem item) {
        // The result starts empty, and an empty string is returned as is rather than formatted, so
        // callers can tell that nothing was describable and substitute the app name.
        String title = "";

        if (item != null && item.title != null && item.title.length() > 0) {
            title = item.title;

            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean doArtist = ((artist != null) && (artist.length() > 0));
            boolean doAlbum = ((album != null) && (album.length() > 0));
            boolean doYear = ((year != null) && (year.length() > 0));

            // The nesting puts ", " only between parts that are present. With artist and album "B"
            // the text reads "Song (A, B)". With album "B" and year "1999" it reads "Song (B,
            // 1999)". With only a year it reads "Song (1999)". When none of the three is present,
            // no parentheses are added.
            if (doArtist || doAlbum || doYear) {
                title += " (";

                if (doArtist) {
                    title += artist;

                    if (doAlbum) {
                        title += ", " + album;
                    }

                    if (doYear) {
                        title += ", " + year;
                    }
                } else if (doAlbum) {
                    title += album;

                    if (doYear) {
                        title += ", " + year;
                    }
                } else if (doYear) {
                    title += year;
                }

                title += ")";
            }

            // The URI is appended only when the item reports it as shareable, so a local or asset
            // path never ends up in shared text.
            if (item.hasShareableUri()) {
                if (title.length() > 0) {
                    title += " ";
                }

                title += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            title = item.uri;
        }

        return (title.length() == 0) ? "" : getString(R.string.listening_to, title);
    }

    /**
     * The request is stored before anything else, so the rationale dialog,
     * onRequestPermissionsResult and onActivityResult can find the track later. When storage
     * permission is already granted, the sound is set at once and the pending state is cleared.
     */
    private void setRingtoneWithPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, the reason is explained first. Only OK goes on to
            // the system prompt. Cancel, back or tapping outside drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which equals
                                        // requestCode here, so onRequestPermissionsResult maps the
                                        // answer back to the same sound slot.
                                        ActivityCompat.requestPermissions(Audio620554.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // The answer arrives in onRequestPermissionsResult, which reads the track from
                // pendingItemIndex. That is why the pending fields are not cleared on this path.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // The request code selects the sound slot: code 2, for example, sets the track as the
            // notification sound. An unknown code sets nothing.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_PERMISSION_NOTIFICATION:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_PERMISSION_ALARM:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared after a direct set, so a later onActivityResult finds nothing pending and
            // does not repeat the request.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, accepting it only up to
     * maxAge milliseconds old. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
     * instead. onRestart passes 86400000, one day, and onCreate passes one day or 0.
     */
    private void loadPlaylist(final long maxAge) {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.action.LOAD", null,
                this, Audio620554_PlaylistManager.class);

        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620554_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(intent);
    }

    /**
     * The task and item references are cleared at once, before the post, so the progress dialog's
     * cancel listener no longer finds a task to cancel and onSaveInstanceState no longer records a
     * pending fetch.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            // The dialog work is posted to the handler so it runs on the main thread in a later
            // message, after the current callback returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    /* get rid of "getting info..." alert */
                    removeDialog(ALERT_GETTING_TRACK_INFO);

                    // With real info, a non-empty song title is added as a second paragraph under
                    // the item title, and the stream statistics become five lines: online or
                    // offline status, current and unique listeners, peak, maximum and bitrate.
                    // Empty info gives a blank statistics text, which makes onPrepareDialog hide
                    // that section.
                    if (info != null && info != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");

                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle()
                                : item.title;

                        // A non-zero status counts as online, and 0 as offline.
                        trackInfoShoutcast = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners,
                                    info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = item.artist;
                    trackInfoAlbum = item.album;
                    trackInfoYear = item.year;

                    trackInfoDescription = item.description;
                    // A newly shown dialog starts at the top, and only a restore after recreation
                    // scrolls it elsewhere.
                    trackInfoScrollY = 0;

                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // view only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(ALERT_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the indicator with the active color. SEQUENTIAL and any other value
     * also reset the drawable and use the inactive color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffle) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            switch (shuffle) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, updates the
     * indicator, saves the mode name under PLAYLIST_MODE for readSavedShuffleMode, and shows
     * message when it is non-empty. The menu calls pass null, so they show no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffle, final String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffle;

            // Turning shuffle on reorders the activity's playlist at once. Turning it off changes
            // only the mode and leaves the current order in place.
            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffle;

            // The service's list is reshuffled only when shuffle is on and its order differs from
            // the activity's. When the service holds the same order, for example the same
            // playlist, it is not shuffled a second time. When the activity has no playlist, the
            // service's list is always shuffled. SEQUENTIAL never reshuffles.
            boolean shuffleChanged = (shuffle == Playlist.ShuffleMode.SHUFFLE)
                    ? (playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true
                    : false;

            if (shuffleChanged) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit writes the change synchronously, so the saved mode is already stored when
                // resolveShuffleMode next reads it.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Each mode has its own look: OFF shows the plain repeat icon in the inactive color, ONE_TRACK
     * shows the repeat-one icon in the active color, and ALL_TRACKS shows the plain icon in the
     * active color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeat) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeat) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the activity's playlist, updates the indicator, and
     * saves the enum name under REPEAT_MODE, which readSavedRepeatMode reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeat, final String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside tap goes to cancelListener instead, so callers must clear any pending state in both
     * places.
     */
    private void showConfirmDialog(final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button appears only while playback is running and the service holds this
        // activity's playlist. When the service plays another playlist, the play button shows.
        // Exactly one of the two buttons is visible after the call.
        final boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Whether the given file exists in the audio cache. */
    private boolean isCachedFileAvailable(final String path) {
        // False when the cache service is not bound or the path is null or empty. Otherwise the
        // cache service maps the key to a file path, and the result is whether that file exists.
        return (cacheService != null) && (path != null) && (path.length() > 0)
                && new File(cacheService.getCachedPath(path)).exists();
    }

    private boolean isNewHtml(final String url) {
        /* if the url is new or different, return true */
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Stores the request and asks the user to grant write-settings access. OK opens the system
     * screen for this package, and onActivityResult continues from there. Any other answer drops
     * the request.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent manage = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" URI opens the write-settings screen for this one
                                // application rather than the full list of apps.
                                manage.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
                                startActivityForResult(manage, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /** Hands the loaded playlist to the audio service, keeping its current track. */
    private void syncServicePlaylist(final Playlist loadedPlaylist) {
        // Hands the loaded playlist to the bound service, keeping the service on the track it is
        // already playing. When the service holds a playlist that is not the current one itself,
        // the loaded playlist must match it, or the method returns before setPlaylist and the
        // service keeps its own list. With no service or a null loaded playlist, nothing happens.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // The service's playlist is read before this call and compared with the current
                // and loaded playlists after it.
                Playlist.sync();

                // Track realignment is needed only when the service's playlist is not the current
                // one itself. When it is, the loaded playlist just takes over the service's
                // playback state below.
                if (!servicePlaylist.isSameInstance(playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    // Worked case: the service's list has index 3 current, but the item at 3 is
                    // not the one the service is playing, because the list moved. The playing item
                    // is then looked up in the loaded list, first as an item and then by URI. If
                    // neither lookup finds it, or the service has no item, the index becomes -1.
                    int trackInService = servicePlaylist.getCurrentIndex();

                    /* do the playlists agree about what the audio service is playing? */
                    if ((trackInService == -1) || !AudioItem.areSame(
                            servicePlaylist.getItem(trackInService), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            trackInService = loadedPlaylist.indexOf(audioItem);

                            if (trackInService == -1) {
                                trackInService = loadedPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackInService = -1;
                        }
                    }

                    /* reset current item, in case it moved */
                    if (loadedPlaylist.isValidIndex(trackInService)) {
                        loadedPlaylist.setCurrentIndex(trackInService);
                    }
                }

                // The loaded playlist takes the service's playback state, so the list rows show
                // the track as playing or paused.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null and empty messages are ignored. The single Toast is made lazily with empty text and
     * then retitled, so a second message within its display time replaces the first instead of
     * waiting its turn.
     */
    private void showToast(final String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                final Context context = this;

                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        ImageView imageView;
        TextView textView;

        // -1 means no color was given, so the primary color is taken from the toolbar theme's
        // primary text color. If the theme has no toolbar style, primaryColor keeps its previous
        // value.
        if (color == -1) {
            int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeStyle != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeStyle));
            }
        } else {
            primaryColor = color;
        }

        // The secondary color starts equal to the primary one and is replaced by the theme's
        // secondary text color, derived from the primary one, only when a toolbar theme exists.
        secondaryColor = primaryColor;

        int themeStyle = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeStyle != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeStyle),
                    primaryColor);
        }

        // The play, pause, previous and next buttons, the title and both time labels get the
        // primary color. The shuffle and repeat indicators get the secondary color, and their
        // update methods recolor them later by mode.
        imageView = (ImageView)findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView)findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony available for the ringtone slot. Each failure shows a toast and
     * stops. On success, SetRingtoneService receives the item, the playlist folder and the slot
     * type, and does the work off this activity.
     */
    private void setRingtone(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index)
                    ? playlist.getItem(index) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();

                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and after onStop has cleared the reference, and the call
     * does nothing when the layout lacks the view.
     */
    private void setTotalTime(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index is set first, so the row shows as current even when no service
     * is bound. The whole playlist goes to the service, starting at position 0 without
     * auto-resume, and the play action names the track. startService keeps playback running
     * independently of this activity's binding.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        final AudioItem itemToPlay = adapter != null
                ? (AudioItem) adapter.getItem(pos) : null;

        // The method returns without starting playback when the adapter has no item at pos or no
        // service reference is held. The current index stays moved in that case.
        if ((itemToPlay == null) || (audioService == null)) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());

        intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", pos);

        startService(intent);

        // Nulling the title view makes the next refreshPlaybackUi replace the title with the
        // service's now-playing text rather than keep the old track's title.
        trackTitleView = null;

        // A service reference can remain while serviceBound is false after onServiceDisconnected.
        // In that case the play intent is used to bind again, and onServiceConnected refreshes the
        // UI. Otherwise the UI refreshes at once.
        if (!serviceBound) {
            /* service will be started when we bind */
            serviceBinding = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * The view is looked up on first use and cached, and the call does nothing when the layout
     * lacks the view.
     */
    private void setCurrentTime(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventName() {
        // The result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder carries a reference to the service, and get() may return null. The later
            // steps check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlists are reconciled, and the steps below may
            // refresh it again through playTrack.
            refreshPlaybackUi();

            // When the service is already paused on this playlist, the blinking time label is
            // started again, because the Paused broadcast may have arrived while this activity was
            // not listening.
            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // When the service has no tracks, it takes the activity's playlist. When it holds
                // a matching playlist, the activity adopts the service's instance and points the
                // adapter at it, so both share one object and its current index. When the
                // playlists differ, the service keeps its own.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Autoplay runs once: an explicit track index wins over the plain pending flag,
                // and both requests are cleared after the play.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                   playTrack(0);
                   autoPlayPending = false;
                }
            }

            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared. audioService keeps its last reference, and onDestroy nulls
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cache service's current file is set and this activity's cache data preloaded
            // before reconciliation starts, so CacheSyncTask sees this playlist's entries.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.changeCurrentFile("audio_cache.dat");
            cacheService.preload("Audio620554_cache.dat");

            // The task needs both the playlist and the cache service. If the playlist is not
            // loaded yet, the task finds nothing to do, and PLAYLIST_LOADED runs it again.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio620554.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // pendingAction is cleared together with the flag.
            cacheBound = false;
            pendingAction = null;
        }
    };

    /**
     * Turns a RingtoneManager slot into the label used in error toasts, for example "ringtone" for
     * TYPE_RINGTONE. Any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(final int type) {
        int textResId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                textResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(textResId);
    }

    private void setTrackTitle(final String text) {
        // statusText is stored even when the view is missing. It is saved across recreation and
        // compared with the no-track string by refreshPlaybackUi and the state receiver.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** <code>AsyncTask</code> that brings the cache service's item states in line
     *  with the playlist and the cached files.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        /** the Audio620554 we're testing cache items for */
        Audio620554 activity;

        /**
         * Nothing happens on cancel. onPostExecute, the only step that touches the list, does not
         * run for a cancelled AsyncTask.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on a background thread and reads the activity's playlist, cache service and audio
         * service fields directly. The result is a Boolean telling onPostExecute whether any cache
         * entry changed and the list needs redrawing.
         */
        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean somethingChanged = false;

            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Storage and download availability are read once per run and applied to every
                // track.
                final boolean storageAvailable = NetworkState.isStorageAvailable();
                final boolean wifiAvailable = NetworkState.canDownload();

                AudioService service = activity.audioService;
                if (service != null) {
                    // When the service plays another playlist, playingItem is the empty item, so
                    // no track here counts as playing and every stale PLAYING or STREAMING entry
                    // is stopped below.
                    final boolean isPlaylistPlaying = currentPlaylist.matches(
                            service.getPlaylist());

                    final AudioItem playingItem = isPlaylistPlaying
                            ? service.getCurrentItem()
                            : AudioItem.empty();

                    final int count = currentPlaylist.size();

                    // The loop checks isCancelled on each pass, so onStop or a new PLAYLIST_LOADED
                    // ends the work between tracks. Null items are skipped.
                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isItemPlaying = item.matches(playingItem);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            // A flagged item stays flagged only while the cache's storage can be used and
                            // its cached file exists. Otherwise the flag is cleared.
                            if (cacheItem.cached) {
                                /* uncheck items that don't have a local cached file */
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(url, false);
                                    somethingChanged = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.NONE);
                                }

                                somethingChanged = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;

                            // QUEUED entries start downloading only when downloads are allowed,
                            // and only for remote tracks that are not live streams.
                            if (wifiAvailable && (status == CacheItem.CacheState.QUEUED)) {
                                /* if wifi is available, try to download everything that's queued */
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING) ||
                                    (status == CacheItem.CacheState.STREAMING)) {
                                // An entry still marked PLAYING or STREAMING is set to STOPPED
                                // unless it is the service's current item on this same playlist.
                                if (!isPlaylistPlaying || !isItemPlaying) {
                                    activity.cacheService.setItemStatus(url,
                                            CacheItem.CacheState.STOPPED);
                                    somethingChanged = true;
                                }
                            }
                        }

                        // For the track the service is playing, the entry mirrors the service:
                        // STREAMING or PLAYING while running, PAUSED when paused. This is set even
                        // for a track the cache has no entry for, and a stopped service changes
                        // nothing.
                        if (isPlaylistPlaying && isItemPlaying) {
                            if (service.isPlaying()) {
                                activity.cacheService.setItemStatus(url,
                                        service.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING);

                                somethingChanged = true;
                            } else if (service.isPaused()) {
                                activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.PAUSED);
                                somethingChanged = true;
                            }
                        }
                    }
                } else {
                    /* audio service not bound */
                    final int count = currentPlaylist.size();

                    for (int i = 0; (i < count) && !isCancelled(); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item == null) {
                            continue;
                        }

                        final String url = item.uri;

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.cached) {
                                /* uncheck items that don't have a local cached file */
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.cacheService.setItemFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url,
                                        CacheItem.CacheState.NONE);
                                }
                            }

                            somethingChanged = true;
                        }
                    }
                }
            }

            return somethingChanged;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            final boolean somethingChanged = ((Boolean)result).booleanValue();

            if (!isCancelled() && somethingChanged && (activity.recycler != null)) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void expandPlaylist() {
        // The application context is used for the intent, so the request does not hold this
        // activity.
        final Context context = getApplicationContext();
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.action.EXPAND", null,
                context, Audio620554_PlaylistManager.class);
        // The builder gets no tracks, only the id, the resolved modes and the owner. It is
        // registered as the manager's current playlist before the request, so the expansion fills
        // a playlist with these settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.id = PLAYLIST_KEY;
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio620554_PlaylistManager.setCurrentPlaylist(builder.build());

        // The manager builds the tracks from the four parallel resource arrays (files, titles,
        // descriptions, types), then saves them to the JSON file. The result arrives as a
        // PLAYLIST_EXPANDED or ERROR broadcast, and both stop the spinner started below.
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620554_track_files);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620554_track_titles);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620554_track_descriptions);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620554_track_types);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
                "Audio620554_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshList() {
        if (recycler == null) {
            return;
        }

        // The first call creates the adapter, with this activity as all three listeners. Later
        // calls only swap its playlist, which keeps the adapter and its listeners.
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio620554));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The list position saved by saveListState is reapplied after each refresh.
        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                // A pending autoplay starts only when the service is stopped, or paused on a
                // different playlist, so a paused session of this same playlist is not restarted.
                // Example: autoPlayTrack 2 with the service paused on this playlist plays nothing,
                // yet autoPlayTrack is still reset to -1.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no autoplay request, the method ends here and autoPlayPending stays as it
                // is.
                return;
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // A named file shared by every instance, holding the shuffle and repeat modes. The list
        // position uses getPreferences instead, which is private to this activity class.
        return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode resolveRepeatMode() {
        // readSavedRepeatMode returns null only when there are no preferences, so in practice the
        // saved value, or OFF, wins over the playlist and service values.
        Playlist.RepeatMode repeat = readSavedRepeatMode();

        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        // readSavedShuffleMode returns null only when there are no preferences, so the saved mode,
        // or SEQUENTIAL when none was saved, normally decides.
        Playlist.ShuffleMode shuffle = readSavedShuffleMode();

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();

        // The stored string is read back as the enum name written by setRepeatMode. valueOf throws
        // IllegalArgumentException for a name that is not a RepeatMode constant.
        return (prefs != null) ?
                Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();

        // The stored string is read back as the enum name written by setShuffleMode. valueOf
        // throws IllegalArgumentException for a name that is not a ShuffleMode constant.
        return (prefs != null) ?
                Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // With nothing saved, the list scrolls to the first row.
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example on an empty list, is
            // stored as 0, so the restore scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    // The player state and the current track are stored next to the scroll index
                    // in the same activity preferences.
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        // The seek bar goes to 0 and the elapsed time to "0:00". The total time is left as it was.
        setCurrentTime("0:00");
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist matching this one, whether it is playing,
        // paused or stopped. Callers that care about state check it separately.
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (M), system-settings access is granted at install, so only M and
        // later ask Settings.System.canWrite.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    ? Settings.System.canWrite(this)
                    : true;
    }

    private boolean hasTelephony() {
        boolean found = false;
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as having telephony. Otherwise a phone type of
        // PHONE_TYPE_NONE, as on a device without a phone radio, means none.
        if (telephonyManager == null) {
           found = true;
        } else {
           found = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return found;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;

        /* making sure external storage is available */
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            mounted = true;
        }

        return mounted;
    }

    private void startRefreshSpinner() {
        // Before the options menu exists, the request is only recorded. onCreateOptionsMenu starts
        // the spinner once refreshItem is set. When the menu is ready, the Refresh action's view
        // is replaced by the progress layout.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressWhenReady = false;
        } else {
            /* flag to start spinner when the Refresh action is ready */
            progressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            // Removing the action view brings the normal Refresh icon back, and clearing the flag
            // cancels any start that was still waiting for the menu.
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        progressWhenReady = false;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on every call, because onStop nulls it.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // Controls are live only while the service holds this playlist. Otherwise everything
            // resets: a disabled seek bar at 0, the play button, "0:00" for both times, the
            // no-track title and a steady time label.
            if ((audioService != null) && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced from the service only when none is shown yet or the
                    // no-track text is shown, so a title or error set by a broadcast is kept.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    final int pos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, so the bar and label show 0 and
                    // "0:00". The same rule applies to the duration below.
                    final String posText = (pos != -1)
                            ? TimeFormatter.format(pos)
                            : "0:00";

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(posText);

                    final int dur = audioService.getDuration();
                    final String durText = (dur != -1)
                            ? TimeFormatter.format(dur)
                            : "0:00";

                    setTotalTime(durText);

                    // While playing, progressTicker is scheduled to update the bar one second
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener reacts only to user drags. It seeks the service only while this
                // playlist is still the active one, but updates the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress,
                            final boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeLabel();

                // The list is redrawn so no row keeps a playing or paused look.
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time, then reschedules itself every 1000 ms while the
     * service is playing. The chain stops on pause or stop, and also when onStop has nulled
     * seekBar, because the next run returns early.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // A position of -1 sets the bar to -1 and the label to "0:00".
            final int pos = audioService.getCurrentPosition();

            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }

            final boolean playing = audioService.isPlaying();

            if (playing) {
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

    private void savePlaylist() {
        // The playlist is handed to the manager through its static setter before the SAVE request
        // starts, so the service finds it when it handles the intent. The receiver does not act on
        // the PLAYLIST_SAVED reply.
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.action.SAVE", null, this,
                Audio620554_PlaylistManager.class);

        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620554_playlist.json");
        Audio620554_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updateIndicators() {
        // Both indicators are drawn from the saved preference modes, which take priority over the
        // playlist's and service's values.
        updateShuffleIndicator(resolveShuffleMode());
        updateRepeatIndicator(resolveRepeatMode());
    }

    private void showTimeLabel() {
        if (blinker != null) {
            // The blinker is stopped first, then the label made visible, so a blink already
            // scheduled cannot hide it again.
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(final int pos) {
        // Negative positions are ignored, including RecyclerView.NO_POSITION (-1) for a row that
        // is no longer in the adapter.
        if (pos < 0) {
            return;
        }

        playTrack(pos);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        // The index was checked above, so getItem cannot go out of range here. A null item still
        // gets the generic header and the sound and share entries, but no info entry.
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_TRACK_INFO_ID, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with telephony, matching the check in
        // setRingtone.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(MENU_RINGTONE_ID, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(MENU_NOTIFICATION_ID, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(MENU_ALARM_ID, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(MENU_SHARE_ID, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620554_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check uses the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        // Coming back from the write-settings screen, a granted access replays the stored request
        // through setRingtoneWithPermission, which next checks storage permission. A refusal drops
        // the request. Other results go only to the superclass.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();

        if (id == R.id.play) {
            // Play hands this activity's playlist to the service and starts its current index, or
            // index 0 when there is no playlist, from position 0. It is ignored when no service is
            // bound.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                if (playlist != null) {
                    intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX",
                            playlist.getCurrentIndex());
                } else {
                    intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", 0);
                }

                intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());

                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist, previous and next are sent to the service.
            // Otherwise only the playlist's current index moves and the list is redrawn, so the
            // next play starts from the new position.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, based on the saved preference rather than the
            // playlist's field.
            if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeat = resolveRepeatMode();

            // Repeat cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
            // each time with a toast naming the new mode.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int index = item.getItemId();

        // An item id of -1 means the entry does not refer to a track, so it goes to the
        // superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent = null;

        switch (groupId) {
            case MENU_TRACK_INFO_ID:
                if (playlist != null) {
                    AudioItem itemToGet = playlist.getItem(index);

                    if (itemToGet != null) {
                        // The item is only recorded here. onPrepareDialog for
                        // ALERT_GETTING_TRACK_INFO reads pendingItem and starts the fetch while
                        // the progress dialog shows.
                        pendingItem = itemToGet;
                        showDialog(ALERT_GETTING_TRACK_INFO);
                    }
                }

                break;
            case MENU_RINGTONE_ID:
                if (ringtoneMenuEnabled) {
                    // Setting a sound first needs system-settings access on Android 6.0 and later,
                    // then storage permission. Each step may pause for a dialog, and the pending
                    // fields carry the request across them.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_RINGTONE, index);
                    }
                }

                break;
            case MENU_NOTIFICATION_ID:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_NOTIFICATION, index);
                    }
                }

                break;
            case MENU_ALARM_ID:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_PERMISSION_ALARM, index);
                    }
                }

                break;
            case MENU_SHARE_ID:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(index);

                        if (itemToShare != null) {
                            String description = describeItem(itemToShare);

                            // When the track gives no describable text, the share text names the
                            // app instead, using iconResId.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AppNameHelper.getAppName(this, iconResId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                break;
            case MENU_DOWNLOAD_AND_PLAY_ID:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if ((trackItem != null) && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents whose intents compare equal are reused unless their
                        // request codes differ, so each download keeps its own play request.
                        final int requestCode = IdGenerator.next();
                        final Playlist toPlay = playlist;
                        final String itemTitle = trackItem.title;

                        Intent playIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

                        // toPlay is a copy of playlist, which was checked non-null above.
                        if (toPlay != null) {
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID",
                                toPlay.id);
                        }

                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio620554_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE",
                                itemTitle);
                        }

                        // The play request also carries a PendingIntent that reloads the saved
                        // playlist file, along with the playlist id and the manager's action
                        // prefix.
                        Intent loadIntent = Audio620554_PlaylistManager.createLoadIntent(this,
                                "Audio620554_playlist.json");

                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service queues the download directly. Without one,
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // URI, AUTOPLAY true and the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.queueDownload(trackItem.uri, false, true,
                                        pendingIntent);
                            } else {
                                /* service not bound */
                                Intent cacheIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI",
                                    trackItem.uri);
                                cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT",
                                    pendingIntent);

                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case MENU_DOWNLOAD_ID:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    // Only remote tracks that are not live streams can be downloaded. Without a
                    // bound cache service, the request goes out as a DOWNLOAD intent with AUTOPLAY
                    // false.
                    if ((trackItem != null) && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI",
                                trackItem.uri);
                            cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        } else {
                            cacheService.startDownload(trackItem.uri);
                        }
                    }
                }

                break;
            case MENU_CANCEL_DOWNLOAD_ID:
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }

                break;
            case MENU_PLAY_FROM_LIST_ID:
            case MENU_PLAY_FROM_STATUS_ID:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case MENU_PAUSE_ID:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track. Other rows do nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }

                break;
            case MENU_STOP_ID:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                break;
            case MENU_RESTART_ID:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;

                    // Restarting the current track seeks the service to 0 and, when the cache is
                    // bound, sets the item's recorded size to 0. Any other track only has its size
                    // reset, which needs the cache service. The list is redrawn only when
                    // something was done.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            case MENU_DELETE_ID:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);

                    if (trackItem != null) {
                        // A bound cache service deletes the cached file directly. Otherwise
                        // AudioCacheService is started with a DELETE intent for the URI.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI",
                                trackItem.uri);

                            startService(cacheIntent);
                        } else {
                            cacheService.deleteCachedFile(trackItem.uri);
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
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620554_activity_title);

        // The control bar is inflated from a stub. setInflatedId(View.NO_ID) keeps the inflated
        // layout's own id, so the control ids looked up below still resolve.
        ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            controlStub.setInflatedId(View.NO_ID);

            View controls = controlStub.inflate();

            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);

        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        /* create the list */
        recycler = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that changes to its items do not change its own
        // size, so it need not re-measure on each change.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (iconResId == -1) {
            iconResId = AppNameHelper.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;

        // Restoring comes before the playlist is chosen, because the track-info state decides the
        // age passed to loadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOW_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);

            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(KEY_START_REFRESH_SPINNER);
            needRefresh = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 means no track was requested. A valid index is played once the service connects
            // or refreshList runs.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the playlist is chosen here. When it is already loading or
        // expanding, the result arrives later as a broadcast, and only the flags are set, on a
        // first start.
        if (!Audio620554_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio620554_track_types, R.array.Audio620554_track_files);

            if (playlistExpandable) {
                /* re-create the list from saved state */
                needRefresh = true;
                // 24 * 60 * 60 * 1000 = 86400000 ms, one day. While the track-info dialog was
                // showing or its fetch was pending, 0 is passed instead.
                final long AGE = (showingTrackInfo || gettingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(AGE);
            } else {
                /* not expandable, defined by app */
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.id = PLAYLIST_KEY;
                builder = builder.fromResources(this, R.array.Audio620554_track_files,
                        R.array.Audio620554_track_titles,
                        R.array.Audio620554_track_descriptions, R.array.Audio620554_track_types);

                // A fixed playlist is built synchronously from the resource arrays with the saved
                // modes, then shown at once by refreshList.
                builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                builder.shuffleMode = resolveShuffleMode();
                builder.repeatMode = resolveRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            /* Audio620554 PlaylistManager is either loading or expanding */
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio620554_track_types, R.array.Audio620554_track_files);
            }

            if (Audio620554_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // With this set, the volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme. onToolbarSwatchReady
        // applies a specific color later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case ALERT_TRACK_INFO:
                // Created once and reused by the managed-dialog calls. onPrepareDialog fills the
                // view each time the dialog is shown, and closing it clears showingTrackInfo so it
                // is not rebuilt after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case ALERT_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                // Cancelling stops a running fetch and uses removeDialog, which discards the
                // cached dialog so the next request builds a fresh one. With no task running,
                // cancelling only closes the dialog.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(ALERT_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When enabled, Share is always shown as a toolbar action. Otherwise it is removed from
        // the menu.
        if (shareActionEnabled) {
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

        // Refresh exists only for expandable playlists. Keeping the item lets the spinner attach
        // to it, and a spinner requested before the menu existed starts now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadContentAd(this, adLayout);
    }

    /**
     * The info fetch is cancelled, and the pending item and service references are dropped before
     * the superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffle;

        switch (item.getItemId()) {
            // This item always answers with the no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffle, null);
                break;
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffle, null);
                break;
            // Repeat entries act only when a playlist exists. Otherwise the event goes to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }

                break;
            case R.id.refresh:
                /* save list state first */
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            case R.id.share:
                String subject = "";

                // Share prefers what the service reports as playing, plus its item's URI when that
                // is shareable. Without a prepared service, it describes this playlist's current
                // track. With neither, it names the app. Example: now-playing "Song" with a
                // shareable URI u gives the listening-to text for "Song" followed by a space and
                // u.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null) {
                        if ((title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                            subject = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null) {
                        if (item2.hasShareableUri()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }

                            subject += item2.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item2 = playlist.getCurrentItem();

                    subject = describeItem(item2);
                }

                if (subject.length() == 0) {
                    subject = getString(R.string.listening_to, AppNameHelper.getAppName(this, iconResId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is saved every time the activity leaves the foreground, and
        // refreshList reads it back.
        saveListState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case ALERT_TRACK_INFO:
                // Fills the dialog only while it is meant to be showing. The title falls back to a
                // no-title string, and each of the artist, album, year, listener-statistics and
                // description sections shows its heading, divider and text only when its value is
                // non-empty.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView tv;

                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (tv != null) {
                        String title = ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);

                        tv.setText(title);
                    }

                    View heading, line;

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) &&
                            (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollview = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollview != null) {
                                // The scroll is posted so it runs after layout, once the
                                // description has height to scroll through, restoring the saved
                                // trackInfoScrollY.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case ALERT_GETTING_TRACK_INFO: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams are fetched with StreamInfoTask, unless the URI is the last one
                    // that failed; that case goes straight to the item's own fields. Asset tracks
                    // read tags through AssetTrackInfoTask. Other tracks use RemoteTrackInfoTask
                    // on the URI. Each path ends in showTrackInfo, which closes this progress
                    // dialog.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final TrackInfo info) {
                                    // A fetch with any info clears the failure mark, and one with
                                    // none, a 404 included, records this URL.
                                    if (info != TrackInfo.empty()) {
                                        lastBadHtml = null;
                                    } else {
                                        lastBadHtml = item.uri;
                                    }

                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(listener);

                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);

                            infoTask = assetTask;

                            try {
                                final String folder = (playlist != null) ? playlist.folder : null;
                                String fileName = item.uri;

                                // The asset path joins the playlist folder and the URI: folder
                                // "audio" with URI "a.mp3" opens "audio/a.mp3". A null or empty
                                // folder opens "a.mp3".
                                if ((folder != null) && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }

                                assetTask.execute(new AssetFileDescriptor[] {
                                        Audio620554.this.getAssets().openFd(fileName) });
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                /* get rid of "getting info..." alert */
                                                removeDialog(ALERT_GETTING_TRACK_INFO);

                                                /* show track info anyway even though there's an error */
                                                trackInfoTitle = item.title;
                                                trackInfoArtist = item.artist;
                                                trackInfoAlbum = item.album;
                                                trackInfoYear = item.year;
                                                trackInfoDescription = item.description;
                                                trackInfoShoutcast = "";
                                                trackInfoScrollY = 0;

                                                showingTrackInfo = true;
                                                showDialog(ALERT_TRACK_INFO);
                                            }
                                        });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);

                            infoTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, for example after a cancel, the progress dialog is
                    // removed in a later main-thread message instead of during its preparation.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            /* get rid of "getting info..." alert */
                            removeDialog(ALERT_GETTING_TRACK_INFO);
                        }
                    });
                }

                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                // The checked entry follows the saved preference modes: SEQUENTIAL checks "off"
                // and any other shuffle mode checks "on". For repeat, ONE_TRACK and ALL_TRACKS
                // have their own entries and every other value checks "off".
                MenuItem shuffleItem = submenu.findItem(
                        (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);

                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeat = resolveRepeatMode();
                int menuId = R.id.repeat_mode_off;

                switch (repeat) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = submenu.findItem(menuId);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
            final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                // An empty grantResults counts as a refusal, as when the request was interrupted.
                // The track comes from pendingItemIndex, stored before the request was made.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_PERMISSION_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On a return from the stopped state, an expandable playlist is refreshed from the
        // manager's last status: EXPANDED expands again, and SAVED reloads the file if it is under
        // a day old (86400000 ms). Other statuses leave the current list.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Audio620554_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE = 86400000L;
                loadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is stored only while a fetch is pending. Its presence after recreation makes
        // onCreate pass a zero age to loadPlaylist.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOW_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read only while the dialog shows. Otherwise no offset is written,
        // and onCreate restores 0.
        if (showingTrackInfo) {
            /* save scroll position */
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
                }
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_REFRESH_SPINNER, progressWhenReady);
        outState.putBoolean(KEY_REFRESH_ACTION, needRefresh);

        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change made elsewhere applies on
        // return.
        playerType = PodcastPreferences.getPlayerType(this);

        // BIND_AUTO_CREATE creates the audio service if it is not running. serviceBinding stops a
        // second bind until onStop unbinds.
        if (!serviceBound && !serviceBinding) {
            /* need to start the service if it's not running, then bind to it */
            serviceBinding = true;

            Intent intent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start, matched by the unbind in every onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // The receivers are registered with LocalBroadcastManager, so they receive only broadcasts
        // sent inside this app. Each is registered only if none is held, which keeps registrations
        // paired with the unregisters in onStop.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");

            filter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            stateReceiver = new AudioServiceReceiver();

            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // The UI is refreshed with the service reference held now, and refreshed again when
        // onServiceConnected runs.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio620554_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still waiting for onServiceConnected is undone too, because serviceBinding is
        // enough to unbind.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        unbindService(cacheConnection);

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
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

        // The cached view references are dropped, so refreshPlaybackUi and the setters look them
        // up again. A null seekBar also ends any progressTicker chain.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, final int primary) {
        // -1 means no swatch, and the control bar then keeps its background. applyToolbarColors
        // still runs with the given primary color.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);

            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(primary);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The swatch color last applied to the control bar background.
     */
    private int toolbarColor;

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // playlist's playback never changes this screen.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
                intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                // Preparing shows the new title, the pause button and a zeroed bar. Stopped resets
                // progress and clears the title unless it already reads no-track. Playing runs a
                // full refresh, which restarts the progress ticker. Paused shows play and starts
                // blinking. The list is redrawn after any state.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();

                            setTrackTitle(nowPlaying);
                        }

                        updatePlayPauseButtons(true);
                        showTimeLabel();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;
                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        showTimeLabel();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }

                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        showTimeLabel();

                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    default:
                        break;
                }

                /* ensure list is current */
                RecyclerView.Adapter adapter = recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text shows the no-track string. A non-empty text that arrives
                // while the service is stopped is blanked instead, unless the title already reads
                // no-track.
                String nowPlaying = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");

                if (nowPlaying != null) {
                    if (nowPlaying.length() == 0) {
                       nowPlaying = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            AudioService.PlaybackState ps = audioService.getState();

                            if (ps == AudioService.PlaybackState.Stopped) {
                                if (statusText != null) {
                                    if (!statusText.equals(getString(R.string.no_track))) {
                                        nowPlaying = "";
                                    }
                                }
                            }
                        }
                    }
                } else {
                   nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            } else if (!"com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, and a non-null message replaces the title.
                String errorMessage = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // playlist. It is true when the service holds no playlist or a matching one, and
                // false without a service.
                boolean samePlaylist = (audioService != null)
                        ? (audioService.getPlaylist() == null)
                            ? true
                            : audioService.getPlaylist().matches(playlist)
                        : false;

                // The saved modes override whatever the loaded playlist carried, so the modes
                // chosen on screen persist across reloads.
                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                Playlist loadedPlaylist = Audio620554_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // The order matters here: sync with the service, redraw the list, save the
                    // merged playlist, then rerun the cache reconciliation for the new tracks.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    savePlaylist();
                    // The cache service may have connected before the list came, so the sync runs here too.
                    if (cacheService != null) {
                        if (cacheTask != null) {
                            cacheTask.cancel(true);
                        }

                        cacheTask = new CacheSyncTask();
                        cacheTask.activity = Audio620554.this;
                        cacheTask.execute();
                    }

                    // samePlaylist being true implies a bound service, which now follows the
                    // reloaded playlist from position 0.
                    if (samePlaylist) {
                        /* keep track of what the audio service is playing */
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if ((audioService != null) && isCurrentPlaylistPlaying()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Checked against the old playlist before it is replaced, with the same rule as
                // for a loaded playlist.
                boolean samePlaylist = (audioService != null)
                        ? (audioService.getPlaylist() == null)
                            ? true
                            : audioService.getPlaylist().matches(playlist)
                        : false;

                Playlist.RepeatMode repeat = resolveRepeatMode();
                Playlist.ShuffleMode shuffle = resolveShuffleMode();
                Playlist expandedPlaylist = Audio620554_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateIndicators();

                    if (samePlaylist) {
                        /* keep track of what the audio service is playing */
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshSpinner();
            } else if (!"com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.med_ghayti.Audio620554.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only ERROR_EXPANDING stops the refresh spinner. Other error statuses leave
                    // the screen unchanged.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
}
