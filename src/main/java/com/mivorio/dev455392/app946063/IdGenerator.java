/*
 * Hands out ints from one atomic counter, starting at 1, so concurrent callers each get a
 * different number.
 */
package com.mivorio.dev455392.app946063;

import java.util.concurrent.atomic.AtomicInteger;

/** Process-wide unique numbers, e.g. a request code for each PendingIntent. */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
