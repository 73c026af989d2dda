/*
 * A foreground IntentService that marks one url as downloaded to a given path and writes the
 * result to the named cache file. It uses the map AudioCacheService already holds for that file
 * when there is one. Otherwise it reads the file, or starts an empty map when the file is missing.
 * The local broadcast that follows ends in SAVED, with the path and the autoplay data, or in
 * ERROR; both carry the key.
 */
package com.drarevan.myapp;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Records a finished download in a cache file other than the current one, and saves that file
// (started with startForegroundService).
public class AudioCacheUpdater extends IntentService {
    private static final String KEY = "com.drarevan.myapp.extra.KEY";
    private static final String PATH = "com.drarevan.myapp.extra.PATH";
    private static final String AUTOPLAY = "com.drarevan.myapp.extra.AUTOPLAY";
    private static final String AUTOPLAY_INTENT = "com.drarevan.myapp.extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // This extra's key differs from the FILENAME key that AudioCacheLoader and AudioCacheSaver
        // use.
        String filename = intent.getStringExtra("com.drarevan.myapp.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(KEY);
        String path = intent.getStringExtra(PATH);
        Intent reply;
        try {
            AudioCacheMap map = AudioCacheService.getMap(filename);
            // Updating the registered map keeps the in-memory copy and the file in step, so a
            // later save of that map does not undo this change.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts an empty map. Any other read failure falls
                    // through to the ERROR broadcast.
                    map = new AudioCacheMap(null);
                }
            }
            map.setFileName(key, path);
            map.setDownloaded(key, true);
            // A map read from the file has no statusListener, so this change notifies no one. A
            // registered map may have one.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            // Passed on unchanged. It is null when the starter gave none.
            PendingIntent autoPlayIntent = intent.getParcelableExtra(AUTOPLAY_INTENT);
            reply = new Intent("com.drarevan.myapp.AudioCacheUpdater.broadcast.SAVED")
                    .putExtra(PATH, path)
                    .putExtra(AUTOPLAY, intent.getBooleanExtra(AUTOPLAY, false))
                    .putExtra(AUTOPLAY_INTENT, autoPlayIntent);
        } catch (IOException e) {
            // The ERROR reply carries only the key, with no path or autoplay data.
            reply = new Intent("com.drarevan.myapp.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
