/*
 * Tests two behaviours of the Audio620556 screen's track-info sheet against a local HTTP server.
 * That server answers /7.html with a 404 and no body, and counts how often it is asked. Each test
 * saves a one-track playlist file, launches the screen through Robolectric, then picks the group 6
 * context item through showTrackInfo. The first test checks that a stream whose status page failed
 * is recorded in lastBadHtml and not fetched again. The second checks that an unreadable asset
 * gives a toast instead of the sheet.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import org.robolectric.shadows.ShadowToast;

/** What Audio620556 does that the other screens don't, on its track-info sheet. */
@RunWith(RobolectricTestRunner.class)
public class Audio620556Test {
    private HttpServer server;
    private final AtomicInteger statusRequests = new AtomicInteger();
    private ServiceHost host;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back from getAddress to
        // build the stream URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusRequests.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    // The screen loads its saved list: one track.
    private Audio620556 launchWith(String file, String type) throws Exception {
        // The file name is the screen name plus _playlist.json, the same naming AudioScreensTest
        // uses when it saves each screen's list.
        new Playlist.PlaylistStore(new Playlist.PlaylistBuilder("Audio620556/playlist_10", "Audio620556")
                .addTracks(new String[]{file}, new String[]{"Track"}, new String[]{""}, new String[]{type}).build())
                .save(RuntimeEnvironment.getApplication(), "Audio620556_playlist.json");
        // A fresh ServiceHost is built for each launch and run after setup, so showTrackInfo runs
        // the host of the latest launch.
        host = new ServiceHost();
        Audio620556 activity = Robolectric.buildActivity(Audio620556.class).setup().get();
        host.run();
        return activity;
    }

    private void showTrackInfo(Audio620556 activity) {
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void aStreamWhoseStatusPageGaveNoInfoIsNotAskedAgain() throws Exception {
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        Audio620556 activity = launchWith(stream, "stream");

        showTrackInfo(activity);
        assertEquals(stream, activity.lastBadHtml);
        showTrackInfo(activity);

        // The sheet was requested twice but the server was asked once: the second request skips
        // the status page because lastBadHtml already holds this stream.
        assertEquals(1, statusRequests.get());
        assertTrue(activity.showingTrackInfo);
    }

    @Test
    public void anAssetThatCannotBeReadShowsAToastInsteadOfTheSheet() throws Exception {
        Audio620556 activity = launchWith("missing.mp3", "asset");

        showTrackInfo(activity);

        assertEquals(activity.getString(R.string.error_could_not_get_selected_item), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.showingTrackInfo);
    }
}
