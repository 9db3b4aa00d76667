// Stand-in of the game's BlockState.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;

public class BlockState extends BlockBehaviour.BlockStateBase {
    public BlockState(Block owner, Map<String, String> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }
}
