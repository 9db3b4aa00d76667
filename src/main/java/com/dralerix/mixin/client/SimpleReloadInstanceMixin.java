/*
 * Swaps the listener list passed to SimpleReloadInstance.create for the list
 * ResourceReloadFailureGuard.wrap returns. The swap happens at the head of create, before anything
 * reads the list.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.ResourceReloadFailureGuard;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.SimpleReloadInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(SimpleReloadInstance.class)
public abstract class SimpleReloadInstanceMixin {
    /**
     * Every reload's listeners pass through the failure guard before the reload runs them.
     */
    @ModifyVariable(method = "create", at = @At("HEAD"), argsOnly = true)
    private static List<PreparableReloadListener> dralerix$guardListeners(List<PreparableReloadListener> listeners) {
        // With argsOnly, the returned list replaces the parameter for the rest of create.
        return ResourceReloadFailureGuard.wrap(listeners);
    }
}
