/*
 * Checks values cached on model and location objects: a block model's resolved material, the
 * dependencies of a multivariant and a multipart model, a selector's predicate for each state
 * definition, and a ResourceLocation's hash. Each check asserts that a repeated call returns the
 * same instance and that the value is still correct. It also checks the points where a cached
 * value must change, such as new parents or a different definition.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.client.renderer.block.model.multipart.MultiPart;
import net.minecraft.client.renderer.block.model.multipart.Selector;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.junit.jupiter.api.Test;

class CachedValuesTest {
    private static final ResourceLocation A = ResourceLocation.parse("m:a");
    private static final ResourceLocation B = ResourceLocation.parse("m:b");

    @Test
    void modelValuesAreServedFromTheCacheOnRepeat() {
        BlockModel model = new BlockModel(A, Map.of("all", "#side"));
        // The parent maps side to m:one, so the "#side" reference under "all" resolves through it
        // to m:one.
        model.resolveParents(location -> new BlockModel(null, Map.of("side", "m:one")));
        Material one = model.getMaterial("all");
        assertEquals(new Material(BlockModel.BLOCK_ATLAS, ResourceLocation.parse("m:one")), one);
        // assertSame shows the second lookup returns the cached instance rather than an equal new
        // one.
        assertSame(one, model.getMaterial("all"));
        // Resolving new parents must not leave the old material cached: "all" now gives m:two.
        model.resolveParents(location -> new BlockModel(null, Map.of("side", "m:two")));
        assertEquals(new Material(BlockModel.BLOCK_ATLAS, ResourceLocation.parse("m:two")), model.getMaterial("all"));

        // A is listed twice, so dependencies are compared as sets and duplicates do not matter.
        MultiVariant variant = new MultiVariant(List.of(A, B, A));
        MultiPart part = new MultiPart(List.of(new Selector(Map.of(), variant),
                new Selector(Map.of(), new MultiVariant(List.of(ResourceLocation.parse("m:c"))))));
        for (var unbaked : List.of(variant, part)) {
            Collection<ResourceLocation> first = unbaked.getDependencies();
            Collection<ResourceLocation> again = unbaked.getDependencies();
            // The first two calls are compared only by content; from the second call on, the
            // collection must be the same instance.
            assertEquals(Set.copyOf(first), Set.copyOf(again));
            assertSame(again, unbaked.getDependencies());
        }
        // The multipart's dependencies are the union of both selectors' variants: A and B from the
        // first, m:c from the second.
        assertEquals(Set.of(A, B, ResourceLocation.parse("m:c")), Set.copyOf(part.getDependencies()));

        // "1|2" matches a level of 1 or 2.
        Selector selector = new Selector(Map.of("level", "1|2"), variant);
        List<StateDefinition<Block, BlockState>> definitions = List.of(definition(), definition(), definition());
        for (StateDefinition<Block, BlockState> definition : definitions) {
            Predicate<BlockState> predicate = selector.getPredicate(definition);
            // The predicate is cached per definition, and the three definitions are separate
            // objects.
            assertSame(predicate, selector.getPredicate(definition));
            for (StateDefinition<Block, BlockState> other : definitions) {
                for (BlockState state : other.getPossibleStates()) {
                    // Even though the three definitions look alike, each predicate accepts only
                    // its own definition's states at level 1 or 2, so 2 of the 9 states pass.
                    assertEquals(other == definition && !state.getValue("level").equals("0"), predicate.test(state));
                }
            }
        }
    }

    @Test
    void resourceLocationHashIsComputedOnce() throws Exception {
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath("dralerix", "textures/a.png");
        // Namespace hash times 31 plus path hash, the value the cached field must hold.
        int expected = 31 * "dralerix".hashCode() + "textures/a.png".hashCode();
        assertEquals(expected, location.hashCode());
        Field cached = ResourceLocation.class.getDeclaredField("dralerix$hash");
        cached.setAccessible(true);
        assertEquals(expected, cached.getInt(location));
        // Writing 7 into the private field makes hashCode return 7, so hashCode reads the stored
        // value and does not recompute it.
        cached.setInt(location, 7);
        assertEquals(7, location.hashCode());
    }

    private static StateDefinition<Block, BlockState> definition() {
        return new Block(BlockBehaviour.Properties.of(), Map.of("level", List.of("0", "1", "2"))).getStateDefinition();
    }
}
