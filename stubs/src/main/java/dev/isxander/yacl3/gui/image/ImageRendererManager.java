// Stand-in of YACL's ImageRendererManager: the image renderer factories registered by location.
package dev.isxander.yacl3.gui.image;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class ImageRendererManager {
    private static final Map<ResourceLocation, ImageRendererFactory> IMAGES = new ConcurrentHashMap<>();

    public static Optional<ImageRendererFactory> getImage(ResourceLocation id) {
        return Optional.ofNullable(IMAGES.get(id));
    }

    public static void registerImage(ResourceLocation id, ImageRendererFactory factory) {
        IMAGES.put(id, factory);
    }
}
