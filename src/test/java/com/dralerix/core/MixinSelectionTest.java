/*
 * Checks which mixins the plugin accepts as the ModernFix, Lightspeed and Fabric resource loader
 * flags and the dralerix.disable property change, and which stack the AUTO profile resolves to.
 * The flags are static test hooks on CompatibilityManager, so each step sets both mod flags before
 * it asserts. The property is cleared in a finally block. The three lists hold client mixin names,
 * grouped by which mod turns them off.
 */
package com.dralerix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.TestGame;
import com.dralerix.config.DralerixConfig;
import com.dralerix.core.CompatibilityManager.OptimizationProfile;
import com.dralerix.mixin.DralerixMixinPlugin;

import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class MixinSelectionTest {
    /**
     * Off when ModernFix is present, on when only Lightspeed is.
     */
    private static final List<String> MODERNFIX_OVERLAPS = List.of("MinecraftReloadExecutorMixin",
            "BlockStateBaseCacheMixin", "DataFixersMixin", "GameDataBlockCallbacksMixin", "StitcherMixin");
    /**
     * Off when either mod is present.
     */
    private static final List<String> MODEL_CACHES = List.of("BlockModelMaterialCacheMixin",
            "MultiPartDependenciesMixin", "MultiVariantDependenciesMixin", "SelectorPredicateMixin");
    /**
     * Off when Lightspeed is present or dralerix.disable is set; ModernFix alone leaves them on.
     */
    private static final List<String> LIGHTSPEED_OVERLAPS = List.of("FilePackResourcesMixin",
            "FallbackResourceManagerMixin", "FallbackResourceManagerPackEntryAccessor", "PathPackResourcesMixin",
            "ResourcePackLoaderMixin", "ResourceLocationHashMixin", "SimpleReloadInstanceMixin");

    private final DralerixMixinPlugin plugin = new DralerixMixinPlugin();

    @Test
    void pluginRulesFollowTheInstalledMods() {
        present(false, false);
        // With neither mod present, every group applies and neither compat mixin does.
        expect(true, MODERNFIX_OVERLAPS, MODEL_CACHES, LIGHTSPEED_OVERLAPS);
        assertFalse(applies("compat.ModernFixModelBakeEventHelperMixin"));
        assertFalse(applies("compat.YaclImageRendererManagerMixin"));
        present(true, false);
        expect(false, MODERNFIX_OVERLAPS, MODEL_CACHES);
        expect(true, LIGHTSPEED_OVERLAPS);
        assertTrue(applies("compat.ModernFixModelBakeEventHelperMixin"));
        present(false, true);
        expect(true, MODERNFIX_OVERLAPS);
        expect(false, MODEL_CACHES, LIGHTSPEED_OVERLAPS);
        present(false, false);
        // With no mod present, the Fabric resource loader flag alone removes
        // SimpleReloadInstanceMixin; the flag stays set for the rest of this test.
        CompatibilityManager.setFabricResourceLoaderPresentForTests(true);
        assertFalse(applies("client.SimpleReloadInstanceMixin"));

        System.setProperty("dralerix.disable", "true");
        try {
            // Without the property, ModernFix enables its compat mixin; with it, that mixin and
            // the Lightspeed group are off even though Lightspeed is absent.
            present(true, false);
            expect(false, LIGHTSPEED_OVERLAPS);
            assertFalse(applies("compat.ModernFixModelBakeEventHelperMixin"));
        } finally {
            System.clearProperty("dralerix.disable");
        }
    }

    @Test
    void profileFollowsTheSettingAndTheMods() throws Exception {
        DralerixConfig auto = load("AUTO");
        present(false, false);
        // The same config gives a different profile once the flags change, so AUTO is resolved
        // from the flags at each call.
        assertEquals(OptimizationProfile.VANILLA_STACK, CompatibilityManager.optimizationProfile(auto));
        present(false, true);
        assertEquals(OptimizationProfile.LIGHTSPEED_STACK, CompatibilityManager.optimizationProfile(auto));
    }

    @SafeVarargs
    private void expect(boolean applies, List<String>... groups) {
        // Each name gets the client package prefix and doubles as the assertion message, naming
        // the mixin that failed.
        for (List<String> group : groups) group.forEach(mixin -> assertEquals(applies, applies("client." + mixin), mixin));
    }

    private boolean applies(String mixin) {
        return plugin.shouldApplyMixin("target", "com.dralerix.mixin." + mixin);
    }

    private static void present(boolean modernFix, boolean lightspeed) {
        CompatibilityManager.setModernFixPresentForTests(modernFix);
        CompatibilityManager.setLightspeedPresentForTests(lightspeed);
    }

    private static DralerixConfig load(String profile) throws Exception {
        TestGame.config(FMLPaths.GAMEDIR.get(), "[general]\noptimizationProfile = \"" + profile + "\"\n");
        Launcher.loadMods(FMLPaths.GAMEDIR.get());
        return DralerixConfig.current();
    }
}
