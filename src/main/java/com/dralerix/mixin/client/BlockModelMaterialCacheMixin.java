/*
 * Memoizes BlockModel.getMaterial results per material name on each model instance. A HEAD
 * injection answers from the map and cancels the original call on a hit. A RETURN injection stores
 * whatever the original computed, and a HEAD injection on resolveParents empties the map. The map
 * is created lazily on the first store, so lookups before that always fall through to the original
 * method.
 */
package com.dralerix.mixin.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.client.renderer.block.model.BlockModel;
import net.minecraft.client.resources.model.Material;
import net.minecraft.client.resources.model.UnbakedModel;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockModel.class)
public abstract class BlockModelMaterialCacheMixin {
  /**
   * Volatile so that a map created under the lock in dralerix$materialCache is seen by the
   * lock-free reads in the injectors; null until the first non-null material is stored.
   */
  @Unique
  private volatile Map<String, Material> dralerix$materials;

  // Resolved materials are kept in a concurrent map and cleared whenever the
  // model's parents are resolved again.
  @Inject(method = "getMaterial", at = @At("HEAD"), cancellable = true,
      require = 0)
  private void dralerix$findMaterial(String name,
                                      CallbackInfoReturnable<Material> cir) {
    Map<String, Material> materials = dralerix$materials;
    if (materials == null) {
      return;
    }
    // Only a hit cancels; a miss leaves cir untouched so the original getMaterial runs.
    Material material = materials.get(name);
    if (material != null) {
      cir.setReturnValue(material);
    }
  }

  @Inject(method = "getMaterial", at = @At("RETURN"), require = 0)
  private void dralerix$rememberMaterial(String name,
                                          CallbackInfoReturnable<Material> cir) {
    Material material = cir.getReturnValue();
    // Null results are never stored, so a name that resolves to null is recomputed on every call.
    if (material != null) {
      // putIfAbsent keeps the first material stored for a name if two threads resolve it at once.
      dralerix$materialCache().putIfAbsent(name, material);
    }
  }

  @Inject(method = "resolveParents", at = @At("HEAD"), require = 0)
  private void dralerix$invalidateMaterials(
      Function<ResourceLocation, UnbakedModel> modelGetter, CallbackInfo ci) {
    Map<String, Material> materials = dralerix$materials;
    // When the map was never created there is nothing to clear, and no map is allocated here.
    if (materials != null) {
      materials.clear();
    }
  }

  @Unique
  private Map<String, Material> dralerix$materialCache() {
    // Double-checked creation: the unsynchronized read covers the common case, and the re-check
    // under the lock makes sure only one map is installed.
    Map<String, Material> materials = dralerix$materials;
    if (materials != null) {
      return materials;
    }
    synchronized (this) {
      if (dralerix$materials == null) {
        dralerix$materials = new ConcurrentHashMap<>();
      }
      return dralerix$materials;
    }
  }
}
