/*
 * Lazily registers YACL animated images, .webp and .gif, on the first getImage call for each
 * location after startup, when the lazy-image option is on. Reflection calls
 * AnimatedDynamicTextureImage's factory for the file type, then ImageRendererManager.registerImage
 * with the result, before getImage itself continues. The hook never cancels, so getImage still
 * runs and returns its own result.
 */
package com.dralerix.mixin.compat;

import com.dralerix.DralerixMod;
import com.dralerix.core.StartupCoordinator;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "dev.isxander.yacl3.gui.image.ImageRendererManager", remap = false)
public abstract class YaclImageRendererManagerMixin {
    /**
     * Locations already attempted, shared by all callers; add returns false on a repeat, so each
     * location is tried at most once, even after a failure.
     */
    @Unique
    private static final Set<ResourceLocation> DRALERIX$REQUESTED = ConcurrentHashMap.newKeySet();

    @Inject(method = "getImage", at = @At("HEAD"), require = 0)
    private static void dralerix$lazyLoadImage(ResourceLocation image, CallbackInfoReturnable<Optional<?>> cir) {
        // Registers animated images on their first request after startup.
        if (!StartupCoordinator.startupIsComplete()
                || !StartupCoordinator.lazyYaclImagesEnabled()
                || !DRALERIX$REQUESTED.add(image)) {
            return;
        }

        String path = image.getPath();
        // The suffix match is case-sensitive: "a.GIF" gives null and the image is left to YACL.
        String factoryMethod = path.endsWith(".webp")
                ? "createWEBPFromTexture"
                : path.endsWith(".gif") ? "createGIFFromTexture" : null;
        if (factoryMethod == null) {
            return;
        }

        try {
            // Classes are resolved by name with initialize=false through this mixin's loader, so
            // YACL is needed only at run time.
            ClassLoader loader = YaclImageRendererManagerMixin.class.getClassLoader();
            Class<?> animatedImageClass = Class.forName(
                    "dev.isxander.yacl3.gui.image.impl.AnimatedDynamicTextureImage",
                    false,
                    loader
            );
            // The factory is static, hence the null receiver, and its result becomes the
            // ImageRendererFactory argument below.
            Object rendererFactory = animatedImageClass
                    .getMethod(factoryMethod, ResourceLocation.class)
                    .invoke(null, image);
            Class<?> factoryClass = Class.forName(
                    "dev.isxander.yacl3.gui.image.ImageRendererFactory",
                    false,
                    loader
            );
            Class<?> managerClass = Class.forName(
                    "dev.isxander.yacl3.gui.image.ImageRendererManager",
                    false,
                    loader
            );
            Method registerImage = managerClass.getMethod(
                    "registerImage",
                    ResourceLocation.class,
                    factoryClass
            );
            registerImage.invoke(null, image, rendererFactory);
        } catch (ReflectiveOperationException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Could not lazily load YACL image {}", image, exception);
        }
    }
}
