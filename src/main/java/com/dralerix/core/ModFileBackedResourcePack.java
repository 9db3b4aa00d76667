package com.dralerix.core;

import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Resource pack that can be bound to its owning NeoForge mod file and preload
 * its cache.
 */
public interface ModFileBackedResourcePack {
    /**
     * Binds the pack to the mod file it is served from.
     */
    void dralerix$bindModFile(IModFile modFile);

    void dralerix$startCachePreload();

    String dralerix$cacheIdentity();
}
