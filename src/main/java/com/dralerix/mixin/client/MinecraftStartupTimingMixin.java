/*
 * Reports points in the Minecraft client's life to StartupCoordinator: the head and the tail of
 * its constructor, and the class name of every non-null screen passed to setScreen. The
 * coordinator's start-up timing depends on these calls arriving in that order.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MinecraftStartupTimingMixin {
    @Inject(method = "<init>", at = @At("CTOR_HEAD"))
    private void dralerix$constructionStarted(Path gameDir, CallbackInfo ci) {
        StartupCoordinator.minecraftConstructionStarted();
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void dralerix$constructionFinished(Path gameDir, CallbackInfo ci) {
        StartupCoordinator.minecraftConstructionFinished();
    }

    @Inject(method = "setScreen", at = @At("HEAD"))
    private void dralerix$screenShown(Screen screen, CallbackInfo ci) {
        // A null screen has no class to name, so it is skipped rather than failing with a
        // NullPointerException.
        if (screen != null) {
            StartupCoordinator.startupScreenShown(screen.getClass().getName());
        }
    }
}
