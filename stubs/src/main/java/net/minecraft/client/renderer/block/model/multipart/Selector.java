// Stand-in of the game's multipart Selector: a "property=value|value" condition and the variant it selects.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Selector {
    private final Map<String, String> condition;
    private final MultiVariant variant;

    public Selector(Map<String, String> condition, MultiVariant variant) {
        this.condition = condition;
        this.variant = variant;
    }

    public Predicate<BlockState> getPredicate(StateDefinition<Block, BlockState> definition) {
        Predicate<BlockState> predicate = state -> definition.getPossibleStates().contains(state);
        for (Map.Entry<String, String> entry : condition.entrySet()) {
            // Only | lists are read; the game also parses a leading ! as negation, and OR/AND
            // conditions.
            List<String> allowed = List.of(entry.getValue().split("\\|"));
            predicate = predicate.and(state -> allowed.contains(state.getValue(entry.getKey())));
        }
        return predicate;
    }

    public MultiVariant getVariant() {
        return variant;
    }
}
