/*
 * Hands out 1, 2, 3 and so on from an AtomicInteger, so callers on different threads get distinct
 * numbers.
 */
package com.elmemex.laguvirgounbukti;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other for the life of the process, so PendingIntents made
 * with them are never matched to one another.
 */
final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    static int next() {
        return lastId.incrementAndGet();
    }
}
