// Stand-in of the game's BakedModel: a model ready to render.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
