/*
 * Checks that Stitcher keeps its own layout for 99 sprites but hands 120 sprites to
 * FastTexturePacker once the mod is loaded. Layouts taken before Launcher.loadMods and
 * StartupCoordinator.initialize serve as references. Afterwards, the 99-sprite layout must be
 * unchanged. The 120-sprite layout must equal FastTexturePacker.pack fed the same holders in
 * Stitcher's own sort order, must differ from the reference, and must fit inside the atlas with no
 * two sprites overlapping.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dralerix.core.FastTexturePacker;
import com.dralerix.core.StartupCoordinator;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class StitchTest {
    record Sprite(ResourceLocation name, int width, int height) implements Stitcher.Entry {
    }

    @Test
    void hundredSpritesAreFastPackedFewerAreNot() throws Exception {
        List<Sprite> many = IntStream.range(0, 120).mapToObj(i -> new Sprite(ResourceLocation.parse("s" + i),
                8 << i % 3, 4 << i * 7 % 5)).toList();
        List<Sprite> few = many.subList(0, 99);
        Map<Object, List<Integer>> standInFew = stitch(few);
        Map<Object, List<Integer>> standInMany = stitch(many);
        Launcher.loadMods(FMLPaths.GAMEDIR.get());
        StartupCoordinator.initialize();
        assertEquals(standInFew, stitch(few));

        Map<Object, List<Integer>> fast = stitch(many);
        // HOLDER_COMPARATOR is private, so it is read by reflection to sort the holders with
        // Stitcher's own comparator before packing.
        Field comparator = Stitcher.class.getDeclaredField("HOLDER_COMPARATOR");
        comparator.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Stitcher.Holder<Sprite>> holders = many.stream().map(s -> new Stitcher.Holder<>(s, s.width(), s.height()))
                .sorted((Comparator<Object>) comparator.get(null)).toList();
        FastTexturePacker.Result<Sprite> packed = FastTexturePacker.pack(holders, 4096, 4096);
        // The "atlas" key goes first, as in stitch. Map equality ignores insertion order in any
        // case.
        Map<Object, List<Integer>> expected = new LinkedHashMap<>(Map.of("atlas", List.of(packed.width(), packed.height())));
        packed.placements().forEach(p -> expected.put(p.entry(), List.of(p.x(), p.y())));
        assertEquals(expected, fast);
        assertNotEquals(standInMany, fast);
        for (Sprite a : many) {
            List<Integer> at = fast.get(a);
            // Each sprite's rectangle must lie within the packed width and height.
            assertTrue(at.get(0) >= 0 && at.get(1) >= 0 && at.get(0) + a.width() <= packed.width()
                    && at.get(1) + a.height() <= packed.height(), a + " outside the atlas");
            for (Sprite b : many) {
                List<Integer> bt = fast.get(b);
                // Two rectangles overlap when each starts before the other ends on both axes. a !=
                // b compares identity, so a sprite is never tested against itself.
                assertFalse(a != b && at.get(0) < bt.get(0) + b.width() && bt.get(0) < at.get(0) + a.width()
                        && at.get(1) < bt.get(1) + b.height() && bt.get(1) < at.get(1) + a.height(), a + " overlaps " + b);
            }
        }
    }

    /** The atlas size and each sprite's position. */
    private static Map<Object, List<Integer>> stitch(List<Sprite> sprites) {
        // 4096 by 4096 is the same maximum size that FastTexturePacker.pack is given below.
        Stitcher<Sprite> stitcher = new Stitcher<>(4096, 4096);
        sprites.forEach(stitcher::registerSprite);
        stitcher.stitch();
        Map<Object, List<Integer>> layout = new LinkedHashMap<>();
        layout.put("atlas", List.of(stitcher.getWidth(), stitcher.getHeight()));
        stitcher.gatherSprites((sprite, x, y) -> layout.put(sprite, List.of(x, y)));
        // The extra entry is the "atlas" key. A sprite that gatherSprites does not report leaves
        // the map one short.
        assertEquals(sprites.size() + 1, layout.size());
        return layout;
    }
}
