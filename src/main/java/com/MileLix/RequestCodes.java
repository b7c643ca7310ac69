package com.MileLix;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so PendingIntents that differ only
 * in their extras don't replace each other.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger(0);

    public static int next() {
        // The first call returns 1. Atomic, so concurrent callers never share a code.
        return lastCode.incrementAndGet();
    }
}
