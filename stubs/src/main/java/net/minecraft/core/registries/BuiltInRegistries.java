// Stand-in of the game's BuiltInRegistries: the block and item registries.
package net.minecraft.core.registries;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.MappedRegistry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /**
     * Has no default, unlike the game's air default.
     */
    public static final DefaultedRegistry<Block> BLOCK = new MappedRegistry<>(ResourceLocation.parse("block"));
    public static final DefaultedRegistry<Item> ITEM = new MappedRegistry<>(ResourceLocation.parse("item"));

    private BuiltInRegistries() {
    }
}
