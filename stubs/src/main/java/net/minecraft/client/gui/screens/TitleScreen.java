// Stand-in of the game's TitleScreen: draws the branding lines bottom-left, as the game does.
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.internal.BrandingControl;

public class TitleScreen extends Screen {
    @Override
    protected void init() {
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        List<String> brandings = BrandingControl.getBrandings(true, false);
        for (int line = 0; line < brandings.size(); line++) {
            graphics.drawString(minecraft.font, brandings.get(line), 2,
                    height - (10 + line * (minecraft.font.lineHeight + 1)), 0xFFFFFF, false);
        }
    }
}
