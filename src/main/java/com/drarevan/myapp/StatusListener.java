package com.drarevan.myapp;

public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
