package com.dralerix.core;

/**
 * Fusion rewrites pack contents at run time, so while it is installed no pack's listings or
 * content may be answered from the cache.
 */
public final class FusionPackCompat {
    private static volatile boolean fusionPresent;

    private FusionPackCompat() {
    }

    /**
     * Like the cached checks in CompatibilityManager, only a found mod is remembered.
     */
    public static boolean hasOverrides(Object pack) {
        if (pack == null) {
            return false;
        }
        if (!fusionPresent && CompatibilityManager.isLoaded("fusion")) {
            fusionPresent = true;
        }
        return fusionPresent;
    }
}
