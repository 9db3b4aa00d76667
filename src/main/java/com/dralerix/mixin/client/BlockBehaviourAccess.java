/*
 * Gives other code direct calls to BlockBehaviour's getFluidState and isRandomlyTicking for a
 * given BlockState through Mixin invoker methods.
 */
package com.dralerix.mixin.client;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BlockBehaviour.class)
public interface BlockBehaviourAccess {
  @Invoker("getFluidState")
  FluidState dralerix$invokeGetFluidState(BlockState state);

  @Invoker("isRandomlyTicking")
  boolean dralerix$invokeIsRandomlyTicking(BlockState state);
}
