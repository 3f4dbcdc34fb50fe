/*
 * Saves a one-track playlist whose track has an album, album artist, artist and year, then opens
 * the Audio620549 screen on it. Choosing group 4 on row 0's context menu starts an ACTION_SEND,
 * and the test checks that intent's share text.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** What Audio620549 does that the other screens don't. */
@RunWith(RobolectricTestRunner.class)
public class Audio620549Test
{
	/** Its share text names the album, the album artist and the artist, and no year. */
	@Test
	public void shareTextNamesTheAlbumArtist() throws Exception
	{
		Playlist saved = new Playlist.PlaylistBuilder("Audio620549/playlist_3", "Audio 4")
			.addTracks(new String[] { "http://example.com/song.mp3" }, new String[] { "Song" },
				new String[] { "" }, new String[] { "remote" })
			.build();
		AudioItem item = saved.getItem(0);
		item.album = "Album";
		item.albumArtist = "Band";
		item.artist = "Singer";
		item.year = "1999";
		// Saved under Audio620549_playlist.json so the screen loads this list when it starts.
		new Playlist.PlaylistStore(saved).save(RuntimeEnvironment.getApplication(), "Audio620549_playlist.json");

		ServiceHost host = new ServiceHost();
		Audio620549 screen = Robolectric.buildActivity(Audio620549.class).setup().get();
		host.run();

		// The item's id 0 picks row 0, and group 4 picks the share entry.
		RoboMenuItem share = new RoboMenuItem(0);
		share.setGroupId(4);
		screen.onContextItemSelected(share);

		// The share intent is started from the screen, so it is read from the screen's shadow; the
		// year 1999 set above must not appear in the text.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Song (Album, Band, Singer) http://example.com/song.mp3",
			sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
