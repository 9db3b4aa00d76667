/*
 * Coordinates one launch's startup optimizations and records when startup finished. initialize
 * runs once, after the config is loaded. It locates marker files under the game's cache/dralerix
 * directory, and from any marker left by an earlier launch it turns off either all optimizations
 * or only the aggressive ones. The query methods call it lazily and read the state it leaves.
 * Timing hooks store first-seen nanoTime stamps. startupCompleted is reached from the title screen
 * or one specific screen and runs once: it clears the markers, persists the cache, logs a summary
 * and releases deferred work.
 */
package com.dralerix.core;

import com.dralerix.DralerixMod;
import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.config.DralerixConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.neoforged.fml.loading.FMLPaths;

public final class StartupCoordinator {
    /**
     * Showing this screen counts as the end of startup, the same as initializing the title screen.
     */
    private static final String MEMORY_SETTINGS_ERROR_SCREEN = "com.memorysettings.MemoryErrorScreen";

    private static final AtomicBoolean INITIALIZED = new AtomicBoolean();
    private static final AtomicBoolean COMPLETED = new AtomicBoolean();
    /**
     * Lets resourceReloadStarted record only the first reload, so firstReload in the summary
     * covers that one.
     */
    private static final AtomicBoolean RELOAD_RECORDED = new AtomicBoolean();
    /**
     * The MINECRAFT_* and RELOAD_* values are System.nanoTime stamps, where 0 means not yet
     * recorded.
     */
    private static final AtomicLong MINECRAFT_STARTED = new AtomicLong();
    private static final AtomicLong MINECRAFT_FINISHED = new AtomicLong();
    private static final AtomicLong RELOAD_STARTED = new AtomicLong();
    private static final AtomicLong RELOAD_FINISHED = new AtomicLong();
    /**
     * JVM uptime in milliseconds at the moment startup was frozen, 0 until then.
     */
    private static final AtomicLong STARTUP_FINISHED = new AtomicLong();

    /**
     * Used by the queries until initialize installs the loaded config; every flag passed here is
     * false.
     */
    private static volatile DralerixConfig config = new DralerixConfig(false, false, false, false, false, 0L);
    private static volatile ResourceIndexCache cache;
    /**
     * startup.lock lives from initialize until startupCompleted, and warmup.lock until the
     * background warmup ends; both are null before initialize and after a disabled initialize.
     */
    private static volatile Path startupLock;
    private static volatile Path warmupLock;
    /**
     * recoveryMode means a startup.lock survived the last launch; aggressiveRecoveryMode means
     * only a warmup.lock survived.
     */
    private static volatile boolean recoveryMode;
    private static volatile boolean aggressiveRecoveryMode;
    private static volatile boolean optimizationsActive;

    private StartupCoordinator() {
    }

