/*
 * Keeps a static, thread-safe map of registry existence answers and hit and miss counters for the
 * start-up summary. enabled() requires both active start-up optimizations and the
 * forgeRegistryLookupCache config switch. The getters report current totals.
 */
package com.dralerix.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Registry existence answers kept during start-up, with the figures the summary prints.
 */
public final class ForgeRegistryExistenceCache {
    private static final Map<Object, Boolean> ENTRIES = new ConcurrentHashMap<>();
    /**
     * LongAdder sums read under concurrent increments are not exact snapshots, which the summary
     * figures tolerate.
     */
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();

    private ForgeRegistryExistenceCache() {
    }

    public static boolean enabled() {
        return StartupCoordinator.optimizationsActive()
                && StartupCoordinator.config().forgeRegistryLookupCache();
    }

    public static long hits() {
        return HITS.sum();
    }

    public static long misses() {
        return MISSES.sum();
    }

    public static long entries() {
        return ENTRIES.size();
    }
}
