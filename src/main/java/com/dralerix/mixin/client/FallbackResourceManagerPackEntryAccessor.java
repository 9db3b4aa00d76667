package com.dralerix.mixin.client;

import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes one entry of a namespace's pack stack: its pack (null for a filter-only entry), its
 * filter, and its name.
 */
@Mixin(targets = "net.minecraft.server.packs.resources.FallbackResourceManager$PackEntry")
public interface FallbackResourceManagerPackEntryAccessor {
    @Accessor("resources")
    @Nullable
    PackResources dralerix$resources();

    @Accessor("filter")
    @Nullable
    Predicate<ResourceLocation> dralerix$filter();

    @Invoker("isFiltered")
    boolean dralerix$isFiltered(ResourceLocation location);

    @Accessor("name")
    String dralerix$name();
}
