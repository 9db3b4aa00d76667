/*
 * Wraps the resources supplier that NeoForge's ResourcePackLoader returns for a mod, so that a
 * pack opened from it is told which mod file backs it and starts preloading its caches. The hook
 * runs when createPackForMod returns and replaces a non-null result only while optimizations are
 * enabled; otherwise the original supplier passes through. Both open paths of the wrapper go
 * through bind, which hands back the same resources object it receives.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.ModFileBackedResourcePack;
import com.dralerix.core.StartupCoordinator;

import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.neoforge.resource.ResourcePackLoader;
import net.neoforged.neoforgespi.language.IModFileInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ResourcePackLoader.class, remap = false)
public abstract class ResourcePackLoaderMixin {
    /**
     * require = 0 lets the mixin apply without error when createPackForMod is not found, so this
     * hook is optional.
     */
    @Inject(
            method = "createPackForMod",
            at = @At("RETURN"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void dralerix$bindModFile(IModFileInfo modFileInfo, CallbackInfoReturnable<Pack.ResourcesSupplier> cir) {
        if (!StartupCoordinator.optimizationsEnabled()) {
            return;
        }
        Pack.ResourcesSupplier original = cir.getReturnValue();
        if (original != null) {
            cir.setReturnValue(new BoundPackResourcesSupplier(original, modFileInfo));
        }
    }

    /**
     * Record pairing the original supplier with the mod file it was created for; it holds no other
     * state.
     */
    private record BoundPackResourcesSupplier(
            Pack.ResourcesSupplier delegate,
            IModFileInfo modFileInfo
    ) implements Pack.ResourcesSupplier {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return bind(delegate.openPrimary(location));
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return bind(delegate.openFull(location, metadata));
        }

        private PackResources bind(PackResources resources) {
            // Resources of any other type pass through untouched, and binding happens on every
            // open, primary or full.
            if (resources instanceof ModFileBackedResourcePack pack) {
                pack.dralerix$bindModFile(modFileInfo.getFile());
                // Begin preloading the pack's caches once the mod file is bound.
                pack.dralerix$startCachePreload();
            }
            return resources;
        }
    }
}
