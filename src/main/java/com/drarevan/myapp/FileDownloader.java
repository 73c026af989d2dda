/*
 * Runs download requests one at a time on the IntentService worker thread. Each HTTP body is
 * streamed into a ".part" file, which replaces the target only after a complete copy. Cancels skip
 * that queue: onStartCommand records them in cancelTimes at once, and onHandleIntent checks the
 * map before connecting, between reads and after the copy. Each step is reported as a local
 * broadcast carrying the request's url, target path and cache filename.
 */
package com.drarevan.myapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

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

// Downloads one url per intent (sent by AudioCacheService.downloadFile) into a temporary file
// beside TO_PATH, renamed to TO_PATH when complete.
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.drarevan.myapp.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.drarevan.myapp.extra.FROM_URI";
    private static final String TO_PATH = "com.drarevan.myapp.extra.TO_PATH";
    private static final String AUDIO_CACHE_FILENAME = "com.drarevan.myapp.extra.AUDIO_CACHE_FILENAME";
    private static final String TIMESTAMP = "com.drarevan.myapp.extra.TIMESTAMP";
    private static final String AUTOPLAY = "com.drarevan.myapp.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.drarevan.myapp.extra.AUTOPLAY_INTENT";

    // url -> time of the latest cancel request: it cancels the downloads of that url requested before it
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    // A cancel must be seen at once, not after the downloads queued before it
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without TIMESTAMP is stamped with the current time, so it stops every download
        // of that url requested at or before this moment.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(FROM_URI),
                    intent.getLongExtra(TIMESTAMP, System.currentTimeMillis()));
        }
        // The cancel is still queued so IntentService's usual stop handling counts it;
        // onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(FROM_URI);
        // A request without TIMESTAMP gets 0, so any recorded cancel for its url stops it.
        long timestamp = intent.getLongExtra(TIMESTAMP, 0L);
        File target = new File(intent.getStringExtra(TO_PATH));
        File temp = new File(target.getPath() + ".part");
        // A download cancelled while still queued is dropped before any network request.
        if (isCancelled(uri, timestamp)) {
            send(reply(intent, "CANCELLED"));
            return;
        }
        send(reply(intent, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Accept", intent.getStringExtra("com.drarevan.myapp.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Integer division keeps any 2xx: 200 and 206 pass, while 304 and 404 fail.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.drarevan.myapp.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the lowercased media type before any parameters is compared: "Audio/MPEG;
            // charset=x" is looked up as "audio/mpeg".
            if ((type != null) && (unacceptable != null) &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            long received = 0;
            long lastReport = SystemClock.elapsedRealtime() - 500;  // the first chunk is reported at once
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16384];
                int n;
                // A blocked read can delay the cancel check by up to the 30 s read timeout.
                while (!isCancelled(uri, timestamp) && (n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    received += n;
                    // At most one PROGRESS broadcast is sent per 500 ms.
                    if (SystemClock.elapsedRealtime() - lastReport >= 500) {
                        lastReport = SystemClock.elapsedRealtime();
                        send(reply(intent, "PROGRESS")
                                .putExtra("com.drarevan.myapp.extra.PROGRESS_BYTES", received)
                                .putExtra("com.drarevan.myapp.extra.TOTAL_BYTES", total));
                    }
                }
            }
            // The loop may have ended on a cancel; the streams are closed by now, so the partial
            // file can be deleted.
            if (isCancelled(uri, timestamp)) {
                temp.delete();
                send(reply(intent, "CANCELLED"));
                return;
            }
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            PendingIntent autoPlayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
            send(reply(intent, "DOWNLOADED")
                    .putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false))
                    .putExtra(AUTOPLAY_INTENT, autoPlayIntent));
        } catch (IOException e) {
            // Connect, status, content-type, copy and rename failures all end here. The partial
            // file is removed and the message is reported, or the exception text when there is no
            // message.
            temp.delete();
            send(reply(intent, "ERROR").putExtra("com.drarevan.myapp.extra.ERROR_MESSAGE",
                    (e.getMessage() != null) ? e.getMessage() : e.toString()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Equal times count as cancelled: with a cancel at 2000, requests stamped 1500 and 2000 stop
     * and one at 2500 runs.
     */
    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return (cancelTime != null) && (cancelTime >= timestamp);
    }

    /**
     * The action is the broadcast prefix plus the event name; the three copied extras let
     * receivers match the reply to its request.
     */
    private Intent reply(Intent request, String event) {
        Intent intent = new Intent("com.drarevan.myapp.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        intent.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
        intent.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
