// Stand-in of the game's ReloadInstance: a running resource reload.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    CompletableFuture<?> done();

    float getActualProgress();

    default boolean isDone() {
        return done().isDone();
    }

    default void checkExceptions() {
        if (done().isCompletedExceptionally()) done().join();
    }
}
