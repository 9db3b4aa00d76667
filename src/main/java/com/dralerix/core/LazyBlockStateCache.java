/*
 * Decides once per run whether block-state caches may be deferred. On invalidate, it drops the
 * cache of each state of the given blocks that supports deferral, and rebuilds at once the cache
 * of any state that does not. Two counters record dropped and generated caches.
 */
package com.dralerix.core;

import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class LazyBlockStateCache {
    private static final LongAdder DEFERRED = new LongAdder();
    private static final LongAdder GENERATED = new LongAdder();
    private static volatile Boolean enabled;

    private LazyBlockStateCache() {
    }

    public static boolean enabled() {
        Boolean value = enabled;
        if (value != null) {
            return value;
        }
        // The result, false included, is stored for the rest of the run; an installed ModernFix
        // turns it off.
        boolean computed = StartupCoordinator.aggressiveOptimizationsEnabled()
                && StartupCoordinator.config().lazyBlockStateCache()
                && !CompatibilityManager.modernFixPresent();
        enabled = computed;
        return computed;
    }

    public static void invalidate(Iterable<Block> blocks) {
        long deferred = 0;
        // Calls to invalidate run one at a time because each one locks on BlockStateBase.
        synchronized (BlockBehaviour.BlockStateBase.class) {
            for (Block block : blocks) {
                for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                    if (state instanceof BlockStateCacheAccess access) {
                        access.dralerix$invalidateCache();
                        deferred++;
                    } else {
                        // States without the lazy cache hook are initialized eagerly.
                        state.initCache();
                    }
                }
            }
        }
        // Only dropped caches are counted, and they are added after the lock is released.
        DEFERRED.add(deferred);
    }

    public static void cacheGenerated() {
        GENERATED.increment();
    }

    public static long deferredCaches() {
        return DEFERRED.sum();
    }

    public static long generatedCaches() {
        return GENERATED.sum();
    }
}
