// Stand-in of YACL's ImageRendererFactory: what makes the renderer of one image.
package dev.isxander.yacl3.gui.image;

public interface ImageRendererFactory {
}
