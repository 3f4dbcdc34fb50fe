/*
 * Runs each of the eleven audio screens, each with its own playlist id, through the same user jobs
 * as a parameterized Robolectric test. Before each test a local HTTP server starts. It returns a
 * comma-separated status page for /7.html, a one-item RSS feed for any .xml path, and 2048 zero
 * bytes of audio for anything else. The screen's resource arrays are rewritten to point at that
 * server and saved as the screen's playlist file. Tests launch the screen from a launcher intent,
 * drive its views, menus and context items, and check the AudioService and AudioCacheService that
 * ServiceHost hands out. ServiceHost is rebuilt wherever a test stands for a new process.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;

/**
 * Each job of an audio screen, through the screen as the app joins it, from its launcher entry.
 * The screens' remote tracks point at the media server (127.0.0.1:8765); here they point at this
 * test's own server, and the screen gets that list the way the app hands lists on: through its
 * saved file, which its PlaylistManager loads.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AudioScreensTest
{
	/**
	 * The {0} pattern names each run after its screen, as in Audio620546.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {
			{ "Audio620546", "Audio620546/playlist_0" },
			{ "Audio620547", "Audio620547/playlist_1" },
			{ "Audio620548", "Audio620548/playlist_2" },
			{ "Audio620549", "Audio620549/playlist_3" },
			{ "Audio620550", "Audio620550/playlist_4" },
			{ "Audio620551", "Audio620551/playlist_5" },
			{ "Audio620552", "Audio620552/playlist_6" },
			{ "Audio620553", "Audio620553/playlist_7" },
			{ "Audio620554", "Audio620554/playlist_8" },
			{ "Audio620555", "Audio620555/playlist_9" },
			{ "Audio620556", "Audio620556/playlist_10" },
		});
	}

	/**
	 * Package prefix used both for screen class names and for the app's action and extra names.
	 */
	private static final String P = "com.lorrerel.med_ghayti.";

	private final String screen;
	private final String playlistId;
	private Application app;
	private HttpServer server;
	private String base;
	private ServiceHost host;
	/**
	 * The list as saved in setUp; tests take expected titles, URIs, types and positions from it.
	 */
	private Playlist tracks;
	private ActivityController<? extends Activity> controller;
	private Activity activity;

	public AudioScreensTest(String screen, String playlistId)
	{
		this.screen = screen;
		this.playlistId = playlistId;
	}

	@Before
	public void setUp() throws Exception
	{
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// A single context at / catches every path, and the handler chooses the body and type by
		// path.
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path not matched below gets 2048 zero bytes labelled audio/mpeg.
			byte[] body = new byte[2048];
			String type = "audio/mpeg";
			if (path.equals("/7.html"))
			{
				// The info sheet test expects the sheet's title to end with this line's last
				// field, Test song.
				body = "<html><body>2,1,5,32,3,128,Test song</body></html>".getBytes(StandardCharsets.UTF_8);
				type = "text/html";
			}
			else if (path.endsWith(".xml"))
			{
				// The enclosure points back at this server, so the feed's episode is also served
				// here as audio.
				body = ("<rss><channel><title>Test feed</title><item><title>Test episode</title>"
					+ "<enclosure url=\"" + base + "/episode.mp3\" type=\"audio/mpeg\"/></item></channel></rss>")
					.getBytes(StandardCharsets.UTF_8);
				type = "application/rss+xml";
			}
			exchange.getResponseHeaders().set("Content-Type", type);
			// The length is the body's byte count, so each response carries an exact
			// Content-Length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
		server.start();

		// The host is built before the list is saved; tests that stand for a new process replace
		// it.
		host = new ServiceHost();
		tracks = saveList(screen, playlistId);
	}

	/** A screen's own arrays, with the media server's address replaced by this test's, as its saved list. */
	private Playlist saveList(String screen, String playlistId) throws Exception
	{
		// Reads the arrays named screen plus _track_files, _track_titles, _track_descriptions and
		// _track_types from the app's resources, found by name through res.
		String[] files = array(screen, "_track_files");
		for (int i = 0; i < files.length; i++)
		{
			files[i] = files[i].replace("http://127.0.0.1:8765", base);
		}
		// The owner is set on the field to the full screen class name, which
		// comeBackWhileAnotherScreensListPlays later compares with ownerClassName.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(playlistId, null);
		builder.ownerClassName = P + screen;
		Playlist list = builder.addTracks(files, array(screen, "_track_titles"), array(screen, "_track_descriptions"),
			array(screen, "_track_types")).build();
		// Each screen's list holds a feed, so it is expandable: the screen loads it from its saved file.
		assertTrue(Playlist.isExpandable(app, res(screen, "_track_types"), res(screen, "_track_files")));
		// Written as screen + _playlist.json in the app's files directory, the file that
		// expandableListLoadsRefreshesAndSaves deletes and then expects to be written again.
		new Playlist.PlaylistStore(list).save(app, screen + "_playlist.json");
		return list;
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	//-----------------------------------------------------------------------------------------------
	// Jobs
	//-----------------------------------------------------------------------------------------------

	@Test
	public void listShowsTheScreensTracksAboveTheControls()
	{
		launch(new Intent());

		// There is one row per saved track; before anything plays, the title shows no_track and
		// the total time 0:00.
		assertEquals(tracks.size(), ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
		for (int i = 0; i < tracks.size(); i++)
		{
			assertEquals(tracks.getItem(i).title, rowText(i, R.id.row_title));
		}
		assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
		assertEquals("0:00", text(R.id.time_total));
	}

	@Test
	public void tapPlaysTheTrackWithItsTitleTimeAndRowMark()
	{
		launch(new Intent());

		row(0).performClick();
		host.run();

		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(tracks.getItem(0).uri, player().getCurrentItem().uri);
		assertEquals(player().getNowPlayingText(), text(R.id.track_title));
		// The total time is ServiceHost.TRACK_MS as formatted by TimeFormatter.
		assertEquals(TimeFormatter.format(ServiceHost.TRACK_MS), text(R.id.time_total));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_state).getVisibility());
		// Play is hidden while a track plays; the pause test checks that it shows again.
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		// The player's notification returns to this screen.
		Intent back = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
		// The foreground notification's content intent must target this screen's class.
		assertEquals(P + screen, back.getComponent().getClassName());
	}

	@Test
	public void pauseSeekNextAndPreviousDriveThePlayer()
	{
		launch(new Intent());
		row(0).performClick();
		host.run();

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		// While paused the time blinks; a drag of the seek bar seeks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// fromUser set to true marks this as a drag, so the player must move to 10000 ms and the
		// current time must read TimeFormatter.format(10000).
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 10000, true);
		host.run();
		assertEquals(10000, player().getCurrentPosition());
		assertEquals(TimeFormatter.format(10000), text(R.id.time_current));

		// Next must play track 1 and mark its row; Prev must return to track 0.
		click(R.id.next);
		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(tracks.getItem(1).uri, player().getCurrentItem().uri);
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());

		click(R.id.prev);
		assertEquals(tracks.getItem(0).uri, player().getCurrentItem().uri);
	}

	@Test
	public void shuffleAndRepeatFromMenuAndIndicatorsAreKeptAfterARestart()
	{
		launch(new Intent());

		// Shuffle is turned on from the menu and repeat is set to one track from its indicator;
		// then shuffle is turned off from its indicator and repeat all is chosen from the menu.
		// After the restart the list must hold the last pair, SEQUENTIAL and ALL_TRACKS.
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		click(R.id.indicator_repeat);
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());

		click(R.id.indicator_shuffle);
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);

		// A new process: the player starts empty, and the screen builds or loads its list anew.
		controller.pause().stop().destroy();
		host = new ServiceHost();
		launch(new Intent());

		Playlist list = player().getPlaylist();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, list.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, list.repeatMode);
		// The options menu's check marks must match the restored modes.
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void sharesWhatPlaysAndOneTrack()
	{
		launch(new Intent());
		row(0).performClick();
		host.run();

		// Share from the options menu sends an ACTION_SEND whose text contains the now-playing
		// text; group 4 on row 1 must share that track's title.
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(player().getNowPlayingText()));

		select(1, 4);
		share = shadowOf(activity).getNextStartedActivity();
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(tracks.getItem(1).title));
	}

	@Test
	public void setAsRingtoneGoesThroughThePermissionsAndChangesTheDefault()
	{
		// Setting a ringtone needs mounted storage and a media provider; the stub provider records
		// the insert and answers with id 7.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// WRITE_SETTINGS starts refused, so confirming the dialog must send the user to the
		// write-settings screen for this package.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		int track = index(AudioItem.Type.ASSET);
		launch(new Intent());

		select(track, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.run();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:" + app.getPackageName(), settings.getDataString());

		// The user allows both: changing settings, then storage.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Returning from settings with the op now allowed must make the screen ask for storage;
		// the test reads back its request code and answers it as granted.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		int request = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			new int[] { PackageManager.PERMISSION_GRANTED });
		host.run();

		// The inserted row must be flagged IS_RINGTONE, the default ringtone must end in the
		// stub's id 7, and the asset's file must be in the public Ringtones folder under its own
		// name.
		assertTrue(MediaStoreProvider.inserted.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		String ringtone = Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE);
		assertNotNull(ringtone);
		assertTrue(ringtone, ringtone.endsWith("/7"));
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
			new File(tracks.getItem(track).uri).getName()).isFile());
	}

	@Test
	public void infoSheetShowsAStreamsStatusPageAndAnAssetsDetails()
	{
		// Uses the first live stream and the first asset; group 6 opens the info sheet for each.
		int stream = index(AudioItem.Type.LIVE_STREAM);
		int asset = index(AudioItem.Type.ASSET);
		launch(new Intent());

		select(stream, 6);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		// The stream's sheet shows the status page's title and a status line that begins with the
		// online text.
		assertTrue(sheetText(sheet, R.id.title_text).endsWith("Test song"));
		assertTrue(sheetText(sheet, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online)));

		select(asset, 6);
		sheet = ShadowDialog.getLatestDialog();
		assertEquals(tracks.getItem(asset).title, sheetText(sheet, R.id.title_text));
		assertEquals(tracks.getItem(asset).description, sheetText(sheet, R.id.description_text));
	}

	@Test
	public void expandableListLoadsRefreshesAndSaves()
	{
		launch(new Intent());
		// The last row already shows its title right after launch, so the list came from the saved
		// file.
		assertEquals(tracks.getItem(tracks.size() - 1).title, rowText(tracks.size() - 1, R.id.row_title));

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
		// While the refresh runs, its menu item carries an action view; once the host has run, the
		// action view must be gone.
		assertNotNull(MenuItemCompat.getActionView(refresh));
		// peek leaves the EXPAND intent in the started-services queue rather than taking it out.
		assertTrue(shadowOf(app).peekNextStartedService().getAction().endsWith(".PlaylistManager.action.EXPAND"));
		host.run();
		assertNull(MenuItemCompat.getActionView(refresh));

		// With the saved file deleted, pausing and stopping the screen must write it again.
		File saved = new File(app.getFilesDir(), screen + "_playlist.json");
		assertTrue(saved.delete());
		controller.pause().stop();
		host.run();
		assertTrue(saved.isFile());
	}

	@Test
	public void downloadFromTheMenuPlaysFromTheCacheAndDeleteRemovesIt() throws Exception
	{
		int remote = index(AudioItem.Type.REMOTE);
		String uri = tracks.getItem(remote).uri;
		launch(new Intent());
		// Taken from the host so the test can check cached state directly.
		AudioCacheService cache = host.service(AudioCacheService.class);

		select(remote, 11);
		// runUntil's result is asserted, so the wait must end with the player playing.
		assertTrue(host.runUntil(() -> player().isPlaying()));
		assertTrue(cache.hasCachedFile(uri));
		assertTrue(new File(cache.getCachedPath(uri)).isFile());
		assertEquals(uri, player().getCurrentItem().uri);
		// Not streaming: the track plays from the cached copy rather than from the remote URL.
		assertFalse(player().isStreaming());

		// The path is kept before the delete, so the wait can check the file itself.
		String path = cache.getCachedPath(uri);
		select(remote, 19);
		assertTrue(host.runUntil(() -> !new File(path).exists()));
		assertFalse(cache.hasCachedFile(uri));
	}

	@Test
	public void cachedStatesAreSyncedWithTheFilesOnStart() throws Exception
	{
		int remote = index(AudioItem.Type.REMOTE);
		String uri = tracks.getItem(remote).uri;
		AudioCacheService cache = downloadAndLeave(remote);

		// The file goes while the screen is away. The next start finds it missing, although its cache
		// service connects before its list is loaded.
		assertTrue(new File(cache.getCachedPath(uri)).delete());
		launch(new Intent());

		assertFalse(cache.hasCachedFile(uri));
		// Group 12 must still be offered for the row after the sync; select throws if no item of
		// that group exists.
		select(remote, 12);
	}

	@Test
	public void aDownloadedTrackStaysAndPlaysFromTheCacheOffline() throws Exception
	{
		int remote = index(AudioItem.Type.REMOTE);
		String uri = tracks.getItem(remote).uri;
		AudioCacheService cache = downloadAndLeave(remote);

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// There is no active network at all during this launch.
		shadowOf(network).setActiveNetworkInfo(null);
		launch(new Intent());

		// Offline, the cached flag must survive the start-up sync, and the tap must play the
		// cached file.
		assertTrue(cache.hasCachedFile(uri));
		row(remote).performClick();
		host.run();
		assertEquals(uri, player().getCurrentItem().uri);
		assertTrue(player().isPlaying());
		assertFalse(player().isStreaming());
	}

	@Test
	public void aDownloadRequestedBeforeTheBindIsStillThereAfterIt() throws Exception
	{
		int remote = index(AudioItem.Type.REMOTE);
		String uri = tracks.getItem(remote).uri;
		// A new process, with the cache file of an earlier run: nothing of it is in memory yet.
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheSaver.write(app, "audio_cache.dat", new AudioCacheMap(10, null));
		// What a screen that isn't bound yet sends instead of calling the cache service.
		app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
			.putExtra(P + "extra.FROM_URI", uri).putExtra(P + "extra.AUTOPLAY", false));
		AudioCacheService cache = host.service(AudioCacheService.class);
		// The download must finish before any screen binds.
		assertTrue(host.runUntil(() -> cache.hasCachedFile(uri)));

		// The screen binds: the service switches to its cache file and loads it.
		launch(new Intent());

		// After the bind loads audio_cache.dat, the downloaded entry must still be cached and its
		// file must still exist.
		assertTrue(cache.hasCachedFile(uri));
		assertTrue(new File(cache.getCachedPath(uri)).isFile());
	}

	@Test
	public void comingBackWhileAnotherScreensListPlaysShowsNoPlayMark() throws Exception
	{
		launch(new Intent());
		row(0).performClick();
		host.run();
		// The first screen is only stopped, not destroyed, so it can be restarted later while
		// holding its own Playlist object.
		ActivityController<? extends Activity> first = controller.pause().stop();

		// Another screen plays its own list; then the user comes back to this one.
		String other = screen.equals("Audio620546") ? "Audio620547" : "Audio620546";
		saveList(other, other.equals("Audio620546") ? "Audio620546/playlist_0" : "Audio620547/playlist_1");
		launch(other, new Intent());
		row(0).performClick();
		host.run();
		assertEquals(P + other, player().getPlaylist().ownerClassName);
		// The list that the player dropped, which this screen still holds, is stopped.
		assertEquals(AudioService.PlaybackState.Stopped, ReflectionHelpers.<Playlist>getField(first.get(), "playlist").playerState);
		controller.pause().stop().destroy();
		// The stopped first screen is restarted and resumed; row 0 must show no play mark, because
		// its list's player state is Stopped.
		controller = first.restart().resume();
		activity = controller.get();
		host.run();
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());

		// A new start of this screen loads its saved list, which shows nothing playing either.
		controller.pause().stop().destroy();
		launch(new Intent());
		assertEquals(View.GONE, row(0).findViewById(R.id.row_state).getVisibility());
	}

	@Test
	public void autoPlayTrackStartsThatTrack()
	{
		// AutoPlayTrack 1 must start track 1 as soon as the screen launches.
		launch(new Intent().putExtra("AutoPlayTrack", 1));

		assertEquals(AudioService.PlaybackState.Playing, player().getState());
		assertEquals(tracks.getItem(1).uri, player().getCurrentItem().uri);
	}

	@Test
	public void rotationKeepsTheOpenSheet()
	{
		launch(new Intent());
		select(0, 6);
		String title = sheetText(ShadowDialog.getLatestDialog(), R.id.title_text);

		// Adding +land and recreating the activity stands for a rotation; the open sheet must come
		// back with the same title.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		host.run();

		Dialog sheet = ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		assertEquals(title, sheetText(sheet, R.id.title_text));
	}

	@Test
	public void rotationWhileAnAssetsInfoIsReadKeepsTheScreenAndItsList()
	{
		int asset = index(AudioItem.Type.ASSET);
		launch(new Intent());
		// Builds the row's context menu by hand and picks the group 6 item without running the
		// host, so the lookup is still queued when the activity is recreated.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(asset).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == 6)
			{
				// The lookup is left queued, so the progress dialog is restored before the list loads.
				activity.onContextItemSelected(menu.getItem(i));
			}
		}

		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		activity = controller.get();
		host.run();

		// The recreated screen must still list every track.
		assertEquals(tracks.size(), ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	//-----------------------------------------------------------------------------------------------
	// Error paths
	//-----------------------------------------------------------------------------------------------

	@Test
	public void nextWithoutAPlaylistShowsAToast()
	{
		// The manager has not answered yet, so the screen holds no list.
		controller = Robolectric.buildActivity(screenClass(screen), launcher(screen, new Intent())).setup();
		activity = controller.get();

		// Next must answer with the error_no_playlist toast instead of failing.
		activity.findViewById(R.id.next).performClick();
		assertEquals(app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamIsRefusedAsARingtone()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		int stream = index(AudioItem.Type.LIVE_STREAM);
		launch(new Intent());

		// Group 2 on a live stream must be refused with a toast naming the notification sound, and
		// no service may be started.
		select(stream, 2);
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
			ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).peekNextStartedService());
	}

	@Test
	public void anUnreachableStreamServerGivesASheetWithoutStatus() throws Exception
	{
		int stream = index(AudioItem.Type.LIVE_STREAM);
		int closedPort;
		// Binding to port 0 and then closing the socket leaves a port that nothing listens on, so
		// a connection to it is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			closedPort = socket.getLocalPort();
		}
		launch(new Intent());
		// The stream's URI is changed in the player's live list after launch, so the status lookup
		// goes to the closed port.
		player().getPlaylist().getItem(stream).uri = "http://127.0.0.1:" + closedPort + "/stream";

		select(stream, 6);
		Dialog sheet = ShadowDialog.getLatestDialog();
		assertEquals(tracks.getItem(stream).title, sheetText(sheet, R.id.title_text));
		// Without a status, the sheet still shows the track title and hides the status text.
		assertEquals(View.GONE, sheet.findViewById(R.id.shoutcast_text).getVisibility());
	}

	//-----------------------------------------------------------------------------------------------
	// The host's part and the screen's views
	//-----------------------------------------------------------------------------------------------

	/** Starts the screen from its launcher entry and lets its services run. */
	private void launch(Intent extras)
	{
		launch(screen, extras);
	}

	private void launch(String screen, Intent extras)
	{
		// setup takes the activity through create, start and resume before the host runs.
		controller = Robolectric.buildActivity(screenClass(screen), launcher(screen, extras)).setup();
		activity = controller.get();
		host.run();
	}

	private Intent launcher(String screen, Intent extras)
	{
		// Copying the given intent keeps extras such as AutoPlayTrack; the action, category and
		// class name make it a launcher start of the screen.
		return new Intent(extras).setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClassName(app, P + screen);
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> screenClass(String screen)
	{
		try
		{
			// Each screen name is a class name under the app package.
			return (Class<? extends Activity>) Class.forName(P + screen);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private AudioService player()
	{
		return host.service(AudioService.class);
	}

	private int res(String screen, String suffix)
	{
		// getIdentifier returns 0 when no array of that name exists.
		return app.getResources().getIdentifier(screen + suffix, "array", app.getPackageName());
	}

	private String[] array(String screen, String suffix)
	{
		return app.getResources().getStringArray(res(screen, suffix));
	}

	/** The first track of a kind. */
	private int index(AudioItem.Type type)
	{
		for (int i = 0; i < tracks.size(); i++)
		{
			if (tracks.getItem(i).type == type)
			{
				return i;
			}
		}
		// A screen without a track of the needed type fails the test; -1 is never used, because
		// fail throws.
		fail(screen + " has no " + type + " track");
		return -1;
	}

	/** Starts the screen, downloads a track from its row's menu, then leaves the screen. */
	private AudioCacheService downloadAndLeave(int position) throws InterruptedException
	{
		launch(new Intent());
		AudioCacheService cache = host.service(AudioCacheService.class);
		select(position, 12);
		// Waits until the cache reports the file, then destroys the screen and returns the host's
		// cache service to the caller.
		assertTrue(host.runUntil(() -> cache.hasCachedFile(tracks.getItem(position).uri)));
		controller.pause().stop().destroy();
		return cache;
	}

	private View row(int position)
	{
		// findViewHolderForAdapterPosition returns null for a row that is not laid out, which
		// would throw here.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
	}

	private String rowText(int position, int id)
	{
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String sheetText(Dialog sheet, int id)
	{
		return ((TextView) sheet.findViewById(id)).getText().toString();
	}

	private void click(int id)
	{
		activity.findViewById(id).performClick();
		host.run();
	}

	/** Long-presses a row and picks the context-menu item of a group, as the user would. */
	private void select(int position, int group)
	{
		// ContextMenuBuilder collects the row's items so they can be searched by group id.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getGroupId() == group)
			{
				// Only the first item of the group is picked.
				activity.onContextItemSelected(menu.getItem(i));
				host.run();
				return;
			}
		}
		throw new AssertionError("no item of group " + group + " for row " + position);
	}

	/** The system's media store, as far as setting a sound needs it: one entry, id 7. */
	public static class MediaStoreProvider extends ContentProvider
	{
		/**
		 * Static, so the test can read it after the provider instance has handled the insert; each
		 * insert replaces the last one.
		 */
		static ContentValues inserted;

		@Override
		public boolean onCreate()
		{
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values)
		{
			inserted = values;
			// Every insert returns its URI with id 7 appended, which the ringtone test expects at
			// the end of the setting.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri)
		{
			return "audio/mpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs)
		{
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			// No rows are ever returned.
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
		{
			return 0;
		}
	}
}
