/*
 * Fetches the SHOUTcast status page from the stream's server and turns its seven comma-separated
 * fields into a TrackMetadata. A non-200 answer, a network error or a malformed body all yield
 * TrackMetadata.empty(). The url and the response code are stored in fields along the way.
 */
package com.drarevan.myapp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/* Reads a live stream's SHOUTcast status page, <scheme>://<host>:<port>/7.html, whose body is
   currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle */
public class FileLoadTask extends BackgroundTask<String> {
    public FileLoadTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0"); // SHOUTcast refuses other agents
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return TrackMetadata.empty();
            }
            return parse(Playlist.readText(connection.getInputStream()));
        } catch (IOException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static TrackMetadata parse(String body) {
        // Tags are stripped and the split stops at seven fields, so commas in the title survive:
        // "3,1,9,100,5,128,A, B" gives the title "A, B".
        String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return TrackMetadata.empty();
        }
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
