/*
 * Answers whether particular mods are installed by asking the NeoForge mod lists through isLoaded.
 * It also turns the configured optimization profile, plus the detected ModernFix and Lightspeed
 * state, into an OptimizationProfile. Many checks keep their answer in a volatile Boolean field,
 * where null means not yet known. Those checks store only a positive answer, so a missing mod is
 * looked up again on every call, and one that becomes visible later is then reported. The
 * remaining checks, such as optiFinePresent and connectorPresent, query the mod lists on every
 * call. Package-private setters let tests seed or clear the stored answers.
 */
package com.dralerix.core;

import com.dralerix.config.DralerixConfig;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;

public final class CompatibilityManager {
    /**
     * Each stored flag stays null until its check finds the mod; after that it stays true for the
     * run unless a test setter changes it.
     */
    private static volatile Boolean modernFixPresent;
    private static volatile Boolean lightspeedPresent;
    private static volatile Boolean cableFacadesPresent;
    private static volatile Boolean titaniumPresent;
    private static volatile Boolean framedBlocksPresent;
    private static volatile Boolean adAstraPresent;
    private static volatile Boolean travelersBackpackPresent;
    private static volatile Boolean probeJsPresent;
    private static volatile Boolean waterMediaYoutubePresent;
    private static volatile Boolean fabricResourceLoaderPresent;

    private CompatibilityManager() {}

    public static boolean modernFixPresent() {
        // A stored value is returned without any lookup, including a false placed by a test
        // setter.
        Boolean value = modernFixPresent;
        if (value != null) {
            return value;
        }
        // Besides the error handling inside isLoaded, any error here also yields false without
        // storing anything, so a later call tries again.
        try {
            if (!isLoaded("modernfix")) {
                return false;
            }
            modernFixPresent = true;
            return true;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    public static boolean optiFinePresent() {
        // Either route counts as installed: the mod id in the mod lists, or this class being
        // loadable from this class's loader.
        return isLoaded("optifine") || classPresent("optifine.OptiFineTransformationService");
    }

    public static boolean lightspeedPresent() {
        Boolean value = lightspeedPresent;
        if (value != null) {
            return value;
        }
        // An absent mod is not stored, so every call for a missing Lightspeed repeats the mod list
        // lookup.
        if (isLoaded("lightspeed")) {
            lightspeedPresent = true;
            return true;
        }
        return false;
    }

    public static boolean cableFacadesPresent() {
        Boolean value = cableFacadesPresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("cable_facades")) {
            cableFacadesPresent = true;
            return true;
        }
        return false;
    }

    public static boolean titaniumPresent() {
        Boolean value = titaniumPresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("titanium")) {
            titaniumPresent = true;
            return true;
        }
        return false;
    }

    public static boolean yaclPresent() {
        return isLoaded("yet_another_config_lib_v3");
    }

    public static boolean embeddiumPresent() {
        return isLoaded("embeddium");
    }

