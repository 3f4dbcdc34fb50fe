/*
 * Tests the player service under Robolectric by handing it start intents, turning the main looper
 * and checking its state, the playlist's current index and the local broadcasts it sends. setUp
 * sorts each broadcast into states or errors, gives every media source a 1000 ms length, and
 * answers the player's bind to the cache service with a real cache instance before the player is
 * created. send delivers one command and runs what it posted, and playFor advances the looper
 * clock so tracks reach their end.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Prefix of every action, extra key and class name used here.
	 */
	private static final String P = "com.lorrerel.med_ghayti.";

	private final List<String> states = new ArrayList<>();
	private final List<String> errors = new ArrayList<>();
	private Application context;
	private AudioService service;
	private AudioCacheService cache;

	@Before
	public void setUp()
	{
		// With a 1000 ms length per track, each playFor(1100) passes exactly one track end. The 0
		// is the preparation delay, so a prepare completes on the next idle.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		// An intent matches only if all of its categories are in the filter, so this lets
		// broadcasts that carry the default category through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				// A broadcast with a state extra is counted as a state change, and any other is
				// read as an error, whose message may be null.
				if (intent.hasExtra(P + "extra.STATE"))
				{
					states.add(intent.getStringExtra(P + "extra.STATE"));
				}
				else
				{
					errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
				}
			}
		}, filter);
		// The screens run the cache service, which the player binds to.
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, AudioCacheService.class), cache.onBind(null));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Runs whatever the player's creation posted to the main looper before any test sends a
		// command.
		shadowOf(Looper.getMainLooper()).idle();
		// Drops the starts recorded during set-up, so a test's getNextStartedService sees only its
		// own starts.
		shadowOf(context).clearStartedServices();
	}

	private void send(String action, int index)
	{
		// Start id 1 is used for every command, and -1 stands for actions that take no track. The
		// idle lets prepare, completion and broadcasts run before the caller checks anything.
		service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void playFor(long millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playsPausesResumesAndStopsAndBroadcastsEachState()
	{
		// A one-track asset list whose owner class becomes the target of the notification's tap
		// intent.
		Playlist playlist = new Playlist.PlaylistBuilder("Audio620546/playlist_0", "Title").addTracks(
			new String[] { "tone.mp3" }, new String[] { "Tone" }, new String[] { "" }, new String[] { "asset" }).build();
		playlist.ownerClassName = P + "Audio620546";
		service.setPlaylist(playlist);

		send("PLAY", 0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		assertEquals(1000, service.getDuration());
		// The foreground notification's content intent opens the owner screen and marks that it
		// came from the notification.
		Intent tap = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		assertEquals(P + "Audio620546", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));

		send("PAUSE", -1);
		assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
		send("PLAY", 0);
		send("STOP", -1);

		// Only the first play goes through Preparing. Resuming from Paused goes straight to
		// Playing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Stopped"), states);
		assertEquals(-1, service.getCurrentPosition());
	}

	@Test
	public void aTracksEndAdvancesByTheRepeatMode()
	{
		// Two remote tracks, started at row 1, the last.
		Playlist playlist = PlaylistTest.list("A/playlist_0", 2);
		service.setPlaylist(playlist);
		send("PLAY", 1);

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK the end of row 1 replays row 1.
		playFor(1100);
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS the end of the last row wraps to row 0 and keeps playing.
		playFor(1100);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Under OFF, row 0 ends and row 1 plays. The next end, of the last row, stops the player.
		// Each of the four track starts adds Preparing and Playing, followed by a single Stopped.
		playFor(1100);
		assertEquals(1, playlist.getCurrentIndex());
		playFor(1100);

		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing", "Preparing", "Playing",
			"Preparing", "Playing", "Stopped"), states);
	}

	@Test
	public void aRequestForAnotherListLoadsItFirstAndPlaysWhenItIsLoaded()
	{
		Intent load = new Intent(context, Audio620546_PlaylistManager.class);
		// The service doesn't hold this playlist id, so it starts the load intent and stays
		// stopped. The title extra chooses the track: index 0 is asked for, but "Track 1" is row 1
		// of the loaded list, and that is the track that plays.
		service.onStartCommand(new Intent(P + "audio.action.PLAY")
			.putExtra(P + "extra.TRACK_INDEX", 0)
			.putExtra(P + "extra.TITLE", "Track 1")
			.putExtra(P + "extra.PLAYLIST_ID", "A/playlist_0")
			.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, load, 0)), 0, 1);

		assertEquals(load.getComponent(), shadowOf(context).getNextStartedService().getComponent());
		assertTrue(service.isStopped());

		// The loaded list arrives through the static entry point, with the same id as the request.
		AudioService.onPlaylistLoaded(PlaylistTest.list("A/playlist_0", 2));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isPlaying());
		assertEquals("Track 1", service.getCurrentItem().title);
	}

	@Test
	public void aCachedTrackPlaysFromItsCacheFile()
	{
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects each player's shadow as it is created, so the test can read the source it was
		// given.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Playlist playlist = PlaylistTest.list("A/playlist_0", 1);
		// Marks the track as cached with a file name, so the player opens the cache path instead
		// of the remote URL.
		cache.setItemFlag(playlist.getUri(0), true);
		cache.getCacheItem(playlist.getUri(0)).fileName = "0.mp3";
		service.setPlaylist(playlist);

		send("PLAY", 0);

		assertTrue(service.isPlaying());
		assertFalse(service.isStreaming());
		assertEquals(DataSource.toDataSource(cache.getCachedPath(playlist.getUri(0))), players.get(0).getDataSource());
	}

	@Test
	public void aTrackThatCantBeOpenedIsReportedAndStops()
	{
		// Opening the track's URL throws, and the error message names the track by its title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.test/0.mp3"), new IOException("gone"));
		service.setPlaylist(PlaylistTest.list("A/playlist_0", 1));

		send("PLAY", 0);

		assertTrue(service.isStopped());
		assertEquals(Arrays.asList("Unable to play Track 0"), errors);
	}
}