    /**
     * The loaded check comes before the compareAndSet, so calls made before the config is
     * available return without claiming initialization, and a later call can still run it. Only
     * the winning thread continues; the others return at once and may still see the defaults while
     * it runs.
     */
    public static void initialize() {
        if (INITIALIZED.get()) {
            return;
        }

        if (!DralerixConfig.loaded()) {
            return;
        }

        if (!INITIALIZED.compareAndSet(false, true)) {
            return;
        }

        Path gameDir = FMLPaths.GAMEDIR.get();
        Path cacheDir = gameDir.resolve("cache").resolve("dralerix");
        startupLock = cacheDir.resolve("startup.lock");
        warmupLock = cacheDir.resolve("warmup.lock");

        config = DralerixConfig.current();

        boolean disabled = Boolean.getBoolean("dralerix.disable");

        // A startup.lock left by the previous launch means that launch never reached
        // startupCompleted.
        recoveryMode = Files.isRegularFile(startupLock);
        // Checked only when there is no startup.lock, so the two modes are never set together.
        aggressiveRecoveryMode = !recoveryMode && Files.isRegularFile(warmupLock);

        // Both the system property and the config switch stop here, which leaves cache null and
        // optimizationsActive false.
        if (disabled || !config.enabled()) {
            DralerixMod.LOGGER.info("[Dralerix] Startup optimizations are disabled");
            // Without the paths, startupCompleted leaves the markers alone too.
            startupLock = null;
            warmupLock = null;
            return;
        }

        // Returning before the cache is created keeps optimizationsActive false, so every
        // optimization query answers false for this launch; consuming the markers lets the next
        // launch start normally.
        if (recoveryMode) {
            DralerixMod.LOGGER.warn(
                "[Dralerix] Previous startup did not complete; "
                    + "cache optimizations are disabled for this run");
            consumeRecoveryMarkers();
            return;
        }

        if (aggressiveRecoveryMode) {
            DralerixMod.LOGGER.warn(
                "[Dralerix] Previous background warmup did not finish; "
                    + "aggressive optimizations are disabled for this run");

            try {
                // The stale marker is removed and not rewritten below, so aggressive features come
                // back on the following launch.
                Files.deleteIfExists(warmupLock);
            } catch (IOException ignored) {
            }
        }

        try {
            Files.createDirectories(cacheDir);

            // Written before any optimization runs and deleted only in startupCompleted, so a
            // crash in between leaves it for the next launch to find.
            Files.writeString(
                startupLock,
                Long.toString(System.currentTimeMillis()),
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING,
                StandardOpenOption.WRITE
            );

            // Written only when aggressive startup will actually run; aggressiveWarmupCompleted
            // removes it.
            if (config.aggressiveStartup() && !aggressiveRecoveryMode) {
                Files.writeString(
                    warmupLock,
                    Long.toString(System.currentTimeMillis()),
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING,
                    StandardOpenOption.WRITE
                );
            }
        } catch (IOException exception) {
            // A marker that cannot be written only loses crash detection; the optimizations still
            // start.
            DralerixMod.LOGGER.warn(
                "[Dralerix] Could not create startup recovery marker; continuing without it",
                exception
            );
        }

        cache = new ResourceIndexCache(config, cacheDir);
        // Optimizations count as active only if the cache reports itself usable.
        optimizationsActive = cache.isUsable();
        // The agent reports itself through the dralerix.agent.active property; this branch only
        // logs and changes no flag.
        if (config.earlyAgent()
            && !Boolean.getBoolean("dralerix.agent.active")) {
            DralerixMod.LOGGER.warn(
                "[Dralerix] Embedded early bootstrap is inactive; "
                    + "early class caching is unavailable for this launch");
        }
        DralerixMod.LOGGER.info("[Dralerix] Adaptive startup optimizations are enabled");
    }

