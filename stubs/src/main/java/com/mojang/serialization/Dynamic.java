// Stand-in of DataFixerUpper's Dynamic: a value of stored data (here a map of fields).
package com.mojang.serialization;

public class Dynamic<T> {
    private final T value;

    public Dynamic(T value) {
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
