// Stand-in of the game's Block: a behaviour with its possible states.
package net.minecraft.world.level.block;

import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block extends BlockBehaviour {
    private final StateDefinition<Block, BlockState> stateDefinition;

    /**
     * The game's Block takes only properties and declares its states through an overridable
     * builder method.
     */
    public Block(Properties properties, Map<String, List<String>> stateProperties) {
        super(properties);
        this.stateDefinition = new StateDefinition<>(this, stateProperties, BlockState::new);
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }
}
