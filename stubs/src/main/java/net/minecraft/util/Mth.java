// Stand-in of the game's Mth: the math helper the atlas code uses.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int smallestEncompassingPowerOfTwo(int value) {
        int result = value - 1;
        result |= result >> 1;
        result |= result >> 2;
        result |= result >> 4;
        result |= result >> 8;
        result |= result >> 16;
        return result + 1;
    }
}
