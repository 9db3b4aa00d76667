/*
 * Loads the mod with its defaults, then with a hand-edited client TOML. It checks that current()
 * before any load already equals the default snapshot, and that valid values are scaled and
 * normalized. It also checks that the rejected size and the non-number fall back and are written
 * back to the file.
 */
package com.dralerix.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class ConfigTest {
    @Test
    void defaultsAreWrittenEditedValuesTakeEffectWrongOnesFallBack() throws Exception {
        Path gameDir = FMLPaths.GAMEDIR.get();
        Path file = gameDir.resolve("config/dralerix-client.toml");
        // The snapshot served before the file is read equals the one read from the defaults written.
        DralerixConfig unloaded = DralerixConfig.current();
        Launcher.loadMods(gameDir);
        assertEquals(unloaded, DralerixConfig.current());

        TestGame.config(gameDir, """
                [general]
                optimizationProfile = " Conservative "
                [resources]
                maxExistenceCacheMiB = 2048
                maxCachedResourceKiB = 8192
                maxContentCacheMiB = 5000
                parallelLookupMinPacks = "many"
                reloadThreads = 3
                """);
        Launcher.loadMods(gameDir);
        DralerixConfig config = DralerixConfig.current();
        // 2048 MiB is 2048 × 1024 × 1024 = 2^31 bytes, one past int's maximum, so the long literal
        // is needed here.
        assertEquals(2048L * 1024 * 1024, config.maxExistenceCacheBytes());
        assertEquals(8192 * 1024, config.maxCachedResourceBytes());
        // The quoted " Conservative " comes back trimmed and lowercased.
        assertEquals("conservative", config.optimizationProfile());
        assertEquals(3, config.reloadThreads());
        assertEquals(256L * 1024 * 1024, config.maxContentCacheBytes());
        assertEquals(16, config.parallelLookupMinPacks());
        String rewritten = Files.readString(file);
        // (?s) lets .* cross lines, so the 256 may sit on any line of the file.
        assertTrue(rewritten.matches("(?s).*maxContentCacheMiB = 256\\s.*"), rewritten);
    }
}