    public static boolean framedBlocksPresent() {
        Boolean value = framedBlocksPresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("framedblocks")) {
            framedBlocksPresent = true;
            return true;
        }
        return false;
    }

    public static boolean adAstraPresent() {
        Boolean value = adAstraPresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("ad_astra")) {
            adAstraPresent = true;
            return true;
        }
        return false;
    }

    public static boolean travelersBackpackPresent() {
        Boolean value = travelersBackpackPresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("travelersbackpack")) {
            travelersBackpackPresent = true;
            return true;
        }
        return false;
    }

    public static boolean probeJsPresent() {
        Boolean value = probeJsPresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("probejs")) {
            probeJsPresent = true;
            return true;
        }
        return false;
    }

    public static boolean waterMediaYoutubePresent() {
        Boolean value = waterMediaYoutubePresent;
        if (value != null) {
            return value;
        }
        if (isLoaded("watermedia_youtube_plugin")) {
            waterMediaYoutubePresent = true;
            return true;
        }
        return false;
    }

    public static boolean modelCompatibilityRiskPresent() {
        // True if any one of the listed mod ids is loaded or OptiFine is detected; none of these
        // answers is stored.
        return isLoaded("ctm") || isLoaded("ldlib") || isLoaded("custommachinery") || isLoaded("supermartijn642corelib") || isLoaded("multiblocked") || optiFinePresent();
    }

    public static boolean connectorPresent() {
        return isLoaded("connectormod") || isLoaded("connector");
    }

    public static boolean fabricResourceLoaderPresent() {
        Boolean value = fabricResourceLoaderPresent;
        if (value != null) {
            return value;
        }
        // Any one of the three ids is enough; for example, a pack with only forgified_fabric_api
        // still sets the flag.
        if (isLoaded("fabric_resource_loader_v0") || isLoaded("forgified_fabric_api") || isLoaded("fabric_api")) {
            fabricResourceLoaderPresent = true;
            return true;
        }
        return false;
    }

    public static boolean resourcePathCompatibilityRiskPresent() {
        // Because && binds tighter than ||, this reads as connector alone, or sophisticatedstorage
        // together with jsonthings; sophisticatedstorage without jsonthings gives false.
        return connectorPresent() || isLoaded("sophisticatedstorage") && isLoaded("jsonthings");
    }

    /**
     * Checks the active ModList first. If that list is missing, throws, or does not list the id,
     * it falls back to the loading mod list by mod file id, where any error gives false instead of
     * propagating.
     */
    public static boolean isLoaded(String modId) {
        try {
            ModList list = ModList.get();
            if (list != null && list.isLoaded(modId)) {
                return true;
            }
        } catch (RuntimeException | LinkageError ignored) {
            // During startup discovery the active ModList may not exist yet.
        }
        try {
            // A null loading list means none is available yet, which counts as not loaded.
            return FMLLoader.getLoadingModList() != null
                    && FMLLoader.getLoadingModList().getModFileById(modId) != null;
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    private static boolean classPresent(String name) {
        try {
            // Passing false for initialize loads the class without running its static
            // initializers; a missing class or a linkage failure both count as absent.
            Class.forName(name, false, CompatibilityManager.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }

    /**
     * Passing null clears the stored answer so the next call looks the mod up again; passing false
     * makes the accessor report absent without any lookup; the other setters below behave the same
     * way.
     */
    static void setModernFixPresentForTests(Boolean value) {
        modernFixPresent = value;
    }

    static void setLightspeedPresentForTests(Boolean value) {
        lightspeedPresent = value;
    }

    static void setCableFacadesPresentForTests(Boolean value) {
        cableFacadesPresent = value;
    }

    static void setTitaniumPresentForTests(Boolean value) {
        titaniumPresent = value;
    }

    static void setFramedBlocksPresentForTests(Boolean value) {
        framedBlocksPresent = value;
    }

    static void setAdAstraPresentForTests(Boolean value) {
        adAstraPresent = value;
    }

    static void setTravelersBackpackPresentForTests(Boolean value) {
        travelersBackpackPresent = value;
    }

    static void setProbeJsPresentForTests(Boolean value) {
        probeJsPresent = value;
    }

    static void setWaterMediaYoutubePresentForTests(Boolean value) {
        waterMediaYoutubePresent = value;
    }

    static void setFabricResourceLoaderPresentForTests(Boolean value) {
        fabricResourceLoaderPresent = value;
    }

    /**
     * The possible results of optimizationProfile; each constant names which of ModernFix and
     * Lightspeed the chosen profile accounts for.
     */
    public enum OptimizationProfile {
        VANILLA_STACK,
        MODERNFIX_STACK,
        MODERNFIX_LIGHTSPEED_STACK,
        LIGHTSPEED_STACK
    }

    /**
     * Picks the optimization profile from the configured request and the
     * optimization mods that are installed.
     */
    public static OptimizationProfile optimizationProfile(DralerixConfig config) {
        String requested = config.optimizationProfile();
        // "dralerix_full" forces VANILLA_STACK even when ModernFix or Lightspeed is installed.
        // Every other value, including unknown ones, is decided by which mods are detected.
        if ("dralerix_full".equals(requested)) {
            return OptimizationProfile.VANILLA_STACK;
        }
        // Without ModernFix, "conservative" falls through to the detection steps below; for
        // example, it yields LIGHTSPEED_STACK when only Lightspeed is present.
        if ("conservative".equals(requested) && modernFixPresent()) {
            return lightspeedPresent()
                    ? OptimizationProfile.MODERNFIX_LIGHTSPEED_STACK
                    : OptimizationProfile.MODERNFIX_STACK;
        }
        // Detection order: both mods give MODERNFIX_LIGHTSPEED_STACK, then ModernFix alone, then
        // Lightspeed alone, else VANILLA_STACK.
        if (modernFixPresent() && lightspeedPresent()) {
            return OptimizationProfile.MODERNFIX_LIGHTSPEED_STACK;
        }
        if (modernFixPresent()) {
            return OptimizationProfile.MODERNFIX_STACK;
        }
        if (lightspeedPresent()) {
            return OptimizationProfile.LIGHTSPEED_STACK;
        }
        return OptimizationProfile.VANILLA_STACK;
    }

    /**
     * True only with the config flag on, both mods present, and a profile other than
     * "dralerix_full".
     */
    public static boolean lightspeedModernFixInteropEnabled(DralerixConfig config) {
        // The profile is recomputed on each call, which in turn re-queries any mod that has not
        // yet been found.
        return config.lightspeedModernFixInterop()
                && optimizationProfile(config) == OptimizationProfile.MODERNFIX_LIGHTSPEED_STACK;
    }
}
