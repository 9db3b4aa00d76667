// Stand-in of the game's StateDefinition: every combination of an owner's property values.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class StateDefinition<O, S> {
    private final List<S> states;

    public StateDefinition(O owner, Map<String, List<String>> properties, BiFunction<O, Map<String, String>, S> factory) {
        List<Map<String, String>> combinations = new ArrayList<>();
        combinations.add(Map.of());
        // Properties combine in the given map's iteration order; the game sorts them by name.
        for (Map.Entry<String, List<String>> property : properties.entrySet()) {
            List<Map<String, String>> next = new ArrayList<>();
            for (Map<String, String> combination : combinations) {
                for (String value : property.getValue()) {
                    Map<String, String> values = new LinkedHashMap<>(combination);
                    values.put(property.getKey(), value);
                    next.add(values);
                }
            }
            combinations = next;
        }
        this.states = combinations.stream().map(values -> factory.apply(owner, Map.copyOf(values))).toList();
    }

    public List<S> getPossibleStates() {
        return states;
    }
}
