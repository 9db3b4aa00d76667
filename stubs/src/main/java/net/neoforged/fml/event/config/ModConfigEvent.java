// Stand-in of the loader's config events: posted on the mod's bus once its config has been read.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.ModConfigSpec;

public abstract class ModConfigEvent extends Event {
    private final ModConfigSpec spec;

    protected ModConfigEvent(ModConfigSpec spec) {
        this.spec = spec;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public static class Loading extends ModConfigEvent {
        public Loading(ModConfigSpec spec) {
            super(spec);
        }
    }
}
