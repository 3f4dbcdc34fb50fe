/*
 * Drives Audio620546_PlaylistManager as an IntentService under Robolectric by sending it LOAD and
 * EXPAND intents, and records each local broadcast it sends back. It checks the status a load
 * reports for a missing, unreadable or too-old file. It checks that a saved playlist reads back
 * equal apart from its player state. It also checks that expanding turns an asset and a podcast
 * feed, served by a local HttpServer, into saved tracks. TestManager swaps the screen's track
 * arrays for the static arrays map, which a test fills before an EXPAND.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Audio620546PlaylistManagerTest
{
	/**
	 * Action, broadcast and extra names are these prefixes plus a suffix, e.g. PREFIX +
	 * "action.LOAD".
	 */
	private static final String PREFIX = "com.lorrerel.med_ghayti.Audio620546.PlaylistManager.";
	private static final String EXTRA = "com.lorrerel.med_ghayti.PlaylistManager.extra.";
	/**
	 * The one file name every test loads from and saves to, in the app's private files.
	 */
	private static final String FILENAME = "Audio620546_playlist.json";

	/** The four track arrays of an expansion, in place of the screen's resources. */
	static final Map<Integer, String[]> arrays = new HashMap<>();

	/** The manager with the track arrays above. */
	public static class TestManager extends Audio620546_PlaylistManager
	{
		@Override
		public Resources getResources()
		{
			// The new Resources is built on the same assets, metrics and configuration, so only
			// getStringArray behaves differently.
			Resources resources = super.getResources();

			return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration())
			{
				@Override
				public String[] getStringArray(int id)
				{
					// An id with no entry in the map gives null.
					return arrays.get(id);
				}
			};
		}
	}

	private final List<Intent> broadcasts = new ArrayList<>();
	private Application context;
	private HttpServer server;

	@Before
	public void setUp()
	{
		context = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		// One filter catches all five broadcast kinds, so broadcasts keeps them in the order they
		// arrive.
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent's categories must all be in the filter for it to match, so broadcasts that
		// carry CATEGORY_DEFAULT need this line.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Only the expand test starts a server.
		if (server != null)
		{
			server.stop(0);
		}
	}

	private void handle(Intent intent)
	{
		// handleIntent runs the service's work on the test thread before returning, and idling the
		// main looper then delivers the broadcasts that LocalBroadcastManager posted there.
		Robolectric.buildIntentService(TestManager.class, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent load(long maxAge)
	{
		// maxAge is in milliseconds; a saved file older than that reports STALE.
		return new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
	}

	private String status(Intent broadcast)
	{
		return broadcast.getStringExtra(EXTRA + "STATUS");
	}

	@Test
	public void loadOfAMissingFileIsNotFoundAndOfAFileThatIsNoPlaylistAnError() throws Exception
	{
		// No file exists yet, so the load reports NOT_FOUND.
		handle(load(0));

		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(0).getAction());
		assertEquals("NOT_FOUND", status(broadcasts.get(0)));

		// A file that exists but is no playlist makes the next load report ERROR_LOADING instead.
		try (OutputStream out = context.openFileOutput(FILENAME, Context.MODE_PRIVATE))
		{
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		handle(load(0));

		assertEquals("ERROR_LOADING", status(broadcasts.get(1)));
		// A failed load must not leave the manager marked as loading or expanding.
		assertFalse(Audio620546_PlaylistManager.isLoadingOrExpanding(context));
	}

	@Test
	public void aSavedPlaylistReadsBackEqualUnlessItIsOlderThanTheMaxAge() throws Exception
	{
		// The saved fields get non-default values so that a round trip dropping any one of them
		// would fail an assert below.
		Playlist playlist = PlaylistTest.list("Audio620546/playlist_0", 3);
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.playerState = AudioService.PlaybackState.Paused;
		playlist.ownerClassName = "com.lorrerel.med_ghayti.Audio620546";
		playlist.author = "Author";
		playlist.setCurrentIndex(1);
		new Playlist.PlaylistStore(playlist).save(context, FILENAME);

		// 86400000 ms is 24 * 60 * 60 * 1000, one day, well beyond the age of a file just written.
		handle(load(86400000L));

		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", broadcasts.get(0).getAction());
		Playlist loaded = Audio620546_PlaylistManager.getCurrentPlaylist();
		assertEquals(playlist.id, loaded.id);
		assertEquals(playlist.folder, loaded.folder);
		assertEquals(playlist.ownerClassName, loaded.ownerClassName);
		assertEquals("Author", loaded.author);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The player state reads back as Stopped, not the saved Paused.
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(3, loaded.size());
		for (int i = 0; i < 3; i++)
		{
			assertEquals(playlist.getItem(i), loaded.getItem(i));
		}

		// Sleeping 20 ms makes the file at least that old, past the 10 ms limit, so this load
		// reports STALE.
		Thread.sleep(20);
		handle(load(10));

		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", broadcasts.get(1).getAction());
		assertEquals("STALE", status(broadcasts.get(1)));
	}

	@Test
	public void expandTurnsTheFeedsAudioItemsIntoTracksAndSavesThem() throws IOException
	{
		// Port 0 lets the system pick a free port, which getAddress then reports.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// Of the feed's three items only two have audio enclosures; the PDF item gives no track,
		// and the second title arrives as CDATA with an ampersand.
		final byte[] feed = ("<?xml version=\"1.0\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Show</title><itunes:author>Host</itunes:author><description>About the show</description>"
			+ "<item><title>One</title><pubDate>Mon, 01 Jan 2024 08:00:00 GMT</pubDate>"
			+ "<enclosure url=\"" + base + "/1.mp3\" type=\"audio/mpeg\"/></item>"
			+ "<item><title>Slides</title><enclosure url=\"" + base + "/s.pdf\" type=\"application/pdf\"/></item>"
			+ "<item><title><![CDATA[Two & more]]></title><enclosure url=\"" + base + "/2.mp3\" type=\"audio/mpeg\"/></item>"
			+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
		server.createContext("/feed.xml", exchange ->
		{
			exchange.sendResponseHeaders(200, feed.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(feed);
			}
		});
		server.start();

		// The intent below names ids 1 to 4 as the files, titles, descriptions and track types
		// arrays; entry 0 is an asset tone and entry 1 is the feed.
		arrays.put(1, new String[] { "tone.mp3", base + "/feed.xml" });
		arrays.put(2, new String[] { "Tone", "Feed" });
		arrays.put(3, new String[] { "A tone", "A feed" });
		arrays.put(4, new String[] { "asset", "feed" });
		// A playlist with only an id set is made current before expanding.
		Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(context);
		shell.id = "Audio620546/playlist_0";
		Audio620546_PlaylistManager.setCurrentPlaylist(shell.build());

		// SAVE_AFTER_EXPANDING makes the manager also write the result to FILENAME, so
		// PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
		handle(new Intent(PREFIX + "action.EXPAND")
			.putExtra(EXTRA + "FILES_RES_ID", 1).putExtra(EXTRA + "TITLES_RES_ID", 2)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", 3).putExtra(EXTRA + "TRACK_TYPES_RES_ID", 4)
			.putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
		Playlist expanded = Audio620546_PlaylistManager.getCurrentPlaylist();
		// The asset stays first and the feed adds two tracks, 1 + 2 = 3; as item 1 shows, the
		// channel's itunes:author becomes the artist, its title the album and the pubDate's year
		// the year.
		assertEquals(3, expanded.size());
		assertEquals("tone.mp3", expanded.getItem(0).uri);
		assertEquals(base + "/1.mp3", expanded.getItem(1).uri);
		assertEquals("Host", expanded.getItem(1).artist);
		assertEquals("Show", expanded.getItem(1).album);
		assertEquals("2024", expanded.getItem(1).year);
		assertEquals("Two & more", expanded.getItem(2).title);
		assertEquals("About the show", expanded.description);
		// The owner is the class of the context the manager runs in, which here is the test
		// application.
		assertEquals(context.getClass().getName(), expanded.ownerClassName);

		// Reading the file back through a new store shows the expanded tracks were saved, down to
		// the CDATA title.
		Playlist.PlaylistStore store = new Playlist.PlaylistStore();
		store.load(context, FILENAME);
		Playlist saved = store.readPlaylist(context);
		assertNotNull(saved);
		assertEquals(expanded.getItem(2), saved.getItem(2));
	}
}
