package com.almedor.be_npero;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new id on each call, used as PendingIntent request codes.
 */
final class IdGenerator {
    /**
     * Starts at 1. It is atomic so that concurrent callers never get the same id, until the
     * counter wraps past Integer.MAX_VALUE.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private IdGenerator() {
    }

    static int next() {
        return nextId.getAndIncrement();
    }
}
