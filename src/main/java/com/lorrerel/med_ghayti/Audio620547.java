/*
 * Shows one playlist as a track list and drives playback through a bound AudioService, with play,
 * pause, previous, next, shuffle and repeat controls and a seek bar. Short playlists are built
 * straight from string-array resources; expandable ones come from a JSON file that
 * Audio620547_PlaylistManager loads, expands or saves, answering by local broadcast. onStart binds
 * the audio and cache services and registers four receivers, and onStop undoes both, so service
 * fields can be null between those calls. The field playlist is the shared state that the service,
 * the receivers and a background cache sync task compare against or replace.
 */
package com.lorrerel.med_ghayti;

import android.Manifest;
import android.app.Activity;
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
 * Audio playlist screen with playback controls backed by AudioService.
 */

public class Audio620547 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackContextListener {
    
    private static boolean enabled = true;

    /**
     * Static, so one ParentChecker serves every instance of this screen; isParentReachable passes
     * it the current activity and the string "material".
     */
    private static AndromoActivity.ParentChecker sharedDialogHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from AppNameHelper, and both share paths use it
     * to name the app when no track text can be built.
     */
    int fallbackTitleRes = -1;
    
    /**
     * Holds the pending request type across the asynchronous settings and permission round trips:
     * 1 ringtone, 2 notification sound, 3 alarm sound, -1 none. The same number is passed as the
     * runtime permission request code, so onRequestPermissionsResult maps codes 1 to 3 back to the
     * same types.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting for a permission decision, or -1. Every path that ends
     * the request, whether granted, refused or cancelled, resets it together with
     * pendingPermissionRequest.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Set only when onToolbarSwatchReady gets a real swatch (not -1), and used as the background
     * of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same Toast instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found. Several paths
     * compare it with the no_track string to decide whether a newer title may replace it, and it
     * is saved as "StatusText" across recreation.
     */
    private String statusText;
    /**
     * Tint for controls that are on or always active. Its starting value is used until
     * applyToolbarColors runs from onCreate and again from onToolbarSwatchReady.
     */
    private int activeIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; applyToolbarColors
     * derives it from activeIconColor.
     */
    private int inactiveIconColor = -536870913;

    /**
     * Filled in onServiceConnected and cleared only in onDestroy, so it can still refer to the
     * service after onStop has unbound it; null until the first connection arrives.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and before the connection arrives. onStop unbinds when
     * either flag is set, so a bind still in flight is also released, and onStart skips a second
     * bind while a request is pending.
     */
    private boolean serviceBindRequested = false;
    /**
     * The list this screen shows. The PlaylistManagerReceiver and onServiceConnected may replace
     * it with another instance, so code should not cache it across those callbacks.
     */
    private Playlist playlist;

    /**
     * These four flags all start true and nothing in this class changes them.
     * onCreateTrackContextMenu reads them to decide which items to add, and onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionShown = true;
    
    /**
     * The view fields below are found lazily by their setters. onStop clears trackTitleView and
     * seekBar, so they are looked up again after the activity comes back.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Visibility the blink runnable will apply next. Each run shows or hides the current time and
     * then flips this flag, so while paused the time alternates between visible and hidden, one
     * state per BlinkController tick.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // The runnable does nothing until the time view has been found by setCurrentTimeText.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = blinkVisible ? false : true;
            }
        }
    });

    /**
     * Created in onCreate. saveListPosition and restoreListPosition use it to remember the first
     * fully visible row.
     */
    protected LinearLayoutManager trackLayoutManager;
    protected RecyclerView trackRecycler;

    /**
     * Vertical scroll offset of the track info dialog's scroll view, captured in
     * onSaveInstanceState and applied again by onPrepareDialog after recreation.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings below are what dialog 2 shows. showTrackInfo fills them,
     * onSaveInstanceState saves each under its own key, and onCreate reads them back so a
     * recreated dialog shows the same text without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The running metadata fetch, or null. onDestroy and the progress dialog's cancel listener
     * cancel it; showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Track whose info is being fetched. It is saved as "GettingTrackInfo", and when present at
     * recreation onCreate loads the playlist file with a max age of 0 instead of one day.
     */
    AudioItem pendingInfoItem;
    /**
     * Uri of the last live stream whose lookup gave no info. A later request for the same uri
     * skips the network and shows the dialog with empty stream data. It is volatile because it can
     * be read and written from more than one thread.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment dialog 2 is shown until its OK button or cancel clears it; saved across
     * recreation so onPrepareDialog can refill the reopened dialog.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once in onCreateDialog(2). onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll view offset.
     */
    private View trackInfoView;  // Reference to this while dialog is showing

    /**
     * Bound in onStart through cacheServiceConnection. Context-menu download actions use it
     * directly when it is set and fall back to service intents when it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ActionHolder actionHolder;
    /**
     * Holds the refresh item only when onCreateOptionsMenu kept it, that is when refreshNeeded is
     * true; otherwise null, and the spinner calls do nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when the playlist is expandable, which is when the refresh item belongs in the menu.
     */
    private boolean refreshNeeded;
    /**
     * True when the refresh spinner was asked for before the menu item existed.
     * onCreateOptionsMenu then calls showRefreshAction once the item is there.
     */
    private boolean refreshInProgress;