    public static boolean optimizationsEnabled() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return optimizationsActive;
    }

    /**
     * Does not trigger initialize, so it stays false until an initialization has finished.
     */
    public static boolean optimizationsActive() {
        return optimizationsActive;
    }

    public static ResourceIndexCache cache() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return cache;
    }

    public static boolean shouldShowLoadingTime() {
        initialize();
        return config.showLoadingTime()
            && !CompatibilityManager.lightspeedPresent();
    }

    public static boolean shouldUseDetailedReloadProfiling() {
        return false;
    }

    /**
     * Also off when compatibility mode is set and CompatibilityManager.connectorPresent() reports
     * true.
     */
    public static boolean shouldIsolateModdedReloadFailures() {
        initialize();
        return optimizationsActive
            && config.isolateModdedResourceReloadFailures()
            && (!config.connectorCompatibilityMode()
                || !CompatibilityManager.connectorPresent());
    }

    public static DralerixConfig config() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return config;
    }

    /**
     * False during aggressive recovery, even when the config asks for aggressive startup.
     */
    public static boolean aggressiveOptimizationsEnabled() {
        if (!INITIALIZED.get()) {
            initialize();
        }
        return optimizationsActive
            && config.aggressiveStartup()
            && !aggressiveRecoveryMode;
    }

    /**
     * Before the timer is frozen this shows the live JVM uptime, so the text keeps counting up.
     */
    public static String loadingTimeText() {
        long finishedAt = STARTUP_FINISHED.get();
        long elapsed = finishedAt == 0L
            ? uptimeMillis()
            : finishedAt;
        return "Dralerix " + formatDuration(elapsed);
    }

    /**
     * Freezes the timer itself if nothing has done so yet, and compareAndSet keeps the first value
     * when callers race. Because it stores without logging, a later freezeStartupTimer finds the
     * value already set and skips its launch log line.
     */
    public static String completedStartupTimeText() {
        long elapsed = STARTUP_FINISHED.get();
        if (elapsed == 0L) {
            STARTUP_FINISHED.compareAndSet(0L, uptimeMillis());
            elapsed = STARTUP_FINISHED.get();
        }
        return formatDuration(elapsed);
    }

    /**
     * compareAndSet from 0 keeps the first call's stamp and ignores later calls.
     */
    public static void minecraftConstructionStarted() {
        MINECRAFT_STARTED.compareAndSet(0L, System.nanoTime());
    }

    public static void minecraftConstructionFinished() {
        MINECRAFT_FINISHED.compareAndSet(0L, System.nanoTime());
    }

    public static void resourceReloadStarted() {
        if (RELOAD_RECORDED.compareAndSet(false, true)) {
            RELOAD_STARTED.set(System.nanoTime());
        }
    }

    /**
     * A finish with no recorded start is dropped, and only the first finish is kept, so the pair
     * describes the first reload.
     */
    public static void resourceReloadFinished() {
        if (RELOAD_STARTED.get() == 0L) {
            return;
        }

        RELOAD_FINISHED.compareAndSet(0L, System.nanoTime());
    }

    /**
     * The body runs once; initialize first makes sure the config and marker paths are set.
     * Deferred network requests are released last, after COMPLETED is already true, so the defer
     * checks then answer false.
     */
    public static void startupCompleted() {
        initialize();
        if (!COMPLETED.compareAndSet(false, true)) {
            return;
        }

        // With progressive warmup, the prewarm callback clears warmup.lock when it finishes, so a
        // launch closed during the warmup leaves the marker behind; otherwise the marker is
        // cleared right away.
        if (config.progressiveModelWarmup() && aggressiveOptimizationsEnabled()) {
            LazyDataFixerManager.prewarmAsync(StartupCoordinator::aggressiveWarmupCompleted);
        } else {
            aggressiveWarmupCompleted();
        }

        ResourceIndexCache current = cache;
        if (current != null) {
            // Persistence runs asynchronously, and this method does not wait for the disk write.
            current.persistAsync();
        }

        finishEarlyAgentClassCache();

        try {
            if (startupLock != null) {
                Files.deleteIfExists(startupLock);
            }
            // The early-agent lock is found under the directory given in dralerix.agent.gameDir,
            // falling back to the loader's game directory.
            Path agentGameDir = Path.of(System.getProperty(
                "dralerix.agent.gameDir",
                FMLPaths.GAMEDIR.get().toString()));
            Files.deleteIfExists(agentGameDir.resolve("cache").resolve("dralerix")
                .resolve("early").resolve("early-agent.lock"));
        } catch (IOException exception) {
            DralerixMod.LOGGER.warn(
                "[Dralerix] Could not clear startup recovery marker",
                exception
            );
        }

        if (config.profiling()) {
            logSummary(current);
        }
        VoxelShapeStartupCache.finishStartup();
        StartupNetworkGuard.releaseDeferredRequests();
    }

    /**
     * Does nothing when a disabled initialize cleared the paths. A failed delete is only logged at
     * debug level, and the leftover marker puts the next launch into aggressive recovery.
     */
    public static void aggressiveWarmupCompleted() {
        try {
            if (warmupLock != null) {
                Files.deleteIfExists(warmupLock);
            }
        } catch (IOException exception) {
            DralerixMod.LOGGER.debug(
                "[Dralerix] Could not clear warmup marker",
                exception
            );
        }
    }

    // Asks the early agent, if present on the boot class path, to finish its class byte cache.
    private static void finishEarlyAgentClassCache() {
        try {
            // A null loader selects the bootstrap loader, and invoke with a null target calls the
            // static method.
            Class.forName("com.dralerix.agent.RuntimeTransformationHooks",
                    true, null)
                .getMethod("finishClassByteCache").invoke(null);
        } catch (ReflectiveOperationException ignored) {
            // No agent installed; there is no cache to finish.
        }
    }

    /**
     * Deletes both markers so that this recovery launch does not turn the next launch into one as
     * well.
     */
    private static void consumeRecoveryMarkers() {
        try {
            if (startupLock != null) {
                Files.deleteIfExists(startupLock);
            }
            if (warmupLock != null) {
                Files.deleteIfExists(warmupLock);
            }
        } catch (IOException exception) {
            DralerixMod.LOGGER.warn(
                "[Dralerix] Could not consume startup recovery marker",
                exception
            );
        }
    }

    /**
     * Any other screen name is ignored. The timer is frozen before startupCompleted so that the
     * summary reports the frozen value.
     */
    public static void startupScreenShown(String screenClassName) {
        if (isStartupCompletionScreen(screenClassName)) {
            freezeStartupTimer();
            startupCompleted();
        }
    }

    /**
     * Safe to call on every title screen init, because the compareAndSets make repeats do nothing.
     */
    public static void titleScreenInitialized() {
        freezeStartupTimer();
        startupCompleted();
    }

    public static boolean startupIsComplete() {
        return COMPLETED.get();
    }

    /**
     * True only until startupCompleted sets COMPLETED.
     */
    public static boolean shouldDeferRemoteConfigDownloads() {
        initialize();
        return optimizationsActive
            && config.deferRemoteConfigDownloads()
            && !COMPLETED.get();
    }

    /**
     * Unlike the other defer checks, this does not require active optimizations, so the guard also
     * applies in recovery mode; it reads the disable property directly because a disabled
     * initialize still loads the config.
     */
    public static boolean shouldGuardOptionalStartupNetwork() {
        initialize();
        return optionalNetworkGuardEnabled(
            Boolean.getBoolean("dralerix.disable"),
            config.deferRemoteConfigDownloads(), COMPLETED.get());
    }

    /**
     * With disabled=false, defer=true and startupComplete=false, this gives true; flipping any one
     * of the three gives false.
     */
    static boolean optionalNetworkGuardEnabled(
        boolean disabled, boolean deferRemoteConfigDownloads,
        boolean startupComplete
    ) {
        return !disabled && deferRemoteConfigDownloads && !startupComplete;
    }

    public static boolean shouldDeferYaclImagePreload() {
        initialize();
        return optimizationsActive
            && config.deferYaclImagePreload()
            && !COMPLETED.get();
    }

    /**
     * Unlike shouldDeferYaclImagePreload, this ignores COMPLETED, so lazy images stay on after
     * startup.
     */
    public static boolean lazyYaclImagesEnabled() {
        initialize();
        return optimizationsActive
            && config.deferYaclImagePreload();
    }

    /**
     * Stores JVM uptime, so the launch time includes JVM boot before any mod code ran; the
     * compareAndSet means only the first caller logs.
     */
    private static void freezeStartupTimer() {
        if (STARTUP_FINISHED.compareAndSet(0L, uptimeMillis())) {
            DralerixMod.LOGGER.info(
                "[Dralerix] Launch took {}",
                formatDuration(STARTUP_FINISHED.get()));
        }
    }

    static boolean isStartupCompletionScreen(String screenClassName) {
        return MEMORY_SETTINGS_ERROR_SCREEN.equals(screenClassName);
    }

    /**
     * The observed time falls back to the current uptime when the timer was never frozen.
     */
    private static void logSummary(ResourceIndexCache current) {
        long observedDuration = STARTUP_FINISHED.get() == 0L
            ? uptimeMillis()
            : STARTUP_FINISHED.get();
        long constructionDuration = elapsedMillis(
            MINECRAFT_STARTED.get(),
            MINECRAFT_FINISHED.get()
        );
        long firstReloadDuration = elapsedMillis(
            RELOAD_STARTED.get(),
            RELOAD_FINISHED.get()
        );

        // Without a cache, as after a recovery or disabled initialize, every count is reported as
        // zero.
        ResourceIndexCache.Stats stats =
            current == null ? new ResourceIndexCache.Stats(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0) : current.stats();

        // Byte counts are divided by 1024 once for KiB and twice for MiB, truncating each time;
        // 3_145_727 bytes print as 2 MiB. The effective reload executor and fast stitching are
        // reported off whenever CompatibilityManager.modernFixPresent() is true, whatever the
        // config says.
        DralerixMod.LOGGER.info(
            "[Dralerix] Startup summary: observed={} ms, minecraft={} ms, firstReload={} ms, existenceHits={}, "
                + "existenceMisses={}, cachePacksLoaded={}, pathPacksLoaded={}, cachePacksPersisted={}, "
                + "existenceEntries={}, cacheDisk={} KiB, contentHits={}, contentMisses={}, contentCaptures={}, "
                + "contentServed={} KiB, contentMemory={} MiB, contentDisk={} MiB, routeHits={}, "
                + "routeMisses={}, routeRepairs={}, routeLayouts={}, routeEntries={}, routeDisk={} KiB, "
                + "pathIndexHits={}, pathIndexMisses={}, asyncPathScans={}, aggressive={}, reloadExecutor={}, "
                + "lazyDfu={}, fastStitch={}, modernFix={}, optimizationProfile={}, recovery={}, earlyAgent={}, agentCache={}, agentCacheReason={}, agentCacheRecordReason={},"
                + " runtimeAgent={}, runtimePatch={}, mixinOpcodeCache={}, mixinTargetIndex={}, oculusPathPatch={}, mixinTargetConfigs={}, mixinTargetClasses={}, modulePackageIndex={}, modulePackages={}, modulePackageHits={}, modulePackageMisses={}, moduleClosure={}, "
                + "moduleClosureSkips={}, moduleClosureFallbacks={}, moduleClosureGraphSize={}, "
                + "lazyBlockStateCache={}, deferredBlockStateCaches={}, "
                + "generatedBlockStateCaches={}, deferRemoteDownloads={}, deferredRemoteDownloads={}, "
                + "forgeRegistryCache={}, registryCacheHits={}, registryCacheMisses={}, registryCacheEntries={}, "
                + "shapeCacheHits={}, shapeCacheMisses={}, shapeCacheEntries={}, shapeCacheRejected={}, "
                + "routeCache={}, packExistenceCache={}, existenceCache={}, contentCache={}, parallelResourceLookup={}, parallelLookups={}, "
                + "lightspeedInterop={}, effectiveReloadExecutor={}, effectiveLazyDfu={}, effectiveFastStitch={}",
            observedDuration,
            constructionDuration,
            firstReloadDuration,
            stats.hits(),
            stats.misses(),
            stats.loadedPacks(),
            stats.pathPacksLoaded(),
            stats.persistedPacks(),
            stats.entries(),
            stats.diskBytes() / 1024L,
            stats.contentHits(),
            stats.contentMisses(),
            stats.contentCaptures(),
            stats.contentBytesServed() / 1024L,
            stats.retainedContentBytes() / 1024L / 1024L,
            stats.contentDiskBytes() / 1024L / 1024L,
            stats.routeHits(),
            stats.routeMisses(),
            stats.routeRepairs(),
            stats.routeLayouts(),
            stats.routeEntries(),
            stats.routeDiskBytes() / 1024L,
            stats.pathIndexHits(),
            stats.pathIndexMisses(),
            stats.asyncScans(),
            aggressiveOptimizationsEnabled(),
            config.dedicatedReloadExecutor(),
            config.lazyDataFixer(),
            config.fastTextureStitching(),
            CompatibilityManager.modernFixPresent(),
            CompatibilityManager.optimizationProfile(config),
            recoveryMode,
            Boolean.getBoolean("dralerix.agent.active"),
            System.getProperty("dralerix.agent.cache", "inactive"),
            System.getProperty("dralerix.agent.cache.reason", "none"),
            System.getProperty("dralerix.agent.cache.recordReason", "none"),
            Boolean.getBoolean("dralerix.runtimeAgent.active"),
            System.getProperty("dralerix.runtimeAgent.status", "inactive"),
            System.getProperty(
                "dralerix.runtimePatch.mixinOpcode", "inactive"),
            System.getProperty("dralerix.runtimePatch.mixinTargets", "inactive"),
            System.getProperty(
                "dralerix.runtimePatch.oculusPath", "inactive"),
            System.getProperty(
                "dralerix.runtimePatch.mixinTargetConfigs", "0"),
            System.getProperty(
                "dralerix.runtimePatch.mixinTargetClasses", "0"),
            System.getProperty(
                "dralerix.runtimePatch.modulePackageIndex", "inactive"),
            System.getProperty(
                "dralerix.runtimePatch.modulePackages", "inactive"),
            System.getProperty(
                "dralerix.runtimePatch.modulePackageHits", "0"),
            System.getProperty(
                "dralerix.runtimePatch.modulePackageMisses", "0"),
            System.getProperty(
                "dralerix.runtimePatch.moduleClosure", "inactive"),
            System.getProperty(
                "dralerix.runtimePatch.moduleClosureSkips", "0"),
            System.getProperty(
                "dralerix.runtimePatch.moduleClosureFallbacks", "0"),
            System.getProperty(
                "dralerix.runtimePatch.moduleClosureGraphSize", "0"),
            LazyBlockStateCache.enabled(),
            LazyBlockStateCache.deferredCaches(),
            LazyBlockStateCache.generatedCaches(),
            config.deferRemoteConfigDownloads(),
            StartupNetworkGuard.deferredRequests(),
            ForgeRegistryExistenceCache.enabled(),
            ForgeRegistryExistenceCache.hits(),
            ForgeRegistryExistenceCache.misses(),
            ForgeRegistryExistenceCache.entries(),
            VoxelShapeStartupCache.hits(),
            VoxelShapeStartupCache.misses(),
            VoxelShapeStartupCache.entries(),
            VoxelShapeStartupCache.rejected(),
            current != null && current.routeCacheEnabled(), current != null && current.packExistenceCacheEnabled(),
                current != null && current.existenceCacheEnabled(),
                current != null && current.contentCacheEnabled(), ResourceLookupOptimizer.enabled(),
                ResourceLookupOptimizer.parallelLookups(),
            CompatibilityManager.lightspeedModernFixInteropEnabled(config),
            config.dedicatedReloadExecutor() && !CompatibilityManager.modernFixPresent(),
            LazyDataFixerManager.enabled(),
            config.fastTextureStitching() && !CompatibilityManager.modernFixPresent()
        );
    }

    /**
     * Returns -1 when a stamp is missing or the two are out of order. For example, start
     * 1_000_000_000 ns and end 3_500_000_000 ns differ by 2_500_000_000 ns, which gives 2500 ms.
     */
    private static long elapsedMillis(long start, long end) {
        if (start == 0L || end == 0L || end < start) {
            return -1L;
        }

        return (end - start) / 1_000_000L;
    }

    /**
     * Clamps negatives to 0, then truncates to whole seconds, so 83_450 ms prints as "83s".
     */
    private static String formatDuration(long elapsedMillis) {
        long nonNegative = Math.max(0L, elapsedMillis);
        return (nonNegative / 1000L) + "s";
    }

    /**
     * Milliseconds since the JVM started, from the runtime MXBean.
     */
    static long uptimeMillis() {
        return ManagementFactory.getRuntimeMXBean().getUptime();
    }
}
