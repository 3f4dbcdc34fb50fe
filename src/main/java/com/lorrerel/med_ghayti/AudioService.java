package com.lorrerel.med_ghayti;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays one playlist for all screens. Screens bind to it (START) to read its state and hand it
 * their list, and start it with action intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) so that it
 * keeps playing when they go. It reports through local broadcasts and shows a notification
 * while a track plays or is paused; tapping it opens the list's owner screen. While
 * AudioCacheService runs, a remote track it holds plays from its cache file.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
	MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
	/** Sent by name in the STATE extra. */
	public enum PlaybackState { Stopped, Preparing, Playing, Paused }

	private static final String PREFIX = "com.lorrerel.med_ghayti.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String NOTIFICATION_CHANNEL = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running service, for the PlaylistManagers' hooks; touched on the main thread only. */
	private static AudioService instance;

	/** Where the next prepared track starts, in ms, when auto-resume is on. Reset by setPlaylist. */
	public int startPosition;
	private boolean autoResume;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean prepared;
	private boolean streaming;
	private int playerType;
	/** A download-then-play request waiting for its list to be read from the list's file. */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private String pendingTitle;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;

	/** Bound without creating the cache service: the screens run it. */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	//-----------------------------------------------------------------------------------------------
	// Hooks for the PlaylistManagers (called on their worker threads)
	//-----------------------------------------------------------------------------------------------

	/** A list was read from its file: a PLAY request waiting for it now plays. */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		postPlaylist(playlist);
	}

	/** A list is being replaced by its expansion: a PLAY request waiting for it plays if the list has tracks. */
	public static void onPlaylistExpanded(final Playlist playlist)
	{
		postPlaylist(playlist);
	}

	private static void postPlaylist(final Playlist playlist)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				if (instance != null)
				{
					instance.playPending(playlist);
				}
			}
		});
	}

	//-----------------------------------------------------------------------------------------------
	// Service
	//-----------------------------------------------------------------------------------------------

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

			if (ACTION_PLAY.equals(action))
			{
				play(intent);
			}
			else if (ACTION_PAUSE.equals(action))
			{
				pause();
			}
			else if (ACTION_STOP.equals(action))
			{
				stopPlayback();
			}
			else if (ACTION_NEXT.equals(action))
			{
				if ((playlist != null) && playlist.next(Playlist.AdvanceReason.MANUAL))
				{
					startTrack();
				}
			}
			else if (ACTION_PREVIOUS.equals(action))
			{
				if ((playlist != null) && playlist.previous())
				{
					startTrack();
				}
			}
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		releasePlayer();
		stopForeground(true);
		unbindService(cacheConnection);
		instance = null;

		super.onDestroy();
	}

	//-----------------------------------------------------------------------------------------------
	// What the screens call
	//-----------------------------------------------------------------------------------------------

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * The track being played goes on; the list's current index says which track comes next. A
	 * list that the player drops is stopped, so its rows show no track as playing.
	 */
	public void setPlaylist(Playlist playlist)
	{
		if ((this.playlist != null) && (this.playlist != playlist))
		{
			this.playlist.playerState = PlaybackState.Stopped;
		}
		this.playlist = playlist;
		startPosition = 0;
	}

	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	/** Null when nothing is loaded. */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return (state == PlaybackState.Playing);
	}

	public boolean isPaused()
	{
		return (state == PlaybackState.Paused);
	}

	public boolean isStopped()
	{
		return (state == PlaybackState.Stopped);
	}

	/** The current track comes from the network, not from the assets or the cache. */
	public boolean isStreaming()
	{
		return streaming;
	}

	/** A track is loaded, so its position and duration are known. */
	public boolean isPrepared()
	{
		return prepared;
	}

	/** In ms; -1 when no track is prepared. */
	public int getCurrentPosition()
	{
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** In ms; -1 when no track is prepared. */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int position)
	{
		if (prepared)
		{
			player.seekTo(position);
		}
	}

	/** The current track's title, or the no-track text. */
	public String getNowPlayingText()
	{
		if (currentItem == null)
		{
			return getString(R.string.no_track);
		}

		return ((currentItem.title != null) && (currentItem.title.length() > 0)) ? currentItem.title : currentItem.uri;
	}

	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	//-----------------------------------------------------------------------------------------------
	// Playback
	//-----------------------------------------------------------------------------------------------

	/**
	 * Plays TRACK_INDEX of the list. A request naming another list (download-then-play, sent
	 * after the download) has that list read from its file first through PLAYLIST_LOAD_INTENT;
	 * the manager's hook then plays it.
	 */
	private void play(Intent intent)
	{
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		String title = intent.getStringExtra(EXTRA_TITLE);

		pendingPlaylistId = null;

		if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id)))
		{
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

			if (loadIntent != null)
			{
				try
				{
					pendingPlaylistId = playlistId;
					pendingTrackIndex = index;
					pendingTitle = title;
					loadIntent.send();
				}
				catch (PendingIntent.CanceledException e)
				{
					pendingPlaylistId = null;
				}
			}

			return;
		}

		playTrack(trackIndex(index, title));
	}

	private void playPending(Playlist loaded)
	{
		if ((loaded != null) && (pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id) && (loaded.size() > 0))
		{
			pendingPlaylistId = null;
			setPlaylist(loaded);
			playTrack(trackIndex(pendingTrackIndex, pendingTitle));
		}
	}

	/** The row to play: the given one, unless a title is given and another row carries it. */
	private int trackIndex(int index, String title)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;

		if ((title != null) && (playlist != null) && ((item == null) || !title.equals(item.title)))
		{
			for (int i = 0; i < playlist.size(); i++)
			{
				if (title.equals(playlist.getItem(i).title))
				{
					return i;
				}
			}
		}

		return index;
	}

	/**
	 * Without a valid row the list's current row plays, else the first in play order. The row
	 * that is paused resumes, and the one playing or preparing goes on.
	 */
	private void playTrack(int index)
	{
		if ((playlist == null) || (playlist.size() == 0))
		{
			sendError(getString(R.string.error_no_playlist));
			return;
		}

		if (!playlist.isValidIndex(index))
		{
			if (!playlist.isValidIndex(playlist.getCurrentIndex()))
			{
				playlist.next(Playlist.AdvanceReason.MANUAL);
			}

			index = playlist.getCurrentIndex();
		}

		if ((index == playlist.getCurrentIndex()) && playlist.getItem(index).matches(currentItem))
		{
			if (state == PlaybackState.Paused)
			{
				player.start();
				setState(PlaybackState.Playing);
			}

			if (state != PlaybackState.Stopped)
			{
				return;
			}
		}

		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** Prepares the list's current track: an asset from its file, a cached one from the cache, else its uri. */
	private void startTrack()
	{
		AudioItem item = playlist.getCurrentItem();

		releasePlayer();
		currentItem = item;
		streaming = false;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);

		try
		{
			if (item.isAsset())
			{
				String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ?
					playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			}
			else if ((cacheService != null) && item.isRemote() && cacheService.hasCachedFile(item.uri))
			{
				player.setDataSource(cacheService.getCachedPath(item.uri));
			}
			else
			{
				streaming = true;
				player.setDataSource(item.uri);
			}

			broadcast(new Intent(BROADCAST_TRACK_CHANGED));
			broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText()));
			setState(PlaybackState.Preparing);

			player.prepareAsync();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			failTrack();
		}
	}

	private void pause()
	{
		if (state == PlaybackState.Playing)
		{
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	/** Ends playback; a service still bound stays for its screens. */
	private void stopPlayback()
	{
		pendingPlaylistId = null;
		releasePlayer();
		currentItem = null;
		streaming = false;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	private void releasePlayer()
	{
		prepared = false;

		if (player != null)
		{
			player.release();
			player = null;
		}
	}

	private void failTrack()
	{
		String title = (currentItem != null) ? getNowPlayingText() : "";
		stopPlayback();
		sendError(getString(R.string.unable_to_play_track, title));
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;

		if (autoResume && (startPosition > 0))
		{
			mediaPlayer.seekTo(startPosition);
			startPosition = 0;
		}

		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/** At a track's end the list moves on by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if ((playlist != null) && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
		{
			startTrack();
		}
		else
		{
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		failTrack();

		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mediaPlayer)
	{
		broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition()));
	}

	//-----------------------------------------------------------------------------------------------
	// State, broadcasts, notification
	//-----------------------------------------------------------------------------------------------

	/** The list keeps the state too, so its rows show the playing or paused track. */
	private void setState(PlaybackState state)
	{
		this.state = state;

		if (playlist != null)
		{
			playlist.playerState = state;
		}

		broadcast(new Intent(BROADCAST_STATE_CHANGED)
			.putExtra(EXTRA_STATE, state.name())
			.putExtra(EXTRA_PLAYER_TYPE, playerType));

		updateNotification();
	}

	private void sendError(String message)
	{
		broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void broadcast(Intent intent)
	{
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/** In the foreground while a track plays; a paused track keeps a notification that can be dismissed. */
	private void updateNotification()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (state == PlaybackState.Stopped)
		{
			stopForeground(true);
			notificationManager.cancel(NOTIFICATION_ID);
			return;
		}

		if ((Build.VERSION.SDK_INT >= 26) && (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL) == null))
		{
			notificationManager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL,
				getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
			.setSmallIcon((state == PlaybackState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
			.setContentTitle(getNowPlayingText())
			.setContentText(getString(R.string.app_name))
			.setOnlyAlertOnce(true)
			.setShowWhen(false)
			.setOngoing(state != PlaybackState.Paused);

		if ((playlist != null) && (playlist.ownerClassName != null))
		{
			Intent intent = new Intent()
				.setClassName(this, playlist.ownerClassName)
				.putExtra("fromNotification", true)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}

		Notification notification = builder.build();

		if (state == PlaybackState.Paused)
		{
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
		else
		{
			startForeground(NOTIFICATION_ID, notification);
		}
	}
}
