package com.drarevan.myapp;

// Marks a class that reports the audio cache's status (AudioCacheService); it has no members.
public interface StatusReporter {
}
