/*
 * Exercises AudioCacheService end to end against a local HTTP server with three paths: a
 * 20000-byte audio file, a 100-byte HTML page, and a 4,000,000-byte audio file sent with 20 ms
 * pauses per 8 KB chunk. Every cache broadcast the service sends through LocalBroadcastManager is
 * collected, in order, into broadcasts. Helper methods poll that list while idling the main
 * looper. A download queues a URL on the service, takes the FileDownloader intent the service
 * started, runs a real FileDownloader with it, and waits for DOWNLOADED. Other tests cover errors,
 * cancel, delete, saving and reloading the cache map, and refusal while offline.
 */
package com.lorrerel.med_ghayti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the app's action, broadcast and extra names, as in P + "extra.TO_PATH".
     */
    private static final String P = "com.lorrerel.med_ghayti.";

    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Lets the server handle several exchanges at once; tearDown's shutdownNow interrupts a
     * handler still sleeping inside respond.
     */
    private final ExecutorService serverThreads = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Application context;
    private ShadowApplication app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> respond(exchange, "audio/mpeg", 20000, 0));
        server.createContext("/page.mp3", exchange -> respond(exchange, "text/html", 100, 0));
        server.createContext("/slow.mp3", exchange -> respond(exchange, "audio/mpeg", 4_000_000, 20));
        server.setExecutor(serverThreads);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        context = RuntimeEnvironment.getApplication();
        app = shadowOf(context);
        IntentFilter filter = new IntentFilter();
        // Registers for the seven cache events; find matches an intent's action against this same
        // prefix plus event name.
        for (String event : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        // An intent matches only if the filter holds every category the intent carries, so DEFAULT
        // is added in case the broadcasts carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create is run, so the service is driven by direct method calls, and the
        // FileDownloader it starts is run separately through runDownloader.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
        serverThreads.shutdownNow();
    }

    /** Sends size bytes of the given type, sleeping pauseMillis after each 8 KB. */
    private static void respond(HttpExchange exchange, String type, int size, long pauseMillis) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The exact length is declared before writing, so the client gets a fixed Content-Length;
        // slow.mp3 takes 489 chunks, about 9.8 s at 20 ms each.
        exchange.sendResponseHeaders(200, size);
        try (OutputStream out = exchange.getResponseBody()) {
            // For 20000 bytes the loop writes 8192, then 8192, then 3616 (20000 - 16384).
            for (int sent = 0; sent < size; sent += 8192) {
                out.write(new byte[Math.min(8192, size - sent)]);
                out.flush();
                if (pauseMillis > 0) {
                    Thread.sleep(pauseMillis);
                }
            }
        } catch (InterruptedException e) {
            // server stopped
        }
    }

    /** Hands the intent the service started to a real FileDownloader. */
    private ServiceController<FileDownloader> runDownloader() {
        // getNextStartedService removes the intent it returns, so each queued request is handed
        // over once; the assertion checks that it targets FileDownloader.
        Intent request = app.getNextStartedService();
        assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
        // Delivers the request as start id 1; cancelStopsDownload later sends the cancel intent to
        // this same controller as start id 2.
        return Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
    }

    private void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition gets up to 10 seconds, checked every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The main looper is idled before each check so that broadcasts posted to it reach the
            // receiver first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /**
     * Returns the first broadcast of that event, so an older one from the same test wins over a
     * newer one; this is why the error loop clears the list on each pass.
     */
    private Intent await(String event) throws InterruptedException {
        waitFor(event, () -> find(event) != null);
        return find(event);
    }

    private Intent find(String event) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + event).equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Queues with false, false and null, runs the downloader, and returns the file named in the
     * TO_PATH extra of the DOWNLOADED broadcast.
     */
    private File download(String url) throws InterruptedException {
        assertTrue(service.queueDownload(url, false, false, null));
        runDownloader();
        return new File(await("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void downloadLandsInCacheAndIsNotFetchedAgain() throws Exception {
        String url = base + "/track.mp3";
        File file = download(url);
        assertEquals(20000, file.length());
        assertTrue(file.getPath().startsWith(context.getCacheDir().getPath()));
        assertTrue(service.getCacheItem(url).cached);
        assertEquals(file.getPath(), service.getCachedPath(service.getCacheItem(url).fileName));

        // Queueing the cached URL again still returns true, but it answers with ALREADY_IN_CACHE,
        // starts no downloader and shows no foreground notification.
        assertTrue(service.queueDownload(url, false, false, null));
        assertNotNull(await("ALREADY_IN_CACHE"));
        assertNull(app.getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notFoundAndRefusedTypeEndInErrorWithoutFile() throws Exception {
        // No server context serves missing.mp3, so the server answers 404 for it; page.mp3 comes
        // back as text/html. Both must end in ERROR, with the URL in the FILE extra and a
        // non-empty message.
        for (String url : new String[]{base + "/missing.mp3", base + "/page.mp3"}) {
            broadcasts.clear();
            assertTrue(service.queueDownload(url, false, false, null));
            runDownloader();
            Intent error = await("ERROR");
            assertEquals(url, error.getStringExtra(P + "extra.FILE"));
            assertFalse(error.getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        }
        // Neither failure may leave a file in the cache directory.
        assertArrayEquals(new String[0], new File(service.getCacheDirectory()).list());
    }

    @Test
    public void cancelStopsDownload() throws Exception {
        String url = base + "/slow.mp3";
        assertTrue(service.queueDownload(url, false, false, null));
        ServiceController<FileDownloader> downloader = runDownloader();
        // Cancel is sent only after DOWNLOADING arrives, so it meets a transfer in progress rather
        // than a queued one.
        await("DOWNLOADING");
        service.cancelDownload(url);
        // cancelDownload starts a further service intent, which is delivered here to the same
        // running FileDownloader as start id 2.
        downloader.withIntent(app.getNextStartedService()).startCommand(0, 2);
        waitFor("CANCELLED", () -> service.getCacheItem(url).state == CacheItem.CacheState.CANCELLED);
        // The partial file's removal is awaited separately, because it may come after the
        // CANCELLED state is set.
        waitFor("partial file removed", () -> new File(service.getCacheDirectory()).list().length == 0);
        assertFalse(service.getCacheItem(url).cached);
    }

    @Test
    public void deleteRemovesFileAndCachedFlag() throws Exception {
        String url = base + "/track.mp3";
        File file = download(url);
        assertTrue(service.deleteCachedFile(url));
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(service.getCacheItem(url).cached);
    }

    @Test
    public void mapSavedBySaverIsReadBackByLoader() throws Exception {
        String url = base + "/track.mp3";
        // The item gets size 7, the DOWNLOADED state and the cached flag, so the reloaded copy can
        // be checked on all three.
        service.setItemSizeAndStatus(url, 7, CacheItem.CacheState.DOWNLOADED);
        service.setItemFlag(url, true);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        // The SAVE_CACHE command makes the service start an AudioCacheSaver intent; the test runs
        // that intent by hand to write test_cache.dat.
        Robolectric.buildIntentService(AudioCacheSaver.class, app.getNextStartedService()).create().handleIntent();
        await("SAVED");

        // A new service with nothing in memory switches to the file and loads it.
        AudioCacheService.registerCache("test_cache.dat", null);
        AudioCacheService reader = Robolectric.buildService(AudioCacheService.class).create().get();
        reader.changeCurrentFile("test_cache.dat");
        // changeCurrentFile starts a loader intent, which the test runs as an AudioCacheLoader
        // before waiting for LOADED.
        Robolectric.buildIntentService(AudioCacheLoader.class, app.getNextStartedService()).create().handleIntent();
        await("LOADED");
        CacheItem item = reader.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(7, item.size);
    }

    @Test
    public void offlineQueueDownloadRefusesToStart() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A disconnected Wi-Fi network as the active one makes queueDownload return false before
        // any downloader or notification starts.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(service.queueDownload(base + "/track.mp3", false, false, null));
        assertNull(app.getNextStartedService());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
