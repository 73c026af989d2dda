package com.drarevan.myapp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/* A remote file: reports the response code of a HEAD request. No SHOUTcast figures. */
public class UrlLoadTask extends BackgroundTask<String> {
    public UrlLoadTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            responseCode = -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return TrackMetadata.empty();
    }
}
