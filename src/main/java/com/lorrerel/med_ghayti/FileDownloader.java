/*
 * Runs HTTP downloads asked for by start commands, one at a time in arrival order. onStartCommand,
 * on the main thread, records each request's URI in pending and queues download on a single-thread
 * executor. When a download returns, a task posted back to the main thread clears its URI from
 * both sets and stops the service once pending is empty. A CANCEL adds its URI to the synchronized
 * cancelled set, which the worker checks before connecting and after each buffer read. Each
 * outcome is sent as a local broadcast that copies the request's extras.
 */
package com.lorrerel.med_ghayti;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request after another on a worker thread. A start
 * without an action is a download request; action CANCEL stops the download of FROM_URI, running
 * or waiting. The request's ACCEPT_HEADER is sent as Accept, and a response whose MIME type is in
 * UNACCEPTABLE_MIME_TYPES is refused. Data goes to TO_PATH + ".part" and is renamed to TO_PATH
 * when complete; without OVERWRITE an existing TO_PATH counts as downloaded. Local broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), DOWNLOADED, CANCELLED and ERROR
 * (ERROR_MESSAGE) carry the request's extras. The service stops itself when no request is left.
 */
public class FileDownloader extends Service {

    /**
     * Prefix of every extra key; broadcasts reuse the request's extras, so receivers read the same
     * keys.
     */
    private static final String EXTRA = "com.lorrerel.med_ghayti.extra.";
    private static final String BROADCAST = "com.lorrerel.med_ghayti.FileDownloader.broadcast.";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URIs requested and not finished. Only used on the main thread. */
    private final Set<String> pending = new HashSet<>();
    /**
     * Written by CANCEL on the main thread and read by the worker during a transfer, so access is
     * synchronized.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());
    /**
     * stopSelf(int) stops only if this is still the newest start id, so a start that arrives later
     * keeps the service running.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        if ("com.lorrerel.med_ghayti.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for a URI that is not pending is ignored, and if nothing is pending the
            // service started only for it stops again.
            if (pending.contains(from)) {
                cancelled.add(from);
            } else if (pending.isEmpty()) {
                stopSelf(startId);
            }
        } else {
            pending.add(from);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The bookkeeping is posted to the main thread because pending is only touched
                    // there.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the cancel mark lets a later request for the same URI
                            // download again.
                            cancelled.remove(from);
                            pending.remove(from);
                            if (pending.isEmpty()) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        // A killed service is not restarted, so queued requests are lost then.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Interrupts the worker and drops queued requests, which then send no broadcast.
        executor.shutdownNow();
        super.onDestroy();
    }

    private void download(Intent request) {
        String from = request.getStringExtra(EXTRA + "FROM_URI");
        String to = request.getStringExtra(EXTRA + "TO_PATH");
        // A request cancelled while still queued never opens a connection.
        if (cancelled.contains(from)) {
            send(request, "CANCELLED");
            return;
        }
        send(request, "DOWNLOADING");
        File target = new File(to);
        // Without OVERWRITE an existing file is reported as DOWNLOADED with no network access.
        if (target.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(request, "DOWNLOADED");
            return;
        }
        File partial = new File(to + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 fails; 404 gives 404 / 100 = 4, sent as "HTTP 404 Not
            // Found".
            if (code / 100 != 2) {
                sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String type = connection.getContentType();
            // Parameters are dropped and case folded, so "Audio/MPEG; charset=x" becomes
            // "audio/mpeg" for an exact match; no content type gives "".
            String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mime)) {
                sendError(request, "Unacceptable content type " + mime);
                return;
            }
            // An unknown length is -1 and is sent as TOTAL_BYTES 0.
            long total = Math.max(connection.getContentLength(), 0);
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partial);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The chunk just read is discarded and the loop ends as soon as a cancel is
                    // seen.
                    if (cancelled.contains(from)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Progress goes out at most once per 500 ms; lastProgress starts at 0, so the
                    // first chunk always reports.
                    if (now - lastProgress >= 500) {
                        lastProgress = now;
                        Intent progress = broadcast(request, "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // A cancel during the transfer removes the partial file instead of renaming it.
            if (cancelled.contains(from)) {
                partial.delete();
                send(request, "CANCELLED");
                return;
            }
            // The old file is removed first so the rename does not depend on replacing an existing
            // file.
            target.delete();
            if (!partial.renameTo(target)) {
                throw new IOException("Unable to write " + to);
            }
            send(request, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, including a failed rename, discards the partial file before ERROR
            // is sent.
            partial.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent broadcast(Intent request, String event) {
        Intent intent = new Intent(BROADCAST + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carrying all request extras lets receivers tell downloads apart by FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String event) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast(request, event));
    }

    private void sendError(Intent request, String message) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
