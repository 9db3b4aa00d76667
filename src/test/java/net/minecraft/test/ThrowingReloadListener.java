/*
 * Fails a reload in its background step by throwing the constructor's error inside supplyAsync on
 * the background executor. Because the barrier wait is chained after that step, it is skipped once
 * the step throws. The net.minecraft.test package makes it count as one of the game's own
 * listeners.
 */
package net.minecraft.test;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

/** A reload listener of the game's own packages whose background preparation throws. */
public class ThrowingReloadListener implements PreparableReloadListener {
    private final Throwable error;

    public ThrowingReloadListener(Throwable error) {
        this.error = error;
    }

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller preparations,
                                          ProfilerFiller reload, Executor background, Executor game) {
        return CompletableFuture.<Void>supplyAsync(() -> {
            if (error instanceof Error fatal) throw fatal;
            // A supplier cannot throw checked exceptions, so any non-Error value must be a
            // RuntimeException to pass this cast.
            throw (RuntimeException) error;
        }, background).thenCompose(barrier::wait);
    }
}
