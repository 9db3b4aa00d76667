package com.dralerix;

import com.dralerix.config.DralerixConfig;
import com.dralerix.core.StartupCoordinator;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry class the loader constructs. It registers the client config and starts the start-up
 * setup once that is read; the work happens in the mixins and in StartupCoordinator.
 */
@Mod("dralerix")
public final class DralerixMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("Dralerix");

    public DralerixMod(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, DralerixConfig.SPEC);
        // The start-up setup runs once the config is read, also when every patch is switched off.
        container.getEventBus().addListener(ModConfigEvent.Loading.class, event -> StartupCoordinator.initialize());
    }
}
