package com.dralerix.core;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.serialization.Dynamic;

import java.util.function.Supplier;

/**
 * A DataFixer that builds the real one from its factory on first use, or when prewarmed.
 */
public final class LazyDataFixer implements DataFixer {
    private final Supplier<DataFixer> factory;
    private volatile DataFixer delegate;

    LazyDataFixer(Supplier<DataFixer> factory) {
        this.factory = factory;
    }

    public boolean initialized() {
        return delegate != null;
    }

    /**
     * Builds the real fixer now. A failed build leaves it unbuilt, so the next use tries again.
     */
    public void prewarm() {
        delegate();
    }

    @Override
    public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
        return delegate().update(type, input, version, newVersion);
    }

    private DataFixer delegate() {
        DataFixer current = delegate;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (delegate == null) {
                delegate = factory.get();
            }
            return delegate;
        }
    }
}
