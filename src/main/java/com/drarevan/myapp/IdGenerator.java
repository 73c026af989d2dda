/*
 * Each call returns the next value of one shared atomic counter, starting at 1001.
 */
package com.drarevan.myapp;

import java.util.concurrent.atomic.AtomicInteger;

// Fresh request codes for PendingIntents.
public class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int next() {
        return lastId.incrementAndGet();
    }
}
