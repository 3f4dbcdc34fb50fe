/*
 * Runs the audio player screen: a RecyclerView of tracks plus play, pause, previous, next, shuffle
 * and repeat controls and a seek bar, all driving a bound AudioService. onStart binds the player
 * and cache services and registers local broadcast receivers, and onStop saves an expandable
 * playlist, cancels the cache sync and undoes the bindings and registrations. The playlist is
 * built straight from resource arrays or, when expandable, comes from the playlist manager
 * service, whose PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace the field, hand the list
 * to the player and redraw the rows. Shuffle and repeat choices live in shared preferences and are
 * copied onto both the local and the service playlist, while CacheSyncTask brings each item's
 * cache state in line with the files and the player in the background. Track context actions set
 * sounds after permission checks, share a track, manage downloads, or fetch track info through a
 * progress dialog that leads to an info dialog.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * Implements the adapter's row click and context-menu callbacks itself; refreshList passes this
 * activity to PlaylistAdapter for both roles and as the context.
 */
public class Audio620556 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackContextListener {
    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance; isParentReachable asks it about this activity with the
     * key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background color from onToolbarSwatchReady, stored only when that call reports a swatch
     * other than -1 and applied to the music_controls layout there.
     */
    private int toolbarSwatch;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved as
     * "StatusText", and comparisons against R.string.no_track decide whether a newer now-playing
     * text may replace the title.
     */
    private String statusText;
    /**
     * Player service reference taken from the binder; null before the first connection and after
     * onDestroy, so each use checks it. onServiceDisconnected clears only serviceBound and leaves
     * this field set.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service reference. While it is null the download and delete actions fall back to
     * sending intents to AudioCacheService, and CacheSyncTask returns without changes.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass over the cache entries; started when the cache service connects and again
     * after a playlist is loaded, and cancelled in onStop.
     */
    private Audio620556.CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's ScrollView. showTrackInfo resets it to 0 for new info,
     * onSaveInstanceState captures the live value, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * Texts of the info dialog, set by fillTrackInfo and carried across recreation through the
     * saved bundle; a null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog(3)
     * to start the task, and cleared by showTrackInfo, by the progress dialog's cancel, by a
     * failed asset open and in onDestroy; while non-null it is saved as "GettingTrackInfo".
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved under the key "LastBad7Html". volatile makes a write made on one thread visible to
     * later reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Set when Playlist.isExpandable reports that the track arrays need the playlist manager. It
     * chooses the load path in onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, held only while needRefresh keeps it in the menu; its action view is
     * swapped for a progress layout while the list expands.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made while no refresh item existed, so onCreateOptionsMenu can
     * start it later; saved in the bundle as "StartProgressWhenActionReady".
     */
    private boolean progressOnReady;
    /**
     * Keeps the refresh item in the options menu; set together with playlistExpandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be up. Its OK button and cancel clear it, and a
     * restored true value makes onCreate load the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. onServiceConnected may swap in the service's own instance, and
     * the playlist manager broadcasts swap in the loaded or expanded list.
     */
    private Playlist playlist;
    private ActionHolder actionHolder;
    /**
     * Views looked up with findViewById on first use and cached. onStop drops seekBar and
     * titleView, and updateControls looks the seek bar up again on each call.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app name used in fallback share text; -1 until onCreate asks
     * AppNameHelper.
     */
    int appNameRes = -1;
    /**
     * Kind of sound change waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the
     * track index it applies to; both are -1 when nothing waits. They outlive the system
     * permission dialog and settings screen so the request can resume afterwards.
     */
    private int pendingRequest = -1;
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object is kept; showToast creates it once and afterwards only changes its text
     * before showing it.
     */
    private Toast toast = null;
    /**
     * Tints used before applyToolbarTheme runs: primary for play controls and time texts,
     * secondary for the inactive shuffle and repeat indicators.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is issued and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true,
     * because unbindService throws for a connection that was never bound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the track context menu entries; the ringtone entry also needs a phone radio
     * (see isCellular). shareInMenu decides whether the share action stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blink shown while paused: the next tick shows the time text when true and hides
     * it when false.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is built on the main thread, so work posted to it may touch views
     * and dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none;
     * onServiceConnected or refreshList plays it once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService; its onServiceConnected does the first full sync between this
     * screen and the player.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Controls are drawn first with whatever playlist this activity holds now; a paused
            // session of this same list starts the blinking time at once.
            updateControls();
            isProgressLogEnabled();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            // When the service already holds a non-empty playlist that matches this one, the
            // activity adopts the service's instance. Index and player-state changes made by the
            // service then show up in the list. If the service has no playlist or an empty one, it
            // is given this activity's playlist instead. A different non-empty playlist in the
            // service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Playback of the adopted list starts from position 0, and setAutoResume
                        // receives the fixed false returned by isCacheLogEnabled.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(isCacheLogEnabled());
                        isCacheLogEnabled();
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(isCacheLogEnabled());
                }
                isCacheLogEnabled();
                // An index from the launching intent wins over autoPlayFirst; both are cleared so
                // this autoplay happens on this connection only.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Icons follow the saved preferences first, so they match the user's choice even when
            // the service keeps a different playlist.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference and
            // serviceBinding keeps its value.
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it points the service at its files and starts
     * the first CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Both file calls run before the sync task starts, so the task reads the cache as
            // these calls leave it.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.preload("Audio620556_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio620556.this;
            cacheSyncTask.execute();
            isCacheLogEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            actionHolder = null;
            isCacheLogEnabled();
        }
    };
    /**
     * Ticks while this playlist is paused: each tick flips the current-time text between VISIBLE
     * (0) and INVISIBLE (4); stopBlinker makes it visible again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? 0 : 4);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and time text once a second. It reposts itself only while isPlaying() is
     * true, so after a pause or stop the next tick ends the loop; updateControls posts it again
     * when playback resumes.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position to report, and the time text falls back
                    // to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio620556.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isProgressLogEnabled();
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Intro", artist "Band", album "Live"
     * gives "Intro (Band, Live)", and album alone gives "Intro (Live)". If the item has a URL, a
     * space and the URI follow. Without a title, the URI alone is used. A non-empty result is
     * wrapped in R.string.listening_to; with neither title nor URI, "" is returned.
     */
    private String describeItem(AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Year goes last, after a comma, or alone: artist "Band", album "Live" and year
                // "1999" give "Intro (Band, Live, 1999)", and year "1999" alone gives "Intro
                // (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    } else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                // The title is non-empty in this branch, so a shareable URI u always follows a
                // space: "Intro (Band)" becomes "Intro (Band) u". Without a shareable URI the
                // title is used alone.
                s = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return s.length() == 0 ? "" : getString(R.string.listening_to, s);
    }

