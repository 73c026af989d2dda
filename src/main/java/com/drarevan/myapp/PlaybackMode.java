/*
 * Playback modes; STREAM is the only one declared.
 */
package com.drarevan.myapp;

public enum PlaybackMode {
    STREAM
}
