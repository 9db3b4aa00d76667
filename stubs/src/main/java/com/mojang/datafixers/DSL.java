// Stand-in of DataFixerUpper's DSL: names the data types a fixer handles.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
