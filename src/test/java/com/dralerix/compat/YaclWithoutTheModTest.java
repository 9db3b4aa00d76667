package com.dralerix.compat;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.isxander.yacl3.gui.image.ImageRendererManager;
import net.minecraft.resources.ResourceLocation;
import standin.host.Launcher;

import org.junit.jupiter.api.Test;

/** Job 17's other side: the test JVM's game dir has no yet_another_config_lib_v3, so the mixin stays off. */
class YaclWithoutTheModTest {
    @Test
    void aGifIsNotRegisteredAfterStartup() throws Exception {
        Launcher.start();
        ResourceLocation gif = ResourceLocation.parse("probe:textures/a.gif");
        ImageRendererManager.getImage(gif);
        assertFalse(ImageRendererManager.getImage(gif).isPresent());
    }
}
