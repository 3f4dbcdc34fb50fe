/*
 * Opens the Audio620552 screen on a saved list whose one track is a remote file, then picks group
 * 6 on row 0's context menu to show that track's info sheet. Robolectric's
 * ShadowMediaMetadataRetriever supplies the file's tags for its data source, so the sheet is
 * checked both with tags and without any. shown() reads a text view only when it is visible, so a
 * hidden field gives null.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Only 52's sheet shows a file's album, artist and year, and a "failed to load" line without them. */
@RunWith(RobolectricTestRunner.class)
public class Audio620552TrackInfoTest
{
	/**
	 * The track's URI, and also the DataSource key the tags are registered under, so both use the
	 * same string.
	 */
	private static final String CHIME = "http://127.0.0.1:8765/chime.mp3";

	private final ServiceHost host = new ServiceHost();

	/** The info sheet of the screen's first track, a remote file, in the list it loads. */
	private Dialog infoSheetOfFirstTrack() throws Exception
	{
		// The list is saved first so that the screen finds it when it starts.
		new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("Audio620552/playlist_6", "Audio 7")
			.addTracks(new String[] { CHIME }, new String[] { "Remote chime" },
				new String[] { "A chime from the media server" }, new String[] { "remote" }).build())
			.save(RuntimeEnvironment.getApplication(), "Audio620552_playlist.json");
		Audio620552 screen = Robolectric.buildActivity(Audio620552.class).setup().get();
		host.run();
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		screen.onContextItemSelected(trackInfo);
		host.run();
		return ShadowDialog.getLatestDialog();
	}

	private static String shown(Dialog sheet, int id)
	{
		TextView view = (TextView) sheet.findViewById(id);
		// A hidden field reads as null, so a test can tell a blank field from one that is not
		// shown.
		return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
	}

	@Test
	public void fileTagsFillTheSheet() throws Exception
	{
		// Tags are keyed by a DataSource for the URI the track plays and are added before the
		// sheet is requested.
		DataSource chime = DataSource.toDataSource(CHIME);
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bells");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ringer");
		ShadowMediaMetadataRetriever.addMetadata(chime, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

		Dialog sheet = infoSheetOfFirstTrack();
		// No title tag was added, so this title is the track's title from the playlist.
		assertEquals("Remote chime", shown(sheet, R.id.title_text));
		assertEquals("Bells", shown(sheet, R.id.album_text));
		assertEquals("Ringer", shown(sheet, R.id.artist_text));
		assertEquals("1999", shown(sheet, R.id.year_text));
		// When tags are found, the status line stays hidden.
		assertEquals(null, shown(sheet, R.id.shoutcast_text));
		assertEquals("A chime from the media server", shown(sheet, R.id.description_text));
	}

	@Test
	public void fileWithoutTagsShowsFailedToLoad() throws Exception
	{
		// No tags are registered in this test, so the lookup finds nothing and the status line
		// shows the failure text in place of the tag fields.
		Dialog sheet = infoSheetOfFirstTrack();
		assertEquals("Failed to load track info", shown(sheet, R.id.shoutcast_text));
		assertEquals(null, shown(sheet, R.id.album_text));
		assertEquals("A chime from the media server", shown(sheet, R.id.description_text));
	}
}
