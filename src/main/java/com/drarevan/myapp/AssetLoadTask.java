package com.drarevan.myapp;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.net.HttpURLConnection;

/* A bundled track: checks that its descriptor is readable, then closes it. No SHOUTcast figures. */
public class AssetLoadTask extends BackgroundTask<AssetFileDescriptor> {
    public AssetLoadTask(TrackMetadataListener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... descriptors) {
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            responseCode = (descriptor.getLength() >= 0) ? HttpURLConnection.HTTP_OK : -1;
        } catch (IOException e) {
            responseCode = -1;
        }
        return TrackMetadata.empty();
    }
}
