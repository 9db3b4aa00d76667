// Stand-in of the game's ResourceKey: a registry name and a location.
package net.minecraft.resources;

public record ResourceKey<T>(ResourceLocation registry, ResourceLocation location) {
}
