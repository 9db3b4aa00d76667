/*
 * Memoizes a variant model's dependency collection. The first non-null result of getDependencies
 * is copied into an immutable set. Later calls get that set from the head injection, and the
 * original body no longer runs.
 */
package com.dralerix.mixin.client;

import java.util.Collection;
import java.util.Set;

import net.minecraft.client.renderer.block.model.MultiVariant;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiVariant.class)
public abstract class MultiVariantDependenciesMixin {
    /**
     * Volatile, so a set stored by one thread is seen whole by the others; null means it is not
     * computed yet.
     */
    @Unique private volatile Collection<ResourceLocation> dralerix$dependencies;

    @Inject(method = "getDependencies", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findDependencies(CallbackInfoReturnable<Collection<ResourceLocation>> cir) {
        Collection<ResourceLocation> dependencies = dralerix$dependencies;
        // A hit cancels the original method with the stored set.
        if (dependencies != null) cir.setReturnValue(dependencies);
    }

    @Inject(method = "getDependencies", at = @At("RETURN"), require = 0)
    private void dralerix$rememberDependencies(CallbackInfoReturnable<Collection<ResourceLocation>> cir) {
        // Two threads racing here may both compute and both store, and the later store wins.
        // Set.copyOf drops duplicate entries and does not keep the original order.
        if (dralerix$dependencies == null && cir.getReturnValue() != null) {
            dralerix$dependencies = Set.copyOf(cir.getReturnValue());
        }
    }
}
