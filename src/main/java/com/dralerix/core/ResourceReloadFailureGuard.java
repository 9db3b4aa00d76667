/*
 * Wraps selected resource reload listeners so that a failure in one of them is logged and absorbed
 * instead of failing the whole reload. wrap keeps each listener's position and replaces only those
 * whose class name matches the configured patterns and lies outside the game, loader and JDK
 * packages. Each replacement hands its listener a TrackedBarrier. On a synchronous throw or a
 * failed future, it releases that barrier if the listener never reached it, logs the cause and
 * completes normally. VM errors and ThreadDeath still propagate.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public final class ResourceReloadFailureGuard {
    private ResourceReloadFailureGuard() {}

    /**
     * Returns the input list itself when isolation is off or no listener qualifies, and a new
     * immutable list only when at least one entry was wrapped. Already guarded listeners are kept
     * as they are, so calling wrap on its own result does not nest wrappers.
     */
    public static List<PreparableReloadListener> wrap(List<PreparableReloadListener> listeners) {
        if (!StartupCoordinator.shouldIsolateModdedReloadFailures()) {
            return listeners;
        }
        boolean changed = false;
        PreparableReloadListener[] guarded = new PreparableReloadListener[listeners.size()];
        for (int i = 0; i < listeners.size(); i++) {
            PreparableReloadListener listener = listeners.get(i);
            if (listener instanceof GuardedReloadListener || !shouldWrap(listener)) {
                guarded[i] = listener;
                continue;
            }
            guarded[i] = new GuardedReloadListener(listener);
            changed = true;
        }
        return changed ? List.of(guarded) : listeners;
    }

    private static boolean shouldWrap(PreparableReloadListener listener) {
        String className = listener.getClass().getName();
        return !isCore(className)
            && matches(className, StartupCoordinator.config().isolatedResourceReloadListenerPatterns());
    }

    /**
     * Listeners under these prefixes are never wrapped, even when a "*" pattern would match them.
     */
    private static boolean isCore(String className) {
        return className.startsWith("net.minecraft.")
            || className.startsWith("net.neoforged.")
            || className.startsWith("com.mojang.")
            || className.startsWith("java.")
            || className.startsWith("javax.");
    }

    /**
     * Patterns are split on commas and trimmed, and empty entries are skipped; a null or blank
     * setting matches nothing. With "com.example.*, org.demo.Loader", the class
     * com.example.res.Pack matches through the prefix "com.example.", and org.demo.LoaderImpl also
     * matches, because the plain startsWith check accepts it.
     */
    static boolean matches(String className, String configuredPatterns) {
        if (configuredPatterns == null || configuredPatterns.isBlank()) {
            return false;
        }
        return Arrays.stream(configuredPatterns.split(","))
            .map(String::trim)
            .filter(pattern -> !pattern.isEmpty())
            .anyMatch(pattern -> "*".equals(pattern)
                || (pattern.endsWith(".*") && className.startsWith(pattern.substring(0, pattern.length() - 1)))
                || className.equals(pattern)
                || className.startsWith(pattern));
    }

    /**
     * Strips the exception layers added by future chaining so the fatal check and the log see the
     * listener's own throwable; a wrapper without a cause is returned as it is.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        while ((current instanceof CompletionException || current instanceof ExecutionException)
            && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Every other throwable, including other Errors, is isolated.
     */
    private static boolean fatal(Throwable throwable) {
        return throwable instanceof VirtualMachineError || throwable instanceof ThreadDeath;
    }

    private record GuardedReloadListener(PreparableReloadListener delegate) implements PreparableReloadListener {
        @Override
        public CompletableFuture<Void> reload(
            PreparationBarrier preparationBarrier, ResourceManager resourceManager,
            ProfilerFiller preparationProfiler, ProfilerFiller reloadProfiler,
            Executor backgroundExecutor, Executor gameExecutor
        ) {
            CompletableFuture<Void> future;
            TrackedBarrier barrier = new TrackedBarrier(preparationBarrier, new AtomicBoolean());
            try {
                future = delegate.reload(
                    barrier, resourceManager, preparationProfiler,
                    reloadProfiler, backgroundExecutor, gameExecutor);
            } catch (Throwable throwable) {
                // A synchronous throw is handled like a failed future, except that a fatal cause
                // comes back as a failed future instead of being thrown.
                return handle(throwable, barrier);
            }
            // Turning a non-fatal failure into a null completion lets the reload continue with the
            // other listeners; a fatal cause is rethrown so the returned future still fails.
            return future.handle((ignored, throwable) -> {
                if (throwable == null) return null;
                Throwable cause = unwrap(throwable);
                if (fatal(cause)) throw new CompletionException(cause);
                // Runs before logging so that listeners waiting at the barrier are unblocked; it
                // does nothing if this listener already arrived.
                barrier.release();
                log(cause);
                return null;
            });
        }

        @Override
        public String getName() {
            return delegate.getName();
        }

        private CompletableFuture<Void> handle(Throwable throwable, TrackedBarrier barrier) {
            Throwable cause = unwrap(throwable);
            if (fatal(cause)) {
                return CompletableFuture.failedFuture(cause);
            }
            barrier.release();
            log(cause);
            return CompletableFuture.completedFuture(null);
        }

        private void log(Throwable throwable) {
            DralerixMod.LOGGER.error(
                "[Dralerix] Isolated resource reload failure in {} ({})",
                delegate.getName(), delegate.getClass().getName(), throwable);
        }
    }

    /**
     * Passes the listener's arrival on to the reload's barrier. A listener that failed before it
     * arrived is released through it, so the other listeners don't wait for it forever.
     */
    private record TrackedBarrier(PreparableReloadListener.PreparationBarrier delegate, AtomicBoolean reached)
        implements PreparableReloadListener.PreparationBarrier {
        @Override
        public <T> CompletableFuture<T> wait(T value) {
            // The flag is set before delegating, so release never adds a second arrival, even if
            // this wait throws.
            reached.set(true);
            return delegate.wait(value);
        }

        void release() {
            // compareAndSet makes this arrive at most once when it races with the listener's own
            // wait; the returned future is not awaited.
            if (reached.compareAndSet(false, true)) delegate.wait(null);
        }
    }
}
