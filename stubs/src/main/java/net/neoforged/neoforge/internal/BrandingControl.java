// Stand-in of the loader's BrandingControl: the version lines of the title screen.
package net.neoforged.neoforge.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.ModList;

public final class BrandingControl {
    private BrandingControl() {
    }

    public static List<String> getBrandings(boolean includeMinecraft, boolean reverse) {
        List<String> brandings = new ArrayList<>();
        // Fixed version text here; NeoForge reads the running versions instead.
        if (includeMinecraft) brandings.add("Minecraft 1.21.1");
        brandings.add("NeoForge 21.1 (stand-in host)");
        brandings.add(ModList.get().size() + " mods loaded");
        if (reverse) Collections.reverse(brandings);
        return List.copyOf(brandings);
    }
}
