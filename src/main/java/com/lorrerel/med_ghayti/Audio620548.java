/*
 * Shows one audio playlist in a RecyclerView, with a control bar for play, pause, previous, next,
 * shuffle and repeat, and a long-press menu for each track. Playback runs in a bound AudioService,
 * and download state comes from a bound AudioCacheService. The list is either built at once from
 * resource arrays, or, when it is expandable, loaded, expanded and saved by
 * Audio620548_PlaylistManager, which reports back through local broadcasts. onStart binds both
 * services and registers four receivers. onStop saves the list, cancels the cache sync task,
 * unbinds the services and unregisters the receivers, so the two methods must stay paired. Shuffle
 * and repeat modes are stored in shared preferences and pushed to both this activity's playlist
 * and the service's playlist.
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

public class Audio620548 extends AndromoActivity implements View.OnClickListener,
                                                           PlaylistAdapter.ItemClickListener,
                                                           PlaylistAdapter.TrackContextListener
{
   /**
    * Uses the same string resource that onCreate passes to setToolbarTitle, so the analytics title
    * and the toolbar title stay the same.
    */
   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio620548_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Audio";
   }

   @Override
   protected boolean isDetailActivity()
   {
      return false;
   }

   /**
    * Reads a string array resource on each call, so the parent class names live in resources and
    * not in code.
    */
   @Override
   public String[] getParentClassNamesArray()
   {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   /**
    * Content view of the track info dialog. It is inflated in onCreateDialog and then read by
    * onPrepareDialog and onSaveInstanceState. It stays null until that dialog has been built once.
    */
   private View trackInfoView;
   /**
    * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState takes it
    * from the live view, onCreate restores it (default 0), and onPrepareDialog applies it after
    * layout. showTrackInfo sets it back to 0 whenever new info arrives.
    */
   int trackInfoScrollY;
   /**
    * Texts for the track info dialog, filled by fillTrackInfo. They are saved and restored under
    * the TrackInfo* keys. onPrepareDialog hides each section whose string is null or empty, so an
    * empty string means the section is not shown.
    */
   String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
   String trackInfoShoutcast, trackInfoDescription;
   /**
    * Track whose metadata is being fetched. Context menu group 6 sets it before showing
    * GETTING_METADATA, and onPrepareDialog reads it to start the task. showTrackInfo, the progress
    * dialog's cancel listener and onDestroy clear it. It is saved as "GettingTrackInfo" so that a
    * recreated activity can tell that a fetch was under way.
    */
   AudioItem pendingTrack;
   /**
    * Running metadata task, kept so that the progress dialog's cancel listener and onDestroy can
    * cancel it. It is cleared as soon as showTrackInfo runs.
    */
   TrackInfoTask pendingTask;
   /**
    * Uri of the last live stream whose status lookup returned the TrackInfo.empty() sentinel. It
    * is written inside a task listener, hence volatile. isNewErrorHtml checks it to skip asking
    * that same stream again, and it is persisted under "LastBad7Html".
    */
   volatile String lastBadHtml;
   /**
    * True while the track info dialog should be on screen. It is set by showTrackInfo and cleared
    * by the dialog's OK button or by cancelling it. onCreate restores it and uses it to pick a max
    * age of 0 instead of a day when loading the playlist.
    */
   boolean showingTrackInfo;

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled()
   {
      return true;
   }

   @Override
   protected boolean getHandleCustomWindowColor()
   {
      return false;
   }

   private static boolean enabledByDefault = true;

   /**
    * Single ParentChecker shared by all instances of this activity, created once in the static
    * initializer below.
    */
   private static AndromoActivity.ParentChecker parentChecker;

   static
   {
      parentChecker = new AndromoActivity.ParentChecker();
   }

   /**
    * Returns true only for a non-null uri that differs from lastBadHtml. Example: after stream "a"
    * returned empty info, isNewErrorHtml("a") is false, so onPrepareDialog shows empty info at
    * once without fetching; for stream "b" it is true, so "b" is fetched.
    */
   private boolean isNewErrorHtml(String string)
   {
      return string != null && !string.equals(lastBadHtml);
   }

   /**
    * Lowercases the fixed word and adds the suffix, which always gives "audio_event".
    */
   private static String getEventName()
   {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Sentinel -1 means not yet resolved. onCreate sets it once from AppNameHelper.getAppNameResId,
    * and the share handlers pass it to AppNameHelper.getAppName to build the fallback "listening
    * to" text.
    */
   int defaultTint = -1;

   /**
    * Turns a RingtoneManager sound type into a localized label for the error toasts in
    * setRingtone. Callers must pass RingtoneManager constants, not this class's TYPE_* menu ids,
    * because any value outside the three cases throws IllegalArgumentException.
    */
   private String getSoundTypeName(int type)
   {
      int stringID;

      switch (type)
      {
         case RingtoneManager.TYPE_RINGTONE:
            stringID = R.string.ringtone;
            break;

         case RingtoneManager.TYPE_NOTIFICATION:
            stringID = R.string.notification_sound;
            break;

         case RingtoneManager.TYPE_ALARM:
            stringID = R.string.alarm_sound;
            break;

         default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
      }

      String localizedName = getString(stringID);
      return localizedName;
   }

   /**
    * Remember which TYPE_* sound kind and which track position are waiting on a permission answer.
    * -1 in either field means nothing is pending. Every exit path of the permission flow resets
    * both fields together, so they never disagree.
    */
   private int pendingRequestCode = -1;
   private int pendingRequestArg = -1;

   /**
    * Second step of setting a sound, after write-settings access. If storage permission is already
    * granted, it sets the sound right away and clears the pending state. If not, it asks for the
    * permission using the TYPE_* value as the request code, so onRequestPermissionsResult can map
    * the answer back; the platform's rationale flag first routes the user through a confirm
    * dialog. Example: TYPE_ALARM (3) for track 5 with permission granted calls setRingtone(5,
    * RingtoneManager.TYPE_ALARM).
    */
   private void requestStorageThenSet(int type, int trackPosition)
   {
      pendingRequestCode = type;
      pendingRequestArg = trackPosition;

      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
          != PackageManager.PERMISSION_GRANTED)
      {
         // The rationale dialog shows only when the platform reports that the user refused before.
         // Its OK button then issues the same permission request as the direct branch.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Uses pendingRequestCode, which holds the type passed in, because the
                        // listener runs later, after this method has returned.
                        ActivityCompat.requestPermissions(
                          Audio620548.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          pendingRequestCode);
                        break;

                     case DialogInterface.BUTTON_NEGATIVE:
                     default:
                        // Declining or dismissing clears the pending pair, so a later permission
                        // callback or activity result cannot act on a stale track position.
                        pendingRequestCode = -1;
                        pendingRequestArg = -1;
                        break;
                  }
               }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
               }
            };
            showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
         }
         else
         {
            ActivityCompat.requestPermissions(
              this,
              new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
              type);
         }
      }
      else
      {
         // Maps this class's menu ids to RingtoneManager types. Any other value sets nothing, but
         // the pending pair below is still cleared.
         switch (type)
         {
            case TYPE_NOTIFICATION:
               setRingtone(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case TYPE_ALARM:
               setRingtone(trackPosition, RingtoneManager.TYPE_ALARM);
               break;
            case TYPE_RINGTONE:
               setRingtone(trackPosition, RingtoneManager.TYPE_RINGTONE);
               break;
         }

         pendingRequestCode = -1;
         pendingRequestArg = -1;
      }
   }

   /**
    * Checks run in this order: external storage is mounted, a playlist exists, the position is
    * valid, the track is not a live stream, and, for ringtones only, the device has telephony.
    * When all pass, it sends the item, the playlist folder and the type to SetRingtoneService.
    * Each failing check shows a long toast naming the problem instead.
    */
   private void setRingtone(int trackPosition, int type)
   {
      if (isExternalStorageMounted())
      {
         if (playlist != null)
         {
            // The index check lets a stale or -1 position come back as a null item, which leads to
            // the error toast below.
            AudioItem selectedItem = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
            if (selectedItem != null)
            {
               if (!selectedItem.type.isLiveStream())
               {
                  // Devices without a phone radio may still set notification and alarm sounds;
                  // only the ringtone case is refused.
                  if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                  {
                     Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  }
                  else
                  {
                     Intent intent = new Intent(this, SetRingtoneService.class);
                     intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_ITEM", selectedItem);
                     intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                     intent.putExtra("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_TYPE", type);

                     startService(intent);
                  }
               }
               else
               {
                  // A live stream has no fixed file, so it is refused for every sound type, with
                  // the type's label in the message.
                  String errorMessage = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                  Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
               }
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
      }
      else
      {
         String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
         Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
      }
   }

   /**
    * From API 23 (M) the system setting must be granted, which Settings.System.canWrite reports.
    * Older versions grant it with the manifest, so the method returns true there.
    */
   private boolean canWriteSettings()
   {
      boolean canWrite = false;
      if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
      {
         canWrite = Settings.System.canWrite(this);
      }
      else
      {
         canWrite = true;
      }

      return canWrite;
   }

   /**
    * First step of setting a sound when write-settings access is missing. It records the pending
    * type and position, then shows a confirm dialog. OK opens the system write-settings screen for
    * this package with REQUEST_CODE_WRITE_PERMISSIONS, and onActivityResult goes on to the storage
    * step if access was granted. Cancel or dismiss clears the pending pair.
    */
   private void requestWriteSettingsThenSet(int type, int trackPosition)
   {
      pendingRequestCode = type;
      pendingRequestArg = trackPosition;

      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            switch (which)
            {
               case DialogInterface.BUTTON_POSITIVE:
                  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                  // The "package:" uri opens the system settings entry for this app, not the full
                  // list of apps.
                  intent.setData(Uri.parse("package:" + getPackageName()));
                  startActivityForResult(intent, REQUEST_CODE_WRITE_PERMISSIONS);
                  break;

               case DialogInterface.BUTTON_NEGATIVE:
               default:
                  pendingRequestCode = -1;
                  pendingRequestArg = -1;
                  break;
            }
         }
      };
      DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
      {
         @Override
         public void onCancel(DialogInterface dialog)
         {
            pendingRequestCode = -1;
            pendingRequestArg = -1;
         }
      };
      showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
   }

   /**
    * Feature switches, all true here. The first four gate both the entries added in
    * onCreateTrackContextMenu and their handling in onContextItemSelected. shareMenuEnabled
    * decides whether the toolbar share item is kept or removed.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   /**
    * Context-menu group ids and permission request codes. They are not RingtoneManager types.
    * Group 6 is used for track info in onCreateTrackContextMenu and must not collide with these.
    */
   private static final int TYPE_RINGTONE = 1;
   private static final int TYPE_NOTIFICATION = 2;
   private static final int TYPE_ALARM = 3;
   private static final int TYPE_SHARE = 4;

   /**
    * Activity-result code for the write-settings screen, kept apart from the TYPE_* values 1 to 4,
    * which are reused as runtime-permission request codes.
    */
   private static final int REQUEST_CODE_WRITE_PERMISSIONS = 50;

   /**
    * List shown by this activity. It may stay null until the playlist manager broadcasts
    * PLAYLIST_LOADED or PLAYLIST_EXPANDED. On service connection it is replaced by the service's
    * own instance when the two match.
    */
   private Playlist playlist;
   private ActionHolder cacheWatcher;

   /**
    * Builds the share text for one track. Example: title "Song", artist "A", no album, genre
    * "Rock" gives "Song (A, Rock)". A web-linked track gets " " plus its uri appended. With an
    * empty title only the uri is used, and with neither "" is returned. Any other result goes
    * through the listening_to format string.
    */
   private String describeTrack(AudioItem track)
   {
      String listeningTo = "";

      if (track != null)
      {
         String trackTitle = track.title;
         if (trackTitle != null && trackTitle.length() > 0)
         {
            String theArtist = track.artist;
            String theAlbum = track.album;
            String theGenre = track.genre;
            boolean hasArtist = theArtist != null && theArtist.length() > 0;
            boolean hasAlbum = theAlbum != null && theAlbum.length() > 0;
            boolean hasGenre = theGenre != null && theGenre.length() > 0;
            boolean hasExtra = hasArtist || hasAlbum || hasGenre;
            if (hasExtra)
            {
               String extraInfo = trackTitle + " (";

               // Extras join in artist, album, genre order with ", " between them and no separator
               // before the first. Example: no artist, album "X", genre "Y" gives "Song (X, Y)".
               if (hasArtist)
               {
                  extraInfo += theArtist;

                  if (hasAlbum)
                  {
                     extraInfo += (", " + theAlbum);
                  }

                  if (hasGenre)
                  {
                     extraInfo += (", " + theGenre);
                  }
               }
               else
               {
                  if (hasAlbum)
                  {
                     extraInfo += theAlbum;

                     if (hasGenre)
                     {
                        extraInfo += (", " + theGenre);
                     }
                  }
                  else if (hasGenre)
                  {
                     extraInfo += theGenre;
                  }
               }

               extraInfo += ")";
               trackTitle = extraInfo;
            }

            listeningTo = trackTitle;

            if (track.hasShareableUri())
            {
               String url = track.uri;
               if (trackTitle.length() > 0)
               {
                  listeningTo += " ";
               }

               listeningTo += url;
            }
         }
         else
         {
            String url = track.uri;
            if (url != null && url.length() > 0)
            {
               listeningTo = track.uri;
            }
         }
      }

      // An empty result comes back unformatted so that callers can test its length and fall back
      // to the app-name text.
      return (listeningTo.length() == 0) ? "" : getString(R.string.listening_to, listeningTo);
   }

   // fills the track info fields shown in the track info dialog
   private void fillTrackInfo(AudioItem track, TrackInfo info)
   {
      String shoutcastText;
      // TrackInfo.empty() is compared by identity, so only that shared sentinel counts as having
      // no info. A null info takes the same branch.
      if (info != null && info != TrackInfo.empty())
      {
         String lineSeparator = System.getProperty("line.separator");
         // When the stream reports a current song, the title becomes the track title, a blank
         // line, then that song. Example: track "Radio" and song "Tune" give "Radio", an empty
         // line, "Tune".
         trackInfoTitle = info.getSongTitle().length() > 0
                          ? track.title + lineSeparator + lineSeparator + info.getSongTitle()
                          : track.title;
         // Builds the stream status block one item per line: online or offline (any nonzero status
         // counts as online), current and unique listeners, peak, maximum, and bitrate.
         shoutcastText = new StringBuilder()
           .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
           .append(lineSeparator)
           .append(getString(R.string.metadata_current_listeners,
                             Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
           .append(lineSeparator)
           .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
           .append(lineSeparator)
           .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
           .append(lineSeparator)
           .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
           .toString();
      }
      else
      {
         trackInfoTitle = track.title;
         shoutcastText = "";
      }

      // Artist, album and year are always reset to empty, so onPrepareDialog hides those sections.
      // Only the title, the stream status and the track's description can appear.
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = track.description;
   }

   /**
    * Shared end point for every metadata path. It clears the pending task and track first, so that
    * a later cancel or state save no longer refers to the finished fetch. It then posts the dialog
    * work to the activity's Handler, so the UI changes run on that Handler's thread whatever
    * thread calls this.
    */
   private void showTrackInfo(final AudioItem track, final TrackInfo info)
   {
      pendingTask = null;
      pendingTrack = null;
      if (handler != null)
      {
         handler.post(new Runnable()
         {
            @Override
            public void run()
            {
               // The progress dialog is discarded before the info dialog opens. The fields are
               // filled before showDialog because onPrepareDialog reads them while showing it.
               removeDialog(DialogType.GETTING_METADATA);
               fillTrackInfo(track, info);
               // New info always starts at the top; only a saved scroll offset restored in
               // onCreate is reapplied.
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(DialogType.SHOW_TRACK_INFO);
               isNewErrorHtml(track.uri);
            }
         });
      }
   }

   /**
    * Resolves the cache file name to a path through the bound cache service and checks that the
    * file exists. It returns false when the service is not bound or the name is null or empty.
    */
   private boolean cachedFileExists(String path)
   {
      return cacheService != null && path != null && path.length() > 0
             && new File(cacheService.getCachedPath(path)).exists();
   }

   // hands a newly loaded playlist to the audio service, keeping the current track where possible
   private void syncServicePlaylist(Playlist newPlaylist)
   {
      // Does nothing without a bound service or a new list. If the service holds a different list
      // that does not match the new one, it returns early, so the service keeps playing its own
      // list. Otherwise the current track carries over, the player state is copied, and the new
      // list is handed to the service with start position 0.
      if (audioService != null && newPlaylist != null)
      {
         Playlist old = audioService.getPlaylist();
         if (old != null)
         {
            Playlist.sync();
            // Compares against the playlist field. Both callers assign that field just before
            // calling, so inside them it is the same object as newPlaylist, and index carry-over
            // is skipped when the service already holds it.
            if (!old.isSameInstance((Object) playlist))
            {
               if (!old.matches(newPlaylist))
               {
                  return;
               }

               int oldTrack = old.getCurrentIndex();
               // The old index is trusted only if it still points at the item the service is
               // playing. Otherwise the service's item is searched for in the new list, first as
               // an item and then by uri. Example: the old index is 3 but the service plays an
               // item found at position 5 of the new list, so oldTrack becomes 5.
               if (oldTrack == -1 || !AudioItem.areSame(old.getItem(oldTrack), audioService.getCurrentItem()))
               {
                  AudioItem currentTrackItem = audioService.getCurrentItem();
                  if (currentTrackItem != null)
                  {
                     oldTrack = newPlaylist.indexOf(currentTrackItem);
                     if (oldTrack == -1)
                     {
                        oldTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                     }
                  }
                  else
                  {
                     oldTrack = -1;
                  }
               }

               // When no position is found (-1), the new list keeps its own current index.
               if (newPlaylist.isValidIndex(oldTrack))
               {
                  newPlaylist.setCurrentIndex(oldTrack);
               }
            }
            newPlaylist.playerState = audioService.getState();
         }

         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * The result code is not read. Write-settings access is checked again instead, and if it is
    * granted, the pending type and position go on to the storage-permission step. Otherwise the
    * pending pair is cleared.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      switch (requestCode)
      {
         case REQUEST_CODE_WRITE_PERMISSIONS:
            if (canWriteSettings())
            {
               if (pendingRequestCode != -1 && pendingRequestArg != -1)
               {
                  requestStorageThenSet(pendingRequestCode, pendingRequestArg);
               }
            }
            else
            {
               pendingRequestCode = -1;
               pendingRequestArg = -1;
            }
            break;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Handles the control bar buttons by view id. Play gives this list to the service and starts it
    * at the list's current index, or 0 without a list. Previous and next go to the service only
    * while it is playing this list; otherwise they just move the local cursor and redraw the rows.
    * The shuffle and repeat indicators switch mode and show a toast.
    */
   @Override
   public void onClick(View v)
   {
      if (v != null)
      {
         int vid = v.getId();

         if (vid == R.id.play)
         {
            if (audioService != null)
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;

               // Both the action and the class come from the bound service, so the command reaches
               // the same service that onStart bound.
               Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX",
                                   playlist != null ? playlist.getCurrentIndex() : 0);
               playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
               startService(playIntent);

               String eventName = getEventName();

               String activityName = getActivityTitleForAnalytics();
            }
         }
         else if (vid == R.id.pause)
         {
            if (audioService != null)
            {
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
         }
         else if (vid == R.id.stop)
         {
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
         }
         else if (vid == R.id.prev)
         {
            if (isPlayingPlaylist())
            {
               Intent skipIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(skipIntent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
         else if (vid == R.id.next)
         {
            if (isPlayingPlaylist())
            {
               Intent skipIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(skipIntent);
            }
            else
            {
               if (playlist != null)
               {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
         else if (vid == R.id.indicator_shuffle)
         {
            // toggle shuffle on and off
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (vid == R.id.indicator_repeat)
         {
            // click to toggle between off->one->all

            Playlist.RepeatMode mode = getRepeatMode();
            // Each tap steps OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. setRepeatMode
            // stores the new mode and toasts the message.
            switch (mode)
            {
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
         }
      }
   }

   /**
    * Order matters: the control stub is inflated before the buttons are looked up, the recycler is
    * set up before refreshList can attach an adapter, and the saved state is restored before the
    * playlist source is chosen, because that choice reads showingTrackInfo.
    */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio620548_activity_title);

      // Swaps the stub for the music_controls layout. Passing -1 (View.NO_ID) to setInflatedId
      // keeps the ids declared inside that layout.
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null)
      {
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(-1);
         View inflated = stub.inflate();
         if (inflated == null)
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
      ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (indicatorShuffle != null)
      {
         indicatorShuffle.setOnClickListener(this);
      }
      ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
      if (indicatorRepeat != null)
      {
         indicatorRepeat.setOnClickListener(this);
      }

      recyclerView = (RecyclerView) findViewById(R.id.recycler);
      recyclerView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Resolved only once, while the field still holds its -1 sentinel.
      if (defaultTint == -1)
      {
         defaultTint = AppNameHelper.getAppNameResId(this);
      }

      // True when the info dialog was showing or a metadata fetch was pending before recreation.
      // In either case the playlist is loaded with a max age of 0 below.
      boolean savedShowing = false;
      if (savedInstanceState != null)
      {
         savedShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
         showingTrackInfo = savedShowing;

         // The key must match the one written in onSaveInstanceState, letter for letter.
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A pending fetch counts like an open dialog for the choice of max age.
         savedShowing |= pendingTrack != null;

         String savedString = savedInstanceState.getString("TrackInfoTitle");
         trackInfoTitle = savedString;
         savedString = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoAlbum = savedString;
         savedString = savedInstanceState.getString("TrackInfoArtist");
         trackInfoArtist = savedString;
         savedString = savedInstanceState.getString("TrackInfoYear");
         trackInfoYear = savedString;
         savedString = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoShoutcast = savedString;
         savedString = savedInstanceState.getString("TrackInfoDescription");
         trackInfoDescription = savedString;
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Puts the saved status line back in the title view; setTrackTitle also stores it again
         // in statusText.
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null)
         {
            setTrackTitle(statusText);
         }

         boolean saveFlag = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         startProgressWhenReady = saveFlag;

         saveFlag = savedInstanceState.getBoolean("NeedRefreshAction");
         needRefreshAction = saveFlag;

         saveFlag = savedInstanceState.getBoolean("PlaylistIsExpandable");
         playlistExpandable = saveFlag;
      }

      Intent intent = getIntent();
      if (intent != null)
      {
         // Track to start once both the service and the playlist are ready, or -1 for none. It is
         // used and then reset either in playerConnection or in refreshList, whichever sees both
         // ready first.
         autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
         intent.getBooleanExtra("fromNotification", false);
      }

      autoPlayPending = false;

      // While the manager is busy with this playlist, nothing is built here; the result arrives
      // later through PlaylistManagerReceiver.
      if (!Audio620548_PlaylistManager.isLoadingOrExpanding(this))
      {
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio620548_track_types, R.array.Audio620548_track_files);

         if (playlistExpandable)
         {
            needRefreshAction = true;
            // Passes 86400000 ms (24 hours) as the max age, or 0 when the info dialog was showing
            // or a fetch was pending, in this instance or the saved one.
            long maxAgeMillis = !showingTrackInfo && !savedShowing ? 86400000L : 0L;
            loadPlaylist(maxAgeMillis);
         }
         else
         {
            // playlist expanding background service is disabled so manually create a playlist here
            Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
            // Same id, modes and owner as in expandPlaylist, so a list built here and one expanded
            // by the manager match each other.
            playlistBuilder.id = "Audio620548/playlist_2";
            playlistBuilder = playlistBuilder.fromResources(this, R.array.Audio620548_track_files,
                                                                R.array.Audio620548_track_titles,
                                                                R.array.Audio620548_track_descriptions,
                                                                R.array.Audio620548_track_types);
            playlistBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
            playlistBuilder.shuffleMode = getShuffleMode();
            playlistBuilder.repeatMode = getRepeatMode();
            playlistBuilder.ownerClassName = getClass().getName();
            // refreshList attaches the adapter for this new list and restores the saved scroll
            // position.
            playlist = playlistBuilder.build();
            refreshList();
         }
      }
      else
      {
         // On a first launch, the expandable flags are computed here. After recreation, the values
         // restored from the bundle stay.
         if (savedInstanceState == null)
         {
            needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio620548_track_types,
                                                                           R.array.Audio620548_track_files);
         }

         // showRefreshAction defers the spinner through startProgressWhenReady if the options menu
         // does not exist yet.
         if (Audio620548_PlaylistManager.isExpanding(this))
         {
            showRefreshAction();
         }
      }

      // The hardware volume keys then control the music stream while this screen is in front.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adLayout);

      WindowManager wm = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
      Display d = wm.getDefaultDisplay();
      if (d != null)
      {
         displayRotation = d.getRotation();
      }

      // -1 asks applyToolbarColors to take the colors from the toolbar theme.
      applyToolbarColors(-1);
   }

   /**
    * Cancels any running metadata fetch and drops the track and service references before the base
    * class tears down.
    */
   @Override
   public void onDestroy()
   {
      if (pendingTask != null)
      {
         pendingTask.cancel(true);
         pendingTask = null;
      }

      pendingTrack = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Context items come from onCreateTrackContextMenu: the group id picks the action and the item
    * id is the track position. Ids 11 to 19 handle download, cancel, play, pause, stop, rewind and
    * delete for the same position scheme. An item id of -1 or an unknown group goes to the base
    * class.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      int position = menuItem.getItemId();
      if (position == -1)
      {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      AudioItem selectedItem;

      switch (groupId)
      {
         // track info
         case 6:
            // Only records the track and opens the progress dialog. onPrepareDialog starts the
            // right fetch task for that track.
            if (playlist != null)
            {
               AudioItem trackInfoItem = playlist.getItem(position);
               if (trackInfoItem != null)
               {
                  pendingTrack = trackInfoItem;
                  showDialog(DialogType.GETTING_METADATA);
               }
            }
            break;

         case TYPE_RINGTONE:
            if (ringtoneEnabled)
            {
               // Write-settings access is checked first. The storage step follows either now or
               // after the settings screen returns to onActivityResult.
               if (canWriteSettings())
               {
                  requestStorageThenSet(TYPE_RINGTONE, position);
               }
               else
               {
                  requestWriteSettingsThenSet(TYPE_RINGTONE, position);
               }
            }
            break;

         case TYPE_NOTIFICATION:
            if (notificationEnabled)
            {
               if (canWriteSettings())
               {
                  requestStorageThenSet(TYPE_NOTIFICATION, position);
               }
               else
               {
                  requestWriteSettingsThenSet(TYPE_NOTIFICATION, position);
               }
            }
            break;

         case TYPE_ALARM:
            if (alarmEnabled)
            {
               if (canWriteSettings())
               {
                  requestStorageThenSet(TYPE_ALARM, position);
               }
               else
               {
                  requestWriteSettingsThenSet(TYPE_ALARM, position);
               }
            }
            break;

         // Shares describeTrack's text as plain text. If the item gives no text, "listening to"
         // plus the app name is shared instead. A missing playlist or item shows a toast and
         // starts nothing.
         case TYPE_SHARE:
            if (shareEnabled)
            {
               Intent posIntent = null;

               if (playlist != null)
               {
                  selectedItem = playlist.getItem(position);
                  if (selectedItem != null)
                  {
                     String listeningTo = describeTrack(selectedItem);
                     if (listeningTo.length() == 0)
                     {
                        listeningTo = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultTint));
                     }
                     Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
                     posIntent = shareIntent;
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

               if (posIntent != null)
               {
                  startActivity(posIntent);
               }
            }
            break;

         // download a remote track, then play it
         case 11:
            // Applies only to remote tracks that are not live streams. It builds a play request to
            // run once the download finishes, wrapped in a PendingIntent, and gives it to the
            // cache service.
            if (playlist != null)
            {
               selectedItem = playlist.getItem(position);
               if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream())
               {
                  // Each PendingIntent gets its own IdGenerator request code. With flags 0 and an
                  // equal intent, the system would return an existing PendingIntent with its old
                  // extras, not one with these.
                  int id = IdGenerator.next();
                  // Refers to the same Playlist object, not a copy.
                  Playlist playlistClone = playlist;
                  String remoteTitle = selectedItem.title;

                  Intent playIntent = new Intent("com.lorrerel.med_ghayti.audio.action.PLAY", null, this, AudioService.class);
                  playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
                  if (playlistClone != null)
                  {
                     playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_ID", playlistClone.id);
                  }
                  playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_MANAGER_PREFIX",
                                      Audio620548_PlaylistManager.getActionPrefix());
                  if (remoteTitle != null && !remoteTitle.isEmpty())
                  {
                     playIntent.putExtra("com.lorrerel.med_ghayti.extra.TITLE", remoteTitle);
                  }

                  // A nested PendingIntent that reloads the saved playlist JSON travels with the
                  // play request.
                  Intent loadIntent = Audio620548_PlaylistManager.createLoadIntent(this, "Audio620548_playlist.json");
                  playIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYLIST_LOAD_INTENT",
                                      PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                  PendingIntent pendingIntent = PendingIntent.getService(this,
                    id,
                    playIntent,
                    0);
                  if (pendingIntent != null)
                  {
                     // When the cache service is bound, the download is queued directly. Otherwise
                     // the service is started with a DOWNLOAD action carrying the uri, the
                     // autoplay flag and the play PendingIntent.
                     if (cacheService != null)
                     {
                        cacheService.queueDownload(selectedItem.uri, false, true, pendingIntent);
                     }
                     else
                     {
                        Intent cacheIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", selectedItem.uri);
                        cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY_INTENT", pendingIntent);

                        startService(cacheIntent);
                     }

                     String eventName = getEventName();

                     String activityName = getActivityTitleForAnalytics();
                  }
                  else
                  {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         // download a remote track
         case 12:
            if (playlist != null)
            {
               AudioItem remoteItem = playlist.getItem(position);
               if (remoteItem != null && remoteItem.isRemote() && !remoteItem.type.isLiveStream())
               {
                  // Plain download with autoplay false. It goes through startService when the
                  // cache service is not bound, and straight to startDownload when it is.
                  if (cacheService == null)
                  {
                     Intent cacheIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DOWNLOAD", null,
                       getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", remoteItem.uri);
                     cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.AUTOPLAY", false);
                     startService(cacheIntent);
                  }
                  else
                  {
                     cacheService.startDownload(remoteItem.uri);
                  }
               }
            }
            break;

         case 13:
            // Cancelling needs the bound cache service; without it the item is ignored.
            if (playlist != null && cacheService != null)
            {
               AudioItem remoteItem = playlist.getItem(position);
               if (remoteItem != null)
               {
                  cacheService.cancelDownload(remoteItem.uri);
               }
            }
            break;

         case 14:
         case 15:
            playTrack(position);

            String eventName = getEventName();

            String activityName = getActivityTitleForAnalytics();
            break;

         // pause
         case 16:
            // Pause and stop act only when the service is playing this list and the chosen row is
            // its current track. Auto-resume is turned off first.
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(pauseIntent);
            }
            break;

         // stop
         case 17:
            if (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            break;

         // rewind to the start
         case 18:
            if (audioService != null && playlist != null)
            {
               // For the current track, it seeks to 0 and sets the cache entry's size to 0. For
               // any other track with the cache bound, only the size is set. Rows are redrawn only
               // if one of these ran.
               boolean processed = false;
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                  {
                     cacheService.setItemSize(playlist.getUri(position), 0);
                  }
                  processed = true;
               }
               else if (cacheService != null)
               {
                  cacheService.setItemSize(playlist.getUri(position), 0);
                  processed = true;
               }

               if (processed)
               {
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;

         // delete a downloaded track
         case 19:
            if (playlist != null)
            {
               AudioItem remoteItem = playlist.getItem(position);
               if (remoteItem != null)
               {
                  // Deletes the cached file, through the bound service if there is one or by
                  // starting AudioCacheService with a DELETE action.
                  if (cacheService == null)
                  {
                     Intent cacheIntent = new Intent("com.lorrerel.med_ghayti.AudioCache.action.DELETE", null,
                       getApplicationContext(), AudioCacheService.class);
                     cacheIntent.putExtra("com.lorrerel.med_ghayti.extra.FROM_URI", remoteItem.uri);
                     startService(cacheIntent);
                  }
                  else
                  {
                     cacheService.deleteCachedFile(remoteItem.uri);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(menuItem);
      }

      // Reached after every handled group, marking the item as consumed.
      return true;
   }

   /**
    * Builds the two dialogs of this class and leaves other ids to the base activity.
    * onPrepareDialog fills or starts them each time they are shown.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      Dialog dialog = null;

      switch (id)
      {
         // Indeterminate progress dialog shown while metadata loads. Cancelling it stops the task
         // and removes the dialog, so the next showDialog call builds a fresh one.
         case DialogType.GETTING_METADATA:
         {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Task, track and dialog are cleared only when a task exists. Otherwise the
                  // cancel just closes the dialog.
                  if (pendingTask != null)
                  {
                     pendingTask.cancel(true);
                     pendingTask = null;
                     pendingTrack = null;
                     removeDialog(DialogType.GETTING_METADATA);
                  }
               }
            });
            break;
         }

         // The inflated view is stored in trackInfoView so that onPrepareDialog can fill it. Both
         // OK and cancel clear showingTrackInfo, so a saved state will not reopen the dialog.
         case DialogType.SHOW_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).
              inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
              .setTitle(R.string.audio_context_menu_track_info)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                 {
                    @Override
                    public void onClick(DialogInterface dlg, int which)
                    {
                       showingTrackInfo = false;
                    }
                 })
              .setOnCancelListener(new DialogInterface.OnCancelListener()
                 {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                       showingTrackInfo = false;
                    }
                 })
              .create();
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
   }

   /**
    * Toolbar refresh item, or null when the menu has not been built or no refresh action is
    * needed. showRefreshAction swaps its action view for a progress layout.
    */
   private MenuItem refreshMenuItem;
   /**
    * Whether the refresh item stays in the menu; it is true only for an expandable playlist. It is
    * restored after recreation.
    */
   private boolean needRefreshAction;

   /**
    * The share item is pinned to the toolbar with its icon, or removed when shareMenuEnabled is
    * false. The refresh item is kept only when needed. If a refresh started before the menu
    * existed, as flagged by startProgressWhenReady, its spinner starts here.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);
      if (shareMenuEnabled)
      {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else
      {
         menu.removeItem(R.id.share);
      }

      if (needRefreshAction)
      {
         refreshMenuItem = menu.findItem(R.id.refresh);
         if (startProgressWhenReady)
         {
            showRefreshAction();
         }
      }
      else
      {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      boolean result = super.onCreateOptionsMenu(inflater, menu, true);

      return result;
   }

   /**
    * Loads the content ad into the same container that onCreate used.
    */
   @Override
   public void onDelayedAdLoad()
   {
      super.onDelayedAdLoad();

      LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdHelper.loadContentAd(this, adLayout);
   }

   /**
    * goto_current_track only toasts that there is no current track. Refresh saves the list
    * position and then expands the playlist. The repeat items count as handled only with a
    * playlist. The shuffle items leave processed false, so the base class also receives them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem menuItem)
   {
      boolean processed = false;

      switch (menuItem.getItemId())
      {
         case R.id.goto_current_track:
         {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;
         }

         case R.id.refresh:
         {
            saveListPosition();
            expandPlaylist();

            String eventName = getEventName();

            String activityName = getActivityTitleForAnalytics();

            processed = true;
            break;
         }

         case R.id.repeat_mode_all:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_off:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               processed = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null)
            {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               processed = true;
            }
            break;

         case R.id.share:
         {
            String listeningTo = "";

            // While the service has a prepared track, its now-playing text is used, unless it is
            // the no_track placeholder, and any shareable uri is added after a space. Otherwise
            // the playlist's current item is described.
            if (audioService != null && audioService.isPrepared())
            {
               String trackName = audioService.getNowPlayingText();
               if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
               {
                  listeningTo = getString(R.string.listening_to, trackName);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null && audioItem.hasShareableUri())
               {
                  if (listeningTo.length() > 0)
                  {
                     listeningTo += " ";
                  }
                  listeningTo += audioItem.uri;
               }
            }
            else
            {
               if (playlist != null && playlist.getCurrentIndex() != -1)
               {
                  listeningTo = describeTrack(playlist.getCurrentItem());
               }
            }

            // With nothing to describe, "listening to" plus the app name is shared so that the
            // text is never empty.
            if (listeningTo.length() == 0)
            {
               listeningTo = getString(R.string.listening_to, AppNameHelper.getAppName(this, defaultTint));
            }

            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningTo);
            startActivity(shareIntent);
            processed = true;
            break;
         }

         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.stop:
            if (audioService != null)
            {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
            }
            processed = true;
            break;
      }

      boolean result;
      if (processed)
      {
         result = true;
      }
      else
      {
         result = super.onOptionsItemSelected(menuItem);
      }

      return result;
   }

   /**
    * Saves the first fully visible row so that refreshList can scroll back to it.
    */
   @Override
   public void onPause()
   {
      super.onPause();

      saveListPosition();

      retainingInstance = false;
   }

   /**
    * Runs before each showing of a dialog. For the info dialog, it fills the view from the saved
    * strings. For the progress dialog, it starts the fetch that fits pendingTrack, and each path
    * finally reaches showTrackInfo.
    */
   @Override
   protected void onPrepareDialog(int id, final Dialog dialog)
   {
      super.onPrepareDialog(id, dialog);

      if (id == DialogType.SHOW_TRACK_INFO)
      {
         if (showingTrackInfo && trackInfoView != null)
         {
            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
               // A missing or empty title shows the track_has_no_title text, so the title line is
               // never blank.
               textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View headingLine = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream status and description follow one pattern: heading,
            // divider line and text are all shown when the string is non-empty, and all set to
            // GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoArtist);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            headingLine = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoAlbum);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            headingLine = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoYear);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            headingLine = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoShoutcast);
                  textView.setVisibility(View.VISIBLE);
               }
            }
            else
            {
               if (heading != null)
               {
                  heading.setVisibility(View.GONE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            headingLine = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (heading != null)
               {
                  heading.setVisibility(View.VISIBLE);
               }

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.VISIBLE);
               }

               if (textView != null)
               {
                  textView.setText(trackInfoDescription);
                  textView.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // Posted so the scroll runs after layout has measured the new text; an
                     // immediate scrollTo could be clamped to zero. It only runs when a
                     // description is shown.
                     scrollView.post(new Runnable()
                     {
                        @Override
                        public void run()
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

               if (headingLine != null)
               {
                  headingLine.setVisibility(View.GONE);
               }

               if (textView != null)
               {
                  textView.setVisibility(View.GONE);
               }
            }
         }
      }
      else if (id == DialogType.GETTING_METADATA)
      {
         final AudioItem remoteItem = pendingTrack;
         if (remoteItem != null)
         {
            // For live streams, the stream's status page is queried unless its uri is the one that
            // last gave no info. In that case empty info is shown at once.
            if (remoteItem.type.isLiveStream())
            {
               if (isNewErrorHtml(remoteItem.uri))
               {
                  pendingTrack = remoteItem;
                  TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener()
                  {
                     @Override
                     public void onTrackInfo(TrackInfo info)
                     {
                        // remember a stream whose status page gave no info
                        if (info == TrackInfo.empty())
                        {
                           // The identity check matches only the shared empty sentinel. Recording
                           // the uri stops the next request for this stream from querying it
                           // again.
                           lastBadHtml = remoteItem.uri;
                        }
                        showTrackInfo(remoteItem, info);
                     }
                  };
                  StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                  pendingTask = streamTask;
                  streamTask.execute(new String[]{remoteItem.uri});
                  return;
               }

               showTrackInfo(remoteItem, TrackInfo.empty());
               return;
            }

            pendingTrack = remoteItem;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener()
            {
               @Override
               public void onTrackInfo(TrackInfo info)
               {
                  showTrackInfo(remoteItem, info);
               }
            };

            // Assets are opened through AssetManager.openFd under the playlist folder. Example:
            // folder "audio" and uri "a.mp3" open "audio/a.mp3"; with no folder, "a.mp3" is
            // opened.
            if (remoteItem.isAsset())
            {
               // bundled asset, read its metadata through a file descriptor
               AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
               pendingTask = assetTask;

               try
               {
                  String filePath = remoteItem.uri;
                  final String contentDir = (playlist != null) ? playlist.folder : null;
                  String assetPath = contentDir != null && !"".equals(contentDir) ? contentDir + "/" + filePath : filePath;
                  assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                  return;
               }
               catch (IOException e)
               {
                  // If the asset cannot be opened, the pending state is cleared and the dialog
                  // shows empty info, so the progress dialog does not stay open.
                  e.printStackTrace();
                  pendingTask = null;
                  pendingTrack = null;
                  if (handler != null)
                  {
                     handler.post(new Runnable()
                     {
                        @Override
                        public void run()
                        {
                           showTrackInfo(remoteItem, TrackInfo.empty());
                        }
                     });
                  }
                  return;
               }
            }

            // Any other track is fetched by uri with RemoteTrackInfoTask.
            RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(listener);
            pendingTask = metadataTask;
            metadataTask.execute(new String[]{remoteItem.uri});
            return;
         }

         // With no pending track, the progress dialog is removed. The removal is posted because
         // showDialog shows the dialog after this method returns.
         if (handler != null)
         {
            handler.post(new Runnable()
            {
               @Override
               public void run()
               {
                  removeDialog(DialogType.GETTING_METADATA);
               }
            });
         }
      }
   }

   /**
    * Checks the submenu entries that match the current modes. The repeat id starts at
    * repeat_mode_off, which covers the OFF case.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      MenuItem item = menu.findItem(R.id.shuffle_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.ShuffleMode mode = getShuffleMode();

            MenuItem sub = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (sub != null)
            {
               sub.setChecked(true);
            }
         }
      }

      item = menu.findItem(R.id.repeat_mode);
      if (item != null)
      {
         SubMenu submenu = item.getSubMenu();
         if (submenu != null)
         {
            Playlist.RepeatMode mode = getRepeatMode();
            int id = R.id.repeat_mode_off;

            switch (mode)
            {
               case ONE_TRACK:
                  id = R.id.repeat_mode_single;
                  break;

               case ALL_TRACKS:
                  id = R.id.repeat_mode_all;
                  break;
            }

            MenuItem subItem = submenu.findItem(id);
            if (subItem != null)
            {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes are the TYPE_* values from requestStorageThenSet and map back to
    * RingtoneManager types. The track comes from pendingRequestArg. A denied or empty result sets
    * nothing, and the pending pair is cleared for every code, even those passed to the base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
   {
      switch (requestCode)
      {
         case TYPE_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case TYPE_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case TYPE_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
               setRingtone(pendingRequestArg, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      pendingRequestCode = -1;
      pendingRequestArg = -1;
   }

   /**
    * For an expandable list, the manager's stored status decides what happens: EXPANDED expands
    * again, and SAVED reloads the file with a 24-hour max age. Any other status changes nothing.
    */
   @Override
   protected void onRestart()
   {
      super.onRestart();

      if (playlistExpandable)
      {
         AdHelper.reset();

         PlaylistStatus status = Audio620548_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            expandPlaylist();
         }
         else if (status == PlaylistStatus.SAVED)
         {
            long maxAgeMillis = 86400000L;
            loadPlaylist(maxAgeMillis);
         }
      }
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

   private boolean retainingInstance;

   @Override
   public Object onRetainCustomNonConfigurationInstance()
   {
      retainingInstance = true;

      Object super_onRNCI = super.onRetainCustomNonConfigurationInstance();

      return super_onRNCI;
   }

   /**
    * Keys must match those read in onCreate. The scroll offset is read from the live view only
    * while the info dialog is showing; otherwise no offset is written and onCreate defaults it to
    * 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState)
   {
      super.onSaveInstanceState(outState);

      if (pendingTrack != null)
      {
         outState.putParcelable("GettingTrackInfo", pendingTrack);
      }

      outState.putString("LastBad7Html", lastBadHtml);

      boolean savedStillShowing = showingTrackInfo;
      outState.putBoolean("ShowingTrackInfo", savedStillShowing);
      if (savedStillShowing && trackInfoView != null)
      {
         View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
         if (scrollViewObject != null)
         {
            trackInfoScrollY = scrollViewObject.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      boolean saveFlag = startProgressWhenReady;
      outState.putBoolean("StartProgressWhenActionReady", saveFlag);

      saveFlag = needRefreshAction;
      outState.putBoolean("NeedRefreshAction", saveFlag);

      saveFlag = playlistExpandable;
      outState.putBoolean("PlaylistIsExpandable", saveFlag);

      outState.putString("StatusText", statusText);
   }

   /**
    * Set in playerConnection and cleared only in onDestroy. Many UI paths also check
    * isPlayingPlaylist before using it.
    */
   private AudioService audioService;
   /**
    * Set when the cache connection comes up. CacheSyncTask and the context menu fall back to
    * starting AudioCacheService when it is null.
    */
   private AudioCacheService cacheService;
   /**
    * Set in onCreate before onStart registers receivers with it; it must not be null by then.
    */
   private LocalBroadcastManager localBroadcastManager;

   /**
    * On connect, it refreshes the controls and starts blinking if this list is paused. It then
    * settles which playlist object both sides share, starts any pending autoplay, and sets the
    * mode icons.
    */
   private ServiceConnection playerConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder localBinder)
      {
         // The binder must be this app's ServiceBinder, since the cast assumes it.
         audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
         serviceBound = true;
         refreshPlaybackUi();

         if (audioService != null && isPlayingPlaylist()
             && audioService.getState() == AudioService.PlaybackState.Paused)
         {
            startBlinking();
         }

         if (playlist != null && audioService != null)
         {
            Playlist temp = audioService.getPlaylist();
            // If the service holds a non-empty list matching this one, the activity adopts the
            // service's instance, so both point at one object; setShuffleMode relies on that to
            // avoid shuffling twice. An empty or missing service list is replaced with this
            // activity's list.
            if (temp != null && temp.size() != 0)
            {
               if (playlist.matches(temp))
               {
                  playlist = temp;
                  audioService.startPosition = 0;
                  audioService.setAutoResume(false);
                  PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (adapter != null)
                  {
                     adapter.setPlaylist(temp);
                  }
               }
            }
            else
            {
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoResume(false);
            }

            // An explicit autoPlayTrack wins over autoPlayPending, which starts track 0. Both are
            // reset once used.
            if (autoPlayTrack >= 0)
            {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         Playlist.ShuffleMode shuffleMode = getShuffleMode();
         updateShuffleIcon(shuffleMode);

         Playlist.RepeatMode repeatMode = getRepeatMode();
         updateRepeatIcon(repeatMode);
      }

      // Only clears the bound flag; audioService keeps its last reference until onDestroy.
      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         serviceBound = false;
      }
   };

   /**
    * serviceBound becomes true in onServiceConnected. serviceBinding is true from bindService
    * until onStop. Together they stop onStart from binding twice and tell onStop whether to
    * unbind.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;

   /**
    * SEQUENTIAL resets the drawable and tints it with the inactive color. SHUFFLE keeps the
    * current drawable with the active color. The default case resets to inactive and returns
    * early.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode mode)
   {
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null)
      {
         int color;
         switch (mode)
         {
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
    * On connect, it selects the cache data files by name and starts a CacheSyncTask that checks
    * each cache entry against the files on storage and the player state.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      @Override
      public void onServiceConnected(ComponentName className, IBinder localBinder)
      {
         cacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
         cacheServiceBound = true;
         cacheService.changeCurrentFile("audio_cache.dat");
         cacheService.preload("Audio620548_cache.dat");
         cacheTask = new CacheSyncTask();
         cacheTask.activity = Audio620548.this;
         cacheTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName arg0)
      {
         cacheServiceBound = false;
         cacheWatcher = null;
      }
   };

   private boolean cacheServiceBound;

   /**
    * True only when both the service and this list exist and the service's list matches this one
    * by Playlist.matches. Button states, receivers and the seek bar all depend on it.
    */
   private boolean isPlayingPlaylist()
   {
      boolean result = false;

      if (audioService != null && playlist != null)
      {
         if (playlist.matches(audioService.getPlaylist()))
         {
            result = true;
         }
      }

      return result;
   }

   private boolean canWriteSettingsUnused;

   /**
    * Each run flips the current-time text between visible and invisible. Because blinkState starts
    * false, the first run hides it. stopBlinking makes the text visible again.
    */
   private BlinkController blinker = new BlinkController(
   new Runnable()
   {
      @Override
      public void run()
      {
         if (currentTimeView != null)
         {
            int nextState = blinkState ? View.VISIBLE : View.INVISIBLE;
            currentTimeView.setVisibility(nextState);
            blinkState = !blinkState;
         }
      }
   }
   );

   private boolean blinkState = false;
   /**
    * Created along with the activity, so posted runnables run on the thread that built it.
    */
   private final Handler handler = new Handler();
   /**
    * When true, track 0 starts once the service and the playlist are both ready. It is cleared
    * after use or in onCreate.
    */
   private boolean autoPlayPending;

   private CacheSyncTask cacheTask;

   /**
    * Background pass over every playlist item that checks its cache entry against the files on
    * storage and against the service's playback state. It returns true when any row needs
    * redrawing. The activity field must be set before execute. onStop and PlaylistManagerReceiver
    * cancel it, and cancellation is checked between items.
    */
   final class CacheSyncTask extends AsyncTask
   {
      Audio620548 activity;

      @Override
      protected final Object doInBackground(Object[] params)
      {
         Playlist currentPlaylist = activity.playlist;
         boolean needVisualRefresh = false;

         if (currentPlaylist != null && activity.cacheService != null)
         {
            // Storage and network state are read once, before the loop, and apply to every item.
            boolean storageAvailable = NetworkState.isStorageAvailable();
            boolean allowNetworkSync = NetworkState.canDownload();

            AudioService service = activity.audioService;
            if (service != null)
            {
               boolean samePlaylist = currentPlaylist.matches(service.getPlaylist());
               // When the service plays another list, the empty AudioItem stands in for its
               // current track, so no row here counts as current.
               AudioItem currentTrackItem = samePlaylist ? service.getCurrentItem() : AudioItem.empty();

               int itemCount = currentPlaylist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i)
               {
                  AudioItem item = currentPlaylist.getItem(i);

                  if (item != null)
                  {
                     String sourceName = item.uri;
                     boolean sameTrack = item.matches(currentTrackItem);

                     if (activity.cacheService.containsItem(sourceName))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(sourceName);
                        // A flagged item stays cached only if the cache's storage can be used and
                        // its file still exists. Otherwise its flag is cleared.
                        if (cacheItem.cached)
                        {
                           if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName)))
                           {
                              activity.cacheService.setItemFlag(sourceName, false);
                              needVisualRefresh = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                           // An entry marked DOWNLOADED but not yet flagged gets the cached flag
                           // if its file exists, or is reset to NONE if not. Either way the row is
                           // redrawn.
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setItemFlag(sourceName, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(sourceName, CacheItem.CacheState.NONE);
                           }

                           needVisualRefresh = true;
                        }

                        CacheItem.CacheState state = cacheItem.state;
                        // Queued downloads start only when the network allows downloading, and
                        // only for remote tracks that are not live streams.
                        if (allowNetworkSync && state == CacheItem.CacheState.QUEUED)
                        {
                           if (item.isRemote() && !item.type.isLiveStream())
                           {
                              activity.cacheService.startDownload(item.uri);
                           }
                        }
                        else if ((state == CacheItem.CacheState.PLAYING ||
                                  state == CacheItem.CacheState.STREAMING) &&
                                 (!samePlaylist || !sameTrack))
                        {
                           // A PLAYING or STREAMING mark left on a track the service is not on now
                           // is turned into STOPPED.
                           activity.cacheService.setItemStatus(sourceName, CacheItem.CacheState.STOPPED);
                           needVisualRefresh = true;
                        }
                     }

                     // active play/pause states are volatile, so always refresh them
                     if (samePlaylist && sameTrack)
                     {
                        // The current track's status is rewritten on every pass, STREAMING or
                        // PLAYING while playing and PAUSED while paused. A stopped current track
                        // is left as it is.
                        if (service.isPlaying())
                        {
                           if (service.isStreaming())
                           {
                              activity.cacheService.setItemStatus(sourceName, CacheItem.CacheState.STREAMING);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(sourceName, CacheItem.CacheState.PLAYING);
                           }

                           needVisualRefresh = true;
                        }
                        else if (service.isPaused())
                        {
                           activity.cacheService.setItemStatus(sourceName, CacheItem.CacheState.PAUSED);
                           needVisualRefresh = true;
                        }
                     }
                  }
               }
            }
            else
            {
               // Without a bound player, only the file checks run. Entries already consistent are
               // skipped with continue, so only changed entries trigger a redraw.
               int itemCount = currentPlaylist.size();
               for (int i = 0; i < itemCount && !isCancelled(); ++i)
               {
                  AudioItem item = currentPlaylist.getItem(i);

                  if (item != null)
                  {
                     String sourceName = item.uri;

                     if (activity.cacheService.containsItem(sourceName))
                     {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(sourceName);
                        if (cacheItem.cached)
                        {
                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                           {
                              continue;
                           }

                           activity.cacheService.setItemFlag(sourceName, false);
                        }
                        else
                        {
                           if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                           {
                              continue;
                           }

                           if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                           {
                              activity.cacheService.setItemFlag(sourceName, true);
                           }
                           else
                           {
                              activity.cacheService.setItemStatus(sourceName, CacheItem.CacheState.NONE);
                           }
                        }

                        needVisualRefresh = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null)
         {
            AudioCacheService service = activity.cacheService;
         }

         return needVisualRefresh;
      }

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object o)
      {
         // Redraws only if the task was not cancelled, some entry changed and the activity still
         // has its list.
         Boolean flag = (Boolean) o;
         if (!isCancelled() && flag && activity.recyclerView != null)
         {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null)
            {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Runs in this order: read the player type, bind the player (unless already bound or binding),
    * bind the cache service, register any receiver that onStop cleared, then draw the controls.
    * The controls show the idle state until the player connects.
    */
   @Override
   public void onStart()
   {
      super.onStart();

      streamType = PodcastPreferences.getPlayerType(this);

      if (!serviceBound && !serviceBinding)
      {
         serviceBinding = true;
         Intent serviceIntent = new Intent("com.lorrerel.med_ghayti.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
      // The cache binding is made on every start and undone on every stop, so the two calls must
      // stay paired.
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

      if (audioServiceReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED");
         filter.addAction("com.lorrerel.med_ghayti.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.lorrerel.med_ghayti.broadcast.POSITION_CHANGED");
         filter.addAction("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED");
         filter.addAction("com.lorrerel.med_ghayti.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
         {
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (ringtoneReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.lorrerel.med_ghayti.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
         {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
         {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      if (cacheReceiver == null)
      {
         IntentFilter filter = new IntentFilter("com.lorrerel.med_ghayti.AudioCache.broadcast.STATUS_CHANGE");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         cacheReceiver = new AudioCacheServiceReceiver();
         localBroadcastManager.registerReceiver(cacheReceiver, filter);
      }

      refreshPlaybackUi();
   }

   private int displayRotation = -1;

   /**
    * An expandable list is saved unless the manager is already saving or expanding it. The sync
    * task is cancelled, services are unbound, receivers are unregistered, and the cached seek bar
    * and title views are dropped so the next start looks them up again.
    */
   @Override
   public void onStop()
   {
      super.onStop();

      if (playlistExpandable && !Audio620548_PlaylistManager.isSavingOrExpanding(this))
      {
         savePlaylist();
      }

      if (cacheTask != null)
      {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      if (serviceBound || serviceBinding)
      {
         unbindService(playerConnection);
         serviceBound = false;
         serviceBinding = false;
      }
      unbindService(cacheConnection);

      if (audioServiceReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      if (cacheReceiver != null)
      {
         localBroadcastManager.unregisterReceiver(cacheReceiver);
         cacheReceiver = null;
      }

      trackTitleView = null;
      seekBar = null;

      hideRefreshAction();
   }

   /**
    * The intent carries only the file name. The list itself is handed over through
    * setCurrentPlaylist, which is set before the service is started.
    */
   private void savePlaylist()
   {
      Intent serviceIntent = new Intent("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.SAVE", null,
        this, Audio620548_PlaylistManager.class);
      serviceIntent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620548_playlist.json");
      Audio620548_PlaylistManager.setCurrentPlaylist(playlist);
      startService(serviceIntent);
   }

   /**
    * Hands the manager an empty list shell with this screen's id, modes and owner, plus the
    * resource array ids to fill it. SAVE_AFTER_EXPANDING asks for the result to be written to the
    * same JSON file. The spinner shown here is hidden by the PLAYLIST_EXPANDED or ERROR_EXPANDING
    * broadcast.
    */
   private void expandPlaylist()
   {
      Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio620548_PlaylistManager.class);
      Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
      playlistBuilder.id = "Audio620548/playlist_2";
      playlistBuilder.autoMode = Playlist.PlaylistAutoMode.AUTOMATIC;
      playlistBuilder.shuffleMode = getShuffleMode();
      playlistBuilder.repeatMode = getRepeatMode();
      playlistBuilder.ownerClassName = getClass().getName();
      Audio620548_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio620548_track_files);
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio620548_track_titles);
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                      R.array.Audio620548_track_descriptions);
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio620548_track_types);
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620548_playlist.json");
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * With -1, the active color comes from the primary text color of the toolbar theme, if the
    * theme sets one; otherwise activeColor keeps its value. inactiveColor starts equal to it and
    * takes the theme's secondary text color when a theme is set. Transport buttons and times get
    * the active color; the shuffle and repeat indicators get the inactive one.
    */
   protected void applyToolbarColors(int colorPrimaryResolved)
   {
      // if not specified by caller
      if (colorPrimaryResolved == -1)
      {
         // if theme specifies a value
         int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if (resId != 0)
         {
            colorPrimaryResolved = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, resId));
            activeColor = colorPrimaryResolved;
         }
      }
      else
      {
         activeColor = colorPrimaryResolved;
      }

      inactiveColor = activeColor;

      // if theme has an override
      int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resId != 0)
      {
         inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), activeColor);
      }

      ImageView playView = (ImageView) findViewById(R.id.play);
      if (playView != null)
      {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView pauseView = (ImageView) findViewById(R.id.pause);
      if (pauseView != null)
      {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      TextView trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
      {
         trackTitleView.setTextColor(activeColor);
      }
      TextView trackTimeView = (TextView) findViewById(R.id.time_current);
      if (trackTimeView != null)
      {
         trackTimeView.setTextColor(activeColor);
      }
      ImageView prevView = (ImageView) findViewById(R.id.prev);
      if (prevView != null)
      {
         prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView nextView = (ImageView) findViewById(R.id.next);
      if (nextView != null)
      {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
      if (shuffleView != null)
      {
         shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatView != null)
      {
         repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      TextView totalView = (TextView) findViewById(R.id.time_total);
      if (totalView != null)
      {
         totalView.setTextColor(activeColor);
      }
   }

   /**
    * -1 means no background color was resolved, so the control bar keeps its background. The
    * button color always goes through applyToolbarColors.
    */
   @Override
   protected void onToolbarSwatchReady(int titleBackgroundColorResolved, int buttonColorResolved)
   {
      if (titleBackgroundColorResolved != -1)
      {
         toolbarColor = titleBackgroundColorResolved;
         LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
         if (layout != null)
         {
            layout.setBackgroundColor(toolbarColor);
         }
      }

      applyToolbarColors(buttonColorResolved);
   }

   /**
    * Default tint before any theme resolves: white with alpha 0xdf.
    */
   private int activeColor = 0xdfffffff;
   private int inactiveColor = 0xdfffffff;
   private int toolbarColor;

   /**
    * Ignores every broadcast unless the service is playing this list. STATE_CHANGED updates the
    * buttons, seek bar, blinking and title for the new state, then redraws the rows. The other
    * actions update the seek position, the title text or an error message.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         boolean sameList = isPlayingPlaylist();
         if (!sameList)
         {
            return;
         }

         if ("com.lorrerel.med_ghayti.broadcast.STATE_CHANGED".equals(action))
         {
            String stateString = intent.getStringExtra("com.lorrerel.med_ghayti.extra.STATE");
            int audioType = intent.getIntExtra("com.lorrerel.med_ghayti.extra.PLAYER_TYPE", 0);
            // The STATE extra must hold the name of a PlaybackState constant, because valueOf
            // looks it up by name.
            AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateString);

            switch (newState)
            {
               case Preparing:
                  if (audioService != null)
                  {
                     String description = audioService.getNowPlayingText();
                     setTrackTitle(description);
                  }
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  if (seekBar != null)
                  {
                     seekBar.setProgress(0);
                  }
                  setCurrentTimeText("0:00");
                  break;

               // Stopped clears the title unless it is null or already shows the no_track text.
               case Stopped:
                  resetSeekBar();
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  if (statusText == null || statusText.equals(getString(R.string.no_track)))
                  {
                  }
                  else
                  {
                     setTrackTitle("");
                  }
                  break;

               case Playing:
                  refreshPlaybackUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;

               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;

               default:
                  break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
            String description = intent.getStringExtra("com.lorrerel.med_ghayti.extra.NOW_PLAYING_TEXT");
            // Empty text becomes the no_track placeholder. While stopped, any other text clears
            // the title, unless the title already shows no_track or nothing.
            if (description == null || description.length() == 0)
            {
               description = getString(R.string.no_track);
            }
            else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
            {
               if (statusText == null || statusText.equals(getString(R.string.no_track)))
               {
               }
               else
               {
                  description = "";
               }
            }
            setTrackTitle(description);
         }
         else if ("com.lorrerel.med_ghayti.broadcast.TRACK_CHANGED".equals(action))
         {
         }
         else if ("com.lorrerel.med_ghayti.broadcast.ERROR".equals(action))
         {
            String errorMessage = intent.getStringExtra("com.lorrerel.med_ghayti.extra.ERROR_MESSAGE");
            if (errorMessage != null)
            {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   private AudioServiceReceiver audioServiceReceiver;
   /**
    * The seek bar and text views are looked up lazily and cached by their setters. onStop drops
    * seekBar and trackTitleView so they are found again.
    */
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView trackTitleView;
   private ImageButton pauseButton;
   private ImageButton playButton;

   /**
    * Finds the seek bar again on each call and does nothing without it. While the service plays
    * this list, it syncs range, position, times, title and buttons, and sets a listener for user
    * seeks. Otherwise it resets the bar to the idle state with the no_track title.
    */
   private void refreshPlaybackUi()
   {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
      if (seekBar == null)
      {
         return;
      }

      if (audioService != null && isPlayingPlaylist())
      {
         seekBar.setEnabled(true);

         if (audioService.isPrepared())
         {
            seekBar.setMax(audioService.getDuration());

            // The title is taken from the service only when no title is shown yet, or when it
            // shows the no_track placeholder.
            if (trackTitleView == null || statusText == null ||
                statusText.equals(getString(R.string.no_track)))
            {
               String description = audioService.getNowPlayingText();
               setTrackTitle(description);
            }

            // A position of -1 from the service is shown as 0 and "0:00".
            int position = audioService.getCurrentPosition();
            if (position != -1)
            {
               seekBar.setProgress(position);
               setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
               position = 0;
               seekBar.setProgress(position);
               setCurrentTimeText("0:00");
            }

            position = audioService.getDuration();
            if (position != -1)
            {
               setTotalTimeText(TimeFormatter.format(position));
            }
            else
            {
               setTotalTimeText("0:00");
            }

            // Starts the once-a-second progress loop, which keeps posting itself while playing.
            if (audioService.isPlaying())
            {
               seekBar.postDelayed(progressUpdater, 1000);
            }
         }
         else
         {
            seekBar.setProgress(0);
         }

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
         {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
               // Only user drags seek, and only while the service is still on this list. The time
               // text updates in both cases.
               if (!fromUser) return;
               if (audioService == null) return;

               if (isPlayingPlaylist())
               {
                  audioService.seekTo(progress);
               }
               String timeString = TimeFormatter.format(progress);
               setCurrentTimeText(timeString);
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
         stopBlinking();
         RecyclerView.Adapter adapter = recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Last text passed to setTrackTitle, kept even when the view is missing. Several checks compare
    * it with the no_track text, and it is saved under "StatusText".
    */
   private String statusText;
   /**
    * One Toast is reused by showToast, so repeated mode changes replace the text instead of
    * queuing toasts.
    */
   private Toast toast = null;

   /**
    * Runs every 1000 ms while the service is playing and stops posting itself once it is not. A -1
    * position is passed to the seek bar, which clamps it to 0, and shown as "0:00".
    */
   private final Runnable progressUpdater = new Runnable()
   {
      @Override
      public void run()
      {
         if (audioService != null)
         {
            if (seekBar != null)
            {
               int position = audioService.getCurrentPosition();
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
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      }
   };

   private PlayerType streamType = PlayerType.STREAM;

   /**
    * Applies the mode to the service and to this list, updates the icon and saves the enum name
    * under "REPEAT_MODE", which loadRepeatMode reads back. commit writes at once. A null or empty
    * message shows no toast, as for the menu items.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message)
   {
      if (audioService != null)
      {
         audioService.setRepeatMode(mode);
      }

      if (playlist != null)
      {
         playlist.repeatMode = mode;
      }

      updateRepeatIcon(mode);
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            String nameString = mode.name();
            prefsEditor.putString("REPEAT_MODE", nameString);

            prefsEditor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * Sets the mode on this list and shuffles it when switching on, then does the same for the
    * service's list. The name is saved under "PLAYLIST_MODE".
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message)
   {
      Playlist playlistClone = playlist;
      if (playlistClone != null)
      {
         playlistClone.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            playlistClone.shuffle();
         }
      }

      Playlist audioServicePlaylist = null;
      if (audioService != null)
      {
         audioServicePlaylist = audioService.getPlaylist();
      }
      if (audioServicePlaylist != null)
      {
         audioServicePlaylist.shuffleMode = mode;

         if (mode == Playlist.ShuffleMode.SHUFFLE)
         {
            // don't shuffle the same list twice
            boolean needShuffle = (playlistClone != null) ? (!audioServicePlaylist.isSameInstance(playlistClone)) : true;
            if (needShuffle)
            {
               audioServicePlaylist.shuffle();
            }
         }
      }

      updateShuffleIcon(mode);
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null)
         {
            String nameString = mode.name();
            prefsEditor.putString("PLAYLIST_MODE", nameString);

            prefsEditor.commit();
         }
      }

      if (message != null && message.length() > 0)
      {
         showToast(message);
      }
   }

   /**
    * OK and Cancel share one click listener, which tells them apart by the which argument. Back or
    * touching outside goes to the cancel listener.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener l,
                                  DialogInterface.OnCancelListener cl)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(message)
        .setPositiveButton(android.R.string.ok, l)
        .setNegativeButton(android.R.string.cancel, l)
        .setOnCancelListener(cl)
        .create()
        .show();
   }

   private void setCurrentTimeText(String text)
   {
      if (currentTimeView == null)
      {
         currentTimeView = (TextView) findViewById(R.id.time_current);
      }
      if (currentTimeView != null)
      {
         currentTimeView.setText(text);
      }
   }

   /**
    * statusText is updated even when the view cannot be found, so later checks see the latest
    * text.
    */
   private void setTrackTitle(String title)
   {
      statusText = title;
      if (trackTitleView == null)
      {
         trackTitleView = (TextView) findViewById(R.id.track_title);
      }
      if (trackTitleView != null)
      {
         trackTitleView.setText(title);
      }
   }

   private void setTotalTimeText(String text)
   {
      if (totalTimeView == null)
      {
         totalTimeView = (TextView) findViewById(R.id.time_total);
      }
      if (totalTimeView != null)
      {
         totalTimeView.setText(text);
      }
   }

   private void resetSeekBar()
   {
      if (seekBar == null)
      {
         seekBar = (SeekBar) findViewById(R.id.seekbar);
      }

      if (seekBar != null)
      {
         seekBar.setProgress(0);
      }
      setCurrentTimeText("0:00");
   }

   private void updatePlayPauseButtons(boolean playing)
   {
      // Pause shows only when playing is true and the service is on this list. Example: playing
      // true while the service plays another list still shows Play.
      boolean playingCurrentPlaylist = playing && isPlayingPlaylist();

      if (playButton == null)
      {
         playButton = (ImageButton) findViewById(R.id.play);
      }
      if (playButton != null)
      {
         playButton.setVisibility(playingCurrentPlaylist ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null)
      {
         pauseButton = (ImageButton) findViewById(R.id.pause);
      }
      if (pauseButton != null)
      {
         pauseButton.setVisibility(playingCurrentPlaylist ? View.VISIBLE : View.GONE);
      }
   }

   private void startBlinking()
   {
      if (blinker != null)
      {
         blinker.start();
      }
   }

   /**
    * Works only once the time view has been found. It makes the view visible again, since the
    * blinker may have left it hidden.
    */
   private void stopBlinking()
   {
      if (blinker != null && currentTimeView != null)
      {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   /**
    * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
    */
   private boolean hasTelephony()
   {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted()
   {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Sets the current index first, so the list handed to the service already points at the track.
    * A play request is sent only when the adapter has an item at that position and the service is
    * bound. If the connection is not up yet, it binds with the same intent and the UI refresh
    * waits for onServiceConnected.
    */
   private void playTrack(int position)
   {
      if (playlist != null)
      {
         playlist.setCurrentIndex(position);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null)
      {
         audioService.setPlaylist(playlist);
         audioService.startPosition = 0;
         audioService.setAutoResume(false);
         Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         playIntent.putExtra("com.lorrerel.med_ghayti.extra.TRACK_INDEX", position);
         startService(playIntent);
         // Dropping the cached view makes setTrackTitle look it up again.
         trackTitleView = null;
         if (!serviceBound)
         {
            serviceBinding = true;
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         refreshPlaybackUi();
      }
   }

   @Override
   public final void onItemClick(int position)
   {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0)
      {
         return;
      }

      playTrack(position);

      String eventName = getEventName();

      String activityName = getActivityTitleForAnalytics();
   }

   /**
    * Each entry uses its action as the group id and the track position as the item id, and
    * onContextItemSelected reads both back. Track info appears only when the item exists, and the
    * ringtone entry only on devices with telephony.
    */
   @Override
   public final void onCreateTrackContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         AudioItem selectedItem = playlist.getItem(position);

         if (selectedItem != null)
         {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }
         if (ringtoneEnabled && hasTelephony())
         {
            menu.add(TYPE_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
         }
         if (notificationEnabled)
         {
            menu.add(TYPE_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
         }
         if (alarmEnabled)
         {
            menu.add(TYPE_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
         }
         if (shareEnabled)
         {
            menu.add(TYPE_SHARE, position, 0, R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Registered in onStart for the set-ringtone result actions. Neither action changes any state
    * here.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.lorrerel.med_ghayti.SetRingtoneService.RINGTONE_SET".equals(action))
         {
         }
         else if ("com.lorrerel.med_ghayti.SetRingtoneService.ERROR".equals(action))
         {
         }
      }
   }

   private SetRingtoneReceiver ringtoneReceiver;

   /**
    * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's list with the
    * stored modes, sync it with the service and refresh the screen. NOT_LOADED starts an expansion
    * instead. ERROR_EXPANDING only hides the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         if ("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // the service only gets the new list if it is playing this one already
            boolean sameList = audioService != null
                               && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            // sameList is computed before the playlist field is replaced, so it compares the
            // service's list with the old list. It is also true when the service has no list.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            // The stored modes override whatever the loaded list carries.
            Playlist temp = Audio620548_PlaylistManager.getCurrentPlaylist();
            if (temp != null)
            {
               playlist = temp;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               savePlaylist();
               // The cache service may have connected before the list came, so the sync runs here too.
               if (cacheService != null)
               {
                  if (cacheTask != null)
                  {
                     cacheTask.cancel(true);
                  }

                  cacheTask = new CacheSyncTask();
                  cacheTask.activity = Audio620548.this;
                  cacheTask.execute();
               }

               if (sameList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               refreshPlaybackUi();

               // Starts blinking again when the adopted list is the one the service has paused.
               if (audioService != null && isPlayingPlaylist()
                   && audioService.getState() == AudioService.PlaybackState.Paused)
               {
                  startBlinking();
               }
            }
         }
         else if ("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // With no usable saved file, the list is rebuilt from resources; the result arrives as
            // PLAYLIST_EXPANDED.
            expandPlaylist();
         }
         else if ("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Same adoption as for LOADED, but it neither saves here nor restarts the cache sync,
            // and it ends by hiding the spinner.
            boolean sameList = audioService != null
                               && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();

            Playlist temp = Audio620548_PlaylistManager.getCurrentPlaylist();
            if (temp != null)
            {
               playlist = temp;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshList();
               updateShuffleIcon(getShuffleMode());
               updateRepeatIcon(getRepeatMode());

               if (sameList)
               {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            hideRefreshAction();
         }
         else if ("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         }
         else if ("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // The STATUS extra must hold a PlaylistStatus constant name. Only ERROR_EXPANDING
            // changes anything.
            String stringExtra = intent.getStringExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.STATUS");
            if (stringExtra != null)
            {
               PlaylistStatus status = PlaylistStatus.valueOf(stringExtra);
               switch (status)
               {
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
    * Registered in onStart for cache status changes; its body does nothing.
    */
   public class AudioCacheServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
      }
   }

   private PlaylistManagerReceiver playlistReceiver;
   private AudioCacheServiceReceiver cacheReceiver;

   private void showToast(String s)
   {
      if (s != null && s.length() > 0)
      {
         if (toast == null)
         {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if (toast != null)
         {
            toast.setText(s);
            toast.show();
         }
      }
   }

   /**
    * Asks the manager to load the saved JSON file with the given max age. The answer arrives as
    * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void loadPlaylist(long maxAgeMilliseconds)
   {
      Intent intent = new Intent("com.lorrerel.med_ghayti.Audio620548.PlaylistManager.action.LOAD", null, this,
        Audio620548_PlaylistManager.class);
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.FILENAME", "Audio620548_playlist.json");
      intent.putExtra("com.lorrerel.med_ghayti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
      startService(intent);
   }

   /**
    * Named preferences file, opened with mode 0 (MODE_PRIVATE), holding the stored shuffle and
    * repeat modes.
    */
   private SharedPreferences getAppPreferences()
   {
      return getSharedPreferences("com.lorrerel.med_ghayti.AudioActivity", 0);
   }

   /**
    * loadRepeatMode returns null only when no preferences are available, since it reads with a
    * default. So a stored mode, or OFF when none was stored, always wins over the playlist and the
    * service.
    */
   private Playlist.RepeatMode getRepeatMode()
   {
      Playlist.RepeatMode mode = loadRepeatMode();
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

      return mode;
   }

   private Playlist.ShuffleMode getShuffleMode()
   {
      Playlist.ShuffleMode mode = loadShuffleMode();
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

      return mode;
   }

   /**
    * Reads the stored name with "SEQUENTIAL" as the default. The value must be a ShuffleMode
    * constant name, as setShuffleMode writes it.
    */
   private Playlist.ShuffleMode loadShuffleMode()
   {
      Playlist.ShuffleMode mode = null;
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         String defaultString = Playlist.ShuffleMode.SEQUENTIAL.name();
         String nameString = prefs.getString("PLAYLIST_MODE", defaultString);
         mode = Playlist.ShuffleMode.valueOf(nameString);
      }

      return mode;
   }

   /**
    * Reads the stored name with "OFF" as the default, matching the names that setRepeatMode
    * writes.
    */
   private Playlist.RepeatMode loadRepeatMode()
   {
      Playlist.RepeatMode mode = null;
      SharedPreferences prefs = getAppPreferences();
      if (prefs != null)
      {
         String defaultString = Playlist.RepeatMode.OFF.name();
         String nameString = prefs.getString("REPEAT_MODE", defaultString);
         mode = Playlist.RepeatMode.valueOf(nameString);
      }

      return mode;
   }

   /**
    * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon in the
    * active color, and ALL_TRACKS the plain icon ending in the active color. Any other value
    * resets to the inactive look and returns early.
    */
   private void updateRepeatIcon(Playlist.RepeatMode mode)
   {
      ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null)
      {
         int color;

         switch (mode)
         {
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

   /**
    * Attaches a PlaylistAdapter on first use, or hands the current list to the existing one, and
    * restores the saved scroll. With both list and service ready, it then uses up any autoplay
    * request.
    */
   private void refreshList()
   {
      if (recyclerView == null) return;

      if (recyclerView.getAdapter() == null)
      {
         recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio620548));
      }
      else
      {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null)
         {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if (playlist != null && audioService != null)
      {
         if (autoPlayTrack >= 0)
         {
            boolean sameList = playlist.matches(audioService.getPlaylist());

            // The requested track plays only when the service is stopped, or paused on another
            // list. The request is consumed either way. Example: the service paused on this same
            // list leaves it paused.
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else
         {
            // With no explicit track and no pending autoplay, it returns before autoPlayPending is
            // touched.
            if (!autoPlayPending)
            {
               return;
            }

            boolean sameList = playlist.matches(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            {
               playTrack(0);
            }
         }

         autoPlayPending = false;
      }
   }

   /**
    * Uses the activity's own preferences (getPreferences), not the shared app file, and defaults
    * to row 0.
    */
   private void restoreListPosition()
   {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);

      if (prefs != null)
      {
         int listIndex = prefs.getInt("listIndex", 0);
         if (layoutManager != null)
         {
            layoutManager.scrollToPosition(listIndex);
         }
      }
   }

   /**
    * When no row is fully visible, -1 is stored as 0. With a list, the player state name and
    * current index are saved next to the row position.
    */
   private void saveListPosition()
   {
      if (layoutManager != null)
      {
         int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (firstVisiblePosition == -1) firstVisiblePosition = 0;

         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null)
         {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
               ed.putInt("listIndex", firstVisiblePosition);
               if (playlist != null)
               {
                  String stateName = playlist.playerState.name();
                  ed.putString("playerState", stateName);
                  ed.putInt("currentTrack", playlist.getCurrentIndex());
               }
               ed.commit();
            }
         }
      }
   }

   /**
    * Set when a refresh starts before the menu exists, so that onCreateOptionsMenu starts the
    * spinner later. It is saved across recreation.
    */
   private boolean startProgressWhenReady;

   private int autoPlayTrack = -1;
   private boolean playlistExpandable;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * Puts the progress layout on the refresh item when it exists. Otherwise it sets
    * startProgressWhenReady for onCreateOptionsMenu.
    */
   private void showRefreshAction()
   {
      boolean startLater;
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
         startLater = false;
      }
      else
      {
         startLater = true;
      }

      startProgressWhenReady = startLater;
   }

   /**
    * Clears both the spinner and the deferred flag, so a later menu build does not start it again.
    */
   private void hideRefreshAction()
   {
      if (refreshMenuItem != null)
      {
         MenuItemCompat.setActionView(refreshMenuItem, (View) null);
      }

      startProgressWhenReady = false;
   }

   /**
    * Dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog and
    * onPrepareDialog; all other ids go to the base activity.
    */
   private static final class DialogType
   {
      static final int SHOW_TRACK_INFO = 2;
      static final int GETTING_METADATA = 3;
   }
}
