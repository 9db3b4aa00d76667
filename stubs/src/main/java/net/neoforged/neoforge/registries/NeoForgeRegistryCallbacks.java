// Stand-in of the loader's registry callbacks: baking the block registry builds every state's cache.
package net.neoforged.neoforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class NeoForgeRegistryCallbacks {
    private NeoForgeRegistryCallbacks() {
    }

    public static class BlockCallbacks {
        public static final BlockCallbacks INSTANCE = new BlockCallbacks();

        public void onBake(Registry<Block> registry) {
            for (Block block : registry) {
                for (BlockBehaviour.BlockStateBase state : block.getStateDefinition().getPossibleStates()) {
                    // Only caches here; NeoForge's callback also fills the block-state id map.
                    state.initCache();
                }
            }
        }
    }
}
