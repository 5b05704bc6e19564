/*
 * Each intent gets a number in arrival order, and each non-cancel intent becomes a job on one
 * worker thread. A CANCEL stores its number under its URI, which stops only the jobs for that URI
 * that arrived before it. Jobs check for cancellation before they start and after each buffer is
 * read, and destroying the service cancels every job. The pending count is changed only on the
 * main thread: onStartCommand raises it, and each finished job posts its decrement back there, so
 * the service stops when no job is left.
 */
package com.renvovik.jassbajwa;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started service that downloads FROM_URI to exactly TO_PATH with an HTTP GET, one download at a
 * time on a worker thread. It broadcasts DOWNLOADING when a download starts, then exactly one of
 * DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The file is written to TO_PATH + ".part" and
 * renamed when complete; a partial file is removed. The CANCEL action with FROM_URI stops a running
 * or waiting download of that URI, because intents are handled in onStartCommand, not queued
 * behind the downloads.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.renvovik.jassbajwa.";

    /**
     * A single thread, so downloads run strictly one after another in the order their intents
     * arrived.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** URI -> number of the last CANCEL request for it; downloads requested before that stop. */
    private final Map<String, Integer> cancels = new ConcurrentHashMap<>();
    /**
     * Set on the main thread and read by the worker, hence volatile; once true, isCancelled
     * reports every job as cancelled.
     */
    private volatile boolean destroyed;
    /**
     * requests, pending and lastStartId are touched only on the main thread, in onStartCommand and
     * in the posted decrement.
     */
    private int requests;
    private int pending;
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // Cancel intents take a number too. For example, download #1 then cancel #2 for the same
        // URI: 2 > 1, so download #1 stops, while a later download #3 of it runs.
        final int request = ++requests;
        final String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
            if (fromUri != null) {
                cancels.put(fromUri, request);
            }
            // With no job waiting or running, nothing else would stop the service, so the cancel
            // stops it here.
            if (pending == 0) {
                stopSelf(startId);
            }
        } else {
            final Intent job = intent;
            pending++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(job, request);
                    // The decrement is posted to the main thread so pending is never changed from
                    // two threads.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--pending == 0) {
                                // Uses the newest start id seen, so the stop covers every intent
                                // delivered so far, cancel intents included.
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        // If the process is killed, queued downloads are dropped rather than redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        // shutdown still runs queued jobs; each of them sees destroyed and reports CANCELLED at
        // once, and the running one stops after its next read.
        executor.shutdown();
    }

    private boolean isCancelled(String fromUri, int request) {
        Integer cancel = fromUri != null ? cancels.get(fromUri) : null;
        // Strictly greater: a cancel affects only requests numbered before it.
        return destroyed || (cancel != null && cancel > request);
    }

    private void download(Intent intent, int request) {
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        String toPath = intent.getStringExtra(PREFIX + "extra.TO_PATH");
        String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
        boolean autoPlay = intent.getBooleanExtra(PREFIX + "extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(PREFIX + "extra.OVERWRITE", false);
        ArrayList<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");

        if (isCancelled(fromUri, request)) {
            send("CANCELLED", fromUri, toPath, null);
            return;
        }
        send("DOWNLOADING", fromUri, toPath, null);

        File target = new File(toPath);
        File part = new File(toPath + ".part");
        boolean cancelled = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            // Checked before connecting, so an existing file without OVERWRITE ends as ERROR
            // without network traffic.
            if (!overwrite && target.exists()) {
                throw new IOException("File already exists: " + toPath);
            }
            URL url = new URL(fromUri);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + url);
            }
            String type = connection.getContentType();
            if (type != null && refused != null) {
                // Only the media type is compared, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg", so refused entries match only when lowercase.
                String mime = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (refused.contains(mime)) {
                    throw new IOException("Unacceptable content type " + mime + " from " + url);
                }
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one 16 KiB buffer;
                    // the bytes just read are dropped.
                    if (isCancelled(fromUri, request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!cancelled) {
                // The target only ever appears complete; after a cancel the rename is skipped and
                // the part file is deleted below.
                if (!part.renameTo(target)) {
                    throw new IOException("Cannot write " + toPath);
                }
            }
        } catch (Exception e) {
            // Every failure, including the existence, HTTP status and content type checks, becomes
            // the message sent with ERROR.
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        if (cancelled || error != null) {
            part.delete();
            // A failure that happens once the job is already cancelled is reported as CANCELLED,
            // not ERROR.
            if (cancelled || isCancelled(fromUri, request)) {
                send("CANCELLED", fromUri, toPath, null);
            } else {
                send("ERROR", fromUri, toPath, error);
            }
        } else {
            Intent done = broadcast("DOWNLOADED", fromUri, toPath);
            // AUTOPLAY is passed back only with DOWNLOADED.
            done.putExtra(PREFIX + "extra.AUTOPLAY", autoPlay);
            sendBroadcast(done);
        }
    }

    private Intent broadcast(String what, String fromUri, String toPath) {
        Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery of the result broadcasts to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        intent.putExtra(PREFIX + "extra.TO_PATH", toPath);
        return intent;
    }

    private void send(String what, String fromUri, String toPath, String message) {
        Intent intent = broadcast(what, fromUri, toPath);
        if (message != null) {
            intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        }
        sendBroadcast(intent);
    }
}
