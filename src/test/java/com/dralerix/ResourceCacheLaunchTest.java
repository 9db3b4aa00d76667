/*
 * Tests the resource index cache end to end by launching the probe in separate JVMs against one
 * game directory that holds a folder mod and a jar mod. start runs three probes in order: a first
 * start that builds the cache, a second that should answer from it, and one with
 * -Ddralerix.disable=true as the reference. The tests compare the start-up summary figures and the
 * probe's resource lines between these runs. The second test also edits both mods and probes
 * again.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The resource index cache: probe starts over two resource mods, a folder and a jar, with and without the mod. */
class ResourceCacheLaunchTest {
    /**
     * Kept as a constant so the second test can rebuild the jar from it with changes. Both mods
     * ship assets/shared/textures/s.png and texts/splashes.txt with differing sizes or text, so
     * the output shows which pack wins.
     */
    private static final Map<String, Object> BETA = Map.of(
            "assets/beta/textures/item/c.png", TestGame.png(16, 32),
            "assets/beta/sounds.json", "{\"c\":{}}",
            "assets/shared/textures/s.png", TestGame.png(16, 16),
            "assets/minecraft/texts/splashes.txt", "Beta splash\n");
    private static Path gameDir;
    private static Path alpha;
    private static TestGame.Result first;
    private static TestGame.Result cached;
    private static TestGame.Result disabled;

    @BeforeAll
    static void start() throws Exception {
        gameDir = TestGame.newGameDir();
        alpha = TestGame.mod(gameDir, "alpha", "alpha", Map.of(
                "assets/alpha/textures/block/a.png", TestGame.png(16, 16),
                "assets/alpha/textures/block/deep/b.png", TestGame.png(32, 32),
                "assets/alpha/lang/en_us.json", "{\"a\":\"A\"}",
                "assets/shared/textures/s.png", TestGame.png(32, 16),
                "assets/shared/models/m.json", "{}",
                "assets/minecraft/texts/splashes.txt", "Alpha splash\n"));
        TestGame.mod(gameDir, "beta.jar", "beta", BETA);
        // Order matters here: the first run leaves on disk the cache that the second reads.
        first = probe();
        cached = probe();
        disabled = probe("-Ddralerix.disable=true");
    }

    @Test
    void aSecondStartAnswersFromTheIndexWhatTheGameReadsWithoutIt() throws Exception {
        assertTrue(first.figure("cachePacksPersisted") > 0, first.output());
        try (var files = Files.list(gameDir.resolve("cache/dralerix/packs"))) {
            assertTrue(files.count() > 0);
        }
        for (String figure : List.of("cachePacksLoaded", "existenceHits", "pathIndexHits")) {
            assertTrue(cached.figure(figure) > 0, figure + "\n" + cached.output());
        }
        // The cached start must read the same resources, content, atlases and splash as a start
        // with the mod disabled.
        assertEquals(reads(disabled), reads(cached));
    }

    @Test
    void aChangedModIsIndexedAnewAndContentIsServedAsRead() throws Exception {
        // Adding a file to the folder mod should make only alpha's pack stale; the jar's entry
        // stays valid.
        TestGame.write(alpha.resolve("assets/alpha/textures/block/deep/new.png"), TestGame.png(8, 8));
        TestGame.config(gameDir, "[resources]\ncacheResourceContent = true\n");
        TestGame.Result folderChanged = probe();
        assertTrue(folderChanged.has("[probe] res alpha:textures/block/deep/new.png mod/alpha"), folderChanged.output());
        // One pack fewer is loaded from the cache than in the second start, meaning only the
        // changed alpha folder was indexed anew.
        assertEquals(cached.figure("cachePacksLoaded") - 1, folderChanged.figure("cachePacksLoaded"), folderChanged.output());
        assertTrue(folderChanged.figure("contentCaptures") > 0, folderChanged.output());

        Map<String, Object> beta = new java.util.HashMap<>(BETA);
        beta.put("assets/minecraft/texts/splashes.txt", "Beta splash, rewritten\n");
        beta.put("assets/beta/textures/item/d.png", TestGame.png(64, 16));
        // Rewriting the jar changes beta's splash and adds d.png. Alpha was re-indexed by the
        // previous run, so again exactly one pack is stale.
        TestGame.mod(gameDir, "beta.jar", "beta", beta);
        TestGame.Result jarChanged = probe();
        assertEquals(cached.figure("cachePacksLoaded") - 1, jarChanged.figure("cachePacksLoaded"), jarChanged.output());
        // Content captured in the run that enabled cacheResourceContent is now expected to be
        // served from the cache.
        assertTrue(jarChanged.figure("contentHits") > 0, jarChanged.output());
        assertEquals(reads(probe("-Ddralerix.disable=true")), reads(jarChanged));
        assertTrue(reads(jarChanged).contains("beta:textures/item/d.png"));
    }

    private static TestGame.Result probe(String... jvmArguments) throws Exception {
        return TestGame.run(gameDir, "com.dralerix.Probe", jvmArguments);
    }

    /** The atlas, the splash, and every resource, listing and namespace the probe read. */
    private static String reads(TestGame.Result result) {
        // Keeps only the probe's resource lines and the game's "Created" lines, leaving out
        // figures and other output that differ between runs.
        return String.join("\n", result.output().lines()
                .filter(line -> line.startsWith("[probe] res") || line.startsWith("[game] Created")).toList());
    }
}
