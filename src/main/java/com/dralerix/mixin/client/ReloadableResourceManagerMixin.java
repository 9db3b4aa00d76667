/*
 * Tells the startup coordinator when a resource reload begins and ends. The start is signalled at
 * the head of createReload, and the finish is hooked onto the done future of the reload it
 * returns.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.StartupCoordinator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ReloadableResourceManager.class)
public abstract class ReloadableResourceManagerMixin {
    @Inject(method = "createReload", at = @At("HEAD"), require = 0)
    private void dralerix$reloadStarted(
            Executor backgroundExecutor, Executor gameExecutor, CompletableFuture<Unit> initialStage,
            List<PackResources> packs, CallbackInfoReturnable<ReloadInstance> cir) {
        StartupCoordinator.resourceReloadStarted();
    }

    @Inject(method = "createReload", at = @At("RETURN"), require = 0)
    private void dralerix$trackReload(
            Executor backgroundExecutor, Executor gameExecutor, CompletableFuture<Unit> initialStage,
            List<PackResources> packs, CallbackInfoReturnable<ReloadInstance> cir) {
        ReloadInstance reload = cir.getReturnValue();
        // If createReload returns null, no finish is signalled for the start already reported.
        if (reload != null) {
            // whenComplete fires on both success and failure, so the finish signal is sent even
            // when a reload fails. The result and the exception are both ignored.
            reload.done().whenComplete((ignored, throwable) -> StartupCoordinator.resourceReloadFinished());
        }
    }
}
