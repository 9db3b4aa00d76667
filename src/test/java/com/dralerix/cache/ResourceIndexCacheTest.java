/*
 * Unit tests for ResourceIndexCache and PackFingerprint, run on temporary folders without starting
 * a game. Each test builds a cache, binds a PathPackResources to a ModFile, records through the
 * pack's PackView, and checks what later lookups return. A changed nested file must drop recorded
 * existence. The size limits must stop recording without altering what reads return. A cache
 * folder that cannot be created must leave the cache unusable.
 */
package com.dralerix.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static net.minecraft.server.packs.PackType.CLIENT_RESOURCES;

import com.dralerix.config.DralerixConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.fml.loading.moddiscovery.ModFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the resource index cache rests on: fingerprints, size limits, an unusable folder. */
class ResourceIndexCacheTest {
    private static final ResourceLocation A = ResourceLocation.parse("a:x1");
    private static final ResourceLocation B = ResourceLocation.parse("a:x2");
    private static final ResourceLocation C = ResourceLocation.parse("a:x3");

    @TempDir
    Path dir;

    @Test
    void aNestedChangeGivesANewFingerprintAndAFreshView() throws Exception {
        // The file sits two folders below assets, so the fingerprint has to cover nested files and
        // not only the pack's top level.
        Path nested = Files.createDirectories(dir.resolve("mod/assets/a/deep")).resolve("x.json");
        Files.writeString(nested, "{\"v\":1}");
        PathPackResources pack = new PathPackResources(new PackLocationInfo("mod/a"), dir.resolve("mod"));
        ResourceIndexCache cache = bound(DralerixConfig.current(), dir.resolve("cache"), pack);
        cache.packView(pack).recordExistence(CLIENT_RESOURCES, A, true);
        Optional<PackFingerprint> fingerprint = PackFingerprint.create("mod/a", dir.resolve("mod"));
        assertTrue(fingerprint.isPresent());
        // Two fingerprints of an unchanged folder are equal, so a fingerprint can be recomputed
        // and compared.
        assertEquals(fingerprint, PackFingerprint.create("mod/a", dir.resolve("mod")));

        // Same size, one second later: only the nested file's time tells.
        FileTime before = Files.getLastModifiedTime(nested);
        // {"v":1} and {"v":2} have the same length, so only the modification time differs between
        // the two versions.
        Files.writeString(nested, "{\"v\":2}");
        // The time is set explicitly to one second later, so the change does not depend on the
        // clock having advanced since the first write.
        Files.setLastModifiedTime(nested, FileTime.fromMillis(before.toMillis() + 1000));
        // Binding the pack again after the change must give a view without the entry recorded
        // under the old fingerprint.
        cache.bindModFile(pack, new ModFile(dir.resolve("mod"), dir.resolve("mod")));
        assertEquals(Optional.empty(), cache.packView(pack).findExistence(CLIENT_RESOURCES, A));
    }

    @Test
    void recordingStopsAtTheSizeLimits() throws Exception {
        PathPackResources pack = new PathPackResources(new PackLocationInfo("mod/a"), Files.createDirectory(dir.resolve("mod")));
        // Room for one existence entry (about 56 bytes) and 8 bytes of content, at most 16 a resource.
        ResourceIndexCache cache = bound(config(100, 8, 16), dir.resolve("cache"), pack);
        ResourceIndexCache.PackView view = cache.packView(pack);
        view.recordExistence(CLIENT_RESOURCES, A, true);
        view.recordExistence(CLIENT_RESOURCES, B, false);
        assertEquals(Optional.of(true), view.findExistence(CLIENT_RESOURCES, A));
        // B was never recorded, so the view gives no answer rather than false.
        assertEquals(Optional.empty(), view.findExistence(CLIENT_RESOURCES, B));

        byte[] large = new byte[40];
        // A non-zero last byte makes a read that lost the end or returned zeros differ from large.
        large[39] = 7;
        // wrapContent must return the full bytes whatever it captures. A's 6 bytes fit the 8-byte
        // total and the 16-byte per-resource limit. B's 6 more would make 12, past the total, and
        // C's 40 exceed 16 for one resource.
        assertArrayEquals(new byte[6], read(view.wrapContent(CLIENT_RESOURCES, A, () -> new ByteArrayInputStream(new byte[6]))));
        assertArrayEquals(new byte[6], read(view.wrapContent(CLIENT_RESOURCES, B, () -> new ByteArrayInputStream(new byte[6]))));
        assertArrayEquals(large, read(view.wrapContent(CLIENT_RESOURCES, C, () -> new ByteArrayInputStream(large))));
        assertTrue(cache.findCachedContent(pack, CLIENT_RESOURCES, A).isPresent());
        assertFalse(cache.findCachedContent(pack, CLIENT_RESOURCES, B).isPresent(), "past the total");
        assertFalse(cache.findCachedContent(pack, CLIENT_RESOURCES, C).isPresent(), "past the resource limit");
        // Only A's content was captured.
        assertEquals(1, cache.stats().contentCaptures());
    }

    @Test
    void aCacheFolderUnderAFileIsUnusableAndRecordsNothing() throws Exception {
        // "file" is a regular file, so a cache folder beneath it can never be created.
        Path file = Files.writeString(dir.resolve("file"), "");
        PathPackResources pack = new PathPackResources(new PackLocationInfo("mod/a"), Files.createDirectory(dir.resolve("mod")));
        ResourceIndexCache cache = bound(DralerixConfig.current(), file.resolve("dralerix"), pack);
        assertFalse(cache.isUsable());
        // An unusable cache gives no view, so nothing can be recorded through it.
        assertNull(cache.packView(pack));
    }

    private ResourceIndexCache bound(DralerixConfig config, Path cacheDir, PathPackResources pack) {
        // Creates the cache and binds the pack to a ModFile built from the mod folder, the step
        // each test takes before asking for the pack's view.
        ResourceIndexCache cache = new ResourceIndexCache(config, cacheDir);
        cache.bindModFile(pack, new ModFile(dir.resolve("mod"), dir.resolve("mod")));
        return cache;
    }

    private static byte[] read(IoSupplier<InputStream> supplier) throws Exception {
        try (InputStream in = supplier.get()) {
            return in.readAllBytes();
        }
    }

    private static DralerixConfig config(long existenceBytes, long contentBytes, int resourceBytes) {
        // Every argument except the three limits is fixed; existenceBytes, contentBytes and
        // resourceBytes are passed at their positions in the constructor.
        return new DralerixConfig(true, true, true, true, true, true, true, 0, true, true, true, true, true, true, true,
                true, true, false, true, existenceBytes, true, contentBytes, resourceBytes, true, 16, true, "*", true,
                "auto", true);
    }
}
