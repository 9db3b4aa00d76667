/*
 * Lets a block state's fluid state and random-ticking flag be dropped and rebuilt when they are
 * next needed. Invalidation only sets a flag. The next call to getFluidState or isRandomlyTicking
 * runs the head hook first, which recomputes both fields from the owning block and clears the
 * flag, so the original method then returns the rebuilt value. Each rebuild is reported to
 * LazyBlockStateCache.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.BlockStateCacheAccess;
import com.dralerix.core.LazyBlockStateCache;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseCacheMixin implements BlockStateCacheAccess {
    @Shadow @Final protected Block owner;
    @Shadow private FluidState fluidState;
    @Shadow private boolean isRandomlyTicking;

    /**
     * Volatile so the unlocked check in the hook sees a drop made on another thread.
     */
    @Unique private volatile boolean dralerix$cacheDropped;

    @Shadow
    protected abstract BlockState asState();

    @Override
    public void dralerix$invalidateCache() {
        dralerix$cacheDropped = true;
    }

    /**
     * A dropped cache is built on its first read, under the same class lock that invalidation
     * holds, from the block's own answers.
     */
    @Inject(method = {"getFluidState", "isRandomlyTicking"}, at = @At("HEAD"))
    private void dralerix$buildDroppedCache(CallbackInfoReturnable<?> cir) {
        // Fast path: a state whose cache was never dropped pays one volatile read and takes no
        // lock.
        if (!dralerix$cacheDropped) return;
        synchronized (BlockBehaviour.BlockStateBase.class) {
            // Checked again under the lock, because another thread may have rebuilt the fields
            // while this one waited.
            if (!dralerix$cacheDropped) return;
            BlockBehaviourAccess behaviour = (BlockBehaviourAccess) owner;
            fluidState = behaviour.dralerix$invokeGetFluidState(asState());
            isRandomlyTicking = behaviour.dralerix$invokeIsRandomlyTicking(asState());
            // Cleared only after both fields are written, so a thread that then sees false through
            // the volatile read also sees both new values.
            dralerix$cacheDropped = false;
        }
        // Reached only by the thread that did the rebuild, since both early returns skip it, so
        // each rebuild is counted once.
        LazyBlockStateCache.cacheGenerated();
    }
}
