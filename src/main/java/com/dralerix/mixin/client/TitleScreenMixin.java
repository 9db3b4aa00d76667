package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import net.minecraft.client.gui.screens.TitleScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TitleScreen.class)
public abstract class TitleScreenMixin {
    /**
     * The title screen ends the start-up: the timer freezes and the launch time is logged.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void dralerix$titleScreenInitialized(CallbackInfo ci) {
        StartupCoordinator.titleScreenInitialized();
    }
}
