/*
 * Replaces ResourceLocation.hashCode with a memoized version that computes the namespace and path
 * hash once per instance and stores it.
 */
package com.dralerix.mixin.client;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(ResourceLocation.class)
public abstract class ResourceLocationHashMixin {
    @Shadow @Final private String namespace;
    @Shadow @Final private String path;
    // Integer.MIN_VALUE marks a hash that has not been computed yet
    @Unique private int dralerix$hash = Integer.MIN_VALUE;

    @Override
    @Overwrite
    public int hashCode() {
        int cached = dralerix$hash;
        if (cached != Integer.MIN_VALUE) return cached;
        // If the computed hash equals Integer.MIN_VALUE, it is recomputed on every call. Racing
        // threads only recompute the same value, because namespace and path are final.
        return dralerix$hash = 31 * namespace.hashCode() + path.hashCode();
    }
}
