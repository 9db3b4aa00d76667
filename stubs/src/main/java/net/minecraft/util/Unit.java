// Stand-in of the game's Unit.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}
