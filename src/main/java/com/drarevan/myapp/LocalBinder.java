package com.drarevan.myapp;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands a bound service to the clients of the same process.
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
