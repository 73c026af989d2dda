package com.drarevan.myapp;

/* A live stream's SHOUTcast figures; empty() is the shared "nothing known" instance. */
public class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    private final String streamTitle;

    TrackMetadata(String streamTitle) {
        this.streamTitle = (streamTitle == null) ? "" : streamTitle;
    }

    public String getStreamTitle() {
        return streamTitle;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }
}
