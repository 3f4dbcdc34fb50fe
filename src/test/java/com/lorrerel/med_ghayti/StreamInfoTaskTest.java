/*
 * Tests StreamInfoTask, which takes a stream URL, asks the same host and port for the status page
 * /7.html and hands a TrackInfo to its listener on the main looper. The local server answers with
 * the page and code the test sets. A good page is split at commas into listener counts, status,
 * bitrate and title. A 404, a page that won't parse and a refused connection each deliver the
 * shared empty info. A task cancelled before delivery calls no listener.
 */
package com.lorrerel.med_ghayti;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server thread reads these values while the test thread sets them.
     */
    private volatile int code = 200;
    private volatile String page;
    private final List<TrackInfo> delivered = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which streamUrl reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private StreamInfoTask run(String url) throws Exception {
        StreamInfoTask task = new StreamInfoTask(delivered::add);
        // get waits only for the background work. The listener is called later from the main
        // looper, which is why fetch idles it afterwards.
        task.execute(url).get(10, TimeUnit.SECONDS);
        return task;
    }

    private TrackInfo fetch(String url) throws Exception {
        delivered.clear();
        run(url);
        shadowOf(getMainLooper()).idle();
        // Every run delivers exactly one result, even when the fetch fails.
        assertEquals(1, delivered.size());
        return delivered.get(0);
    }

    @Test
    public void statusPageOfTheStreamsServerIsParsedIntoEveryField() throws Exception {
        // The title is everything after the sixth comma, so its own comma is kept.
        page = "<html><head></head><body>3,1,7,32,5,128,Artist - Song, Part 2</body></html>";

        TrackInfo info = fetch(streamUrl());

        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(7, info.peakListeners);
        assertEquals(32, info.maxListeners);
        assertEquals(5, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getSongTitle());
    }

    @Test
    public void notFoundUnreachableOrUnparsablePageGivesEmptyInfo() throws Exception {
        page = "<html><body>3,1,7,32,5,128,Song</body></html>";
        code = 404;
        // assertSame checks that each failure delivers the shared empty instance itself, not an
        // equal copy.
        assertSame(TrackInfo.empty(), fetch(streamUrl()));

        code = 200;
        page = "<html><body>Server is down</body></html>";
        assertSame(TrackInfo.empty(), fetch(streamUrl()));

        int closedPort;
        // The socket is closed when the try ends, so nothing listens on that port and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertSame(TrackInfo.empty(), fetch("http://127.0.0.1:" + closedPort + "/stream"));
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        page = "<html><body>3,1,7,32,5,128,Song</body></html>";

        // The result is already waiting on the UI thread when the task is cancelled.
        run(streamUrl()).cancel(true);
        shadowOf(getMainLooper()).idle();

        assertTrue(delivered.isEmpty());
    }
}
