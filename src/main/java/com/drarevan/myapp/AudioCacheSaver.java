/*
 * A foreground IntentService that writes the map AudioCacheService holds for a file name back to
 * that file. Each request goes foreground first, writes, then sends a local broadcast ending in
 * SAVED or ERROR carrying the filename. Finally it leaves the foreground. The notification built
 * here is reused by AudioCacheUpdater.
 */
package com.drarevan.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

// Writes the map AudioCacheService registered for a cache file (started with startForegroundService).
public class AudioCacheSaver extends IntentService {
    private static final String FILENAME = "com.drarevan.myapp.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the request is queued. A service started with
        // startForegroundService must call startForeground promptly or the system stops it.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(FILENAME);
        AudioCacheMap map = AudioCacheService.getMap(filename);
        String event = "ERROR";
        // A file name with no registered map has nothing to save and is reported as ERROR, just
        // like a failed write.
        if (map != null) {
            try {
                map.write(this, filename);
                event = "SAVED";
            } catch (IOException e) {
                // reported as ERROR
            }
        }
        Intent reply = new Intent("com.drarevan.myapp.AudioCacheSaver.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Removes the notification after each request.
        stopForeground(true);
    }

    // The notification of the cache's foreground services, on AudioCacheService's "audio_cache" channel
    static Notification foregroundNotification(Context context) {
        // On Android 8 and later, the channel must already exist, or the notification is not
        // shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .build();
    }
}
