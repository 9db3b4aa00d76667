/*
 * Decides, for each mixin class in its config, whether Mixin should apply it, based on system
 * properties and on which other mods CompatibilityManager reports as present. Before any decision,
 * onLoad may install an optional runtime agent by reflection. shouldApplyMixin works as an ordered
 * chain of checks where the first matching rule returns, so a mixin named by an earlier rule never
 * reaches the shared overlap sets below it. Any mixin that no rule names is applied unless the
 * global disable property is set. The remaining IMixinConfigPlugin callbacks do nothing.
 */
package com.dralerix.mixin;

import com.dralerix.core.CompatibilityManager;

import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class DralerixMixinPlugin implements IMixinConfigPlugin {
  /**
   * These names are compared with equals against mixinClassName, so renaming or moving a mixin
   * class means updating its string here, or it falls through to the general rules.
   */
  private static final String CABLE_FACADES_MIXIN =
      "com.dralerix.mixin.compat.CableFacadesConfigMixin";
  private static final String MODERNFIX_MODEL_EVENT_MIXIN =
      "com.dralerix.mixin.compat.ModernFixModelBakeEventHelperMixin";
  private static final String MODERNFIX_RESOURCE_NODE_MIXIN =
      "com.dralerix.mixin.compat.ModernFixResourceNodeMixin";
  private static final String VOXEL_SHAPE_CACHE_MIXIN =
      "com.dralerix.mixin.client.ShapesMixin";
  private static final String TITANIUM_REWARD_MIXIN =
      "com.dralerix.mixin.compat.TitaniumRewardMixin";
  private static final String YACL_RELOAD_MIXIN =
      "com.dralerix.mixin.compat.YaclImageReloadListenerMixin";
  private static final String YACL_MANAGER_MIXIN =
      "com.dralerix.mixin.compat.YaclImageRendererManagerMixin";
  private static final String EMBEDDIUM_SRGB_MIXIN =
      "com.dralerix.mixin.compat.EmbeddiumColorSrgbMixin";
  private static final String FRAMED_BLOCKS_STATE_CACHE_MIXIN =
      "com.dralerix.mixin.compat.FramedBlocksStateCacheMixin";
  private static final String AD_ASTRA_STATIONS_MIXIN =
      "com.dralerix.mixin.compat.AdAstraStationLoaderMixin";
  private static final String TRAVELERS_SUPPORTERS_MIXIN =
      "com.dralerix.mixin.compat.TravelersBackpackSupportersMixin";
  private static final String PROBEJS_HTTP_CLIENT_MIXIN =
      "com.dralerix.mixin.compat.ProbeJsHttpClientMixin";
  private static final String WATERMEDIA_HTTP_CLIENT_MIXIN =
      "com.dralerix.mixin.compat.WaterMediaHttpClientMixin";
  private static final String RESOURCE_RELOAD_FAILURE_GUARD_MIXIN =
      "com.dralerix.mixin.client.SimpleReloadInstanceMixin";
  /**
   * Members are refused whenever modernFixPresent() is true; they carry no rule of their own, so
   * they are applied in every other case.
   */
  private static final Set<String> MODERNFIX_OVERLAPS = Set.of(
      "com.dralerix.mixin.client.MinecraftReloadExecutorMixin",
      "com.dralerix.mixin.client.BlockEntityTypeMixin",
      "com.dralerix.mixin.client.BlockStateBaseCacheMixin",
      "com.dralerix.mixin.client.DataFixersMixin",
      "com.dralerix.mixin.client.EntityTypeBuilderMixin",
      "com.dralerix.mixin.client.GameDataBlockCallbacksMixin",
      "com.dralerix.mixin.client.LdlibMetadataCacheMixin",
      "com.dralerix.mixin.client.StitcherMixin");
  /**
   * Refused when modernFixPresent() is true, and by the final rule also refused when
   * lightspeedPresent() or modelCompatibilityRiskPresent() is true.
   */
  private static final Set<String> DERIVED_MODEL_CACHES = Set.of(
      "com.dralerix.mixin.client.MaterialHashMixin",
      "com.dralerix.mixin.client.BlockModelMaterialCacheMixin",
      "com.dralerix.mixin.client.MultiPartDependenciesMixin",
      "com.dralerix.mixin.client.MultiVariantDependenciesMixin",
      "com.dralerix.mixin.client.SelectorPredicateMixin");

  /**
   * Refused only when lightspeedPresent() is true; SimpleReloadInstanceMixin also has its own
   * earlier rule.
   */
  private static final Set<String> LIGHTSPEED_CORE_OVERLAPS = Set.of(
      "com.dralerix.mixin.client.DelegatingPackResourcesMixin",
      "com.dralerix.mixin.client.FilePackResourcesMixin",
      "com.dralerix.mixin.client.FallbackResourceManagerMixin",
      "com.dralerix.mixin.client.FallbackResourceManagerPackEntryAccessor",
      "com.dralerix.mixin.client.KeyValueConditionMixin",
      "com.dralerix.mixin.client.PathPackResourcesMixin",
      "com.dralerix.mixin.client.ResourcePackLoaderMixin",
      "com.dralerix.mixin.client.ResourceLocationHashMixin",
      "com.dralerix.mixin.client.SimpleReloadInstanceMixin",
      "com.dralerix.mixin.client.StateDefinitionMixin",
      "com.dralerix.mixin.client.VanillaPackResourcesMixin");

  @Override
  public void onLoad(String mixinPackage) {
    // Either property being true means an agent is already active, so the bootstrap is not invoked
    // a second time.
    if (Boolean.getBoolean("dralerix.runtimeAgent.active") ||
        Boolean.getBoolean("dralerix.agent.active")) {
      return;
    }
    try {
      // Loads and initializes the bootstrap class and calls its static no-argument install(). Only
      // ReflectiveOperationException is caught, which covers a missing class or method and also
      // InvocationTargetException wrapping anything install throws.
      Class.forName(
              "com.dralerix.bootstrap.RuntimeAgentBootstrap",
              true,
              DralerixMixinPlugin.class.getClassLoader())
          .getMethod("install")
          .invoke(null);
    } catch (ReflectiveOperationException ignored) {
      // The agent is optional; the mixins still apply without it.
    }
  }

  @Override
  public String getRefMapperConfig() {
    // Returning null lets Mixin use the refmap named in the mixin config.
    return null;
  }

  @Override
  public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
    // Checked first, so setting this property to true turns off every mixin this plugin governs,
    // including the compat ones.
    if (Boolean.getBoolean("dralerix.disable")) {
      return false;
    }
    // Needs both checks to be true, unlike the single-mod rules that follow.
    if ("com.dralerix.mixin.compat.LightspeedMainMixin".equals(mixinClassName)) {
      return CompatibilityManager.modernFixPresent() &&
          CompatibilityManager.lightspeedPresent();
    }
    if (CABLE_FACADES_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.cableFacadesPresent();
    }
    if (TITANIUM_REWARD_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.titaniumPresent();
    }
    if (YACL_RELOAD_MIXIN.equals(mixinClassName)
        || YACL_MANAGER_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.yaclPresent();
    }
    if (EMBEDDIUM_SRGB_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.embeddiumPresent();
    }
    if (FRAMED_BLOCKS_STATE_CACHE_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.framedBlocksPresent();
    }
    if (AD_ASTRA_STATIONS_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.adAstraPresent();
    }
    if (TRAVELERS_SUPPORTERS_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.travelersBackpackPresent();
    }
    if (PROBEJS_HTTP_CLIENT_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.probeJsPresent();
    }
    if (WATERMEDIA_HTTP_CLIENT_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.waterMediaYoutubePresent();
    }
    // When the condition is false this does not return true; the mixin falls through and is still
    // refused when lightspeedPresent() is true, because it is listed in LIGHTSPEED_CORE_OVERLAPS.
    if (RESOURCE_RELOAD_FAILURE_GUARD_MIXIN.equals(mixinClassName)
        && CompatibilityManager.fabricResourceLoaderPresent()) {
      return false;
    }
    if (MODERNFIX_MODEL_EVENT_MIXIN.equals(mixinClassName)
        || MODERNFIX_RESOURCE_NODE_MIXIN.equals(mixinClassName)) {
      return CompatibilityManager.modernFixPresent();
    }
    // The inverse of the other compat rules: applied only when lightspeedPresent() is false.
    if (VOXEL_SHAPE_CACHE_MIXIN.equals(mixinClassName)) {
      return !CompatibilityManager.lightspeedPresent();
    }

    // Skip the mixins whose behavior overlaps with ModernFix.
    if (CompatibilityManager.modernFixPresent() &&
        (MODERNFIX_OVERLAPS.contains(mixinClassName) ||
            DERIVED_MODEL_CACHES.contains(mixinClassName))) {
      return false;
    }
    // Leave these resource-loading paths to Lightspeed when it is installed.
    if (CompatibilityManager.lightspeedPresent() &&
        LIGHTSPEED_CORE_OVERLAPS.contains(mixinClassName)) {
      return false;
    }
    // Non-derived mixins reach here and return true. For a DERIVED_MODEL_CACHES member,
    // modernFixPresent() is already known to be false, so it is applied only if neither
    // lightspeedPresent() nor modelCompatibilityRiskPresent() is true; with only the risk flag
    // set, MaterialHashMixin gives true && false, so false.
    return !DERIVED_MODEL_CACHES.contains(mixinClassName) ||
        (!CompatibilityManager.lightspeedPresent() &&
            !CompatibilityManager.modelCompatibilityRiskPresent());
  }

  @Override
  public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
  }

  @Override
  public List<String> getMixins() {
    // Returning null adds no mixins beyond those listed in the config.
    return null;
  }

  @Override
  public void preApply(String targetClassName, ClassNode targetClass,
                       String mixinClassName, IMixinInfo mixinInfo) {
  }

  @Override
  public void postApply(String targetClassName, ClassNode targetClass,
                        String mixinClassName, IMixinInfo mixinInfo) {
  }
}
