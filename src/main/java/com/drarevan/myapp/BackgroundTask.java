package com.drarevan.myapp;

import android.os.AsyncTask;

/* Base of the track info tasks: doInBackground returns the metadata and sets responseCode and url;
   the listener gets them on the main thread, unless the task was cancelled. */
public abstract class BackgroundTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    private final TrackMetadataListener listener;
    protected int responseCode = -1;
    protected String url;

    protected BackgroundTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        listener.onMetadataLoaded(responseCode, url, metadata);
    }
}
