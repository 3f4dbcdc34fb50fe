package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

/**
 * What Audio620548 does that the other screens don't: it remembers a stream whose status page
 * gave no info and doesn't ask for it again, and its share text names the genre.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio620548Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicInteger statusRequests = new AtomicInteger();
    private HttpServer server;
    private AudioItem stream;
    private Audio620548 screen;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();

        // The screen loads its saved list, with its stream on the test server.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.id = "Audio620548/playlist_2";
        Playlist list = builder.addTracks(
                new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/stream"},
                new String[] {"Live radio"}, new String[] {"On air"}, new String[] {"stream"}).build();
        stream = list.getItem(0);
        stream.artist = "Band";
        stream.album = "Live";
        stream.genre = "Rock";
        stream.year = "1999";
        new Playlist.PlaylistStore(list).save(app, "Audio620548_playlist.json");

        host = new ServiceHost();
        screen = Robolectric.buildActivity(Audio620548.class).setup().get();
        host.run();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // Chooses the entry of the given group in row 0's context menu.
    private void choose(int group) throws Exception {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void streamWithoutInfoIsNotAskedAgain() throws Exception {
        choose(6);
        choose(6);

        assertEquals(1, statusRequests.get());
        // The sheet shows, without the status of a page that gave none.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Live radio", ((TextView) sheet.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, sheet.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharedTrackNamesArtistAlbumAndGenre() throws Exception {
        choose(4);

        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Live radio (Band, Live, Rock) " + stream.uri,
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
