/*
 * Gives ResourceManager reload work either the caller's own executor or one shared ForkJoinPool
 * that is built on first use.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;
import com.dralerix.config.DralerixConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A separate ForkJoinPool for ResourceManager reload work.
 */
public final class ReloadExecutorManager {
    private static volatile ExecutorService executor;

    private ReloadExecutorManager() {
    }

    public static ExecutorService select(ExecutorService vanilla) {
        DralerixConfig config = StartupCoordinator.config();
        // These conditions are checked on every call, so the vanilla executor comes back whenever
        // one fails, even after the pool exists.
        if (!StartupCoordinator.aggressiveOptimizationsEnabled()
                || !config.dedicatedReloadExecutor()
                || CompatibilityManager.modernFixPresent()) {
            return vanilla;
        }
        ExecutorService current = executor;
        if (current != null) {
            return current;
        }
        // Double-checked creation under the class lock yields a single pool; reloadThreads is read
        // only at that first creation.
        synchronized (ReloadExecutorManager.class) {
            if (executor == null) {
                executor = create(config.reloadThreads());
            }
            return executor;
        }
    }

    static ExecutorService create(int configuredThreads) {
        int available = Runtime.getRuntime().availableProcessors();
        // Zero or a negative setting means automatic: available cores minus two, held between 2
        // and 16. So 12 cores give 10, and 2 cores give 2.
        int parallelism = configuredThreads > 0
                ? configuredThreads
                : Math.max(2, Math.min(available - 2, 16));
        parallelism = Math.max(1, parallelism);
        ClassLoader loader = ReloadExecutorManager.class.getClassLoader();
        AtomicInteger number = new AtomicInteger();
        DralerixMod.LOGGER.info("[Dralerix] Using {} dedicated resource reload threads", parallelism);
        return new ForkJoinPool(parallelism, pool -> {
            ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
            thread.setName("Worker-Dralerix-Reload-" + number.getAndIncrement());
            // Workers get this class's loader as their context loader, so lookups that go through
            // the context loader resolve from it.
            thread.setContextClassLoader(loader);
            return thread;
        }, (thread, error) -> DralerixMod.LOGGER.error("[Dralerix] Resource reload worker failed: {}",
                thread.getName(), error), true);
    }
}
