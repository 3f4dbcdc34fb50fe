package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	static Playlist list(String id, int tracks)
	{
		String[] files = new String[tracks];
		String[] titles = new String[tracks];
		String[] types = new String[tracks];

		for (int i = 0; i < tracks; i++)
		{
			files[i] = "http://media.test/" + i + ".mp3";
			titles[i] = "Track " + i;
			types[i] = "remote";
		}

		// The titles array fills the third column as well.
		return new Playlist.PlaylistBuilder(id, "Title").addTracks(files, titles, titles, types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		Playlist playlist = list("A/playlist_0", 3);

		// A new list has no current row yet, so a manual next goes to row 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		// Under OFF, previous at row 0 fails, and next after the last row's end fails and leaves
		// the index where it was.
		assertFalse(playlist.previous());
		playlist.setCurrentIndex(2);
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: from 2 forward to 0, and from 0 back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats the row only when a track ends. A manual next still moves on, wrapping
		// from 2 to 0.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleChangesThePlayOrderButNotTheRows()
	{
		Playlist playlist = list("A/playlist_0", 6);
		AudioItem row3 = playlist.getItem(3);
		playlist.setCurrentIndex(3);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();

		// Shuffling changes only the order of play, so row 3 still holds the same item.
		assertEquals(row3, playlist.getItem(3));

		Set<Integer> played = new HashSet<>();
		played.add(playlist.getCurrentIndex());
		// Under OFF the loop stops when next returns false at the end of the shuffled order.
		while (playlist.next(Playlist.AdvanceReason.MANUAL))
		{
			played.add(playlist.getCurrentIndex());
		}

		// The current row comes first, so a full pass plays each row once.
		assertEquals(6, played.size());
		assertTrue(playlist.hasSameOrder(playlist));
	}

	@Test
	public void matchesComparesIdsWhileIsSameInstanceComparesObjects()
	{
		Playlist playlist = list("A/playlist_0", 2);
		Playlist reloaded = list("A/playlist_0", 1);

		// matches goes by id, so a reload of the same id with fewer tracks still matches, while a
		// null list never does.
		assertTrue(playlist.matches(reloaded));
		assertFalse(playlist.isSameInstance(reloaded));
		assertTrue(playlist.isSameInstance(playlist));
		assertFalse(playlist.matches(list("B/playlist_1", 2)));
		assertFalse(playlist.matches(null));
	}

	@Test
	public void onlyAListWithAFeedIsExpandable()
	{
		Context context = RuntimeEnvironment.getApplication();

		// Whether a list is expandable is decided from its track types and files arrays. An array
		// of class names passed as both does not qualify.
		assertTrue(Playlist.isExpandable(context, R.array.Audio620546_track_types, R.array.Audio620546_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.activity_000_classes, R.array.activity_000_classes));
	}
}
