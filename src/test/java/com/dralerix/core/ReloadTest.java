package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.TestGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.test.ThrowingReloadListener;
import net.minecraft.util.Unit;
import net.minecraft.util.Util;
import net.minecraft.util.profiling.ProfilerFiller;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class ReloadTest {
    /**
     * Matched by the pattern through its binary name ReloadTest$Isolated; it fails in background
     * preparation, like its parent.
     */
    static class Isolated extends ThrowingReloadListener {
        Isolated(Throwable error) {
            super(error);
        }
    }

    /**
     * Throws from reload() itself, before any future exists, so the failure is synchronous. Its
     * name has ReloadTest$Isolated as a prefix, just as a.BC matches a.B below.
     */
    static class IsolatedAtOnce extends Isolated {
        IsolatedAtOnce() {
            super(null);
        }

        @Override
        public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager manager,
                                              ProfilerFiller preparations, ProfilerFiller reload,
                                              Executor background, Executor game) {
            throw new IllegalStateException("at once");
        }
    }

    /**
     * Shared by every test; it is started once in start().
     */
    private static Minecraft minecraft;

    @BeforeAll
    static void start() throws Exception {
        // The patterns name the game's package too: its listeners must still never be isolated.
        TestGame.config(FMLPaths.GAMEDIR.get(), "[resources]\nreloadThreads = 3\n"
                + "isolatedResourceReloadListenerPatterns = \"net.minecraft.*, com.dralerix.core.ReloadTest$Isolated\"\n");
        minecraft = Launcher.start();
    }

    @Test
    void reloadWorkRunsOnTheDedicatedExecutor() throws Exception {
        Set<String> threads = ConcurrentHashMap.newKeySet();
        // Records the thread that runs the background step, then waits at the barrier.
        minecraft.getResourceManager().registerReloadListener((barrier, manager, preparations, reload, background, game) ->
                CompletableFuture.runAsync(() -> threads.add(Thread.currentThread().getName()), background)
                        .thenCompose(barrier::wait));
        // The game-executor steps and the overlay's completion only run inside runTick, so ticks
        // must be pumped until the future completes.
        CompletableFuture<Void> done = minecraft.reloadResourcePacks();
        while (!done.isDone()) {
            minecraft.runTick();
            Thread.sleep(5);
        }
        done.get();
        assertFalse(threads.isEmpty());
        assertTrue(threads.stream().allMatch(name -> name.startsWith("Worker-Dralerix-Reload-")), threads::toString);
        // select maps the game's background executor to the dedicated pool, whose parallelism
        // follows reloadThreads = 3.
        assertEquals(3, ((ForkJoinPool) ReloadExecutorManager.select(Util.backgroundExecutor())).getParallelism());
    }

    @Test
    void onlyMatchingModListenersAreIsolated() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The isolation failure is logged to stderr, so stderr is captured here and restored in
        // the finally block.
        System.setErr(new PrintStream(log, true));
        // A listener that waits at the barrier still gets past it when an isolated one failed before it.
        PreparableReloadListener waiting = (barrier, manager, preparations, reload, background, game) -> barrier.wait(null);
        try {
            // Both a background failure and a synchronous throw leave the reload completing
            // normally.
            assertNull(reload(new Isolated(new IllegalStateException("isolated")), waiting));
            assertNull(reload(new IsolatedAtOnce(), waiting));
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Isolated resource reload failure"), log::toString);
        // Not isolated even though net.minecraft.* is listed: game listeners always fail the
        // reload.
        assertNotNull(reload(new ThrowingReloadListener(new IllegalStateException("game"))));
        // A mod listener outside the patterns (ReloadTest$1).
        assertNotNull(reload(new ThrowingReloadListener(new IllegalStateException("unlisted")) {}));
        // An Error still fails the reload, even from a listener that matches the patterns.
        assertNotNull(reload(new Isolated(new StackOverflowError("fatal"))));
    }

    @Test
    void listenerPatternRules() {
        // A lone * matches everything, and list entries are trimmed. A.b.* needs the exact a.b
        // package, while an entry without * matches as a prefix. Blank entries and null match
        // nothing.
        assertTrue(ResourceReloadFailureGuard.matches("a.b.C", "*"));
        assertTrue(ResourceReloadFailureGuard.matches("a.b.C", "x.y.*, a.b.*"));
        assertFalse(ResourceReloadFailureGuard.matches("a.bc.C", "a.b.*"));
        assertTrue(ResourceReloadFailureGuard.matches("a.BC", "a.B"));
        assertFalse(ResourceReloadFailureGuard.matches("a.b.C", " , "));
        assertFalse(ResourceReloadFailureGuard.matches("a.b.C", null));
    }

    /** The failure of a reload of the listeners alone, or null when it completes. */
    private static Throwable reload(PreparableReloadListener... listeners) throws Exception {
        ReloadableResourceManager manager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
        for (PreparableReloadListener listener : listeners) manager.registerReloadListener(listener);
        try {
            // Runnable::run does the game steps on the calling thread, with no packs. The
            // 10-second get turns a stuck barrier into a TimeoutException rather than a hang.
            manager.createReload(Util.backgroundExecutor(), Runnable::run, CompletableFuture.completedFuture(Unit.INSTANCE),
                    List.of()).done().get(10, TimeUnit.SECONDS);
            return null;
        } catch (ExecutionException failure) {
            return failure.getCause();
        }
    }
}
