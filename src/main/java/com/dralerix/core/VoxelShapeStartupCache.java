package com.dralerix.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Shapes kept for the start-up only, with the figures the summary prints. Finishing the start-up
 * drops the shapes.
 */
public final class VoxelShapeStartupCache {
    private static final Map<Object, Object> SHAPES = new ConcurrentHashMap<>();
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();
    private static final LongAdder REJECTED = new LongAdder();

    private VoxelShapeStartupCache() {
    }

    public static void finishStartup() {
        SHAPES.clear();
    }

    public static long hits() {
        return HITS.sum();
    }

    public static long misses() {
        return MISSES.sum();
    }

    public static long entries() {
        return SHAPES.size();
    }

    public static long rejected() {
        return REJECTED.sum();
    }
}
