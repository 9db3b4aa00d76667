/*
 * Replaces the DataFixer built by DataFixers.createFixerUpper with one from LazyDataFixerManager
 * when that manager is enabled. The manager gets a supplier that builds the real fixer by calling
 * createFixerUpper again. A static flag makes that nested call skip this injection and run the
 * original method.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.LazyDataFixerManager;
import com.mojang.datafixers.DSL;
import com.mojang.datafixers.DataFixer;

import java.util.Set;

import net.minecraft.util.datafix.DataFixers;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DataFixers.class)
public abstract class DataFixersMixin {
  /**
   * True only while the supplier is calling createFixerUpper, so the re-entrant HEAD injection
   * returns early instead of wrapping the fixer again.
   */
  private static boolean dralerix$creatingDelegate;

  @Shadow
  protected static DataFixer createFixerUpper(Set<DSL.TypeReference> requiredTypes) {
    throw new AssertionError();
  }

  @Inject(method = "createFixerUpper", at = @At("HEAD"), cancellable = true,
      require = 0)
  private static void dralerix$deferDataFixer(
      Set<DSL.TypeReference> requiredTypes,
      CallbackInfoReturnable<DataFixer> cir) {
    if (dralerix$creatingDelegate) {
      return;
    }
    if (LazyDataFixerManager.enabled()) {
      // The real fixer is built only when the supplier is invoked, whenever LazyDataFixerManager
      // chooses to do that.
      cir.setReturnValue(LazyDataFixerManager.create(() -> {
        dralerix$creatingDelegate = true;
        try {
          return createFixerUpper(requiredTypes);
        } finally {
          // Reset in finally so a failed build does not leave later createFixerUpper calls
          // bypassing the lazy path.
          dralerix$creatingDelegate = false;
        }
      }));
    }
  }
}
