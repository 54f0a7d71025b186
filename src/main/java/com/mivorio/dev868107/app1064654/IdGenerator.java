package com.mivorio.dev868107.app1064654;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that differ only in their extras. Seeded from the clock so a
 * restarted process does not hand out the codes of PendingIntents that are still alive.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int nextId() {
        return nextId.incrementAndGet();
    }
}
