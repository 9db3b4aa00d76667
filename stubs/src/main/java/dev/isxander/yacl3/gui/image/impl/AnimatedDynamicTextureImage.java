// Stand-in of YACL's AnimatedDynamicTextureImage: factories of animated GIF and WEBP texture renderers.
package dev.isxander.yacl3.gui.image.impl;

import dev.isxander.yacl3.gui.image.ImageRendererFactory;

import net.minecraft.resources.ResourceLocation;

public class AnimatedDynamicTextureImage {
    public static ImageRendererFactory createGIFFromTexture(ResourceLocation textureLocation) {
        return new Factory(textureLocation, "gif");
    }

    public static ImageRendererFactory createWEBPFromTexture(ResourceLocation textureLocation) {
        return new Factory(textureLocation, "webp");
    }

    /** Renders the animated texture at {@code texture}, decoded as {@code format}. */
    public record Factory(ResourceLocation texture, String format) implements ImageRendererFactory {
    }
}
