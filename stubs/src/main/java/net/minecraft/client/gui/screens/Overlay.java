// Stand-in of the game's Overlay: drawn over the screen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;

public abstract class Overlay {
    public abstract void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
