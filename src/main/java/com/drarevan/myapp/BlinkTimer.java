package com.drarevan.myapp;

import android.os.Handler;

// Runs a task every interval while running; its owner posts runnable to start it and clears running to stop.
public class BlinkTimer {
    final Handler handler = new Handler();
    final Runnable runnable;
    long interval = 500L;
    boolean running;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
