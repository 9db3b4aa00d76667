// Stand-in of the game's LoadingOverlay: shows the reload's progress and hands over when it is done.
package net.minecraft.client.gui.screens;

import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.ReloadInstance;

public class LoadingOverlay extends Overlay {
    private final Minecraft minecraft;
    private final ReloadInstance reload;
    private final Consumer<Optional<Throwable>> onFinish;

    public LoadingOverlay(Minecraft minecraft, ReloadInstance reload, Consumer<Optional<Throwable>> onFinish, boolean fadeIn) {
        this.minecraft = minecraft;
        this.reload = reload;
        this.onFinish = onFinish;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int percent = Math.round(reload.getActualProgress() * 100.0F);
        graphics.drawString(minecraft.font, "Loading " + percent + "%", graphics.guiWidth() / 2 - 30,
                graphics.guiHeight() / 2, 0xFFFFFF, false);
        // The game fades out first; here the overlay goes on the first frame the reload is done,
        // and fadeIn is ignored.
        if (reload.isDone()) {
            minecraft.setOverlay(null);
            try {
                reload.checkExceptions();
                onFinish.accept(Optional.empty());
            } catch (Throwable throwable) {
                onFinish.accept(Optional.of(throwable));
            }
        }
    }
}
