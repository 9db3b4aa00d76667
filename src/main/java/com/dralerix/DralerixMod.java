package com.dralerix;

import com.dralerix.config.DralerixConfig;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The entry class the loader constructs. It only registers the client config; the work happens in
 * the mixins and in StartupCoordinator.
 */
@Mod("dralerix")
public final class DralerixMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("Dralerix");

    public DralerixMod(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, DralerixConfig.SPEC);
    }
}
