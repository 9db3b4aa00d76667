// Stand-in of the game's Util: the shared background executor.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

public final class Util {
    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /**
     * Unlike the game, no uncaught-exception handler is given and the cap of 255 threads is fixed.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = new ForkJoinPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 255)), pool -> {
                ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                thread.setName("Worker-Main-" + WORKER_COUNT.getAndIncrement());
                return thread;
            }, null, true);

    private Util() {
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }
}
