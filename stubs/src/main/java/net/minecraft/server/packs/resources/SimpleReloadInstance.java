// Stand-in of the game's SimpleReloadInstance: runs every listener's preparation in the background,
// lets them all pass the barrier together once each has reached it, and completes when every listener
// is done, or fails as soon as one fails.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.util.Unit;
import net.minecraft.util.profiling.ProfilerFiller;

public class SimpleReloadInstance implements ReloadInstance {
    private final CompletableFuture<Unit> allPreparations = new CompletableFuture<>();
    private final CompletableFuture<Void> failed = new CompletableFuture<>();
    private final CompletableFuture<?> allDone;
    private final AtomicInteger finished = new AtomicInteger();
    private final int listenerCount;

    protected SimpleReloadInstance(Executor backgroundExecutor, Executor gameExecutor, ResourceManager resourceManager,
                                   List<PreparableReloadListener> listeners, CompletableFuture<Unit> alsoWaitedFor) {
        this.listenerCount = listeners.size();
        AtomicInteger preparing = new AtomicInteger(listeners.size());
        Runnable prepared = () -> {
            if (preparing.decrementAndGet() == 0) allPreparations.complete(Unit.INSTANCE);
        };
        if (listeners.isEmpty()) allPreparations.complete(Unit.INSTANCE);
        List<CompletableFuture<Void>> futures = new ArrayList<>();
        for (PreparableReloadListener listener : listeners) {
            CompletableFuture<Void> reachedBarrier = new CompletableFuture<>();
            reachedBarrier.thenRun(prepared);
            PreparableReloadListener.PreparationBarrier barrier = new PreparableReloadListener.PreparationBarrier() {
                @Override
                public <T> CompletableFuture<T> wait(T value) {
                    reachedBarrier.complete(null);
                    return allPreparations.thenCombine(alsoWaitedFor, (ignored, unit) -> value);
                }
            };
            CompletableFuture<Void> future = alsoWaitedFor.thenComposeAsync(unit -> listener.reload(barrier,
                    resourceManager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY, backgroundExecutor, gameExecutor),
                    gameExecutor);
            future.whenComplete((ignored, error) -> {
                if (error != null) failed.completeExceptionally(error);
                finished.incrementAndGet();
            });
            futures.add(future);
        }
        this.allDone = CompletableFuture.anyOf(CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new)), failed);
    }

    public static ReloadInstance create(ResourceManager resourceManager, List<PreparableReloadListener> listeners,
                                        Executor backgroundExecutor, Executor gameExecutor,
                                        CompletableFuture<Unit> alsoWaitedFor, boolean profiled) {
        // The profiled flag is ignored here; the game builds a profiling reload instance when it
        // is true.
        return new SimpleReloadInstance(backgroundExecutor, gameExecutor, resourceManager, listeners, alsoWaitedFor);
    }

    @Override
    public CompletableFuture<?> done() {
        return allDone;
    }

    @Override
    public float getActualProgress() {
        // Progress here counts only listeners that have fully finished; the game's figure also
        // counts started and prepared stages.
        return listenerCount == 0 ? 1.0F : (float) finished.get() / listenerCount;
    }
}
