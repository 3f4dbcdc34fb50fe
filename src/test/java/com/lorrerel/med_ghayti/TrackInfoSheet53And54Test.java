package com.lorrerel.med_ghayti;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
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
    private HttpServer server;

    @Before
    public void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), player.onBind(null));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String text(Dialog sheet, int id) {
        TextView view = (TextView) sheet.findViewById(id);
        return (view.getVisibility() == View.VISIBLE) ? view.getText().toString() : null;
    }

    @Test
    public void sheetOf53ShowsTheFileTags() throws Exception {
        Audio620553 activity = Robolectric.buildActivity(Audio620553.class).setup().get();
        // Row 1 of 53's list is a remote file; the shadow retriever answers for its url.
        DataSource file = DataSource.toDataSource(
                activity.getResources().getStringArray(R.array.Audio620553_track_files)[1]);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged song");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Track info (group 6) for row 1.
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        activity.onContextItemSelected(info);
        activity.metadataTask.get(10, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();

        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Tagged song", text(sheet, R.id.title_text));
        assertEquals("Band", text(sheet, R.id.artist_text));
        assertEquals("Album", text(sheet, R.id.album_text));
        assertEquals("1999", text(sheet, R.id.year_text));
    }

    @Test
    public void streamWithoutInfoIsRememberedByItsUrlUntilAStreamGivesInfo() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>2,1,4,32,3,128,Song</body></html>".getBytes("UTF-8");
            // The first server asked has no status page.
            int code = (requests.incrementAndGet() == 1) ? 404 : 200;
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String silent = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        String live = "http://localhost:" + server.getAddress().getPort() + "/stream";
        Audio620554 activity = Robolectric.buildActivity(Audio620554.class).setup().get();

        showInfo(activity, silent);
        assertEquals(silent, activity.lastBadHtml);
        assertEquals(1, requests.get());

        // Asked again, the sheet opens without a query.
        showInfo(activity, silent);
        assertEquals(1, requests.get());
        assertNull(text(ShadowDialog.getLatestDialog(), R.id.shoutcast_text));

        // A stream that gives info clears the mark.
        showInfo(activity, live);
        assertEquals(2, requests.get());
        assertNull(activity.lastBadHtml);
    }

    private static void showInfo(Audio620554 activity, String url) throws Exception {
        activity.pendingItem = new AudioItem(AudioItem.Type.LIVE_STREAM, url, "Radio", "");
        activity.showDialog(3);
        if (activity.infoTask != null) {
            activity.infoTask.get(10, TimeUnit.SECONDS);
        }
        shadowOf(getMainLooper()).idle();
    }
}
