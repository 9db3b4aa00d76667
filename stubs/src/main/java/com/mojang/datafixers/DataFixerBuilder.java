// Stand-in of DataFixerUpper's DataFixerBuilder: collects versioned field renames and builds the fixer from them.
package com.mojang.datafixers;

import com.mojang.serialization.Dynamic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataFixerBuilder {
    private final List<Rename> renames = new ArrayList<>();

    public void addRename(int version, String typeName, String from, String to) {
        renames.add(new Rename(version, typeName, from, to));
    }

    /** Orders the fixes of the required types; the returned fixer applies those between two versions. */
    public DataFixer build(Set<DSL.TypeReference> requiredTypes) {
        Set<String> types = new java.util.HashSet<>();
        requiredTypes.forEach(type -> types.add(type.typeName()));
        List<Rename> ordered = renames.stream().filter(rename -> types.contains(rename.typeName))
                .sorted(java.util.Comparator.comparingInt(Rename::version)).toList();
        return new DataFixer() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Dynamic<T> update(DSL.TypeReference type, Dynamic<T> input, int version, int newVersion) {
                // Only map-key renames are applied here; the real fixer runs type rewrite rules on
                // any value through its ops.
                if (!(input.getValue() instanceof Map<?, ?> fields)) return input;
                Map<Object, Object> result = new LinkedHashMap<>(fields);
                for (Rename rename : ordered) {
                    if (rename.typeName.equals(type.typeName()) && rename.version > version && rename.version <= newVersion
                            && result.containsKey(rename.from)) {
                        result.put(rename.to, result.remove(rename.from));
                    }
                }
                return new Dynamic<>((T) result);
            }
        };
    }

    private record Rename(int version, String typeName, String from, String to) {
    }
}
