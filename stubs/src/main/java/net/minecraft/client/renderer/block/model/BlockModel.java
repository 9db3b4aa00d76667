// Stand-in of the game's BlockModel: textures by name, "#name" references resolved through the parent chain.
package net.minecraft.client.renderer.block.model;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

public class BlockModel implements UnbakedModel {
    public static final ResourceLocation BLOCK_ATLAS = ResourceLocation.parse("textures/atlas/blocks.png");
    private static final Material MISSING = new Material(BLOCK_ATLAS, ResourceLocation.parse("missingno"));
    private final ResourceLocation parentLocation;
    private final Map<String, String> textureMap;
    private BlockModel parent;

    public BlockModel(ResourceLocation parentLocation, Map<String, String> textureMap) {
        this.parentLocation = parentLocation;
        this.textureMap = textureMap;
    }

    @Override
    public Collection<ResourceLocation> getDependencies() {
        return parentLocation == null ? List.of() : List.of(parentLocation);
    }

    @Override
    public void resolveParents(Function<ResourceLocation, UnbakedModel> modelGetter) {
        // Only the direct parent is looked up, and a parent that is not a BlockModel becomes null;
        // the game's BlockModel walks the whole parent chain and throws when a parent is not a
        // BlockModel.
        parent = parentLocation != null && modelGetter.apply(parentLocation) instanceof BlockModel model ? model : null;
    }

    public Material getMaterial(String name) {
        Set<String> seen = new HashSet<>();
        String current = name.startsWith("#") ? name.substring(1) : name;
        while (seen.add(current)) {
            String value = findTextureEntry(current);
            if (value == null) return MISSING;
            if (!value.startsWith("#")) return new Material(BLOCK_ATLAS, ResourceLocation.parse(value));
            current = value.substring(1);
        }
        return MISSING;
    }

    private String findTextureEntry(String name) {
        for (BlockModel model = this; model != null; model = model.parent) {
            String value = model.textureMap.get(name);
            if (value != null) return value;
        }
        return null;
    }
}
