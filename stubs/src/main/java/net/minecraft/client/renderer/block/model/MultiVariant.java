// Stand-in of the game's MultiVariant: weighted model variants of one block state.
package net.minecraft.client.renderer.block.model;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

public class MultiVariant implements UnbakedModel {
    private final List<ResourceLocation> variants;

    public MultiVariant(List<ResourceLocation> variants) {
        this.variants = variants;
    }

    @Override
    public Collection<ResourceLocation> getDependencies() {
        return new LinkedHashSet<>(variants);
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter) {
        // Results are discarded; the game's MultiVariant calls resolveParents on each looked-up
        // model.
        variants.forEach(modelGetter::apply);
    }
}
