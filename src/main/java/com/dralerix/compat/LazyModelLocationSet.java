/*
 * Wraps a mutable set of model locations and passes every read and write straight to it, while
 * counting the changes made through the wrapper in an atomic version. select asks index() for a
 * ModelVisibilityIndex. index() returns the cached Snapshot while its stamp equals the version,
 * and otherwise builds a new one under the instance lock. Changes made directly on the wrapped
 * set, not through this wrapper, leave the version and so the index unchanged.
 */
package com.dralerix.compat;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * The helper's model locations, answering per-mod views from a namespace index built on first use.
 */
public final class LazyModelLocationSet extends AbstractSet<ResourceLocation> {
    private final Set<ResourceLocation> locations;
    /**
     * Bumped once for each mutation that reports a change, and for every clear or iterator
     * removal; a snapshot stays valid only while its stamp equals this count.
     */
    private final AtomicLong version = new AtomicLong();
    /**
     * Volatile so the unlocked fast path in index() sees a snapshot published by another thread
     * with its index fully built.
     */
    private volatile Snapshot snapshot;

    public LazyModelLocationSet(Set<ResourceLocation> locations) {
        this.locations = locations;
    }

    /**
     * Selects from the index, rebuilt once whenever the set was changed through this wrapper since
     * the last build.
     */
    public Set<ResourceLocation> select(Predicate<ResourceLocation> predicate) {
        return ModelVisibilityIndex.select(index(), predicate);
    }

    private ModelVisibilityIndex index() {
        Snapshot current = snapshot;
        // Fast path without the lock: with version 3 and a snapshot stamped 3, the cached index is
        // returned as it is.
        if (current != null && current.version == version.get()) {
            return current.index;
        }
        synchronized (this) {
            // The version is read before the build, so a change made during the build leaves a
            // stale stamp: built is 3, an add bumps the version to 4, the snapshot is stamped 3,
            // and the next call rebuilds.
            long built = version.get();
            current = snapshot;
            // Checked again under the lock so threads that waited while another built do not build
            // the same index again.
            if (current == null || current.version != built) {
                current = new Snapshot(built, ModelVisibilityIndex.build(locations));
                snapshot = current;
            }
            return current.index;
        }
    }

    @Override
    public int size() {
        return locations.size();
    }

    @Override
    public boolean contains(Object location) {
        return locations.contains(location);
    }

    @Override
    public boolean add(ResourceLocation location) {
        return changed(locations.add(location));
    }

    @Override
    public boolean remove(Object location) {
        return changed(locations.remove(location));
    }

    @Override
    public void clear() {
        locations.clear();
        // Bumps even when the set was already empty, so clear always forces the next select to
        // rebuild.
        version.incrementAndGet();
    }

    @Override
    public Iterator<ResourceLocation> iterator() {
        Iterator<ResourceLocation> iterator = locations.iterator();
        return new Iterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public ResourceLocation next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
                // Bumps only after the underlying removal returns; if it throws, the version stays
                // and the index is kept.
                version.incrementAndGet();
            }
        };
    }

    /**
     * A duplicate add or a remove of a missing location reports false and leaves the version, so
     * the index is not rebuilt for a no-op.
     */
    private boolean changed(boolean changed) {
        if (changed) {
            version.incrementAndGet();
        }
        return changed;
    }

    /**
     * Pairs an index with the version it was built from, so one volatile read of snapshot gives
     * both together.
     */
    private record Snapshot(long version, ModelVisibilityIndex index) {
    }
}
