// Stand-in of the game's registry implementation.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceLocation name;
    private final Map<ResourceLocation, T> byName = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, T> byKey = new LinkedHashMap<>();

    public MappedRegistry(ResourceLocation name) {
        this.name = name;
    }

    public T register(ResourceLocation id, T value) {
        // A repeated id replaces the entry silently; the game's MappedRegistry throws on
        // duplicates.
        byName.put(id, value);
        byKey.put(new ResourceKey<>(name, id), value);
        return value;
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byName.keySet();
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byKey.entrySet();
    }

    @Override
    public Iterator<T> iterator() {
        return byName.values().iterator();
    }
}
