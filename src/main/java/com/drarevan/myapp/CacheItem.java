/*
 * Holds the cache record for one url. empty() returns one shared default instance that callers
 * must leave unchanged.
 */
package com.drarevan.myapp;

public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String filename = "";
    public CacheState state = CacheState.NONE;
    public int position;
    public int progress;

    public static CacheItem empty() {
        return EMPTY;
    }
}
