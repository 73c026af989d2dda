package com.drarevan.myapp;

public interface TrackMetadataListener {
    void onMetadataLoaded(int responseCode, String url, TrackMetadata metadata);
}
