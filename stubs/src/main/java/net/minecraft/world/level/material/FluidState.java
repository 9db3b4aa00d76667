// Stand-in of the game's FluidState: which fluid a block state holds, if any.
package net.minecraft.world.level.material;

public record FluidState(String fluid) {
    public static final FluidState EMPTY = new FluidState("empty");

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
