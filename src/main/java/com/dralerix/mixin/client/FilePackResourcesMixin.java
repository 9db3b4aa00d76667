/*
 * Speeds up listResources on zip-backed packs by keeping, per PackType, a sorted list of every
 * non-directory entry name in the zip. A request is answered by binary-searching to the first name
 * at or after the requested prefix and scanning forward while names still match. The original
 * listing is then cancelled. When optimizations are inactive, FusionPackCompat reports overrides,
 * or no open zip can be obtained, the original method runs instead. Each listed resource gets a
 * supplier that reopens the zip on demand, so a zip found closed is replaced rather than read.
 */
package com.dralerix.mixin.client;

import com.dralerix.core.FusionPackCompat;
import com.dralerix.core.StartupCoordinator;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.IoSupplier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FilePackResources.class)
public abstract class FilePackResourcesMixin {
  @Shadow @Final private FilePackResources.SharedZipFileAccess zipFileAccess;
  @Shadow @Final private String prefix;

  /**
   * Volatile so the lazily created map is seen without locking; entry lists are built once per
   * PackType and not rebuilt if the zip is reopened.
   */
  @Unique
  private volatile Map<PackType, List<String>> dralerix$entriesByType;

  @Inject(
      method = "listResources",
      at = @At("HEAD"), cancellable = true, require = 0)
  private void dralerix$listCachedEntries(
      PackType type, String namespace, String path,
      PackResources.ResourceOutput output, CallbackInfo ci) {
    if (!StartupCoordinator.optimizationsActive() ||
        FusionPackCompat.hasOverrides(this)) {
      return;
    }

    ZipFile zip = dralerix$openZip();
    if (zip == null) {
      return;
    }

    // With an empty prefix, client resources, namespace "minecraft" and path "textures",
    // namespaceRoot is "assets/minecraft/" and requestedRoot is "assets/minecraft/textures/"; with
    // prefix "p" both begin with "p/".
    String namespaceRoot = dralerix$addPrefix(
        type.getDirectory() + "/" + namespace + "/");
    String requestedRoot = namespaceRoot + (path.isEmpty() ? "" : path + "/");
    // Sorting puts all names sharing a prefix next to each other, which the binary search and
    // early break below rely on.
    List<String> entries = dralerix$entriesByType().computeIfAbsent(
        type, ignored -> zip.stream()
            .filter(entry -> !entry.isDirectory())
            .map(ZipEntry::getName)
            .sorted()
            .toList());

    // A negative result encodes the insertion point as -(point) - 1, so the conversion gives the
    // first name not less than requestedRoot.
    int first = Collections.binarySearch(entries, requestedRoot);
    if (first < 0) {
      first = -first - 1;
    }
    // Stops at the first name lacking the prefix, since sorting guarantees no later name has it.
    for (int index = first; index < entries.size(); index++) {
      String entry = entries.get(index);
      if (!entry.startsWith(requestedRoot)) {
        break;
      }
      // The path is the entry name after namespaceRoot, for example "textures/a.png"; names that
      // tryBuild rejects are skipped.
      ResourceLocation location = ResourceLocation.tryBuild(
          namespace, entry.substring(namespaceRoot.length()));
      if (location != null) {
        output.accept(location, dralerix$openResource(location, entry));
      }
    }
    // Cancelling keeps the original listResources from running after this listing.
    ci.cancel();
  }

  @Unique
  private ZipFile dralerix$openZip() {
    var access = (FilePackResourcesSharedZipAccessor) zipFileAccess;
    ZipFile zip = access.dralerix$invokeGetOrCreateZipFile();
    // A stored zip that has been closed is discarded through the accessor and reopened once; if
    // the reopened zip is still missing or closed, null makes the caller fall back.
    if (zip != null && !dralerix$isOpen(zip)) {
      access.dralerix$setZipFile(null);
      zip = access.dralerix$invokeGetOrCreateZipFile();
      if (zip == null || !dralerix$isOpen(zip)) {
        return null;
      }
    }
    return zip;
  }

  @Unique
  private IoSupplier<InputStream> dralerix$openResource(
      ResourceLocation location, String entryPath) {
    // The zip is fetched again when the supplier is opened, not when it is created, so reading
    // works even if the zip was closed and reopened since listing.
    return () -> {
      ZipFile zip = dralerix$openZip();
      if (zip == null) {
        throw new FileNotFoundException(location.toString());
      }
      ZipEntry entry = zip.getEntry(entryPath);
      if (entry == null) {
        throw new FileNotFoundException(location.toString());
      }
      return zip.getInputStream(entry);
    };
  }

  @Unique
  private String dralerix$addPrefix(String path) {
    return this.prefix.isEmpty() ? path : this.prefix + "/" + path;
  }

  @Unique
  private static boolean dralerix$isOpen(ZipFile zip) {
    try {
      // ZipFile.size throws IllegalStateException once the file is closed, which is what marks the
      // zip as not open.
      zip.size();
      return true;
    } catch (IllegalStateException ignored) {
      return false;
    }
  }

  @Unique
  private Map<PackType, List<String>> dralerix$entriesByType() {
    Map<PackType, List<String>> entries = dralerix$entriesByType;
    if (entries != null) {
      return entries;
    }
    // Double-checked creation, as in the material cache, so only one map is ever installed.
    synchronized (this) {
      if (dralerix$entriesByType == null) {
        dralerix$entriesByType = new ConcurrentHashMap<>();
      }
      return dralerix$entriesByType;
    }
  }
}
