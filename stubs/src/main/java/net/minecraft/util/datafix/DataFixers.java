// Stand-in of the game's DataFixers: builds the game's data fixer when the class is first used.
package net.minecraft.util.datafix;

import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;
import com.mojang.datafixers.DataFixerBuilder;

import java.util.Set;

public class DataFixers {
    public static final DSL.TypeReference LEVEL = () -> "level";
    public static final DSL.TypeReference PLAYER = () -> "player";
    public static final Set<DSL.TypeReference> TYPES_FOR_LEVEL_LIST = Set.of(LEVEL);
    private static final DataFixer DATA_FIXER = createFixerUpper(TYPES_FOR_LEVEL_LIST);

    private DataFixers() {
    }

    public static DataFixer getDataFixer() {
        return DATA_FIXER;
    }

    /**
     * Three renames stand in for the game's full list of schemas and fixes, and building prints a
     * line.
     */
    protected static DataFixer createFixerUpper(Set<DSL.TypeReference> requiredTypes) {
        System.out.println("[game] Building data fixer for " + requiredTypes.size() + " type(s)");
        DataFixerBuilder builder = new DataFixerBuilder();
        builder.addRename(1493, "level", "LevelName", "levelName");
        builder.addRename(3800, "level", "GameRules", "gameRules");
        builder.addRename(2100, "player", "Inventory", "inventory");
        return builder.build(requiredTypes);
    }
}
