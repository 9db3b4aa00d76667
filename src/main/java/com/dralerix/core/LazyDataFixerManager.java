/*
 * Wraps the game's DataFixer factory in a LazyDataFixer so the fixer is built on demand, and can
 * also build it ahead of time on a background thread. create must have run before prewarmAsync has
 * anything to warm. PREWARMING allows at most one warmup thread at a time.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;
import com.mojang.datafixers.DataFixer;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Defers construction of the DataFixer until it is first needed, with an
 * optional background warmup.
 */
public final class LazyDataFixerManager {
    private static final AtomicBoolean PREWARMING = new AtomicBoolean();
    private static volatile LazyDataFixer instance;
    private static volatile Boolean enabled;

    private LazyDataFixerManager() {
    }

    /**
     * The first result, false included, is kept for the rest of the run. Deferral is off whenever
     * ModernFix is installed.
     */
    public static boolean enabled() {
        Boolean value = enabled;
        if (value != null) {
            return value;
        }
        boolean computed = StartupCoordinator.aggressiveOptimizationsEnabled()
                && StartupCoordinator.config().lazyDataFixer()
                && !CompatibilityManager.modernFixPresent();
        enabled = computed;
        return computed;
    }

    public static synchronized DataFixer create(Supplier<DataFixer> factory) {
        // Only the first factory is kept; later calls get the same wrapper, and their factory is
        // ignored.
        if (instance == null) {
            instance = new LazyDataFixer(factory);
            DralerixMod.LOGGER.info("[Dralerix] Deferred DataFixer construction");
        }
        return instance;
    }

    public static void prewarmAsync(Runnable completion) {
        LazyDataFixer current = instance;
        // With nothing to warm, the completion runs straight away on the calling thread.
        if (current == null || current.initialized()) {
            completion.run();
            return;
        }
        // While a warmup is already running, this call returns at once and its own completion is
        // not run.
        if (!PREWARMING.compareAndSet(false, true)) {
            return;
        }
        Thread thread = new Thread(() -> {
            try {
                current.prewarm();
            } catch (RuntimeException | LinkageError error) {
                DralerixMod.LOGGER.warn("[Dralerix] Background DataFixer warmup failed; it will retry on demand", error);
            } finally {
                // Clearing the flag in finally lets a later call start a new warmup after a
                // failure; the completion runs whether or not warming succeeded.
                PREWARMING.set(false);
                completion.run();
            }
        }, "dralerix-dfu-warmup");
        // A daemon thread does not keep the JVM alive if the game exits during the warmup.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
}
