package com.dralerix.compat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;

/**
 * Model locations grouped by namespace, so a per-mod view is chosen one namespace at a time.
 */
public final class ModelVisibilityIndex {
    private final Map<String, List<ResourceLocation>> byNamespace;

    private ModelVisibilityIndex(Map<String, List<ResourceLocation>> byNamespace) {
        this.byNamespace = byNamespace;
    }

    public static ModelVisibilityIndex build(Set<ResourceLocation> locations) {
        Map<String, List<ResourceLocation>> byNamespace = new LinkedHashMap<>();
        for (ResourceLocation location : locations) {
            byNamespace.computeIfAbsent(location.getNamespace(), namespace -> new ArrayList<>())
                    .add(location);
        }
        byNamespace.replaceAll((namespace, bucket) -> List.copyOf(bucket));
        return new ModelVisibilityIndex(byNamespace);
    }

    /**
     * The predicate is expected to decide by namespace alone: one location of each bucket is
     * tested and the whole bucket is taken or dropped on its answer.
     */
    public static Set<ResourceLocation> select(ModelVisibilityIndex index, Predicate<ResourceLocation> predicate) {
        Set<ResourceLocation> selected = new LinkedHashSet<>();
        for (List<ResourceLocation> bucket : index.byNamespace.values()) {
            if (predicate.test(bucket.get(0))) {
                selected.addAll(bucket);
            }
        }
        return Collections.unmodifiableSet(selected);
    }

    /**
     * Rewrites the helper's per-mod visibility configuration (mod id -> the namespaces its model
     * handler may see). Each known scanner, a mod named in it, is restricted to exactly the
     * namespaces its entry names: a String value becomes a one-element Set, an Iterable value a Set
     * of its non-null elements' strings, both immutable so lookups are exact equality. Any other
     * value, null included, is kept as it is. The result is unmodifiable and keeps the map's order.
     */
    public static Map<String, Object> restrictKnownScanners(Map<String, Object> configuration) {
        Map<String, Object> restricted = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : configuration.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof CharSequence namespace) {
                value = Set.of(namespace.toString());
            } else if (value instanceof Iterable<?> namespaces) {
                Set<String> names = new LinkedHashSet<>();
                for (Object namespace : namespaces) {
                    if (namespace != null) {
                        names.add(namespace.toString());
                    }
                }
                value = Set.copyOf(names);
            }
            restricted.put(entry.getKey(), value);
        }
        return Collections.unmodifiableMap(restricted);
    }
}
