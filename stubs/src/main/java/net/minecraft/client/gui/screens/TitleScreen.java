// Stand-in of the game's TitleScreen: draws the splash and, bottom-left, the branding lines, as the game does.
package net.minecraft.client.gui.screens;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.internal.BrandingControl;

public class TitleScreen extends Screen {
    private String splash;

    @Override
    protected void init() {
        splash = minecraft.getSplashManager().getSplash();
    }

    /**
     * Only text is drawn; the game's title screen also draws the panorama, logo and buttons.
     */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (splash != null) graphics.drawString(minecraft.font, splash, width / 2 + 90, 70, 0xFFFF00, true);
        List<String> brandings = BrandingControl.getBrandings(true, false);
        for (int line = 0; line < brandings.size(); line++) {
            graphics.drawString(minecraft.font, brandings.get(line), 2,
                    height - (10 + line * (minecraft.font.lineHeight + 1)), 0xFFFFFF, false);
        }
    }
}
