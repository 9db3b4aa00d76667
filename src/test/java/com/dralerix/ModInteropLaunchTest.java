/*
 * Adds mods with the given ids to one game directory step by step and runs the probe after each
 * step. The mods accumulate: the lightspeed and full runs still have modernfix and yacl installed,
 * and the full run also sets the profile in the config. The tests read the probe's summary and its
 * prefixed output lines to check the chosen profile, the applied mixins, the ModernFix helper's
 * per-mod model views and the YACL image behaviour.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Mixin selection, ModernFix's helper and YACL's lazy images: probe starts with other mods' ids in mods/, three in all. */
class ModInteropLaunchTest {
    private static TestGame.Result modernFix;
    private static TestGame.Result lightspeed;
    private static TestGame.Result full;

    @BeforeAll
    static void start() throws Exception {
        Path gameDir = TestGame.newGameDir();
        TestGame.mod(gameDir, "modernfix", "modernfix", Map.of());
        TestGame.mod(gameDir, "yacl.jar", "yet_another_config_lib_v3", Map.of());
        modernFix = TestGame.run(gameDir, "com.dralerix.Probe");
        TestGame.mod(gameDir, "lightspeed", "lightspeed", Map.of());
        lightspeed = TestGame.run(gameDir, "com.dralerix.Probe");
        TestGame.config(gameDir, "[general]\noptimizationProfile = \"dralerix_full\"\n");
        // Set in the config, the dralerix_full profile gives VANILLA_STACK even with modernfix and
        // lightspeed installed.
        full = TestGame.run(gameDir, "com.dralerix.Probe");
    }

    @Test
    void otherModsDecideTheMixinsAndTheProfile() {
        assertEquals("true", modernFix.summary("modernFix"), modernFix.output());
        assertEquals("MODERNFIX_STACK", modernFix.summary("optimizationProfile"));
        // No block-state caches are deferred, which matches BlockStateBaseCacheMixin being left
        // out.
        assertEquals(0, modernFix.figure("deferredBlockStateCaches"));
        String applied = line(modernFix, "[probe] mixins ");
        // Mixins that cover the same ground as ModernFix are left out while it is installed.
        for (String overlap : List.of("MinecraftReloadExecutorMixin", "BlockStateBaseCacheMixin", "DataFixersMixin",
                "GameDataBlockCallbacksMixin", "StitcherMixin", "BlockModelMaterialCacheMixin", "SelectorPredicateMixin")) {
            assertFalse(applied.contains(overlap), overlap + " in " + applied);
        }
        // These are still applied alongside ModernFix.
        for (String kept : List.of("ModernFixModelBakeEventHelperMixin", "YaclImageRendererManagerMixin", "PathPackResourcesMixin")) {
            assertTrue(applied.contains(kept), kept + " not in " + applied);
        }

        assertEquals("MODERNFIX_LIGHTSPEED_STACK", lightspeed.summary("optimizationProfile"), lightspeed.output());
        String withLightspeed = line(lightspeed, "[probe] mixins ");
        // Adding lightspeed also drops the pack and resource-manager mixins.
        for (String overlap : List.of("PathPackResourcesMixin", "FallbackResourceManagerMixin", "ResourcePackLoaderMixin")) {
            assertFalse(withLightspeed.contains(overlap), overlap + " in " + withLightspeed);
        }
        assertEquals("VANILLA_STACK", full.summary("optimizationProfile"), full.output());
    }

    @Test
    void modernFixHelperViewsComeFromTheNamespaceIndex() {
        // Each namespace has block/a and item/b, and views are built from whole namespace buckets:
        // examplemod sees minecraft too, othermod sees minecraft and itself, and glassworks sees
        // only itself.
        assertEquals("[examplemod:block/a, examplemod:item/b, minecraft:block/a, minecraft:item/b]",
                line(modernFix, "[probe] view examplemod "));
        assertEquals("[glassworks:block/a, glassworks:item/b]", line(modernFix, "[probe] view glassworks "));
        assertEquals("[minecraft:block/a, minecraft:item/b, othermod:block/a, othermod:item/b]",
                line(modernFix, "[probe] view othermod "));
        // Lists six namespaces in sorted order and shows that the helper's location set is a
        // LazyModelLocationSet.
        assertEquals("0 namespaces [connectedtextures, examplemod, glassworks, itemsonly, minecraft, othermod]"
                + " locations LazyModelLocationSet", line(modernFix, "[probe] helper states "));
    }

    @Test
    void yaclAnimatedImagesRegisterOnFirstRequestAfterStartup() {
        // Before start-up ends, the probe's early YACL check reports false.
        assertEquals("false", line(modernFix, "[probe] yacl early "));
        assertEquals("true true", line(modernFix, "[probe] yacl gif "));
        assertEquals("true true", line(modernFix, "[probe] yacl webp "));
        // The gif and webp requests report true for both probe values, while png reports false for
        // both.
        assertEquals("false false", line(modernFix, "[probe] yacl png "));
    }

    /**
     * Returns the rest of the first output line that starts with prefix; a missing line fails the
     * test and shows the whole output.
     */
    private static String line(TestGame.Result result, String prefix) {
        return result.output().lines().filter(line -> line.startsWith(prefix)).findFirst()
                .orElseThrow(() -> new AssertionError(prefix + " missing\n" + result.output())).substring(prefix.length());
    }
}
