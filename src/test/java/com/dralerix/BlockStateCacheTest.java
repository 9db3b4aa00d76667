/*
 * Registers three blocks with three states each, builds an unregistered twin of each block and
 * fills the twins' caches right away, then bakes the registry through NeoForge's block callbacks.
 * It checks that baking defers every cache without building one. It then compares each baked
 * state's fluid state and random ticking with its twin's, and checks that these reads rebuilt
 * every deferred cache.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dralerix.core.LazyBlockStateCache;
import com.dralerix.core.StartupCoordinator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.registries.NeoForgeRegistryCallbacks;

import org.junit.jupiter.api.Test;
import standin.host.Launcher;

class BlockStateCacheTest {
    @Test
    void bakeDefersTheCachesAndTheFirstReadBuildsThem() {
        Launcher.loadMods(FMLPaths.GAMEDIR.get());
        StartupCoordinator.initialize();
        MappedRegistry<Block> registry = new MappedRegistry<>(ResourceLocation.parse("block"));
        List<BlockState> baked = new ArrayList<>();
        List<BlockState> eager = new ArrayList<>();
        Map<String, Properties> blocks = Map.of("water", Properties.of().liquid("water"),
                "grass", Properties.of().randomTicks(), "stone", Properties.of());
        blocks.forEach((name, properties) -> {
            // One property with three values gives three states per block, so three blocks give
            // the 9 counted below.
            Map<String, List<String>> states = Map.of("level", List.of("0", "1", "2"));
            baked.addAll(registry.register(ResourceLocation.parse(name), new Block(properties, states))
                    .getStateDefinition().getPossibleStates());
            // The twin is made in the same forEach step from the same properties and states, so
            // eager.get(i) lines up with baked.get(i).
            List<BlockState> twins = new Block(properties, states).getStateDefinition().getPossibleStates();
            twins.forEach(BlockState::initCache);
            eager.addAll(twins);
        });
        NeoForgeRegistryCallbacks.BlockCallbacks.INSTANCE.onBake(registry);
        assertEquals(9, LazyBlockStateCache.deferredCaches());
        // No reads have happened yet, so nothing has been generated.
        assertEquals(0, LazyBlockStateCache.generatedCaches());
        for (int i = 0; i < baked.size(); i++) {
            assertEquals(eager.get(i).getFluidState(), baked.get(i).getFluidState());
            assertEquals(eager.get(i).isRandomlyTicking(), baked.get(i).isRandomlyTicking());
        }
        // Still 9 after 18 reads: the first getter rebuilds both fields of a state, so the second
        // getter finds nothing dropped.
        assertEquals(9, LazyBlockStateCache.generatedCaches());
    }
}
