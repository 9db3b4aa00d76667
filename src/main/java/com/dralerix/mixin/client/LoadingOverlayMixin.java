/*
 * Draws the loading time text in the bottom-left corner of the loading overlay after each render,
 * whenever the startup coordinator allows it.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LoadingOverlay.class)
public abstract class LoadingOverlayMixin {
    @Shadow @Final private Minecraft minecraft;

    @Inject(method = "render", at = @At("RETURN"), require = 0)
    private void dralerix$drawLoadingTime(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        if (!StartupCoordinator.shouldShowLoadingTime()) return;
        int x = 8;
        // Places the text one line height plus an 8-pixel margin above the bottom edge, but never
        // above y = 8; e.g. guiHeight 240 with lineHeight 9 gives y = 223.
        int y = Math.max(8, graphics.guiHeight() - minecraft.font.lineHeight - 8);
        // The colour is white with 0xE0 alpha, drawn with a shadow.
        graphics.drawString(minecraft.font, StartupCoordinator.loadingTimeText(), x, y, 0xE0FFFFFF, true);
    }
}
