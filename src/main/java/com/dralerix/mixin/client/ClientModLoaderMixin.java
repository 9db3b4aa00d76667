/*
 * Tells StartupCoordinator that startup has finished when ClientModLoader.completeModLoading
 * returns, unless a mod loading error was recorded.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import net.neoforged.fml.ModLoadingException;
import net.neoforged.neoforge.client.loading.ClientModLoader;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ClientModLoader.class, remap = false)
public abstract class ClientModLoaderMixin {
  @Shadow
  private static ModLoadingException error;

  @Inject(method = "completeModLoading", at = @At("RETURN"), require = 0)
  private static void dralerix$startupCompleted(
      CallbackInfoReturnable<Runnable> cir) {
    // A non-null shadowed error means loading failed, so completion is not reported.
    if (error == null) {
      StartupCoordinator.startupCompleted();
    }
  }
}
