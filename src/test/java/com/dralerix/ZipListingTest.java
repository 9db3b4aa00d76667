/*
 * Checks that listing a zip pack's resources returns the same locations and content after the mod
 * loads as before. Two zips hold the same entries, one at its root and one under "inner/", the
 * second with an extra entry outside that prefix. Each zip is listed for the whole "ns" namespace
 * and for its "textures" folder, both before Launcher.loadMods and StartupCoordinator.initialize
 * and again after. Content is compared ignoring order, and the mod's listings must also come out
 * sorted.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.core.StartupCoordinator;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackType;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class ZipListingTest {
    // Stored out of name order: the stand-in lists in stored order, the mod from its sorted index.
    private static final List<String> ENTRIES = List.of("data/ns/textures/f.png", "assets/ns_other/textures/e.png",
            "assets/ns2/textures/d.png", "assets/ns/textures_extra/c.png", "assets/ns/textures/sub/b.png",
            "assets/ns/textures/sub/", "assets/ns/textures/a.png", "assets/ns/textures/Bad.png", "assets/ns/models/m.json");

    @Test
    void zipListingMatchesTheStandInsListing() throws Exception {
        Path gameDir = FMLPaths.GAMEDIR.get();
        // The root pack is listed first, so indices 0 and 1 are its namespace and textures
        // listings, and 2 and 3 are the inner pack's.
        List<FilePackResources> packs = List.of(pack(gameDir, ""), pack(gameDir, "inner"));
        List<Map<String, String>> standIn = listings(packs);
        Launcher.loadMods(gameDir);
        StartupCoordinator.initialize();
        assertTrue(StartupCoordinator.optimizationsActive());
        List<Map<String, String>> mod = listings(packs);
        // Sorted copies compare content only; the order of the mod's listings is checked
        // separately below.
        for (int i = 0; i < standIn.size(); i++) assertEquals(new TreeMap<>(standIn.get(i)), new TreeMap<>(mod.get(i)));
        // The namespace listing must come sorted and leave out the data entry, the ns2 and
        // ns_other namespaces, the directory entry and Bad.png.
        assertEquals(List.of("ns:models/m.json", "ns:textures/a.png", "ns:textures/sub/b.png", "ns:textures_extra/c.png"),
                List.copyOf(mod.get(0).keySet()));
        // Listing "textures" must not take in textures_extra, whose name merely begins the same
        // way.
        assertEquals(List.of("ns:textures/a.png", "ns:textures/sub/b.png"), List.copyOf(mod.get(1).keySet()));
    }

    /** A zip holding ENTRIES, under prefix/ when one is given, and an entry outside the prefix. */
    private static FilePackResources pack(Path gameDir, String prefix) throws Exception {
        Path zip = gameDir.resolve("pack-" + prefix + ".zip");
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream stream = new ZipOutputStream(out)) {
            List<String> names = new ArrayList<>(ENTRIES.stream().map(n -> prefix.isEmpty() ? n : prefix + "/" + n).toList());
            // The extra entry sits at the zip root, outside "inner/", where a listing that ignored
            // the prefix would pick it up.
            if (!prefix.isEmpty()) names.add("assets/ns/textures/outside.png");
            for (String name : names) {
                stream.putNextEntry(new ZipEntry(name));
                // Each entry's content is its own full name, so a listing's content shows which
                // zip entry was served, e.g. "inner/assets/ns/textures/a.png".
                stream.write(name.getBytes());
            }
        }
        return new FilePackResources(new PackLocationInfo("file/" + zip.getFileName()), zip.toFile(), prefix);
    }

    /** Per pack, the whole namespace and its "textures" folder: location to content, in listing order. */
    private static List<Map<String, String>> listings(List<FilePackResources> packs) {
        List<Map<String, String>> listings = new ArrayList<>();
        for (FilePackResources pack : packs) {
            for (String path : List.of("", "textures")) {
                Map<String, String> listing = new LinkedHashMap<>();
                pack.listResources(PackType.CLIENT_RESOURCES, "ns", path, (location, supplier) -> {
                    // The callback cannot throw checked exceptions, so read failures are rethrown
                    // unchecked and fail the test.
                    try (InputStream in = supplier.get()) {
                        listing.put(location.toString(), new String(in.readAllBytes()));
                    } catch (Exception exception) {
                        throw new IllegalStateException(exception);
                    }
                });
                listings.add(listing);
            }
        }
        return listings;
    }
}