    /**
     * The four receivers below are created and registered in onStart only when null, then
     * unregistered and set back to null in onStop. This pairing keeps each one registered at most
     * once.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the track resources call for the playlist manager's load and expand path. It is
     * saved as "PlaylistIsExpandable" and checked by onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * At most one sync task runs at a time. A new one cancels the old one before starting, and
     * onStop cancels whichever is running.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * Built with the no-argument constructor while the activity is created, so it posts to the
     * main thread's looper. showTrackInfo and onPrepareDialog use it to reach the UI from task
     * callbacks.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * autoPlayTrack is an explicit track to start once both the playlist and the service are
     * ready, and autoPlayPending means start from track 0. refreshTrackList or onServiceConnected,
     * whichever can act first, uses them once and clears them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * First step of setting a track as a ringtone, notification or alarm sound: make sure write
     * access to external storage is granted, then call setRingtoneOrSound. type and index are
     * stored first because the rationale dialog and the system permission prompt both return later
     * through callbacks that read only these fields.
     */
    private void requestStoragePermissionAndSet(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has refused before, a confirm dialog explains the request. Only its OK
            // button goes on to the system prompt; cancel, back or the negative button clear the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored type (1 to 3) becomes the request code, so
                                    // onRequestPermissionsResult can tell which sound type to set.
                                    ActivityCompat.requestPermissions(Audio620547.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                // No rationale is needed, so the system prompt is shown directly, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission is already granted, so the action runs now. For example, type 2 with
            // index 4 sets track 4 as the notification sound. Types other than 1 to 3 do nothing
            // here, but still clear the pending fields.
            switch (type) {
                case 1:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when canWriteSettings is false (API 23 and up without permission to change system
     * settings). It asks the user to confirm and then opens the system screen for this package.
     * onActivityResult with request code 50 checks the permission again and continues with
     * requestStoragePermissionAndSet using the stored type and track.
     */
    private void requestWriteSettingsAndSet(final int type, final int index) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the write-settings page for this app's
                                // package rather than the general list.
                                intent.setData(Uri.parse("package:com.lorrerel.med_ghayti"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Asks Audio620547_PlaylistManager to read the saved playlist JSON. maxTime goes along as
     * MAX_AGE_MILLISECS; onCreate and onRestart pass 86400000 (24 × 60 × 60 × 1000, one day), or 0
     * while a track info dialog is being restored. The answer arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast, and the latter starts expandPlaylist.
     */
    private void loadPlaylistFile(long maxTime) {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.action.LOAD",
                null,
                this,
                Audio620547_PlaylistManager.class);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
                "Audio620547_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTime);
        startService(intent);
    }

    private static String timeFormat(int milliSeconds){
        return TimeFormatter.format(milliSeconds);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Tints the control bar to match the toolbar. A swatchColor of -1 means no swatch is
     * available, so the active colour becomes the themed primary text colour when the
     * toolbar_theme attribute resolves; otherwise the previous value stays. The inactive colour is
     * the themed secondary text colour derived from the active one, or the active colour itself
     * when no theme is found.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeIconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeIconColor = swatchColor;
        }
        inactiveIconColor = activeIconColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme),
                    activeIconColor);
        }
        // Each view is looked up and null-checked because the music controls stub may not have
        // been inflated. Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator apply the tint for the current mode later.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeIconColor);
        }
    }

    private static String getEventAction() {
        return "Audio".toLowerCase() + "_" + "event";
    }
    
    /**
     * Builds "Title (Album, Artist, Year)", leaving out empty parts. For example "Song", album
     * "A", year "1999" gives "Song (A, 1999)". A space and the URL follow when hasShareableUri() is
     * true. With no title the URL alone is used; the text is wrapped in listening_to, and with
     * neither an empty string is returned.
     */
    private String buildShareText(final AudioItem item) {
        // Stays empty when item is null or has neither a title nor a uri, and the method then
        // returns "" instead of a listening_to sentence.
        String itemText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0)) ? true : false;
                boolean hasArtist = ((artist != null) && (artist.length() > 0)) ? true : false;
                boolean hasYear = ((year != null) && (year.length() > 0)) ? true : false;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                itemText = title;
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                itemText = item.uri;
            }
        }
        return (itemText.length() == 0) ? "" : getString(R.string.listening_to, itemText);
    }

    /**
     * Both buttons share one listener, so the listener must switch on the which argument. Back or
     * a touch outside the dialog goes to cancelListener instead, and every caller clears its
     * pending state in both places.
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

    /**
     * Null or empty messages are ignored, which lets setShuffleMode and setRepeatMode pass null to
     * change modes without a toast.
     */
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

    /**
     * Only the three RingtoneManager types are valid; any other value throws
     * IllegalArgumentException. Every caller in this class passes one of the three constants.
     */
    private String getTypeLabel(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Named preferences file holding the PLAYLIST_MODE and REPEAT_MODE entries. It is separate
     * from getPreferences, which saveListPosition and restoreListPosition use for the per-activity
     * scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", Activity.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row as "listIndex". -1, meaning no row is fully visible (for
     * example an empty list), is stored as 0. The player state and current track are stored as
     * well, but restoreListPosition reads back only listIndex. commit writes synchronously, so the
     * values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (trackLayoutManager != null) {
            int currentIndex = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);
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
     * Scrolls to the saved row, defaulting to 0 on first use. refreshTrackList calls it after each
     * adapter change.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = getPreferences(Activity.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int currentIndex = sharedPreferences.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(currentIndex);
            }
        }
    }

    /**
     * Reads the saved shuffle mode, defaulting to SEQUENTIAL when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored text is not a constant name. The result is
     * null only when getPrefs returns null.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(prefString);
        }
        return shuffleMode;
    }

    /**
     * Same as loadSavedShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String prefString = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(prefString);
        }
        return repeatMode;
    }

    /**
     * The saved preference always wins. Because loadSavedShuffleMode returns a value whenever
     * preferences exist, the fallbacks (the activity's playlist, then the service, then
     * SEQUENTIAL) run only when getPrefs returns null.
     */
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
     * Same precedence as getShuffleMode: the saved preference, then the playlist, then the
     * service, then OFF.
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

    /**
     * Compares playlists only, not playback state, so it stays true while the service is paused or
     * stopped on this list. It is false before the service connects and when the service holds
     * another screen's list. Most control updates and every broadcast from the service pass
     * through this check.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && (playlist.matches(audioService.getPlaylist())));
    }

    /**
     * System settings write access needs no runtime grant before API 23 (M), so older devices
     * always report true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Ringtone files need shared storage, so setRingtoneOrSound refuses when the state is anything
     * other than mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Defaults to true when TelephonyManager is unavailable. It is false only when the device
     * reports PHONE_TYPE_NONE, which hides the ringtone menu item and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasPhoneService = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhoneService;
    }

    /**
     * Moves the seek bar and current time once a second while audio plays. Each run reposts itself
     * after 1000 ms only while isPlaying is true, so the loop ends on its own after pause or stop.
     * updateSeekAndControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    // A position of -1 means the service has no position; the time then shows
                    // "0:00", and ProgressBar clamps the -1 given to setProgress to its minimum.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(timeFormat(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    isVideoActivity();
                }
            }
        }
    };

    /**
     * Background pass that brings the cache service's records for this playlist into line with the
     * files on disk and with what the service is playing now. The activity field must be set
     * before execute, as both creators do. It returns whether any record changed, and
     * onPostExecute then redraws the rows.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audio620547 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] paramsObject) {
            // Nothing runs until both the playlist and the cache service are available. With no
            // playlist the task only returns false.
            boolean changesMade = false;
            Playlist currentPlaylist = activity.playlist;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // File existence is only checked while the cache's storage can be used. Without
                // it, fileExists stays false, so every kept entry loses its keep flag and every
                // DOWNLOADED entry is set back to NONE.
                final boolean useCacheService = NetworkState.isStorageAvailable();
                // Queued downloads are started only when NetworkState.canDownload allows it;
                // otherwise they stay QUEUED for a later pass.
                boolean cacheAutomatically = NetworkState.canDownload();
                final AudioService service = activity.audioService;
                if (service != null) {
                    // When the service holds another playlist, AudioItem.empty() is the item
                    // compared, and every state update below also requires samePlaylistPlaying,
                    // which is then false.
                    boolean samePlaylistPlaying = currentPlaylist.matches(service.getPlaylist());
                    AudioItem playingItem = samePlaylistPlaying ?
                            service.getCurrentItem() : AudioItem.empty();
                    int itemCount = currentPlaylist.size();
                    // Checking isCancelled in the loop condition lets onStop or a newer sync end
                    // the pass between items.
                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean keepThisItem = item.matches(playingItem);
                            // Only urls the cache already knows are checked; items it has never
                            // seen are left alone.
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A kept entry whose file is gone loses its keep flag. Kept
                                // entries with a file are left unchanged.
                                if (cacheItem.cached) {
                                    // Keep downloaded file
                                    boolean fileExists = false;
                                    if (useCacheService &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)){
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                    if (!fileExists) {
                                        // Clear the keep flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file exists
                                    boolean fileExists = false;
                                    if (useCacheService &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)){
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Remove from cache
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Only remote, non-live items are downloaded. Live streams and
                                // local files never start a download from here, even when queued.
                                if (cacheAutomatically && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    // Start downloads
                                    if ((item.isRemote()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) &&
                                    ((!samePlaylistPlaying) || (!keepThisItem))) {
                                    // Reset state
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                            // Get the current state
                            if (samePlaylistPlaying && keepThisItem) {
                                CacheItem.CacheState state = null;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (service.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                if (state != null) {
                                    activity.audioCacheService.setItemStatus(url, state);
                                    changesMade = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service bound, only the file checks run: no downloads start
                    // and no playback states change.
                    int itemCount = currentPlaylist.size();
                    for (int i = 0; (i < itemCount) && (!isCancelled()); ++i) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // Check if item is saved in the local cache
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    // Keep downloaded file
                                    boolean fileExists = false;
                                    if (useCacheService &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                    if (!fileExists) {
                                        // Clear the keep flag
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Check if file exists
                                    boolean fileExists = false;
                                    if (useCacheService &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0)) {
                                        File cachedFile = new File(activity.audioCacheService.getCachedPath(cacheItem.fileName));
                                        fileExists = cachedFile.exists();
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        // Remove from cache
                                        activity.audioCacheService.setItemStatus(url,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return new Boolean(changesMade);
        }

        @Override
        protected final void onPostExecute(final Object rawResult) {
            // A cancelled task leaves the views alone, because after onStop or a replacement task
            // its result is out of date.
            Boolean result = Boolean.valueOf((Boolean) rawResult);
            if (!isCancelled()) {
                if (result) {
                    if (activity.trackRecycler != null) {
                        RecyclerView.Adapter adapter = activity.trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * True only for a non-null uri different from the last stream that gave no info. For example,
     * after stream A failed, A returns false and B returns true. A null uri always returns false.
     */
    private boolean isNewBadHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio620547_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return (getResources().getStringArray(R.array.activity_000_classes));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    /**
     * Icon and tint follow the mode: SEQUENTIAL shows the plain shuffle icon in the inactive tint,
     * SHUFFLE keeps the current icon in the active tint, and any other value falls back to the
     * plain icon in the inactive tint and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleModeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleModeButton != null) {
            boolean isOff = true;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleModeButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    isOff = true;
                    break;
                case SHUFFLE:
                    isOff = false;
                    break;
                default:
                    shuffleModeButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleModeButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            if (isOff) {
                shuffleModeButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleModeButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Applies the mode to both the activity's list and the service's list, then saves it and shows
     * the optional message. In SHUFFLE the service list is reshuffled only if its order differs
     * from the one just shuffled here, so when both fields hold the same instance it is shuffled
     * once. Turning shuffle off only changes the mode field here; nothing is reordered in this
     * method.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under PLAYLIST_MODE so getShuffleMode returns the new mode even before the
                // service or a new playlist picks it up.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive tint, ONE_TRACK shows the repeat-one icon in the
     * active tint, and ALL_TRACKS shows the repeat icon in the active tint. For ALL_TRACKS the
     * colorPrimary filter set first is replaced by the later call that sets activeIconColor.
     * Unknown values fall back to the inactive repeat icon and return early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatModeIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            int colorFilter;
            boolean isOn = true;
            switch (repeatMode) {
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    isOn = false;
                    colorFilter = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorFilter = activeIconColor;
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            if (isOn) {
                repeatModeIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
            } else {
                repeatModeIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Updates the service first, then this screen's playlist, indicator and saved preference, so a
     * screen created later reads the same mode through getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist; for example, while another screen's list plays, play stays
     * visible here. Both buttons are looked up lazily in case they were not found earlier.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Task listener target that turns a fetched TrackInfo into the info dialog. The work is posted
     * to uiHandler so the dialog is changed on the main thread. infoTask and pendingInfoItem are
     * cleared first so a recreation started after this point does not fetch again.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the progress dialog. It is removed, not just dismissed, so its
                    // next use runs onCreateDialog again and starts a new fetch from
                    // onPrepareDialog.
                    removeDialog(3);
                    trackInfoTitle = item.title;
                    String shoutcast = "";
                    // Compared by reference, so info counts as empty only when it is the same
                    // object that TrackInfo.empty() returns.
                    if ((info != null) && (info != TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        String crlf = System.getProperty("line.separator");
                        // The song title goes below the track title after two line separators; an
                        // empty song title leaves only the track title.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = trackInfoTitle + crlf + crlf + info.getSongTitle();
                        }
                        // Update the shoutcast info
                        if (info.status != 0) {
                            shoutcast = getString(R.string.metadata_status_online) + crlf;
                        } else {
                            shoutcast = getString(R.string.metadata_status_offline) + crlf;
                        }
                        shoutcast = shoutcast + getString(R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + crlf;
                        shoutcast = shoutcast + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // three rows and shows only title, stream data and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog(2) because onPrepareDialog fills
                    // the rows only while that flag is true.
                    showDialog(2);

                    // Remembering a live stream with no info makes the next request for that uri
                    // skip the network through isNewBadHtml.
                    if (item.type.isLiveStream() && ((info == null) || (info == TrackInfo.empty()))) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service
     * holds this playlist, the bar is enabled, sized to the duration once the player is prepared,
     * and the once-a-second updater starts while playing. Otherwise every control is reset to the
     * "no track" state. The seek bar is looked up again on each call because onStop clears it.
     */
    private void updateSeekAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is used only when nothing meaningful is shown yet, so an
                    // error message set by the ERROR broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String curTime = "0:00";
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        curTime = timeFormat(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(curTime);
                    String totTime = "0:00";
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    if (duration != -1) {
                        totTime = timeFormat(duration);
                    }
                    setTotalTimeText(totTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean changed) {
                        // Only user drags seek. Progress set by code (the updater, broadcasts)
                        // arrives with changed false and is not sent back to the service. When the
                        // service holds another list, the label still follows the drag but nothing
                        // seeks.
                        if (changed && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = timeFormat(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // The row adapter is refreshed so no row keeps a playing mark once the service is
                // not on this playlist.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the filename. The playlist itself is handed over through the static
     * setCurrentPlaylist, which is set before the service is started. Success comes back as
     * PLAYLIST_SAVED, which changes nothing here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.action.SAVE",
                null,
                this,
                Audio620547_PlaylistManager.class);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
                "Audio620547_playlist.json");
        Audio620547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Validates in this order: storage mounted, playlist present, index valid, item not a live
     * stream, and for ringtones a phone radio. Each failure shows a long toast and stops. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and reports
     * back through the RINGTONE_SET or ERROR broadcast. An index of -1 fails isValidIndex and
     * shows the could-not-get-item toast.
     */
    private void setRingtoneOrSound(final int index, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the paused blink of the current time. resetBlink stops it and forces the time visible
     * again so it is not left hidden mid-cycle; it does nothing until the time view has been
     * found.
     */
    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void resetBlink() {
        if ((blinkController != null) && (currentTimeView != null)) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText changes even when the view cannot be found, so later comparisons against no_track
     * see the latest value.
     */
    private void setTrackTitle(final String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private static boolean isPodcastActivity() { return false; }

    private static boolean isVideoActivity() { return false; }

    private static boolean isMusicActivity() { return true; }

    private static boolean isAudioServiceAlive() { return true; }

    /**
     * Asks Audio620547_PlaylistManager to build the full playlist from the four track resource
     * arrays. An empty playlist carrying this screen's id, modes and owner class is published
     * first through setCurrentPlaylist. SAVE_AFTER_EXPANDING asks the manager to write the JSON
     * file too, and the refresh spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio620547_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio620547/playlist_1";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio620547_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio620547_track_files);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio620547_track_titles);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio620547_track_descriptions);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio620547_track_types);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME",
                "Audio620547_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll row. When the service is bound, any pending autoplay runs: an explicit autoPlayTrack
     * wins over autoPlayPending. It starts only when the service is stopped, or paused on another
     * list, so it never interrupts audio already playing from this list. With no service yet,
     * onServiceConnected handles the autoplay instead.
     */
    private void refreshTrackList() {
        if (trackRecycler != null) {
            if (trackRecycler.getAdapter() == null) {
                trackRecycler.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio620547));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();
            if (playlist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        boolean playlistSame = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                            playTrackAt(autoPlayTrack);
                        }
                        // The explicit track is used once even if playback was not started, so a
                        // later refresh does not start it again.
                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        boolean playlistSame = playlist.matches(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playlistSame)) {
                            playTrackAt(0);
                        }
                    } else {
                        // Neither autoplay request is pending, so there is nothing to clear.
                        return;
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * When the menu item does not exist yet, refreshInProgress stays true and onCreateOptionsMenu
     * calls this again once the item is created; once the spinner is attached the flag goes back
     * to false.
     */
    private void showRefreshAction() {
        refreshInProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
    }

    /**
     * Removing the action view shows the normal refresh icon again; the flag is cleared in every
     * case so a later menu build does not bring the spinner back.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * The playlist index is set before the item is read from the adapter. The service is reset to
     * a fresh start (startPosition 0, no auto-resume) before the play intent is sent. If the service
     * is not bound yet, the same intent is used to bind. updateSeekAndControls then runs from
     * onServiceConnected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The index is already set on the playlist. If the adapter or the item at that index is
        // missing, nothing else happens and the service is not told.
        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoResume(false);
                // Playback starts through startService with the play action and TRACK_INDEX, even
                // though the service object is in hand, so the service also gets a start command.
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", index);
                startService(intent);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekAndControls();
                }
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the service's track position. If the service
     * holds a different playlist, the method returns early and the service keeps it. Otherwise the
     * service's current index is used only when the item at that index is the one it is playing.
     * If not, the playing item is looked up in newPlaylist by item, then by URL alone. Callers
     * assign the field playlist = newPlaylist before calling, so the isSameInstance check compares
     * the service copy with the new list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                // Nothing needs remapping when the service already holds this very instance. When
                // the lists differ, the service's current index is trusted only if the item there
                // is the one it plays. For example, with index 3 holding a different item than the
                // current one, the playing item is searched in newPlaylist by item and then by
                // uri, and the found index, when valid, becomes the new current index.
                if (!serviceList.isSameInstance(playlist)) {
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int servicePlayingIndex = serviceList.getCurrentIndex();
                    if ((servicePlayingIndex == -1) ||
                            (!AudioItem.areSame(
                                    serviceList.getItem(servicePlayingIndex),
                                    audioService.getCurrentItem()))) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            servicePlayingIndex = newPlaylist.indexOf(playingItem);
                            if (servicePlayingIndex == -1) {
                                // Try to match using url only
                                servicePlayingIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            servicePlayingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlayingIndex)) {
                        newPlaylist.setCurrentIndex(servicePlayingIndex);
                    }
                }
                // The new list takes over the service's player state in both cases, so the rows
                // show the same play or pause marks as before.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The service gets the new list even when it held none; startPosition goes back to 0
            // so the next play starts at the beginning of the track.
            audioService.startPosition = 0;
        }
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A swatchColor of -1 leaves the controls background as it was; textColor is passed on, and
     * applyToolbarColors treats -1 there as a request to use the theme colour.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }
    
    /**
     * Builds the screen and decides where the playlist comes from. When the playlist manager is
     * idle, expandable playlists are loaded from the JSON file and simple ones are built from
     * resources and shown at once. When the manager is still busy, the screen waits for its
     * broadcast. Services are not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio620547_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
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
        
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The recycler must exist in audio_main; it is used without a null check here and by many
        // later calls.
        trackRecycler = (RecyclerView) findViewById(R.id.recycler);
        trackRecycler.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackRecycler.setLayoutManager(trackLayoutManager);

        if (fallbackTitleRes == -1) {
            fallbackTitleRes = AppNameHelper.getAppNameResId(this);
        }

        boolean showFullList = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending at save time means the info dialog will be reopened,
            // so the playlist file is then loaded without the one-day age limit.
            showFullList = (pendingInfoItem != null) ? true : false;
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
            refreshInProgress =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay request. refreshTrackList or onServiceConnected plays the
            // requested track once the list and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, expandable playlists are loaded from the saved file (the
        // manager answers with a broadcast), while other playlists are built here from the four
        // resource arrays. Restoring a dialog or a pending fetch passes a max age of 0; otherwise
        // 86400000 ms, which is one day.
        if (!Audio620547_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio620547_track_types,
                            R.array.Audio620547_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylistFile((!showingTrackInfo && !showFullList)
                        ? 86400000L
                        : 0);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio620547/playlist_1";
                Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
                        R.array.Audio620547_track_files,
                        R.array.Audio620547_track_titles,
                        R.array.Audio620547_track_descriptions,
                        R.array.Audio620547_track_types);
                loadedBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                loadedBuilder.shuffleMode = getShuffleMode();
                loadedBuilder.repeatMode = getRepeatMode();
                loadedBuilder.ownerClassName = getClass().getName();
                playlist = loadedBuilder.build();
                refreshTrackList();
            }
        } else {
            // The manager is still working for an earlier instance. Expandability is computed here
            // only on a fresh start, since after recreation it came back from the saved state. The
            // spinner shows only while the manager is expanding, and the playlist itself arrives
            // later through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio620547_track_types,
                                R.array.Audio620547_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio620547_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors for the theme colours until onToolbarSwatchReady supplies
        // real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected boolean isParentReachable() {
        return sharedDialogHelper.isReachable(this, "material");
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Checks the radio item that matches the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks the "on" item, and unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = R.id.shuffle_mode_off;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleModeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem menuItem = repeatModeMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The share item is forced into the toolbar, or removed when shareActionShown is false. The
     * refresh item is kept only for expandable playlists, and its reference is stored so
     * showRefreshAction can attach the spinner later; a spinner that was asked for before the menu
     * existed is attached now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionShown) {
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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
    
        return (super.onCreateOptionsMenu(inflater, menu, true));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into its layout again when the base class reports a delayed ad
        // load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch so its listener does not run after the activity is gone. Unbinding
     * already happened in onStop; here only the service reference is dropped.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    /**
     * Returns true for handled items; false passes the item to the base class. The shuffle items
     * return false even after changing the mode, so the base class also sees them. The repeat
     * items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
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
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new
                            Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share:
            { // Local block
                String itemText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track)))) {
                        itemText = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if ((item1 != null) && (item1.hasShareableUri())) {
                        if (itemText.length() > 0) {
                            itemText = itemText + " ";
                        }
                        itemText = itemText + item1.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    itemText = buildShareText(playlist.getCurrentItem());
                }
                if (itemText.length() == 0) {
                    itemText = getString(R.string.listening_to,
                            AppNameHelper.getAppName(this, fallbackTitleRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                startActivity(intent);
                handled = true;
            }
                break;
        }

        return (handled || super.onOptionsItemSelected(item));
    }

    /**
     * The info dialog's scroll offset is read from the live view only while it is showing;
     * otherwise the last stored offset is not written. Key names must match the reads in onCreate,
     * including "LastBad7Html".
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View sv = (View) trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, so onCreate or a later refreshTrackList can
        // scroll back to the same row.
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being kept across a configuration change; onPause resets the
        // flag.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes everything onStart set up. An expandable playlist is saved first unless the manager
     * is already saving or expanding. The sync task is cancelled, the audio service is unbound
     * even if only the bind request was made, the cache service is unbound, and all four receivers
     * are unregistered. The seek bar and title view are dropped so they are found again, and the
     * spinner is cleared.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio620547_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Binds the audio service once, unless a bind is bound or pending, with a START intent and
     * PLAYER_TYPE 0. It binds the cache service and registers any receiver that onStop removed.
     * The closing updateSeekAndControls usually runs before the service connects and shows the
     * stopped state; onServiceConnected refreshes the controls again.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.lorrerel.med_ghayti.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running, so controls can attach
            // even when nothing is playing.
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
            stateFilter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
            stateFilter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        stateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        updateSeekAndControls();
    }

    /**
     * Only expandable playlists react when the screen comes back from the background. An EXPANDED
     * status rebuilds the list through expandPlaylist; a SAVED status reloads the file with a
     * one-day max age; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio620547_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylistFile(86400000L);
                }
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Dispatches the control bar buttons. Play hands this playlist to the service and starts at
     * its current index (0 when there is no playlist). Previous and next go to the service only
     * while it holds this playlist; otherwise they just move this playlist's current index and
     * redraw the rows, without playing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;

                        Intent startIntent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // PLAYER_TYPE 0 is the same value the bind intent in onStart sends.
                        startIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        startIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                        startService(startIntent);
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new
                    // state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, each step with
                    // its own toast.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }
    
    /**
     * Tapping a row plays that track. A negative index is ignored before playTrackAt changes the
     * playlist.
     */
    @Override
    public void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each added item encodes the action (1 ringtone, 2 notification, 3 alarm, 4
     * share, 6 track info) and the item id carries the track index, which onContextItemSelected
     * decodes. Track info is offered only when the item exists, and ringtone only on devices with
     * a phone radio.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if ((ringtoneMenuEnabled) &&
                        (hasPhoneService())) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The item id is the track index and the group id picks the action. Groups 1 to 3 first check
     * write-settings access, then the storage permission, before setting the sound. Groups 11 to
     * 19 handle playback and cache actions for one track. Unknown groups and id -1 go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(1, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(2, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, trackIndex);
                        } else {
                            requestWriteSettingsAndSet(3, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareMenuEnabled)
                    { //Local block
                        // Sharing uses buildShareText for the chosen track and names the app when
                        // that text is empty; a missing playlist or item shows an error toast
                        // instead.
                        Intent shareIntent = null;
                        String itemText = "";
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                itemText = buildShareText(audioItem);
                                if (itemText.length() == 0) {
                                    itemText = getString(R.string.listening_to,
                                            AppNameHelper.getAppName(this,
                                                    fallbackTitleRes));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            // Get current title and description
                            pendingInfoItem = item1;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                case 11:
                {
                    if (playlist != null) {
                        final AudioItem audioItem1 = playlist.getItem(trackIndex);
                        if ((audioItem1 != null) && (audioItem1.isRemote()) && (!audioItem1.type.isLiveStream())) {
                            // Each PendingIntent gets a fresh request code from IdGenerator.
                            // PendingIntents whose intents differ only in extras are matched as
                            // the same one, so distinct codes keep each track's extras separate.
                            int autoplayRequestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String newUrl = audioItem1.uri;
                            String newTitle = audioItem1.title;
                            PendingIntent notifyIntent = null;
                            Intent autoIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            autoIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", trackIndex);
                            autoIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                autoIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio620547_PlaylistManager.getActionPrefix());
                            if ((newTitle != null) && (!newTitle.isEmpty())) {
                                autoIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", newTitle);
                            }
                            Intent loadIntent =
                                    Audio620547_PlaylistManager.createLoadIntent(this,
                                            "Audio620547_playlist.json");
                            PendingIntent playlistIntent =
                                    PendingIntent.getService(
                                            this,
                                            IdGenerator.next(),
                                            loadIntent,
                                            0);
                            autoIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT", playlistIntent);
                            notifyIntent =
                                    PendingIntent.getService(
                                    this,
                                    autoplayRequestCode,
                                    autoIntent,
                                    0);
                            if (notifyIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(newUrl,
                                            false,
                                            true,
                                            notifyIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI",
                                            newUrl);
                                    downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT",
                                            notifyIntent);
                                    startService(downloadIntent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case 12:
                {
                    // Starts a plain download of a remote, non-live track, without autoplay,
                    // through the bound cache service or a DOWNLOAD intent when it is not bound.
                    if (playlist != null) {
                        final AudioItem audioItem1 = playlist.getItem(trackIndex);
                        if ((audioItem1 != null) && (audioItem1.isRemote()) && (!audioItem1.type.isLiveStream())) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI",
                                        audioItem1.uri);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(audioItem1.uri);
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case 13:
                {
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (audioCacheService != null)) {
                        final AudioItem audioItem1 = playlist.getItem(trackIndex);
                        if (audioItem1 != null) {
                            audioCacheService.cancelDownload(audioItem1.uri);
                        }
                    }
                    handled = true;
                }
                break;
                case 14:
                case 15:
                    playTrackAt(trackIndex);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 16:
                {
                    // Pause (group 16) and stop (group 17) act only when the chosen row is the
                    // current track of the playlist the service holds; startPosition and
                    // auto-resume are reset before the intent is sent.
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new
                                    Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    handled = true;
                }
                break;
                case 17:
                {
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new
                                    Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    handled = true;
                }
                break;
                case 18:
                {
                    // Rewinds the current track to 0 when the service plays this track, and resets
                    // the cached size of the track's uri to 0 in either case while the cache
                    // service is bound. The rows are redrawn only when something changed.
                    boolean itemWasStopped = false;
                    if ((audioService != null) && (playlist != null)) {
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }
                            itemWasStopped = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                itemWasStopped = true;
                            }
                        }
                        if (itemWasStopped) {
                            RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                }
                break;
                case 19:
                    if (playlist != null) {
                        final AudioItem audioItem1 = playlist.getItem(trackIndex);
                        if (audioItem1 != null) {
                            if (audioCacheService == null) {
                                // Deletes the cached file through the bound cache service, or
                                // sends a DELETE intent when it is not bound.
                                Intent deleteIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem1.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem1.uri);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled ? true : super.onContextItemSelected(item);
    }

    /**
     * Creates the two managed dialogs: 2 is the track info dialog, 3 the indeterminate "getting
     * track info" progress. A managed dialog is created once and reused, so per-show work happens
     * in onPrepareDialog. Both ways out of dialog 2 clear showingTrackInfo so it is not reopened
     * after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and removes dialog 3, so
                // the next request builds it again. With no task running the cancel changes
                // nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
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
     * For dialog 2, fills each row from the trackInfo fields, hiding heading, divider and text
     * together when a field is empty. For dialog 3, starts the fetch that matches the track type:
     * live stream, bundled asset or remote file. The listener of each task calls showTrackInfo,
     * which replaces the progress dialog with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if ((id == 2) && (showingTrackInfo) && (trackInfoView != null)) {
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                // An empty title shows the track_has_no_title text instead of a blank row.
                tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View vh = trackInfoView.findViewById(R.id.artist_heading);
            View vl = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) &&
                    (trackInfoArtist.length() > 0)) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vh = trackInfoView.findViewById(R.id.album_heading);
            vl = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) &&
                    (trackInfoAlbum.length() > 0)) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vh = trackInfoView.findViewById(R.id.year_heading);
            vl = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) &&
                    (trackInfoYear.length() > 0)) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vh = trackInfoView.findViewById(R.id.shoutcast_heading);
            vl = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) &&
                    (trackInfoShoutcast.length() > 0)) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
            vh = trackInfoView.findViewById(R.id.description_heading);
            vl = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) &&
                    (trackInfoDescription.length() > 0)) {
                if (vh != null) vh.setVisibility(View.VISIBLE);
                if (vl != null) vl.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoDescription);
                    tv.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null) {
                        // Scrolling is posted so it runs after the new text has been laid out;
                        // scrolling earlier could be cut short by the old content height.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (vh != null) vh.setVisibility(View.GONE);
                if (vl != null) vl.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams are queried only when their uri is not the last one that gave
                // nothing; a repeat goes straight to showTrackInfo with empty data.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        infoTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            showTrackInfo(item, info);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(listener);
                        infoTask = assetInfoTask;
                        try {
                            String url = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            // Bundled files live under the playlist folder when one is set. For
                            // example, folder "sounds" and uri "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String assetFilename = (audioFolder != null) && (!"".equals(audioFolder))
                                    ? audioFolder + "/" + url : url;
                            AssetFileDescriptor fd = getAssets().openFd(assetFilename);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
                        infoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // Recreated with no item to fetch, the progress dialog would stay up with nothing
                // to end it, so its removal is posted to the handler.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Request code 50 is the return from the system write-settings screen. The result code is not
     * used; canWriteSettings decides whether to continue with the storage permission step for the
     * stored type and track, or to drop the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                        requestStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestStoragePermissionAndSet. An empty
     * grantResults array counts as denied. The pending fields are cleared after every result,
     * whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Registered in onStart for the cache STATUS_CHANGE broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isPodcastActivity();
        }
    }

    /**
     * Updates the controls from playback broadcasts. Every broadcast is ignored while the service
     * holds another screen's list, so these paths may assume the service is bound and on this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
                intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant exactly; valueOf throws for
                // any other text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        isMusicActivity();
                        updateSeekAndControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    // On stop the bar and time reset to zero and the title is blanked, unless it
                    // already shows no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button early, so a second tap cannot start the
                    // same track twice while it loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so the play marks follow the service.
                RecyclerView.Adapter adapter = trackRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the bar only once the seek bar has been found; before that
                // only the time label would be stale, and updateSeekAndControls fixes both later.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeString = timeFormat(position);
                    setCurrentTimeText(timeString);
                } else {
                    isVideoActivity();
                }
            } else if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isAudioServiceAlive();
                String nowPlayingText = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
                // An empty text means no_track. A real title that arrives while the service is
                // stopped and a title other than no_track is shown is blanked, which matches the
                // Stopped branch above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
                String errMessage = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
                if (errMessage != null) {
                    setTrackTitle(errMessage);
                }
            }
        }
    }
    
    /**
     * Wires the service in once the bind completes. If the service already holds a matching list,
     * this screen adopts that instance so both share one object. If the service holds an empty or
     * no list, it is given this one. Either way any pending autoplay runs here, since
     * refreshTrackList could not act without a service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
        
        @Override
        public void onServiceConnected(ComponentName name,
                IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            
            updateSeekAndControls();
            isVideoActivity();
            
            // A paused track found on connect starts the blink at once rather than waiting for the
            // next state broadcast.
            if ((audioService != null) && (isPlayingThisPlaylist())) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A service list with zero items is treated like no list and replaced by this
                // screen's.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    boolean samePlaylist = playlist.matches(serviceList);
                    if (samePlaylist) {
                        playlist = serviceList;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        isPodcastActivity();
                        PlaylistAdapter adapter = (PlaylistAdapter) trackRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                isPodcastActivity();
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
    };
    
    /**
     * Once connected, the cache service switches to the shared audio_cache.dat file, preloads this
     * screen's own cache file, and a sync task starts. The PLAYLIST_LOADED handler runs another
     * sync when the playlist arrives after this connection.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            actionHolder = null;
            isPodcastActivity();
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio620547_cache.dat");
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Audio620547.this;
            cacheSyncTask.execute();
            isPodcastActivity();
        }
    };
    
    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the new list,
     * taking the saved repeat and shuffle modes, remapping the service's position onto it and
     * redrawing. LOADED also saves the list and restarts the cache sync. NOT_LOADED falls back to
     * expanding from resources, and an ERROR_EXPANDING status only stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                boolean playlistSame = false;

                // playlistSame is decided against the old list, before playlist is replaced below.
                // A service holding no list counts as the same. It can only be true when
                // audioService is not null, which the later setPlaylist call relies on.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistSame =
                            (servicePlaylist == null) ?
                            true :
                            servicePlaylist.matches(playlist);
                }

                // Modes are read before the new list replaces the field, so the saved preferences,
                // not the new list's own values, decide them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio620547_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    // The cache service may have connected before the list came, so the sync runs here too.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }

                        cacheSyncTask = new PlaylistCacheSyncTask();
                        cacheSyncTask.activity = Audio620547.this;
                        cacheSyncTask.execute();
                    }
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isMusicActivity();
                    updateSeekAndControls();
                    isVideoActivity();
                    if ((audioService != null) && (isPlayingThisPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                    isPodcastActivity();
                }
            } else if ("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistSame = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    playlistSame =
                            (servicePlaylist == null) ?
                                    true :
                                    servicePlaylist.matches(playlist);
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio620547_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPodcastActivity();
                }
                // The spinner stops after any EXPANDED broadcast, even one with no playlist to
                // install.
                hideRefreshAction();
            } else if ("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No action needed
            } else if ("com.lorrerel.med_ghayti.Audio620547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString =
                        intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant; valueOf throws for any
                    // other text.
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
    
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService;
     * neither branch changes anything on screen.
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

}