    /**
     * Runs a sound change once WRITE_EXTERNAL_STORAGE is granted. The request kind and track are
     * stored first, because a missing permission sends the flow through a rationale dialog or the
     * system prompt, and onRequestPermissionsResult picks it up from there. With the permission
     * already held it calls setSound at once and clears the pending pair.
     */
    private void setSoundWithPermission(int request, int track) {
        this.pendingRequest = request;
        this.pendingTrack = track;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result starts the permission flow and
        // returns with pendingRequest and pendingTrack still set.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system asks for a rationale, the user sees the explanation first, and only
            // OK goes on to the real request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE and -2 BUTTON_NEGATIVE.
                            // pendingRequest serves as request code so onRequestPermissionsResult
                            // can tell the three sound kinds apart; negative or any other button
                            // forgets the request.
                            case -1:
                                ActivityCompat.requestPermissions(Audio620556.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequest);
                                return;
                            case -2:
                            default:
                                pendingRequest = -1;
                                pendingTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequest = -1;
                        pendingTrack = -1;
                    }
                });
                return;
            }
            // The request code equals the sound kind 1 to 3, matching the cases in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Maps the request kind to a sound type, 1 to 1, 2 to 2 and 3 to 4, the codes
        // soundTypeLabel names ringtone, notification sound and alarm sound; an unknown kind does
        // nothing but still clears the pending pair.
        switch (request) {
            case 1:
                setSound(track, 1);
                break;
            case 2:
                setSound(track, 2);
                break;
            case 3:
                setSound(track, 4);
                break;
            default:
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Asks the playlist manager service to load this screen's saved JSON playlist, passing maxAge
     * through as MAX_AGE_MILLISECS. The answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and NOT_LOADED makes it expand the
     * list from resources. onCreate passes one day (86400000 = 24 × 60 × 60 × 1000 ms) or 0,
     * onRestart one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.LOAD", null, this, Audio620556_PlaylistManager.class);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620556_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds the info dialog texts for an item from a fetched TrackInfo. With real stream info,
     * the song title goes under the item title after a blank line, and a five-line block lists
     * online status, current and unique listeners, peak, maximum and bitrate, each line ended by
     * the system line separator except the last.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcastText;
        // Only the shared TrackInfo.empty() instance counts as "no info", because the test
        // compares references.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String property = System.getProperty("line.separator");
            // Example with "\n" as separator: item "Radio" and song "Song A" give "Radio\n\nSong
            // A"; an empty song title leaves just "Radio".
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + property + property + trackInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(property)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(property)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(property)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always set empty, so onPrepareDialog hides those sections;
        // the description comes from the playlist item itself.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Ends a fetch started by onPrepareDialog(3) and swaps the progress dialog for the info
     * dialog. The task and pending item are cleared first, so a recreation after this point
     * neither saves a pending item nor starts the fetch again.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Posting runs the dialog work on the main thread whatever thread calls this. Dialog 3
            // is removed first, and the fields are filled before showDialog(2), because showing it
            // runs onPrepareDialog, which reads them.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: SEQUENTIAL shows the shuffle icon in the secondary color and
     * SHUFFLE keeps the current drawable in the primary color, so the active mode stands out.
     */
    private void applyShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, redraws the indicator,
     * saves the choice, and shows the message if one is given. Turning shuffle on reshuffles the
     * local list right away.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service's list is reshuffled only when there is no local list or its order
            // differs from the one just produced, so one shuffle covers both when they already
            // agree.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !playlist.hasSameOrder(this.playlist))) {
                playlist.shuffle();
            }
        }
        applyShuffleIcon(shuffleMode);
        // Saved as the enum name under "PLAYLIST_MODE"; savedShuffle reads it back with valueOf,
        // and that saved value wins over the playlist fields in getEffectiveShuffle.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Options menu paths pass null and show no toast; the indicator button passes the on or
        // off message.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Tints the repeat indicator: OFF shows the plain icon in the secondary color, ONE_TRACK the
     * repeat-one icon in the primary color, ALL_TRACKS the plain icon in the primary color.
     */
    private void applyRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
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
     * Sets the repeat mode on the service and the local list, redraws the indicator and saves the
     * enum name under "REPEAT_MODE", read back by savedRepeat. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }
        applyRepeatIcon(repeat);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument (-1 OK,
     * -2 cancel); back or a touch outside fires the cancel listener instead.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Exactly one of play and pause stays visible (0 VISIBLE, 8 GONE). Pause shows only when
     * playing is true and the service plays this list, so playback of another list still offers
     * play here.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    // Fixed flags checked at these call sites; the results are not used.
    private static boolean isPlaylistLogEnabled() {
        return true;
    }

    /**
     * True only with a bound cache service and a non-empty name whose path from getCachedPath
     * exists on disk; CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachedPath(fileName)).exists();
    }

    /**
     * False for a null URI or one equal to lastBadHtml: with lastBadHtml "u1", "u1" gives false
     * and "u2" true; with lastBadHtml null, any non-null URI gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Asks the user to allow this app to write system settings, which setting a sound needs from
     * API 23. OK opens the MANAGE_WRITE_SETTINGS screen, and onActivityResult with code 50 resumes
     * through setSoundWithPermission with the stored pair; cancel, the negative button or back
     * forgets the request.
     */
    private void requestWriteSettings(int request, int track) {
        this.pendingRequest = request;
        this.pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The screen opens for this app's package, and its result returns as
                        // request code 50.
                        intent.setData(Uri.parse("package:" + "com.lorrerel.med_ghayti"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case -2:
                    default:
                        pendingRequest = -1;
                        pendingTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        });
    }

    /**
     * Installs newPlaylist in the service, carrying over the player state and, where it can be
     * found, the track the service is on. With no playlist in the service, newPlaylist is handed
     * over as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.sync();
                // The index carry-over runs only when the service holds a different instance than
                // this.playlist. If that instance describes another playlist (no match), the
                // method returns and the service keeps playing its own list.
                if (!current.isSameInstance((Object) this.playlist)) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service plays URI u at index 3 of its list. If index 3 still
                    // holds that item, 3 is kept; otherwise u is searched in newPlaylist by item,
                    // then by URI, and found at index 5, making 5 the current index. An index that
                    // is -1 or out of range leaves newPlaylist's own index unchanged.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied when the service held this same list or one matching
                // newPlaylist.
                newPlaylist.playerState = audioService.getState();
            }
            // Every path reaching here installs newPlaylist and resets the start position to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * The toast is created once with empty text and LENGTH_SHORT (0); later calls only change its
     * text. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    private static boolean isProgressLogEnabled() {
        return false;
    }

    /**
     * Tints the player controls. color -1 means "take it from the theme": the primary text color
     * of the toolbar_theme attribute becomes primaryColor, and with no such theme the previous
     * primaryColor stays. Play, pause, previous, next and time and title texts get the primary
     * color, and shuffle and repeat the secondary.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, theme));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }
        // Secondary starts equal to primary and is then derived from it when the toolbar theme
        // resolves.
        this.secondaryColor = this.primaryColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), this.primaryColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        ImageView imageView3 = (ImageView) findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView4 = (ImageView) findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView5 = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imageView6 = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView3 = (TextView) findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.primaryColor);
        }
    }

    /**
     * Starts SetRingtoneService for one track after a chain of checks: external storage mounted, a
     * playlist, a valid index with an item, not a live stream, and for a ringtone a phone radio.
     * Each failed check shows its own long toast (1 is LENGTH_LONG) and stops; the live-stream and
     * storage messages name the sound kind through soundTypeLabel.
     */
    private void setSound(int index, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeLabel(type)), 1).show();
                        return;
                    }
                    // Only type 1, the ringtone, needs a phone radio; notification and alarm
                    // sounds pass on devices without one.
                    if (!isCellular() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The service gets the item, the playlist folder and the type; its
                    // RINGTONE_SET and ERROR broadcasts are the actions SetRingtoneReceiver is
                    // registered for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(type)), 1).show();
    }

    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingLogEnabled() {
        return true;
    }

    /**
     * Starts a track of this list in the player. The local current index moves first, so the row
     * highlight follows even when nothing plays.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // Playback needs an adapter item at the index and a service reference; without them only
        // the local current index has changed.
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            // The play action goes through startService with TRACK_INDEX, after the service was
            // given this list with start position 0 and auto-resume off.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateControls rewrite the title with the
            // service's now-playing text.
            this.titleView = null;
            // If the binding was dropped, bind again with the same intent (1 is BIND_AUTO_CREATE);
            // onServiceConnected then refreshes the controls instead of the call below.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.playerConnection, 1);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static boolean isCacheLogEnabled() {
        return false;
    }

    /**
     * Gives "audio_event".
     */
    private static String playbackEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps sound type 4 to the alarm label, 1 to ringtone and 2 to notification sound; any other
     * value throws IllegalArgumentException, so callers pass only these three.
     */
    private String soundTypeLabel(int type) {
        int label;
        switch (type) {
            case 4:
                label = R.string.alarm_sound;
                break;
            case 1:
                label = R.string.ringtone;
                break;
            case 2:
                label = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(label);
    }

    /**
     * statusText is stored before the view lookup, so it is saved and compared even while the
     * layout lacks a title view.
     */
    private void setTitleText(String s) {
        this.statusText = s;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(s);
        }
    }

    /**
     * Asks the playlist manager to build the playlist from the four track resource arrays and save
     * it to the JSON file afterwards. A playlist carrying the id, saved modes and owner class is
     * registered with setCurrentPlaylist before the EXPAND intent is sent. PLAYLIST_EXPANDED, or
     * ERROR with ERROR_EXPANDING, stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio620556_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio620556/playlist_10";
        builder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffle();
        builder.repeatMode = getEffectiveRepeat();
        builder.ownerClassName = getClass().getName();
        Audio620556_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620556_track_files);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620556_track_titles);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio620556_track_descriptions);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620556_track_types);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620556_playlist.json");
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * Shows the current playlist: the adapter is created on the first call and given the new list
     * afterwards. Needs recyclerView; before it exists nothing happens. After that it runs a
     * pending autoplay once the service is known.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio620556));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // The saved first-visible index is applied each time the data is set, so a reload keeps
        // the user's place.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean same = this.playlist.matches(this.audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different list;
                // a paused session of this same list stays paused.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(this.autoPlayTrack);
                }
                // The index is consumed even when nothing was started.
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirst) {
                    return;
                }
                boolean same = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. This file holds the shuffle and repeat modes, while the list
     * position goes to getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", 0);
    }

    /**
     * Saved preference first, then the local list, then the service, then OFF. savedRepeat already
     * returns OFF when the key was never written, so the later fallbacks are reached only when
     * getPrefs gives null.
     */
    private Playlist.RepeatMode getEffectiveRepeat() {
        Playlist.RepeatMode repeatMode = savedRepeat();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getEffectiveRepeat: saved preference, local list, service, then SEQUENTIAL;
     * the saved value defaults to SEQUENTIAL when never written.
     */
    private Playlist.ShuffleMode getEffectiveShuffle() {
        Playlist.ShuffleMode shuffleMode = savedShuffle();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode savedRepeat() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException for text that is not a constant name;
        // setRepeatMode writes name(), so saved values read back.
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode savedShuffle() {
        SharedPreferences prefs = getPrefs();
        // Reads back the name that setShuffleMode saved; valueOf has the same rule as in
        // savedRepeat.
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads the index saved by saveListPosition from this activity's own preferences; 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex", plus the playlist's player state name and
     * current index when a list exists; onPause and the refresh action call it.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 (RecyclerView.NO_POSITION) means no row is fully visible, and 0 is saved instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playerState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when the service is known, this screen has a list, and that list matches the
     * service's; most control updates and all player broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the method answers true without
     * asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device counts as a phone unless getPhoneType returns 0 (TelephonyManager.PHONE_TYPE_NONE);
     * with no TelephonyManager at all it also answers true.
     */
    private boolean isCellular() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Compared with Environment.MEDIA_MOUNTED, so a read-only mount does not count.
     */
    private static boolean isStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner in the menu item's place; with no item yet, the request is
     * remembered in progressOnReady for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean progressOnReady;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            progressOnReady = false;
        } else {
            progressOnReady = true;
        }
        this.progressOnReady = progressOnReady;
    }

    /**
     * Restores the refresh icon and drops any waiting request, so a later onCreateOptionsMenu does
     * not start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.progressOnReady = false;
    }

    /**
     * Redraws seek bar, times, title and play buttons from the service. While the service plays
     * this list the bar is live and tracks position and duration; otherwise the player shows an
     * idle, disabled state with the no_track title.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when the view was dropped or the status still
                    // shows no_track, so a title already set, such as an error message, usually
                    // stays.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                        setTitleText(this.audioService.getNowPlayingText());
                    }
                    int position = this.audioService.getCurrentPosition();
                    String currentText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentText = "0:00";
                    }
                    setCurrentTime(currentText);
                    int duration = this.audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Restarts the once-a-second tick that progressRunnable ends by itself on
                    // pause.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is set on each refresh; it reacts only to user drags (fromUser)
                // and seeks the service only while it plays this list, though the time text
                // follows the drag in both cases.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(this.audioService.isPlaying());
                return;
            }
            // Service missing or busy with another list: disable and zero the bar, show play,
            // reset both times, and stop the blink.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinker();
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current list with the manager, then sends SAVE with the JSON file name; the
     * manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.action.SAVE", null, this, Audio620556_PlaylistManager.class);
        intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620556_playlist.json");
        Audio620556_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void updateModeIcons() {
        applyShuffleIcon(getEffectiveShuffle());
        applyRepeatIcon(getEffectiveRepeat());
    }

    /**
     * Stops the blink only when the time view is known, and makes it visible again so a stopped
     * blink never leaves the time hidden.
     */
    private void stopBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Row tap: a negative index is ignored, otherwise the track is played through playTrack.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        playbackEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for one row. The group id names the action and the item id holds the
     * track index: 6 info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share.
     * onContextItemSelected decodes both. Invalid indexes get an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio, the same check
            // setSound makes.
            if (this.ringtoneEnabled && isCellular()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio620556_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed and a request waits, it resumes with the storage permission check; otherwise the
     * request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingTrack != -1) {
                    setSoundWithPermission(this.pendingRequest, this.pendingTrack);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player bar buttons by view id. Play hands this list to the service and starts
     * the current track; pause and stop send actions to the service; previous and next act on the
     * service or, when it plays another list, only on this list's index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Playback resumes at this list's current index, 0 when there is no list; player
                // type 0 is the value onStart binds with.
                intent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                startService(intent);
                playbackEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays another list, previous and next only move this list's current
            // index and redraw the rows, without starting playback.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so a press always turns it off.
            if (getEffectiveShuffle() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // A press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving each step and
            // announcing it.
            switch (getEffectiveRepeat()) {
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
     * Runs a track context menu action; the group id picks the action and the item id is the track
     * index. Handled groups return true, others go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // -1 carries no track index, so the item is left to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Info: the item is parked in pendingItem and dialog 3 is shown; onPrepareDialog(3)
            // starts the fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Each sound kind checks the write-settings permission first. With it,
            // setSoundWithPermission goes on to the storage permission; without it,
            // requestWriteSettings offers the system settings screen.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            // With no title or URI to describe, the share text falls back to
                            // "listening to" with the app name.
                            String description = describeItem(audioItem);
                            String text = description.length() == 0
                                    ? getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameRes)) : description;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download then play, only for remote items that are not live streams. A play intent
            // for AudioService is built with the track index, player type, playlist id, manager
            // prefix and title, wrapped in a PendingIntent, and passed to the cache service as the
            // intent for autoplay.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching one made for
                        // another track, since PendingIntent matching ignores extras.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX", Audio620556_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio620556_PlaylistManager.buildLoadIntent(this, "Audio620556_playlist.json");
                        // The play intent also carries a PendingIntent that loads this screen's
                        // saved playlist file through the manager.
                        playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent shows an error toast. Otherwise the bound cache
                        // service queues the download, or, when it is not bound, a DOWNLOAD intent
                        // with AUTOPLAY true goes to AudioCacheService.
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.queueDownload(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            playbackEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            // Download only, for remote items that are not live streams: a DOWNLOAD intent with
            // AUTOPLAY false when the cache service is not bound, else a direct startDownload.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            this.audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Both groups play the chosen track through playTrack.
            case 14:
            case 15:
                playTrack(itemId);
                playbackEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service plays this list and the chosen row is its current
            // track; the same rule holds for stop below.
            case 16:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoResume(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restart: for the current playing track, seek to 0 and reset its cached size; for any
            // other track only the size is reset, and only when the cache service is bound. The
            // rows are redrawn when either happened.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoResume(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache service, or with a DELETE intent to
            // AudioCacheService when it is not bound.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService == null) {
                            Intent intent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the screen: inflates the player bar, wires the buttons, creates the list, restores
     * saved fields, and reads the autoplay extra. It then gets the playlist by one of three paths:
     * wait for a manager already busy, load the saved file of an expandable list, or build the
     * list from resources at once. Colors come last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio620556_activity_title);
        // setInflatedId(-1), View.NO_ID, leaves the inflated root with the id its layout gives it;
        // a null inflate hides the stub (8 GONE).
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        // Each button registers this activity as its click listener, and onClick tells them apart
        // by view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        ImageButton imageButton2 = (ImageButton) findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        ImageButton imageButton3 = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        ImageButton imageButton4 = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that data changes do not resize the list view itself.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppNameHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        // Restores the info dialog fields, the last failed stream URI, the status text and the
        // refresh flags. A saved pendingItem also counts as restoring track info, which only
        // changes the load age below.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTitleText(this.statusText);
            }
            this.progressOnReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no autoplay.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // A manager already loading or expanding, for example for an earlier instance, will answer
        // through its broadcast; only when it is idle does this screen start a path itself.
        if (!Audio620556_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio620556_track_types, R.array.Audio620556_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                // Normally a saved file up to one day old is accepted; while track info is being
                // shown or restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built right away from the four resource arrays with the
                // saved modes, then shown by refreshList.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio620556/playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio620556_track_files, R.array.Audio620556_track_titles, R.array.Audio620556_track_descriptions, R.array.Audio620556_track_types);
                resourceBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffle();
                resourceBuilder.repeatMode = getEffectiveRepeat();
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            if (bundle == null) {
                // Only a fresh start recomputes these flags; a restored start keeps the bundle
                // values.
                this.needRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio620556_track_types, R.array.Audio620556_track_files);
            }
            if (Audio620556_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarTheme take its colors from the toolbar theme; onToolbarSwatchReady
        // may later apply a swatch color.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs: id 2 is the info dialog and id 3 the indeterminate "getting
     * track info" progress dialog. Both are filled or started in onPrepareDialog, which runs on
     * each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // OK or cancel clears the flag, so a later recreation does not bring the
                        // dialog back.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling kills the fetch and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items by flag; a
     * spinner asked for earlier starts once the refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; without it refreshItem is null and
        // startRefreshSpinner can only record the request.
        if (this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressOnReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference so late callbacks do not reach the
     * player through this screen.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; only items handled here stop the base class from seeing them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This action always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first; refreshList scrolls back to it once the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();
                playbackEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text: with a prepared service, "listening to" the now-playing text plus the
            // shareable URI u, giving "<listening_to with Song> u"; otherwise describeItem of the
            // local current track; when all that is empty, "listening to" with the app name.
            case R.id.share: {
                String s = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    s = describeItem(this.playlist.getCurrentItem());
                }
                String text = s.length() == 0 ? getString(R.string.listening_to, AppNameHelper.getAppName(this, this.appNameRes)) : s;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the info fields, or starts the fetch for dialog 3. Each info section
     * (heading, divider line, text) shows only when its text is non-empty; a missing title shows
     * track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        // Scrolling is posted because the ScrollView has not laid out the new text
                        // yet; the saved offset applies after layout, and only when the
                        // description section shows.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // Picks a task by item kind: live streams use StreamInfoTask, assets
            // AssetTrackInfoTask with an AssetFileDescriptor, and anything else
            // RemoteTrackInfoTask with the URI. Every task reports back through showTrackInfo.
            final AudioItem requestedItem = this.pendingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // lastBadHtml holds the last stream URI whose fetch failed. Asking again for that
                    // URI skips the network and shows empty info at once.
                    if (isNewHtml(requestedItem.uri)) {
                        this.pendingItem = requestedItem;
                        TrackInfoTask.Listener streamCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo) {
                                // Only the shared empty instance marks the URI as failed.
                                if (trackInfo == TrackInfo.empty()) {
                                    lastBadHtml = requestedItem.uri;
                                }
                                showTrackInfo(requestedItem, trackInfo);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, TrackInfo.empty());
                    return;
                }
                this.pendingItem = requestedItem;
                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        showTrackInfo(requestedItem, trackInfo);
                    }
                };
                if (requestedItem.isAsset()) {
                    AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = requestedItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        // Opening the asset failed: clear the fetch state, then close the progress
                        // dialog and show an error toast on the main thread.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Audio620556.this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(callback);
                this.trackInfoTask = metadataTask;
                metadataTask.execute(new String[]{requestedItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows; any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                MenuItem item2 = subMenu.findItem(getEffectiveShuffle() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (getEffectiveRepeat()) {
                    case ONE_TRACK:
                        n = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        n = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission. On a grant (0 is PERMISSION_GRANTED) the
     * pending track's sound is set, with code 3 mapping to type 4; the pending pair is cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setSound(this.pendingTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequest = -1;
        this.pendingTrack = -1;
    }

    /**
     * Coming back from the background, an expandable list is refreshed by the manager's stored
     * status: EXPANDED expands again, SAVED reloads a file up to one day old, and other states do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio620556_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state, refresh flags and status text. The live scroll offset is read
     * from the dialog only while it is showing; otherwise the stored trackInfoScrollY is not
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressOnReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player unless a binding exists or is under way, binds the cache service, and
     * registers the four LocalBroadcastManager receivers, each only if not already registered.
     * Player type comes from PodcastPreferences.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
            bindService(intent, this.playerConnection, 1);
        }
        // The cache service is bound on every start with BIND_AUTO_CREATE, and onStop unbinds it
        // each time.
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        if (this.cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        // Draws the controls from whatever service state is known now; onServiceConnected draws
        // them again when the binding arrives.
        updateControls();
    }

    /**
     * Reverses onStart: saves an expandable list unless the manager is saving or expanding
     * already, cancels the cache sync, unbinds both services and unregisters each receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio620556_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        unbindService(this.cacheConnection);
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // Dropped views are looked up again on next use, and the spinner is reset so the next menu
        // starts clean.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * A swatch of -1 leaves the player bar background as it is; color passes on to
     * applyToolbarTheme, where -1 means use the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            this.toolbarSwatch = swatch;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes the playlist manager's answers: a loaded or expanded list replaces the field and is
     * handed to the service, a missing file triggers expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attach is worked out before playlist is replaced below. It is true when the
                // service is bound and either has no playlist or one that matches the outgoing
                // list. After the swap, the same test would compare against the loaded list
                // instead.
                boolean attach = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                // Modes are read before the swap, so the saved preferences, or else the outgoing
                // list's modes, carry over to the new list.
                Playlist.RepeatMode effectiveRepeat = getEffectiveRepeat();
                Playlist.ShuffleMode effectiveShuffle = getEffectiveShuffle();
                Playlist loaded = Audio620556_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = effectiveRepeat;
                    playlist.shuffleMode = effectiveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // The loaded list, now with its modes and carried-over index, is written back
                    // to the JSON file.
                    savePlaylistFile();
                    // The cache service may have connected before the list came, so the sync runs here too.
                    if (audioCacheService != null) {
                        if (cacheSyncTask != null) {
                            cacheSyncTask.cancel(true);
                        }

                        cacheSyncTask = new CacheSyncTask();
                        cacheSyncTask.activity = Audio620556.this;
                        cacheSyncTask.execute();
                    }
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isPlaylistLogEnabled();
                    updateControls();
                    isProgressLogEnabled();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                    isCacheLogEnabled();
                }
                return;
            }
            // No usable saved file: build the list from resources instead.
            if ("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same handover as PLAYLIST_LOADED, but without the save and without restarting the
            // cache sync.
            if ("com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean attach = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode effectiveRepeat = getEffectiveRepeat();
                Playlist.ShuffleMode effectiveShuffle = getEffectiveShuffle();
                Playlist expanded = Audio620556_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = effectiveRepeat;
                    playlist.shuffleMode = effectiveShuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (attach) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    isCacheLogEnabled();
                }
                // The spinner stops even when no expanded list was delivered.
                stopRefreshSpinner();
                return;
            }
            if (!"com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.lorrerel.med_ghayti.Audio620556.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf needs the extra to be a PlaylistStatus constant name; only
                    // ERROR_EXPANDING acts.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheLogEnabled();
        }
    }

    /**
     * Follows the player's broadcasts: state changes, seek position, now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so playback started from a different
            // screen does not move these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action)) {
                String stringExtra = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
                intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed bar; Stopped resets
                // progress and shows play; Playing runs a full updateControls; Paused shows play
                // and starts the blink.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinker();
                        // After a stop, a real track title is blanked while the no_track text
                        // stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        isPlaylistLogEnabled();
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so their per-track display follows the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The position extra defaults to 0 when absent.
            if ("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int intExtra = intent.getIntExtra("com.lorrerel.med_ghayti.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTime(formatTime(intExtra));
                    return;
                }
                isProgressLogEnabled();
                return;
            }
            // An empty or missing text becomes no_track. While the service is stopped and a real
            // title is shown, a new text blanks the title instead.
            if ("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLogEnabled();
                String text = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
                return;
            }
            // An error message, when present, replaces the title and stays until a later text
            // replaces it.
            if (!"com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action)
                    && "com.lorrerel.med_ghayti.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cache entry in line with the files on
     * disk and the player's current track, returning whether any entry changed. onPostExecute
     * redraws the rows on the main thread when one did.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio620556 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Nothing is checked until both a playlist and the cache service exist; the result
            // then stays false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean connected = NetworkState.isConnected();
                AudioService service = activity.audioService;
                if (service != null) {
                    // When the service plays another list, items are compared with
                    // AudioItem.empty() rather than with the service's current item.
                    boolean playingThis = playlist.matches(service.getPlaylist());
                    AudioItem currentItem = playingThis ? service.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked per item, so the cancel from onStop ends the loop at
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry whose file is gone, or while the cache's
                                    // storage can't be used, loses its cached flag. A DOWNLOADED
                                    // entry with its file present gains the flag; otherwise it
                                    // falls back to NONE.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While connected, a QUEUED entry of a remote, non-live item
                                // starts downloading. A PLAYING or STREAMING entry that is not
                                // this list's current item is set to STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newState;
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the entry is left as it is and
                                    // counts as no change.
                                    if (!service.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run: a cached entry keeps its flag
                    // while storage is usable and its file exists, and a DOWNLOADED entry gains
                    // the flag or falls back to NONE.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The Boolean from doInBackground is unboxed; rows are redrawn only when the task was not
         * cancelled, something changed and the list still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
