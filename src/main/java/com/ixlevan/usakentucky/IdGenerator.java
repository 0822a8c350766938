/*
 * Keeps one process-wide atomic counter that next reads and advances.
 */
package com.ixlevan.usakentucky;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so PendingIntents that differ
 * only in their extras are not taken for one another.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private IdGenerator() {
    }

    /** @return A number that no earlier call returned. */
    public static int next() {
        // getAndIncrement is atomic, so concurrent callers get distinct values; the first value is
        // 1.
        return NEXT.getAndIncrement();
    }
}
