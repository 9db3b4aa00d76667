// Stand-in of the game's GuiGraphics: prints each text drawn (once per distinct text and place) instead of rendering.
package net.minecraft.client.gui;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GuiGraphics {
    private static final Set<String> PRINTED = ConcurrentHashMap.newKeySet();
    private final int width;
    private final int height;

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        String line = "[draw] \"" + text + "\" at x=" + x + " y=" + y;
        if (PRINTED.add(line)) System.out.println(line);
        return x + font.width(text);
    }
}
