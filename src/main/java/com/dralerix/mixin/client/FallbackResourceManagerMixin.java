/*
 * Replaces FallbackResourceManager.getResource with a lookup that walks the pack stack from the
 * highest index down. Runs of consecutive entries that have a pack, have no filter and pass
 * ResourceLookupOptimizer.isSafe are collected into a segment and searched together through
 * ResourceLookupOptimizer.findFirst. Any other entry first flushes the pending segment, then has
 * its pack checked on its own, then has its filter checked. Each hit is wrapped as a Resource with
 * metadata from the entry's original stack index, so the result is tied to the same position in
 * the stack.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.ResourceLookupOptimizer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.FallbackResourceManager;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceMetadata;

import org.slf4j.Logger;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FallbackResourceManager.class)
public abstract class FallbackResourceManagerMixin {
  @Shadow @Final private static Logger LOGGER;
  /**
   * Each element is cast to FallbackResourceManagerPackEntryAccessor to reach the entry's pack,
   * filter and name.
   */
  @Shadow @Final public List<?> fallbacks;
  @Shadow @Final private PackType type;

  /**
   * Called with the original stack index, not the index within a segment, so metadata lookup uses
   * the entry's real position.
   */
  @Invoker("createStackMetadataFinder")
  protected abstract IoSupplier<ResourceMetadata> dralerix$metadata(
      ResourceLocation location, int index);

  @Invoker("createResource")
  private static Resource dralerix$createResource(
      PackResources pack, ResourceLocation location,
      IoSupplier<InputStream> resource,
      IoSupplier<ResourceMetadata> metadata) {
    // Mixin replaces this body; it runs only if the invoker was not applied.
    throw new AssertionError();
  }

  // Consecutive unfiltered, safe packs are searched together as one segment;
  // any other pack is checked on its own, from the top of the stack down.
  @Inject(method = "getResource", at = @At("HEAD"), cancellable = true,
      require = 0)
  private void dralerix$findResource(
      ResourceLocation location,
      CallbackInfoReturnable<Optional<Resource>> cir) {
    // With the optimizer disabled, or with zero or one pack, the original getResource runs
    // unchanged.
    if (!ResourceLookupOptimizer.enabled() || fallbacks.size() <= 1) {
      return;
    }
    List<IndexedPack> segment = new ArrayList<>();
    // With four entries where 3 and 2 qualify, 1 has a filter and 0 qualifies, the segment [3, 2]
    // is searched when index 1 is reached. If that misses, pack 1 is tried alone and then its
    // filter is checked, and segment [0] is searched after the loop.
    for (int index = fallbacks.size() - 1; index >= 0; index--) {
      var entry = (FallbackResourceManagerPackEntryAccessor) fallbacks.get(index);
      PackResources pack = entry.dralerix$resources();
      // A null pack or a non-null filter also breaks a segment, so entries that only filter still
      // stop the search below them.
      if (pack == null || entry.dralerix$filter() != null ||
          !ResourceLookupOptimizer.isSafe(pack)) {
        // The segment holds packs above this entry, so it is searched before this entry to keep
        // top-down priority.
        Optional<Resource> found = dralerix$searchSegment(segment, location);
        if (found != null) {
          cir.setReturnValue(found);
          return;
        }
        segment.clear();
        if (pack != null) {
          IoSupplier<InputStream> resource = pack.getResource(type, location);
          if (resource != null) {
            cir.setReturnValue(Optional.of(dralerix$resource(
                pack, location, resource, index)));
            return;
          }
        }
        // A filtered location stops the search with an empty result, so lower packs are never
        // consulted.
        if (entry.dralerix$isFiltered(location)) {
          LOGGER.warn("Resource {} not found, but was filtered by pack {}",
              location, entry.dralerix$name());
          cir.setReturnValue(Optional.empty());
          return;
        }
      } else {
        segment.add(new IndexedPack(index, pack));
      }
    }
    // Packs left in the segment after the loop are searched last; null from the search means
    // nothing was found.
    Optional<Resource> found = dralerix$searchSegment(segment, location);
    cir.setReturnValue(found == null ? Optional.empty() : found);
  }

  @Unique
  private Optional<Resource> dralerix$searchSegment(
      List<IndexedPack> segment, ResourceLocation location) {
    if (segment.isEmpty()) {
      // Null signals that the segment held nothing, so the caller keeps searching; Optional.empty
      // is reserved for a final "not found".
      return null;
    }
    List<PackResources> packs = segment.stream()
        .map(IndexedPack::pack)
        .toList();
    var found = ResourceLookupOptimizer.findFirst(packs, type, location);
    if (found == null) {
      return null;
    }
    // found.index() is a position in packs, which matches segment order, so it maps back to the
    // winning pack and its stack index.
    IndexedPack winner = segment.get(found.index());
    return Optional.of(dralerix$resource(
        winner.pack(), location, found.resource(), winner.index()));
  }

  @Unique
  private Resource dralerix$resource(
      PackResources pack, ResourceLocation location,
      IoSupplier<InputStream> resource, int index) {
    return dralerix$createResource(
        pack, location, resource, dralerix$metadata(location, index));
  }

  @Unique
  private record IndexedPack(int index, PackResources pack) {}
}
