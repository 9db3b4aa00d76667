package com.dralerix.core;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.LongAdder;

/**
 * Holds optional network requests made during start-up and lets them run once it is over.
 */
public final class StartupNetworkGuard {
    private static final Queue<Runnable> DEFERRED = new ConcurrentLinkedQueue<>();
    private static final LongAdder DEFERRED_COUNT = new LongAdder();

    private StartupNetworkGuard() {
    }

    public static void releaseDeferredRequests() {
        for (Runnable request; (request = DEFERRED.poll()) != null; ) {
            request.run();
        }
    }

    public static long deferredRequests() {
        return DEFERRED_COUNT.sum();
    }
}
