/*
 * Checks that FallbackResourceManager gives the same answers after the mod loads as before, and
 * that the second round of lookups goes through ResourceLookupOptimizer's parallel path. Two
 * managers are built over three packs (a folder, a zip and a folder): one plain, and one whose top
 * pack carries a filter. Both are queried for four locations before Launcher.loadMods and
 * StartupCoordinator.initialize, then queried again afterwards. The same manager objects are
 * reused, so the second round runs through whatever the mod changed in them. The parallel counter
 * must read zero right after start-up and above zero after the second round.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.core.ResourceLookupOptimizer;
import com.dralerix.core.StartupCoordinator;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.Resource;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class ParallelLookupTest {
    @Test
    void topMostCopyWinsAsInTheSequentialSearch() throws Exception {
        Path gameDir = FMLPaths.GAMEDIR.get();
        // The low pack holds x and y, plus y's metadata. The mid pack, a zip, holds only x. The
        // top pack holds z and a y.txt.mcmeta, but no y.txt.
        PackResources low = folder(gameDir, "low", Map.of("assets/ns/x.txt", "low x", "assets/ns/y.txt", "low y",
                "assets/ns/y.txt.mcmeta", "{low}"));
        PackResources mid = new FilePackResources(new PackLocationInfo("mid"),
                TestGame.zipPack(gameDir, "mid.zip", Map.of("assets/ns/x.txt", "mid x")).toFile(), "");
        PackResources top = folder(gameDir, "top", Map.of("assets/ns/y.txt.mcmeta", "{top}", "assets/ns/z.txt", "top z"));
        FallbackResourceManager stack = new FallbackResourceManager(PackType.CLIENT_RESOURCES, "ns");
        FallbackResourceManager filtered = new FallbackResourceManager(PackType.CLIENT_RESOURCES, "ns");
        // A later push sits above the earlier ones, so top is searched first and low last.
        for (PackResources pack : List.of(low, mid, top)) stack.push(pack);
        filtered.push(low);
        filtered.push(mid);
        // The filter matches paths that begin with "x". As a result, x.txt is hidden from the
        // packs below top, and the filtered manager finds no x even though low and mid both hold
        // one.
        filtered.push(top, location -> location.getPath().startsWith("x"));
        // These answers are taken before the mod loads and serve as the reference the second round
        // must match.
        List<String> sequential = lookups(stack, filtered);

        // The threshold of 2 is below the three packs each manager holds.
        TestGame.config(gameDir, "[resources]\nparallelLookupMinPacks = 2\n");
        Launcher.loadMods(gameDir);
        StartupCoordinator.initialize();
        assertEquals(0, ResourceLookupOptimizer.parallelLookups());
        List<String> parallel = lookups(stack, filtered);
        // Trace for the plain manager: x skips top, which lacks it, and comes from mid with no
        // metadata ("{}"). y comes from low with low's own metadata, although top holds a
        // y.txt.mcmeta. z comes from top, and w is in no pack. The filtered manager differs only
        // for x, which becomes "none".
        assertEquals(List.of("mid:mid x:{}", "low:low y:{low}", "top:top z:{}", "none",
                "none", "low:low y:{low}", "top:top z:{}", "none"), parallel);
        assertEquals(sequential, parallel);
        assertTrue(ResourceLookupOptimizer.parallelLookups() > 0);
    }

    private static PackResources folder(Path gameDir, String name, Map<String, String> files) throws Exception {
        for (Map.Entry<String, String> file : files.entrySet()) {
            TestGame.write(gameDir.resolve(name).resolve(file.getKey()), file.getValue());
        }
        return new PathPackResources(new PackLocationInfo(name), gameDir.resolve(name));
    }

    /** Pack, content and metadata found for x, y, z and a missing location in each manager. */
    private static List<String> lookups(FallbackResourceManager... managers) throws Exception {
        // Results run manager by manager, four locations each, so two managers give eight entries
        // in a fixed order that the expected list follows.
        List<String> found = new ArrayList<>();
        for (FallbackResourceManager manager : managers) {
            for (String path : List.of("x.txt", "y.txt", "z.txt", "w.txt")) {
                Optional<Resource> resource = manager.getResource(ResourceLocation.fromNamespaceAndPath("ns", path));
                if (resource.isEmpty()) {
                    found.add("none");
                    continue;
                }
                try (InputStream in = resource.get().open()) {
                    found.add(resource.get().sourcePackId() + ":" + new String(in.readAllBytes()) + ":"
                            + resource.get().metadata().json());
                }
            }
        }
        return found;
    }
}
