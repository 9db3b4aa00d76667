/*
 * Adjusts ModernFix's dynamic-resources ModelBakeEventHelper, applied only when that class exists.
 * After static init, the mod visibility configuration is passed through
 * ModelVisibilityIndex.restrictKnownScanners. In the constructor, the block registry walk sees an
 * empty iterator, and model namespaces are gathered straight from the block and item key sets
 * instead of through the original lambdas. topLevelModelLocations is then wrapped in a
 * LazyModelLocationSet, and wrapRegistry selects locations through it instead of Guava's
 * Sets.filter.
 */
package com.dralerix.mixin.compat;

import com.google.common.base.Predicate;
import com.dralerix.compat.LazyModelLocationSet;
import com.dralerix.compat.ModelVisibilityIndex;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper", remap = false)
public abstract class ModernFixModelBakeEventHelperMixin {
    @Shadow
    @Final
    @Mutable
    private static Map<String, Object> MOD_VISIBILITY_CONFIGURATION;

    /**
     * Replaced at the end of the constructor, so code earlier in the constructor still sees the
     * original set.
     */
    @Shadow
    @Final
    @Mutable
    private Set<ResourceLocation> topLevelModelLocations;

    @Shadow
    @Final
    private Set<String> namespacesWithModels;

    @Inject(method = "<clinit>", at = @At("TAIL"))
    private static void dralerix$restrictNamespaceLocalScanners(CallbackInfo ci) {
        MOD_VISIBILITY_CONFIGURATION = ModelVisibilityIndex.restrictKnownScanners(
                MOD_VISIBILITY_CONFIGURATION
        );
    }

    @Inject(method = "<init>", at = @At("TAIL"))
    private void dralerix$buildNamespaceIndex(
            Map<ResourceLocation, BakedModel> existingBakedModels,
            CallbackInfo ci
    ) {
        // Runs at TAIL, so the wrapper is built from whatever the constructor left in the field.
        topLevelModelLocations = new LazyModelLocationSet(topLevelModelLocations);
    }

    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/core/DefaultedRegistry;iterator()Ljava/util/Iterator;")
    )
    private Iterator<Block> dralerix$skipEagerBlockStateCount(DefaultedRegistry<Block> ignored) {
        return Collections.emptyIterator();
    }

    /**
     * ordinal = 0 targets the first Set.forEach in the constructor; the original consumer is
     * dropped and only each block key's namespace is recorded, e.g. minecraft:stone adds
     * "minecraft".
     */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Ljava/util/Set;forEach(Ljava/util/function/Consumer;)V", ordinal = 0)
    )
    private void dralerix$collectBlockNamespaces(Set<?> entries, Consumer<?> ignored) {
        for (Object value : entries) {
            @SuppressWarnings("unchecked")
            Map.Entry<ResourceKey<Block>, Block> entry = (Map.Entry<ResourceKey<Block>, Block>) value;
            namespacesWithModels.add(entry.getKey().location().getNamespace());
        }
    }

    /**
     * ordinal = 1 targets the second forEach, whose elements are ResourceLocations used directly.
     */
    @Redirect(
            method = "<init>",
            at = @At(value = "INVOKE", target = "Ljava/util/Set;forEach(Ljava/util/function/Consumer;)V", ordinal = 1)
    )
    private void dralerix$collectItemNamespaces(Set<?> keys, Consumer<?> ignored) {
        for (Object value : keys) {
            ResourceLocation key = (ResourceLocation) value;
            namespacesWithModels.add(key.getNamespace());
        }
    }

    /**
     * Guava's filter would return a live view that tests the predicate on every access; this
     * returns the set chosen by the lazy index instead.
     */
    @Redirect(
            method = "wrapRegistry",
            at = @At(value = "INVOKE", target = "Lcom/google/common/collect/Sets;filter(Ljava/util/Set;Lcom/google/common/base/Predicate;)Ljava/util/Set;")
    )
    private Set<ResourceLocation> dralerix$selectIndexedNamespaces(
            Set<ResourceLocation> ignored,
            Predicate<? super ResourceLocation> predicate
    ) {
        if (topLevelModelLocations instanceof LazyModelLocationSet locations) {
            return locations.select(predicate::apply);
        }

        // Fallback when the field does not hold a lazy location set.
        return ModelVisibilityIndex.select(
                ModelVisibilityIndex.build(topLevelModelLocations),
                predicate::apply
        );
    }
}
