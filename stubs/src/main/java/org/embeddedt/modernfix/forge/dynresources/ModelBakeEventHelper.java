// Stand-in of ModernFix's ModelBakeEventHelper: the per-mod views of the baked models that its model-bake event hands out.
package org.embeddedt.modernfix.forge.dynresources;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Gives each mod a filtered view of the baked models: a model's namespace must be in the mod's
 * entry of a fixed visibility table, or, with no entry, be minecraft or the mod's id. The
 * constructor also counts block states and gathers block and item namespaces.
 */
public class ModelBakeEventHelper {
    /** Mod id -> the namespaces its model-bake handler may see: one namespace (String) or a list of them. */
    private static final Map<String, Object> MOD_VISIBILITY_CONFIGURATION;

    static {
        Map<String, Object> configuration = new LinkedHashMap<>();
        configuration.put("examplemod", List.of("examplemod", "minecraft"));
        configuration.put("connectedtextures", List.of("minecraft", "connectedtextures", "examplemod"));
        configuration.put("glassworks", "glassworks");
        MOD_VISIBILITY_CONFIGURATION = configuration;
    }

    private final Map<ResourceLocation, BakedModel> existingBakedModels;
    private final Set<ResourceLocation> topLevelModelLocations;
    private final Set<String> namespacesWithModels;
    private final int blockStateCount;

    public ModelBakeEventHelper(Map<ResourceLocation, BakedModel> existingBakedModels) {
        this.existingBakedModels = existingBakedModels;
        this.topLevelModelLocations = new HashSet<>(existingBakedModels.keySet());
        int states = 0;
        for (Block block : BuiltInRegistries.BLOCK) {
            states += block.getStateDefinition().getPossibleStates().size();
        }
        this.blockStateCount = states;
        this.namespacesWithModels = new HashSet<>();
        BuiltInRegistries.BLOCK.entrySet().forEach(entry -> namespacesWithModels.add(entry.getKey().location().getNamespace()));
        BuiltInRegistries.ITEM.keySet().forEach(key -> namespacesWithModels.add(key.getNamespace()));
    }

    public Map<ResourceLocation, BakedModel> wrapRegistry(String modId) {
        Object visible = MOD_VISIBILITY_CONFIGURATION.get(modId);
        com.google.common.base.Predicate<ResourceLocation> allowed = location -> sees(modId, visible, location.getNamespace());
        Set<ResourceLocation> modelsForMod = Sets.filter(topLevelModelLocations, allowed);
        return Maps.filterKeys(existingBakedModels, modelsForMod::contains);
    }

    private static boolean sees(String modId, Object visible, String namespace) {
        if (visible == null) return namespace.equals(modId) || namespace.equals("minecraft");
        return visible instanceof Collection<?> namespaces ? namespaces.contains(namespace) : visible.equals(namespace);
    }

    /** The block states the constructor counted. */
    public int blockStateCount() {
        return blockStateCount;
    }

    public Set<String> namespacesWithModels() {
        return namespacesWithModels;
    }
}
