package com.dralerix.core;

import java.util.List;

public final class SortedStringLookup {
    private SortedStringLookup() {
    }

    /**
     * Returns the index of the first entry not less than key in a sorted list, or its size when
     * every entry is less. For ["a", "b/c", "d"] and "b/" this gives 1.
     */
    public static int lowerBound(List<String> sorted, String key) {
        int low = 0;
        int high = sorted.size();
        while (low < high) {
            int middle = (low + high) >>> 1;
            if (sorted.get(middle).compareTo(key) < 0) {
                low = middle + 1;
            } else {
                high = middle;
            }
        }
        return low;
    }
}
