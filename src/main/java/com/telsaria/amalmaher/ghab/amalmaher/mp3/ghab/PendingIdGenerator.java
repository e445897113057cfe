/*
 * Counts up from 1 with an AtomicInteger, so callers on different threads never receive the same
 * request code.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that two PendingIntents
 * never resolve to one shared instance.
 */
public final class PendingIdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private PendingIdGenerator() {
    }

    /** Returns a request code not returned before in this process. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
