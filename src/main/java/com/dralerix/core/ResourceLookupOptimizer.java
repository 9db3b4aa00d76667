/*
 * For each lookup, findFirst either queries the packs one by one or submits each pack's
 * getResource to a shared daemon thread pool. Either way, the answer is the first pack in list
 * order that has the resource, together with its index. findFirstOrdered does the ordered parallel
 * join and falls back to a sequential pass if any task fails. The executor is created lazily on
 * first parallel use and then reused.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;
import com.dralerix.config.DralerixConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Looks up a resource across packs in parallel while retaining pack order.
 *
 * <p>Only directory and ZIP packs without Fusion overrides take part; all other
 * pack lists are searched sequentially.
 */
public final class ResourceLookupOptimizer {
    private static final AtomicInteger THREAD_ID = new AtomicInteger();
    private static final LongAdder PARALLEL_LOOKUPS = new LongAdder();

    private static volatile ExecutorService executor;

    private ResourceLookupOptimizer() {
    }

    public static boolean enabled() {
        // Checked on every call instead of stored, so it follows the current config and the
        // detected mods.
        if (!StartupCoordinator.optimizationsActive()) {
            return false;
        }
        DralerixConfig config = StartupCoordinator.config();
        return config.parallelResourceLookup()
                && !CompatibilityManager.connectorPresent()
                && !CompatibilityManager.lightspeedPresent();
    }

    public static LookupResult findFirst(List<PackResources> packs, PackType type, ResourceLocation location) {
        if (packs == null || packs.isEmpty()) {
            return null;
        }
        int threshold = StartupCoordinator.config().parallelLookupMinPacks();
        // A list shorter than parallelLookupMinPacks goes down the sequential path, and so does a
        // list containing even one pack that isSafe rejects.
        if (!enabled() || packs.size() < threshold || packs.stream().anyMatch(pack -> !isSafe(pack))) {
            return sequential(packs, type, location);
        }

        List<Supplier<IoSupplier<InputStream>>> lookups = new ArrayList<>(packs.size());
        for (PackResources pack : packs) {
            lookups.add(() -> pack.getResource(type, location));
        }
        OrderedResult<IoSupplier<InputStream>> result = findFirstOrdered(lookups, threshold, executor());
        if (result == null) {
            return null;
        }
        // Counts parallel-path lookups that found a resource, including those answered by the
        // sequential fallback in findFirstOrdered; misses are not counted.
        PARALLEL_LOOKUPS.increment();
        return new LookupResult(result.index(), result.value());
    }

    public static long parallelLookups() {
        return PARALLEL_LOOKUPS.sum();
    }

    /**
     * Runs the suppliers in parallel when there are at least {@code threshold} of
     * them and returns the first non-null result in list order. Results after the
     * winner are ignored.
     */
    static <T> OrderedResult<T> findFirstOrdered(List<? extends Supplier<T>> lookups, int threshold, Executor executor) {
        if (lookups.isEmpty()) {
            return null;
        }
        if (lookups.size() < threshold) {
            return sequentialOrdered(lookups);
        }
        List<CompletableFuture<T>> futures = new ArrayList<>(lookups.size());
        try {
            for (Supplier<T> lookup : lookups) {
                // All suppliers are submitted before any is awaited, so every pack is queried even
                // when an early one will win.
                futures.add(CompletableFuture.supplyAsync(lookup, executor));
            }
            // Futures are joined in list order, so a hit at index i is returned only after indices
            // 0 to i-1 finished with null. With three packs where packs 1 and 2 both hold the
            // resource, index 1 wins even if pack 2 answered first; later futures are left
            // running.
            for (int index = 0; index < futures.size(); index++) {
                T value = futures.get(index).join();
                if (value != null) {
                    return new OrderedResult<>(index, value);
                }
            }
            return null;
        } catch (RuntimeException exception) {
            // join wraps a supplier's exception in a CompletionException, which lands here.
            // cancel(false) does not interrupt tasks already running, and the sequential retry
            // calls every supplier again from the start.
            futures.forEach(future -> future.cancel(false));
            // Fall back to a sequential lookup on failure.
            return sequentialOrdered(lookups);
        }
    }

    private static LookupResult sequential(List<PackResources> packs, PackType type, ResourceLocation location) {
        for (int index = 0; index < packs.size(); index++) {
            IoSupplier<InputStream> resource = packs.get(index).getResource(type, location);
            if (resource != null) {
                return new LookupResult(index, resource);
            }
        }
        return null;
    }

    private static <T> OrderedResult<T> sequentialOrdered(List<? extends Supplier<T>> lookups) {
        for (int index = 0; index < lookups.size(); index++) {
            T value = lookups.get(index).get();
            if (value != null) {
                return new OrderedResult<>(index, value);
            }
        }
        return null;
    }

    public static boolean isSafe(PackResources pack) {
        Class<?> type = pack.getClass();
        // Accepts PathPackResources itself, or NeoForge ResourcePackLoader inner and anonymous
        // subclasses matched by binary name prefix, or exactly FilePackResources; any other
        // subclass is rejected even though it passes instanceof.
        boolean forgePathPack = pack instanceof PathPackResources
                && (type == PathPackResources.class
                || type.getName().startsWith("net.neoforged.neoforge.resource.ResourcePackLoader$"));
        return (forgePathPack || type == FilePackResources.class)
                && !FusionPackCompat.hasOverrides(pack);
    }

    private static ExecutorService executor() {
        ExecutorService current = executor;
        if (current != null) {
            return current;
        }
        synchronized (ResourceLookupOptimizer.class) {
            current = executor;
            if (current == null) {
                // One worker per core, held between 2 and 16: a 1-core machine gets 2 and a
                // 32-core one gets 16.
                int workers = Math.max(2, Math.min(Runtime.getRuntime().availableProcessors(), 16));
                current = Executors.newFixedThreadPool(workers, runnable -> {
                    Thread thread = new Thread(runnable,
                            "Dralerix-Resource-" + THREAD_ID.incrementAndGet());
                    thread.setDaemon(true);
                    // NORM_PRIORITY - 1 is 4, just below normal; thread numbers start at 1 because
                    // incrementAndGet is used.
                    thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                    return thread;
                });
                executor = current;
                DralerixMod.LOGGER.debug("[Dralerix] Resource lookup executor started with {} workers", workers);
            }
            return current;
        }
    }

    /**
     * index is the pack's position in the list passed to findFirst.
     */
    public record LookupResult(int index, IoSupplier<InputStream> resource) {
    }

    record OrderedResult<T>(int index, T value) {
    }
}
