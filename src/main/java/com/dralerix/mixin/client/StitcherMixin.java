/*
 * Replaces the vanilla Stitcher's atlas packing with FastTexturePacker when aggressive
 * optimizations and fast stitching are on, there are at least 100 textures, and neither ModernFix
 * nor OptiFine is detected. stitch computes the layout, keeps it in dralerix$result and writes the
 * atlas size into storageX and storageY. gatherSprites then feeds the stored placements to the
 * loader instead of running vanilla gathering. A null result or a thrown error leaves vanilla to
 * run both steps, and the hooks rely on stitch running before gatherSprites on the same instance.
 */
package com.dralerix.mixin.client;

import com.dralerix.DralerixMod;
import com.dralerix.config.DralerixConfig;
import com.dralerix.core.CompatibilityManager;
import com.dralerix.core.FastTexturePacker;
import com.dralerix.core.StartupCoordinator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.renderer.texture.Stitcher;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Stitcher.class)
public abstract class StitcherMixin<T extends Stitcher.Entry> {
    @Shadow @Final private List<Stitcher.Holder<T>> texturesToBeStitched;
    @Shadow @Final private int maxWidth;
    @Shadow @Final private int maxHeight;
    @Shadow private int storageX;
    @Shadow private int storageY;
    @Shadow @Final private static Comparator<Stitcher.Holder<?>> HOLDER_COMPARATOR;

    /**
     * Layout from a successful fast stitch; while null, vanilla gathering runs.
     */
    @Unique
    private FastTexturePacker.Result<T> dralerix$result;

    @Inject(method = "stitch", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$fastStitch(CallbackInfo ci) {
        DralerixConfig config = StartupCoordinator.config();
        if (!StartupCoordinator.aggressiveOptimizationsEnabled()
                || !config.fastTextureStitching()
                || texturesToBeStitched.size() < 100
                || CompatibilityManager.modernFixPresent()
                || CompatibilityManager.optiFinePresent()) {
            return;
        }

        try {
            // Sorts a copy with vanilla's own HOLDER_COMPARATOR, giving the packer vanilla's
            // ordering while the shadowed list keeps its insertion order.
            List<Stitcher.Holder<T>> holders = new ArrayList<>(texturesToBeStitched);
            holders.sort(HOLDER_COMPARATOR);
            FastTexturePacker.Result<T> result = FastTexturePacker.pack(holders, maxWidth, maxHeight);
            // A null result means the packer declined, and the stitch is left uncancelled so
            // vanilla runs.
            if (result == null) {
                return;
            }
            dralerix$result = result;
            storageX = result.width();
            storageY = result.height();
            ci.cancel();
        } catch (RuntimeException | LinkageError exception) {
            dralerix$result = null;
            DralerixMod.LOGGER.warn("[Dralerix] Fast texture packing failed; using vanilla Stitcher", exception);
        }
    }

    @Inject(method = "gatherSprites", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$gatherFast(Stitcher.SpriteLoader<T> loader, CallbackInfo ci) {
        FastTexturePacker.Result<T> result = dralerix$result;
        if (result == null) {
            return;
        }

        // Cancels vanilla gathering and passes each placement's entry and x, y coordinates
        // straight to the loader.
        ci.cancel();
        result.placements().forEach(placement -> loader.load(
                placement.entry(),
                placement.x(),
                placement.y()
        ));
    }
}
