/*
 * Supplies process-wide PendingIntent request codes from one shared atomic counter whose first
 * value comes from the clock.
 */
package com.selberia.radioBanten;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents built for different requests are
 * never matched as one. The counter starts from the clock, so codes of an earlier process, whose
 * PendingIntents the system may still hold, are unlikely to come back right away.
 */
public final class RequestCodeGenerator {

    /**
     * The mask keeps the low 30 bits of the time, so the first value lies between 0 and
     * 1,073,741,823, and about a billion calls pass before the count reaches Integer.MAX_VALUE.
     */
    private static final AtomicInteger counter =
            new AtomicInteger((int) (System.currentTimeMillis() & 0x3fffffff));

    private RequestCodeGenerator() {
    }

    public static int next() {
        // incrementAndGet is atomic, so threads that call at the same moment still get distinct
        // codes.
        return counter.incrementAndGet();
    }
}
