/*
 * Each start command either records a cancel time or counts one more download and hands it to a
 * new thread. The thread reads the stream into TO_PATH, checks the cancel map between reads, and
 * posts its result back to the main thread. There finish picks the final broadcast, counts the
 * download off and stops the service when none is left. The running count is only changed on the
 * main thread, and the cancel map is the state the download threads share with it.
 */
package com.dramelix.KallysMashup2;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each on its own thread, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast with the request's extras. A CANCEL
 * for a URI cancels its downloads requested (TIMESTAMP) up to the cancel's TIMESTAMP. The outcome
 * is decided on the main thread, where the cancels arrive, so a cancel that comes in before a
 * download is reported always wins; a cancelled or failed download leaves no file.
 */
public class FileDownloader extends Service {
    /**
     * Maps FROM_URI to the TIMESTAMP of the last cancel received for it. Download threads read it
     * while the main thread writes it, hence the concurrent map; a new cancel for the same URI
     * replaces the old time.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Downloads started but not yet finished. It is only changed on the main thread, in
     * onStartCommand and in finish posted through the handler.
     */
    private int running;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
        if ("com.example.audioapp.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A cancel without TIMESTAMP records 0, which only cancels requests that also lack a
            // TIMESTAMP or carry 0.
            cancelTimes.put(fromUri, intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0));
            // With no download in flight, no finish will ever call stopSelf, so a cancel-only
            // start stops the service here.
            if (running == 0) {
                stopSelf();
            }
        } else {
            running++;
            new Thread(() -> download(intent)).start();
        }
        // After the process is killed, the service is not restarted with a null intent; pending
        // downloads are simply lost.
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.example.audioapp.extra.FROM_URI"));
        // Requested at 100 and cancelled at 150 means cancelled, and so do equal times; a request
        // made at 200 still runs. A cancel only reaches requests made up to its time.
        return cancelTime != null
                && cancelTime >= request.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0);
    }

    private void send(String action, Intent request, Intent extras) {
        Intent intent = new Intent("com.example.audioapp.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast repeats the request's extras (FROM_URI, TIMESTAMP, TO_PATH and the
        // rest), so a receiver can tell which request it belongs to.
        intent.putExtras(request);
        if (extras != null) {
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Runs on the download's thread.
     */
    private void download(final Intent request) {
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    request.getStringExtra("com.example.audioapp.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER"));
            try {
                String type = connection.getContentType();
                ArrayList<String> refused = request.getStringArrayListExtra(
                        "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
                } else if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    error = "Unacceptable MIME type: " + type;
                } else {
                    send("DOWNLOADING", request, null);
                    // This is -1 when the server sends no length, so TOTAL_BYTES can be -1 while
                    // PROGRESS_BYTES grows.
                    long total = connection.getContentLength();
                    long progress = 0;
                    byte[] buffer = new byte[16384];
                    try (InputStream in = connection.getInputStream();
                         OutputStream out = new FileOutputStream(
                                 request.getStringExtra("com.example.audioapp.extra.TO_PATH"))) {
                        int count;
                        // Cancellation is checked before every read, so a cancel stops the copy
                        // within one 16 KiB buffer. The loop ends when read returns -1 at end of
                        // stream.
                        while (!isCancelled(request) && (count = in.read(buffer)) > 0) {
                            out.write(buffer, 0, count);
                            progress += count;
                            Intent extras = new Intent();
                            extras.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", progress);
                            extras.putExtra("com.example.audioapp.extra.TOTAL_BYTES", total);
                            // One PROGRESS broadcast goes out per chunk read, carrying the running
                            // byte count.
                            send("PROGRESS", request, extras);
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            // Failures to connect, to read the stream or to open TO_PATH all end here. The message
            // is the exception's toString, which holds its class name and text.
            error = ex.toString();
        }
        final String errorMessage = error;
        // The outcome is decided on the main thread, so it is ordered against cancels, which also
        // arrive there, and so running is changed on one thread only.
        handler.post(() -> finish(request, errorMessage));
    }

    private void finish(Intent request, String errorMessage) {
        // A cancel checked here discards even a file that downloaded completely, because the
        // cancel time is read again on the main thread.
        if (isCancelled(request) || errorMessage != null) {
            new File(request.getStringExtra("com.example.audioapp.extra.TO_PATH")).delete();
        }
        // A cancel takes precedence over an error, so such a request gets CANCELLED and no
        // ERROR_MESSAGE.
        if (isCancelled(request)) {
            send("CANCELLED", request, null);
        } else if (errorMessage != null) {
            Intent extras = new Intent();
            extras.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
            send("ERROR", request, extras);
        } else {
            send("DOWNLOADED", request, null);
        }
        running--;
        if (running == 0) {
            stopSelf();
        }
    }
}
