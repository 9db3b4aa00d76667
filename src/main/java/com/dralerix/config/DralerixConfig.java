/*
 * Defines the Dralerix client settings as a NeoForge ModConfigSpec, built once from the nested
 * Values class, and as an immutable record snapshot of those settings. Callers use current(),
 * which returns hard-coded defaults until the spec is loaded. Once it is loaded, current() copies
 * each live entry with a record component into a new record, converting MiB and KiB limits to
 * bytes and turning the optimization profile into a lower-case name. The static fields must
 * initialize in their written order, because Values registers its entries on the shared builder
 * before SPEC is built from it. The extra constructors fill every component past their few
 * arguments with hard-coded values.
 */
package com.dralerix.config;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;

/**
 * Snapshot of the settings: cache limits are held in bytes, not the MiB and KiB units of the
 * config file, and every construction in this file sets optimizationProfile to "auto",
 * "dralerix_full" or "conservative".
 */
public record DralerixConfig(
    boolean enabled,
    boolean memoryCache,
    boolean persistentCache,
    boolean profiling,
    boolean showLoadingTime,
    boolean aggressiveStartup,
    boolean dedicatedReloadExecutor,
    int reloadThreads,
    boolean lazyDataFixer,
    boolean progressiveModelWarmup,
    boolean fastTextureStitching,
    boolean lazyBlockStateCache,
    boolean deferRemoteConfigDownloads,
    boolean deferYaclImagePreload,
    boolean forgeRegistryLookupCache,
    boolean mixinTargetIndex,
    boolean lightspeedModernFixInterop,
    boolean cacheResourceRoutes,
    boolean cacheResourceExistence,
    long maxExistenceCacheBytes,
    boolean cacheResourceContent,
    long maxContentCacheBytes,
    int maxCachedResourceBytes,
    boolean parallelResourceLookup,
    int parallelLookupMinPacks,
    boolean isolateModdedResourceReloadFailures,
    String isolatedResourceReloadListenerPatterns,
    boolean connectorCompatibilityMode,
    String optimizationProfile,
    boolean earlyAgent
) {
    /**
     * Shared builder; the Values constructor pushes its sections and defines its entries on it, so
     * it must exist before VALUES is created.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();
    /**
     * Creating Values registers every entry on BUILDER as a side effect; the handles it keeps are
     * what current() reads.
     */
    public static final Values VALUES = new Values(BUILDER);
    /**
     * Static initializers run top to bottom, so the spec is built only after VALUES has defined
     * all entries; moving this line above VALUES would build a spec without them.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    // The cache limit argument is ignored; fixed defaults are used instead.
    public DralerixConfig(
        boolean enabled,
        boolean memoryCache,
        boolean persistentCache,
        boolean profiling,
        long ignoredCacheLimit
    ) {
        // Apart from the four passed flags, every boolean here is true, including
        // cacheResourceRoutes and cacheResourceContent, which defaults() and the spec leave false;
        // reloadThreads is 0 and both cache limits are 256 MiB, that is 268435456 bytes.
        this(
            enabled,
            memoryCache,
            persistentCache,
            profiling,
            true,
            true,
            true,
            0,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            256L * 1024L * 1024L,
            true,
            256L * 1024L * 1024L,
            1024 * 1024,
            true,
            16,
            true,
            "*",
            true,
            "auto",
            true
        );
    }

    /**
     * Same shape as the five-argument constructor, but it also takes the existence-cache switch;
     * the passed limit is again not read.
     */
    public DralerixConfig(
        boolean enabled,
        boolean memoryCache,
        boolean persistentCache,
        boolean profiling,
        long ignoredCacheLimit,
        boolean cacheResourceExistence
    ) {
        // Unlike the other convenience constructors, this one sets mixinTargetIndex and
        // cacheResourceRoutes to false, while cacheResourceContent stays on.
        this(
            enabled,
            memoryCache,
            persistentCache,
            profiling,
            true,
            true,
            true,
            0,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            true,
            false,
            cacheResourceExistence,
            256L * 1024L * 1024L,
            true,
            256L * 1024L * 1024L,
            1024 * 1024,
            true,
            16,
            true,
            "*",
            true,
            "auto",
            true
        );
    }

    /**
     * Takes showLoadingTime instead of hard-coding it; the trailing long is not read.
     */
    public DralerixConfig(
        boolean enabled,
        boolean memoryCache,
        boolean persistentCache,
        boolean profiling,
        boolean showLoadingTime,
        long ignoredCacheLimit
    ) {
        // Apart from showLoadingTime, the values filled in match the five-argument constructor, so
        // route and content caching are both on.
        this(
            enabled,
            memoryCache,
            persistentCache,
            profiling,
            showLoadingTime,
            true,
            true,
            0,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            256L * 1024L * 1024L,
            true,
            256L * 1024L * 1024L,
            1024 * 1024,
            true,
            16,
            true,
            "*",
            true,
            "auto",
            true
        );
    }

    /**
     * Builds a new record on each call, so the result reflects the config values at that moment
     * and does not follow later reloads; callers that need newer values must call it again.
     */
    public static DralerixConfig current() {
        // Until the spec is loaded its values are not read; defaults() is returned instead, and
        // its values match the defaults declared in Values.
        if (!SPEC.isLoaded()) {
            return defaults();
        }

        // Arguments follow the record's component order, not the section order of Values. The MiB
        // limits are multiplied by long literals, so the product is a long: the default 256
        // becomes 256 * 1024 * 1024 = 268435456 bytes, and the 2048 maximum gives 2147483648,
        // which would overflow an int. The KiB limit stays an int, at most 8192 * 1024 = 8388608.
        // The enum profile is passed by name, so DRALERIX_FULL becomes "dralerix_full".
        return new DralerixConfig(
            VALUES.enabled.get(),
            VALUES.memoryCache.get(),
            VALUES.persistentCache.get(),
            VALUES.profiling.get(),
            VALUES.showLoadingTime.get(),
            VALUES.aggressiveStartup.get(),
            VALUES.dedicatedReloadExecutor.get(),
            VALUES.reloadThreads.get(),
            VALUES.lazyDataFixer.get(),
            VALUES.progressiveModelWarmup.get(),
            VALUES.fastTextureStitching.get(),
            VALUES.lazyBlockStateCache.get(),
            VALUES.deferRemoteConfigDownloads.get(),
            VALUES.deferYaclImagePreload.get(),
            VALUES.forgeRegistryLookupCache.get(),
            VALUES.mixinTargetIndex.get(),
            VALUES.lightspeedModernFixInterop.get(),
            VALUES.cacheResourceRoutes.get(),
            VALUES.cacheResourceExistence.get(),
            VALUES.maxExistenceCacheMiB.get() * 1024L * 1024L,
            VALUES.cacheResourceContent.get(),
            VALUES.maxContentCacheMiB.get() * 1024L * 1024L,
            VALUES.maxCachedResourceKiB.get() * 1024,
            VALUES.parallelResourceLookup.get(),
            VALUES.parallelLookupMinPacks.get(),
            VALUES.isolateModdedResourceReloadFailures.get(),
            VALUES.isolatedResourceReloadListenerPatterns.get(),
            VALUES.connectorCompatibilityMode.get(),
            profile(VALUES.optimizationProfile.get().name()),
            VALUES.earlyAgent.get()
        );
    }

    /**
     * Reports whether the spec is loaded, which tells callers whether current() reflects the
     * config file or defaults().
     */
    public static boolean loaded() {
        return SPEC.isLoaded();
    }

    /**
     * Mirrors the defaults declared in Values: route and content caching off, existence caching
     * on, 256 MiB limits, a 1 MiB per-resource limit (1024 KiB * 1024), 16 minimum packs,
     * reloadThreads 0 and pattern "*".
     */
    private static DralerixConfig defaults() {
        return new DralerixConfig(
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            0,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            true,
            256L * 1024L * 1024L,
            false,
            256L * 1024L * 1024L,
            1024 * 1024,
            true,
            16,
            true,
            "*",
            true,
            "auto",
            true
        );
    }

    /**
     * Maps a profile name to one of three accepted lower-case names, falling back to "auto".
     */
    private static String profile(String value) {
        // Null becomes "auto". Otherwise surrounding whitespace is removed and letters are
        // lower-cased with Locale.ROOT, so the result does not depend on the user's locale; for
        // example " Conservative " becomes "conservative".
        String normalized = value == null ? "auto" : value.trim().toLowerCase(Locale.ROOT);
        // Anything outside the list, such as "full", yields "auto". A new OptimizationProfile
        // constant must also be added to this list, or current() will report it as "auto".
        return List.of("auto", "dralerix_full", "conservative").contains(normalized) ? normalized : "auto";
    }

    /**
     * Holds the live spec handles; the private constructor runs once, from the VALUES initializer,
     * with the shared builder.
     */
    public static final class Values {
        public final ModConfigSpec.BooleanValue enabled;
        public final ModConfigSpec.BooleanValue memoryCache;
        public final ModConfigSpec.BooleanValue persistentCache;
        public final ModConfigSpec.BooleanValue profiling;
        public final ModConfigSpec.BooleanValue showLoadingTime;
        public final ModConfigSpec.BooleanValue aggressiveStartup;
        public final ModConfigSpec.BooleanValue dedicatedReloadExecutor;
        public final ModConfigSpec.IntValue reloadThreads;
        public final ModConfigSpec.BooleanValue lazyDataFixer;
        public final ModConfigSpec.BooleanValue progressiveModelWarmup;
        public final ModConfigSpec.BooleanValue fastTextureStitching;
        public final ModConfigSpec.BooleanValue lazyBlockStateCache;
        public final ModConfigSpec.BooleanValue deferRemoteConfigDownloads;
        public final ModConfigSpec.BooleanValue deferYaclImagePreload;
        public final ModConfigSpec.BooleanValue forgeRegistryLookupCache;
        public final ModConfigSpec.BooleanValue mixinTargetIndex;
        public final ModConfigSpec.BooleanValue lightspeedModernFixInterop;
        public final ModConfigSpec.BooleanValue cacheResourceRoutes;
        public final ModConfigSpec.BooleanValue cacheResourceExistence;
        public final ModConfigSpec.IntValue maxExistenceCacheMiB;
        public final ModConfigSpec.BooleanValue cacheResourceContent;
        public final ModConfigSpec.IntValue maxContentCacheMiB;
        public final ModConfigSpec.IntValue maxCachedResourceKiB;
        public final ModConfigSpec.BooleanValue parallelResourceLookup;
        public final ModConfigSpec.IntValue parallelLookupMinPacks;
        public final ModConfigSpec.BooleanValue isolateModdedResourceReloadFailures;
        public final ModConfigSpec.ConfigValue<String> isolatedResourceReloadListenerPatterns;
        public final ModConfigSpec.BooleanValue connectorCompatibilityMode;
        public final ModConfigSpec.EnumValue<OptimizationProfile> optimizationProfile;
        public final ModConfigSpec.BooleanValue earlyAgent;
        /**
         * This entry and the four below it have no record component, so current() does not copy
         * them; code that needs them reads them through VALUES.
         */
        public final ModConfigSpec.BooleanValue parallelJarJarMetadata;
        public final ModConfigSpec.IntValue jarJarThreads;
        public final ModConfigSpec.BooleanValue runtimeTransformerPatches;
        public final ModConfigSpec.BooleanValue voxelShapeCache;
        public final ModConfigSpec.BooleanValue oculusPathValidationPatch;

        /**
         * Each push opens a named section that ends at the matching pop, so a setting's path is
         * its section plus its key, for example general.enabled; every push here is closed before
         * the next section opens. The comment and translation calls apply only to the next push or
         * define.
         */
        private Values(ModConfigSpec.Builder builder) {
            builder.comment("General Dralerix client settings")
                .translation("dralerix.configuration.section.general")
                .push("general");
            // The translation key labels the entry in the config screen; the second define
            // argument is the default written to a new file.
            this.enabled = builder.translation("dralerix.configuration.general.enabled").define("enabled", true);
            this.profiling = builder.translation("dralerix.configuration.general.profiling").define("profiling", true);
            this.showLoadingTime = builder.translation("dralerix.configuration.general.showLoadingTime").define("showLoadingTime", true);
            this.aggressiveStartup = builder.translation("dralerix.configuration.general.aggressiveStartup").define("aggressiveStartup", true);
            // The file stores the enum constant name; current() lower-cases it through profile().
            this.optimizationProfile = builder.translation("dralerix.configuration.general.optimizationProfile")
                .defineEnum("optimizationProfile", OptimizationProfile.AUTO);
            builder.pop();

            builder.comment("Resource indexing and reload optimizations")
                .translation("dralerix.configuration.section.resources")
                .push("resources");
            this.memoryCache = builder.translation("dralerix.configuration.resources.memoryCache").define("memoryCache", true);
            this.persistentCache = builder.translation("dralerix.configuration.resources.persistentCache").define("persistentCache", true);
            // Route and content caching default to false here and in defaults(), while the
            // convenience constructors turn them on.
            this.cacheResourceRoutes = builder.translation("dralerix.configuration.resources.cacheResourceRoutes").define("cacheResourceRoutes", false);
            this.cacheResourceExistence = builder.translation("dralerix.configuration.resources.cacheResourceExistence").define("cacheResourceExistence", true);
            // Given in MiB and converted to bytes by current(); the spec accepts 16 to 2048, with
            // 256 as the default.
            this.maxExistenceCacheMiB = builder.translation("dralerix.configuration.resources.maxExistenceCacheMiB")
                .defineInRange("maxExistenceCacheMiB", 256, 16, 2048);
            this.cacheResourceContent = builder.translation("dralerix.configuration.resources.cacheResourceContent").define("cacheResourceContent", false);
            this.maxContentCacheMiB = builder.translation("dralerix.configuration.resources.maxContentCacheMiB")
                .defineInRange("maxContentCacheMiB", 256, 16, 1024);
            // Given in KiB, from 16 to 8192 with a default of 1024; current() multiplies it by
            // 1024, so the default is 1048576 bytes.
            this.maxCachedResourceKiB = builder.translation("dralerix.configuration.resources.maxCachedResourceKiB")
                .defineInRange("maxCachedResourceKiB", 1024, 16, 8192);
            this.parallelResourceLookup = builder.translation("dralerix.configuration.resources.parallelResourceLookup").define("parallelResourceLookup", true);
            // Range 2 to 64, default 16; copied into the record unchanged.
            this.parallelLookupMinPacks = builder.translation("dralerix.configuration.resources.parallelLookupMinPacks")
                .defineInRange("parallelLookupMinPacks", 16, 2, 64);
            this.dedicatedReloadExecutor = builder.translation("dralerix.configuration.resources.dedicatedReloadExecutor").define("dedicatedReloadExecutor", true);
            // Range 0 to 64, default 0; copied into the record unchanged.
            this.reloadThreads = builder.translation("dralerix.configuration.resources.reloadThreads")
                .defineInRange("reloadThreads", 0, 0, 64);
            this.isolateModdedResourceReloadFailures = builder.translation("dralerix.configuration.resources.isolateModdedResourceReloadFailures")
                .define("isolateModdedResourceReloadFailures", true);
            // A single string, default "*", copied into the record as is; nothing in this class
            // parses it.
            this.isolatedResourceReloadListenerPatterns = builder.translation("dralerix.configuration.resources.isolatedResourceReloadListenerPatterns")
                .define("isolatedResourceReloadListenerPatterns", "*");
            builder.pop();

            builder.comment("Startup optimizations")
                .translation("dralerix.configuration.section.startup")
                .push("startup");
            this.lazyDataFixer = builder.translation("dralerix.configuration.startup.lazyDataFixer").define("lazyDataFixer", true);
            this.progressiveModelWarmup = builder.translation("dralerix.configuration.startup.progressiveModelWarmup").define("progressiveModelWarmup", true);
            this.fastTextureStitching = builder.translation("dralerix.configuration.startup.fastTextureStitching").define("fastTextureStitching", true);
            this.lazyBlockStateCache = builder.translation("dralerix.configuration.startup.lazyBlockStateCache").define("lazyBlockStateCache", true);
            this.deferRemoteConfigDownloads = builder.translation("dralerix.configuration.startup.deferRemoteConfigDownloads").define("deferRemoteConfigDownloads", true);
            this.deferYaclImagePreload = builder.translation("dralerix.configuration.startup.deferYaclImagePreload").define("deferYaclImagePreload", true);
            this.forgeRegistryLookupCache = builder.translation("dralerix.configuration.startup.forgeRegistryLookupCache").define("forgeRegistryLookupCache", true);
            this.mixinTargetIndex = builder.translation("dralerix.configuration.startup.mixinTargetIndex").define("mixinTargetIndex", true);
            this.voxelShapeCache = builder.translation("dralerix.configuration.startup.voxelShapeCache").define("voxelShapeCache", true);
            builder.pop();

            builder.comment("Compatibility switches")
                .translation("dralerix.configuration.section.compatibility")
                .push("compatibility");
            this.connectorCompatibilityMode = builder.translation("dralerix.configuration.compatibility.connectorCompatibilityMode")
                .define("connectorCompatibilityMode", true);
            this.lightspeedModernFixInterop = builder.translation("dralerix.configuration.compatibility.lightspeedModernFixInterop")
                .define("lightspeedModernFixInterop", true);
            this.oculusPathValidationPatch = builder.translation("dralerix.configuration.compatibility.oculusPathValidationPatch")
                .define("oculusPathValidationPatch", true);
            builder.pop();

            // All entries in this section are stored under "agent" in the file, but only
            // earlyAgent reaches the record.
            builder.comment("Optional Java agent settings")
                .translation("dralerix.configuration.section.agent")
                .push("agent");
            this.earlyAgent = builder.translation("dralerix.configuration.agent.earlyAgent").define("earlyAgent", true);
            this.parallelJarJarMetadata = builder.translation("dralerix.configuration.agent.parallelJarJarMetadata").define("parallelJarJarMetadata", false);
            // Range 1 to 8, default 4; readable only through VALUES.
            this.jarJarThreads = builder.translation("dralerix.configuration.agent.jarJarThreads")
                .defineInRange("jarJarThreads", 4, 1, 8);
            this.runtimeTransformerPatches = builder.translation("dralerix.configuration.agent.runtimeTransformerPatches").define("runtimeTransformerPatches", true);
            builder.pop();
        }
    }

    /**
     * Backs the enum config entry; TranslatableEnum lets the config screen show each constant by a
     * translated label instead of its raw constant name.
     */
    public enum OptimizationProfile implements TranslatableEnum {
        AUTO("auto"),
        DRALERIX_FULL("dralerix_full"),
        CONSERVATIVE("conservative");

        /**
         * Lower-case name used in the translation key; it equals the string profile() makes from
         * name(), so the constants, these names and profile()'s list must stay in step.
         */
        private final String translationName;

        OptimizationProfile(String translationName) {
            this.translationName = translationName;
        }

        @Override
        public Component getTranslatedName() {
            // The key suffix is the lower-case profile name, for example
            // "dralerix.configuration.value.optimizationProfile.dralerix_full".
            return Component.translatable("dralerix.configuration.value.optimizationProfile." + this.translationName);
        }
    }
}
