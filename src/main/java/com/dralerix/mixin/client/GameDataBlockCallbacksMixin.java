/*
 * Defers block state cache building while the block registry bakes. When the lazy cache is
 * enabled, each per-state initCache call is skipped, and after baking the registry is handed to
 * the lazy cache for invalidation.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.LazyBlockStateCache;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.neoforged.neoforge.registries.NeoForgeRegistryCallbacks$BlockCallbacks", remap = false)
public abstract class GameDataBlockCallbacksMixin {
    @Redirect(method = "onBake", remap = false, at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/world/level/block/state/BlockBehaviour$BlockStateBase;initCache()V",
            remap = true
    ))
    private void dralerix$deferBlockStateCache(BlockBehaviour.BlockStateBase state) {
        // With the lazy cache disabled, the original eager call runs unchanged, so baking behaves
        // exactly as before.
        if (!LazyBlockStateCache.enabled()) state.initCache();
    }

    @Inject(method = "onBake", remap = false, at = @At("TAIL"))
    private void dralerix$invalidateBlockStateCaches(Registry<Block> registry, CallbackInfo ci) {
        // Runs at the end of onBake, after the redirected initCache calls inside it.
        if (LazyBlockStateCache.enabled()) LazyBlockStateCache.invalidate(registry);
    }
}
