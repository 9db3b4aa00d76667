// Stand-in of the game's PackLocationInfo: the pack's id.
package net.minecraft.server.packs;

public record PackLocationInfo(String id) {
}
