// Stand-in of the loader's config events: posted on the mod's bus once its config has been read.
package net.neoforged.fml.event.config;

import net.neoforged.bus.api.Event;
public abstract class ModConfigEvent extends Event {
    public static class Loading extends ModConfigEvent {
    }
}
