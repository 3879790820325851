/*
 * Hands out distinct int codes from one shared atomic counter, starting at 1000 and rising by one
 * with each call, on any thread.
 */
package com.obbetro.Nissa.Sabyan.OffLine;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, one different code a call, so that no two PendingIntents of the app
 * match each other only by their code.
 */
public final class IdGenerator {

    private static final AtomicInteger nextId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        // getAndIncrement returns the old value and raises the counter in one atomic step, so two
        // threads calling at once never get the same code: the first call returns 1000, the next
        // 1001.
        return nextId.getAndIncrement();
    }
}
