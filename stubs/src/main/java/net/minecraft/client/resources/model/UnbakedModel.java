// Stand-in of the game's UnbakedModel: a model as read, with the models it depends on.
package net.minecraft.client.resources.model;

import java.util.Collection;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;

public interface UnbakedModel {
    Collection<ResourceLocation> getDependencies();

    void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter);
}
