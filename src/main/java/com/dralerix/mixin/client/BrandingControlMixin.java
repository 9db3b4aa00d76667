/*
 * Adds a startup-time line to the list of branding strings NeoForge returns, but only when
 * StartupCoordinator says the loading time should be shown. The translated line goes first in
 * normal order and last when reverse is set. The original list is never modified; a new immutable
 * list replaces the return value.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.fml.i18n.FMLTranslations;
import net.neoforged.neoforge.internal.BrandingControl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BrandingControl.class, remap = false)
public abstract class BrandingControlMixin {
  @Inject(
      method = "getBrandings",
      at = @At("RETURN"),
      cancellable = true,
      require = 0)
  private static void dralerix$addStartupTime(
      boolean includeMinecraft, boolean reverse,
      CallbackInfoReturnable<List<String>> cir) {
    if (!StartupCoordinator.shouldShowLoadingTime()) {
      return;
    }
    String startupTime = FMLTranslations.parseMessage(
        "dralerix.startup_time",
        StartupCoordinator.completedStartupTimeText());
    List<String> original = cir.getReturnValue();
    // Sized for the original entries plus the one added line.
    List<String> withStartupTime =
        new ArrayList<>(original.size() + 1);
    // For original [A, B] and time line T, reverse gives [A, B, T] and normal order gives [T, A,
    // B].
    if (reverse) {
      withStartupTime.addAll(original);
      withStartupTime.add(startupTime);
    } else {
      withStartupTime.add(startupTime);
      withStartupTime.addAll(original);
    }
    // List.copyOf makes the replacement list unmodifiable.
    cir.setReturnValue(List.copyOf(withStartupTime));
  }
}
