// Stand-in of the game's DefaultedRegistry: the type the game's block and item registries are held as.
package net.minecraft.core;

public interface DefaultedRegistry<T> extends Registry<T> {
}
