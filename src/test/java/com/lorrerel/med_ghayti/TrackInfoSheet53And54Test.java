/*
 * Runs the Audio620553 and Audio620554 screens with ServiceHost doing the system's part. Before
 * start, each screen gets a one-track list saved under "<screen>_playlist.json". showInfo opens a
 * row's track info sheet through the context menu and runs everything that follows, and text reads
 * a field of the newest dialog. One test checks the file tags shown for a remote track. The other
 * checks how a stream without a status page is marked, how the mark stops repeat queries, and how
 * the mark is cleared.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** What only these two copies do with the track info sheet. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoSheet53And54Test {
    private ServiceHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        // A new host for each test resets the local broadcasts and creates fresh service
        // instances.
        host = new ServiceHost();
    }

    @After
    public void stopServer() {
        // Only the stream test starts a server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Picks the track info item (group 6) of a row's context menu. */
    private void showInfo(Activity activity, int row) {
        // The item id carries the row index. host.run lets the sheet's background query and any
        // service starts finish before the dialog is read.
        RoboMenuItem info = new RoboMenuItem(row);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        host.run();
    }

    /** The list the screen loads on start: one track. */
    private static void saveList(String screen, String playlistId, String uri, String type) throws Exception {
        // Written under the file name the screen reads as it starts, so the list must be saved
        // before the activity is built.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder(playlistId, screen)
                .addTracks(new String[] {uri}, new String[] {"Track"}, new String[] {""}, new String[] {type}).build())
                .save(RuntimeEnvironment.getApplication(), screen + "_playlist.json");
    }

    private static String text(int id) {
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden field reads as null, so a test can tell a field that was left out from one that
        // is empty.
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void sheetOf53ShowsTheFileTags() throws Exception {
        // A remote file; the retriever's shadow answers for its url.
        String uri = "http://127.0.0.1:8765/tone.mp3";
        saveList("Audio620553", "Audio620553/playlist_7", uri, "remote");
        Activity activity = Robolectric.buildActivity(Audio620553.class).setup().get();
        host.run();
        // The tags are added after start and before the sheet opens, so they are in place when the
        // sheet reads the file.
        DataSource file = DataSource.toDataSource(uri);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        showInfo(activity, 0);

        assertEquals("Tagged song", text(R.id.title_text));
        assertEquals("Band", text(R.id.artist_text));
        assertEquals("Album", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
    }

    @Test
    public void streamWithoutInfoIsRememberedUntilAStreamGivesInfo() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Both answers carry the same body, and only the status code differs.
            byte[] body = "<html><body>2,1,4,32,3,128,Song</body></html>".getBytes("UTF-8");
            // The first stream asked has no status page.
            exchange.sendResponseHeaders((requests.incrementAndGet() == 1) ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // A live stream on this test's server; the player shares the screen's list.
        String silent = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        saveList("Audio620554", "Audio620554/playlist_8", silent, "stream");
        Audio620554 activity = Robolectric.buildActivity(Audio620554.class).setup().get();
        host.run();
        // The player's own item, so changing its uri changes what the sheet asks for.
        AudioItem stream = host.service(AudioService.class).getPlaylist().getItem(0);

        showInfo(activity, 0);
        // After the 404, the screen keeps that stream's URL as the one without info.
        assertEquals(silent, activity.lastBadHtml);

        // Asked again, the sheet opens without a query.
        showInfo(activity, 0);
        // The repeat request reached no server, so the count stays at 1 and the listener field is
        // left hidden.
        assertEquals(1, requests.get());
        assertNull(text(R.id.shoutcast_text));

        // A stream that gives info clears the mark.
        stream.uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
        showInfo(activity, 0);
        assertEquals(2, requests.get());
        assertNull(activity.lastBadHtml);
    }
}
