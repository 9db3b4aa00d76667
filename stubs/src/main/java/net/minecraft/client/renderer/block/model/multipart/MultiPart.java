// Stand-in of the game's MultiPart: a block's model built from the selectors that match each state.
package net.minecraft.client.renderer.block.model.multipart;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

public class MultiPart implements UnbakedModel {
    private final List<Selector> selectors;

    public MultiPart(List<Selector> selectors) {
        this.selectors = selectors;
    }

    @Override
    public Collection<ResourceLocation> getDependencies() {
        Set<ResourceLocation> dependencies = new LinkedHashSet<>();
        selectors.forEach(selector -> dependencies.addAll(selector.getVariant().getDependencies()));
        return dependencies;
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter) {
        selectors.forEach(selector -> selector.getVariant().resolveParents(modelGetter));
    }
}
