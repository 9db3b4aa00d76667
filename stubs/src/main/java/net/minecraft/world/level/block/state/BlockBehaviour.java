// Stand-in of the game's BlockBehaviour: a block's per-state behaviour and the state cache built from it.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    /**
     * The game's base method returns the empty fluid, leaving fluids to subclasses; this stub
     * returns whatever fluid liquid(String) set.
     */
    protected FluidState getFluidState(BlockState state) {
        return properties.fluid;
    }

    protected boolean isRandomlyTicking(BlockState state) {
        return properties.randomTicks;
    }

    public static class Properties {
        private boolean randomTicks;
        private FluidState fluid = FluidState.EMPTY;

        public static Properties of() {
            return new Properties();
        }

        public Properties randomTicks() {
            randomTicks = true;
            return this;
        }

        public Properties liquid(String fluidName) {
            fluid = new FluidState(fluidName);
            return this;
        }
    }

    public abstract static class BlockStateBase {
        protected final Block owner;
        private final Map<String, String> values;
        private FluidState fluidState = FluidState.EMPTY;
        private boolean isRandomlyTicking;

        protected BlockStateBase(Block owner, Map<String, String> values) {
            this.owner = owner;
            this.values = values;
        }

        public void initCache() {
            this.fluidState = ((BlockBehaviour) owner).getFluidState(asState());
            this.isRandomlyTicking = ((BlockBehaviour) owner).isRandomlyTicking(asState());
        }

        public FluidState getFluidState() {
            return fluidState;
        }

        public boolean isRandomlyTicking() {
            return isRandomlyTicking;
        }

        public String getValue(String property) {
            return values.get(property);
        }

        protected abstract BlockState asState();
    }
}
