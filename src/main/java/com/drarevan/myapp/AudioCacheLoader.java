/*
 * An IntentService that handles one request at a time on its worker thread. It reads the cache
 * file named in the FILENAME extra and registers the loaded map with AudioCacheService. It then
 * sends a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR. The reply echoes
 * the filename and the merge flag so the receiver knows which request it answers.
 */
package com.drarevan.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Reads a cache file and registers its map with AudioCacheService before broadcasting LOADED.
public class AudioCacheLoader extends IntentService {
    private static final String FILENAME = "com.drarevan.myapp.extra.FILENAME";
    private static final String MERGE_AND_DELETE = "com.drarevan.myapp.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String filename = intent.getStringExtra(FILENAME);
        String event;
        try {
            // Registration happens before the broadcast, so a receiver handling LOADED can already
            // get the map from AudioCacheService. Malformed JSON reaches here as an IOException
            // and is reported as ERROR.
            AudioCacheService.registerMap(filename, AudioCacheMap.read(this, filename));
            event = "LOADED";
        } catch (FileNotFoundException e) {
            event = "FILE_NOT_FOUND";
        } catch (IOException e) {
            event = "ERROR";
        }
        Intent reply = new Intent("com.drarevan.myapp.AudioCacheLoader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(FILENAME, filename);
        reply.putExtra(MERGE_AND_DELETE, intent.getBooleanExtra(MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
