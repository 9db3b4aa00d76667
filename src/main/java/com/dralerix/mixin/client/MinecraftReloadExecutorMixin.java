/*
 * Replaces the Util.backgroundExecutor() calls inside Minecraft's constructor and
 * reloadResourcePacks with whatever ReloadExecutorManager.select returns. The vanilla executor is
 * still fetched and handed to select as its argument.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.ReloadExecutorManager;

import java.util.concurrent.ExecutorService;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(Minecraft.class)
public abstract class MinecraftReloadExecutorMixin {
    /**
     * The background executor the game hands its resource reloads is the one the manager selects.
     */
    @Redirect(method = {"<init>", "reloadResourcePacks"}, at = @At(value = "INVOKE",
            target = "Lnet/minecraft/util/Util;backgroundExecutor()Ljava/util/concurrent/ExecutorService;"))
    private ExecutorService dralerix$selectReloadExecutor() {
        // Runs at each call site in both methods, so the manager chooses again on every reload.
        return ReloadExecutorManager.select(Util.backgroundExecutor());
    }
}
