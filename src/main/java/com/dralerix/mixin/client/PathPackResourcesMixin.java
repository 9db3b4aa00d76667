/*
 * Adds a cache layer to directory-backed resource packs. Namespace lookups, resource listings,
 * single resources and root resources are first answered from this pack's view of the shared index
 * cache; failing that, the original method runs and its result is recorded back.
 * dralerix$bindModFile ties the pack to a mod file and derives a cache identity from the file's
 * fingerprint. Discovering namespaces queues background scans of each namespace directory, and
 * their sorted relative paths later let listResources answer from memory. Every hook steps aside
 * when no cache exists, and the namespace and listing hooks and content caching also step aside
 * when FusionPackCompat reports overrides.
 */
package com.dralerix.mixin.client;

import com.dralerix.cache.PackFingerprint;
import com.dralerix.cache.ResourceIndexCache;
import com.dralerix.core.FusionPackCompat;
import com.dralerix.core.ModFileBackedResourcePack;
import com.dralerix.core.SortedStringLookup;
import com.dralerix.core.StartupCoordinator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.neoforgespi.locating.IModFile;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(PathPackResources.class)
public abstract class PathPackResourcesMixin implements ModFileBackedResourcePack {
    @Shadow @Final private Path root;

    /**
     * Set only by dralerix$bindModFile. When present, paths are resolved through the mod file
     * instead of by walking from root.
     */
    @Unique private IModFile dralerix$modFile;
    /**
     * Pack id, source, size and modification time joined by newlines, or null when no fingerprint
     * could be made.
     */
    @Unique private String dralerix$cacheIdentity;
    /**
     * True only when an identity exists and no overrides were found at bind time.
     */
    @Unique private boolean dralerix$routeSafe;
    /**
     * Keyed by Arrays.toString of the path parts; created lazily by dralerix$resolvedPaths.
     */
    @Unique private volatile Map<String, Path> dralerix$resolvedPaths;

    /**
     * Holds TYPE|namespace keys whose background scan is already queued, so each key is queued
     * once.
     */
    @Unique private volatile Set<String> dralerix$scheduledPathScans;
    @Unique private volatile Map<PackType, Set<String>> dralerix$namespaceIndex;
    @Unique private volatile ResourceIndexCache.PackView dralerix$packView;
    /**
     * A separate flag is needed because the resolved view may itself be null; the flag marks that
     * the lookup already happened.
     */
    @Unique private volatile boolean dralerix$packViewResolved;
    /**
     * Sorted relative paths per TYPE|namespace, copied from the cache view on first use.
     */
    @Unique private volatile Map<String, List<String>> dralerix$resourcePathIndex;

    @Override
    public void dralerix$bindModFile(IModFile file) {
        this.dralerix$modFile = file;
        // An empty fingerprint leaves the identity null, which also makes the pack not route safe
        // on the next line.
        this.dralerix$cacheIdentity = PackFingerprint.create(dralerix$self().packId(), file.getFilePath())
                .map(fingerprint -> fingerprint.packId() + "\n" + fingerprint.source()
                        + "\n" + fingerprint.size() + "\n" + fingerprint.modifiedMillis())
                .orElse(null);
        this.dralerix$routeSafe = dralerix$cacheIdentity != null && !FusionPackCompat.hasOverrides(this);
        ResourceIndexCache cache = StartupCoordinator.cache();
        // The view is resolved eagerly here, so later dralerix$view calls skip the lock.
        if (cache != null) {
            cache.bindModFile(this.dralerix$self(), file);
            this.dralerix$packView = cache.packView(dralerix$self());
            this.dralerix$packViewResolved = true;
        }
    }

    @Override
    public void dralerix$startCachePreload() {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (cache != null) {
            cache.startCachePreload(dralerix$self());
            // dralerix$view fetches and stores the pack view if binding did not already do so.
            dralerix$view(cache);
        }
    }

    @Override
    public String dralerix$cacheIdentity() {
        // Callers get null unless the pack was judged route safe at bind time, even if an identity
        // string exists.
        return dralerix$routeSafe ? dralerix$cacheIdentity : null;
    }

    @Inject(method = "getNamespaces", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$findNamespaces(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        // Returning here leaves the original method to scan the pack directory as usual.
        if (cache == null || !cache.pathIndexEnabled() || FusionPackCompat.hasOverrides(this)) return;
        Set<String> local = dralerix$namespaceIndex().get(type);
        // A hit in instance memory cancels the original directory scan.
        if (local != null) { cir.setReturnValue(local); return; }

        ResourceIndexCache.PackView view = dralerix$view(cache);
        // An empty Optional leaves cir untouched, so the original method runs and the RETURN hook
        // records its result.
        if (view != null) view.findNamespaces(type).ifPresent(namespaces -> {
            dralerix$namespaceIndex().put(type, namespaces);
            cir.setReturnValue(namespaces);
        });
    }

    @Inject(method = "getNamespaces", at = @At("RETURN"), require = 0)
    private void dralerix$recordNamespaces(PackType type, CallbackInfoReturnable<Set<String>> cir) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        Set<String> namespaces = cir.getReturnValue();
        // Reached only when the original method ran rather than a cancelled head hook, so each set
        // seen here came from the pack itself.
        if (cache == null || !cache.pathIndexEnabled() || namespaces == null || FusionPackCompat.hasOverrides(this)) return;
        ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) return;
        view.recordNamespaces(type, namespaces);
        dralerix$namespaceIndex().put(type, namespaces);
        // One background scan is queued per namespace, so later listResources calls can be
        // answered from the index.
        namespaces.forEach(namespace -> dralerix$schedulePathScan(cache, type, namespace));
    }

    @Inject(method = "listResources", at = @At("HEAD"), cancellable = true, require = 0)
    private void dralerix$listIndexedResources(
            PackType type,
            String namespace,
            String pathPrefix,
            PackResources.ResourceOutput output,
            CallbackInfo ci
    ) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (cache == null || !cache.pathIndexEnabled() || FusionPackCompat.hasOverrides(this)) return;
        ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) return;
        // Keys look like CLIENT_RESOURCES|minecraft, the same shape the scan keys use.
        String key = type.name() + "|" + namespace;
        List<String> indexed = dralerix$resourcePathIndex().get(key);
        if (indexed == null) {
            Optional<List<String>> cached = view.findResourcePaths(type, namespace);
            // No index exists yet, so a scan is queued and this call falls through to the original
            // directory walk.
            if (cached.isEmpty()) {
                dralerix$schedulePathScan(cache, type, namespace);
                return;
            }
            indexed = cached.get();
            dralerix$resourcePathIndex().put(key, indexed);
        }

        // The prefix is made to end in a slash, so models matches models/a.json but not
        // modelsx/a.json; an empty prefix lists everything.
        String requested = pathPrefix.isEmpty() ? "" : pathPrefix.endsWith("/") ? pathPrefix : pathPrefix + "/";
        // Scanned lists are sorted, so paths sharing the prefix sit together; the loop starts at
        // lowerBound's index.
        int first = requested.isEmpty() ? 0 : SortedStringLookup.lowerBound(indexed, requested);
        for (int i = first; i < indexed.size(); i++) {
            String relative = indexed.get(i);
            if (!relative.startsWith(requested)) {
                // For a non-empty prefix, the first non-matching path ends the run of matches, so
                // the loop stops there.
                if (!requested.isEmpty()) break;
                continue;
            }
            // tryBuild gives null for paths that are not valid resource paths; those are skipped
            // and do not fail the listing.
            ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
            // Each entry is opened lazily through dralerix$openResource and passed through the
            // view.
            if (id != null) output.accept(id, view.wrapContent(type, id, dralerix$openResource(type, id)));
        }
        // Cancelling skips the original walk, because output has already received every indexed
        // match.
        ci.cancel();
    }

    @Unique private void dralerix$schedulePathScan(ResourceIndexCache cache, PackType type, String namespace) {
        String key = type.name() + "|" + namespace;
        // add returns false for a key already queued, so each TYPE|namespace is scanned at most
        // once per pack instance.
        if (!dralerix$scheduledPathScans().add(key)) return;
        cache.scanAsync(() -> {
            // Resolves the type directory and then the namespace, e.g. assets/minecraft, inside
            // this pack.
            Path namespaceRoot = dralerix$resolve(type.getDirectory(), namespace);
            List<String> scanned = dralerix$scanPaths(namespaceRoot);
            // A null result from a failed scan records nothing, and the key stays marked as
            // queued, so this instance does not retry it.
            if (scanned != null) cache.recordResourcePaths(dralerix$self(), type, namespace, scanned);
        });
    }

    @Unique private static List<String> dralerix$scanPaths(Path namespaceRoot) {
        // A namespace that cannot be resolved counts as holding no files.
        if (namespaceRoot == null) return Collections.emptyList();
        try (Stream<Path> files = Files.find(
                namespaceRoot, Integer.MAX_VALUE, (path, attrs) -> attrs.isRegularFile())) {
            // Separators are rewritten to /, e.g. textures\block\a.png on Windows becomes
            // textures/block/a.png, so entries sort and match like resource paths.
            String separator = namespaceRoot.getFileSystem().getSeparator();
            return files.map(namespaceRoot::relativize)
                    .map(Path::toString)
                    .map(path -> path.replace(separator, "/"))
                    .sorted()
                    .toList();
        } catch (NoSuchFileException ignored) {
            // A missing directory is a genuinely empty namespace and is recorded as an empty list;
            // other errors return null, so nothing is recorded.
            return Collections.emptyList();
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    @Inject(method = "getResource", at = @At("HEAD"), cancellable = true, require = 1)
    private void dralerix$findResource(
            PackType type,
            ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir
    ) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (!StartupCoordinator.optimizationsActive() || cache == null) return;
        ResourceIndexCache.PackView view = dralerix$view(cache);
        // When the existence cache is off or there is no view, exists stays empty and means
        // unknown.
        Optional<Boolean> exists = cache.packExistenceCacheEnabled() && view != null
                ? view.findExistence(type, location) : Optional.empty();
        // A cached false answers null at once, without touching disk.
        if (exists.isPresent() && !exists.get()) {
            cir.setReturnValue(null);
            return;
        }
        if (!FusionPackCompat.hasOverrides(this)) {
            // Content caching is bypassed entirely for packs with overrides.
            Optional<IoSupplier<InputStream>> cached = cache.findCachedContent(dralerix$self(), type, location);
            if (cached.isPresent()) { cir.setReturnValue(cached.get()); return; }
        }
        // The file is known to exist but has no cached content, so it is opened lazily from the
        // resolved path instead of letting the original method check the file.
        if (exists.isPresent()) cir.setReturnValue(dralerix$openResource(type, location));
    }

    @Inject(method = "getResource", at = @At("RETURN"), cancellable = true, require = 1)
    private void dralerix$recordResource(
            PackType type,
            ResourceLocation location,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir
    ) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (!StartupCoordinator.optimizationsActive() || cache == null) return;
        IoSupplier<InputStream> resource = cir.getReturnValue();
        ResourceIndexCache.PackView view = dralerix$view(cache);
        // Records whether the file was found, so later lookups can answer from the view.
        if (cache.packExistenceCacheEnabled() && view != null)
            view.recordExistence(type, location, resource != null);
        // Missing resources and packs with overrides keep the original return value.
        if (resource == null || FusionPackCompat.hasOverrides(this)) return;
        // Without a view, the original supplier is returned unchanged.
        cir.setReturnValue(view == null ? resource : view.wrapContent(type, location, resource));
    }

    @Inject(method = "getRootResource", at = @At("HEAD"), cancellable = true, require = 1)
    private void dralerix$findRootResource(
            String[] parts,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir
    ) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (!StartupCoordinator.optimizationsActive() || cache == null) {
            return;
        }
        // With the existence cache off, root lookups always go to the original method.
        if (!cache.packExistenceCacheEnabled()) {
            return;
        }
        ResourceIndexCache.PackView view = dralerix$view(cache);
        if (view == null) {
            return;
        }
        Optional<Boolean> exists = view.findRootExistence(parts);
        if (exists.isEmpty()) {
            return;
        }
        // The parts array is copied before the lambda captures it, so a caller reusing the array
        // cannot change which file is opened later.
        cir.setReturnValue(exists.get()
                ? dralerix$openRootResource(Arrays.copyOf(parts, parts.length))
                : null);
    }

    @Inject(method = "getRootResource", at = @At("RETURN"), require = 1)
    private void dralerix$recordRootResource(
            String[] parts,
            CallbackInfoReturnable<IoSupplier<InputStream>> cir
    ) {
        ResourceIndexCache cache = StartupCoordinator.cache();
        if (!StartupCoordinator.optimizationsActive() || cache == null) return;
        if (!cache.packExistenceCacheEnabled()) return;
        ResourceIndexCache.PackView view = dralerix$view(cache);
        // Reached only when the head hook let the original method run, so this records what the
        // pack really answered.
        if (view != null) view.recordRootExistence(parts, cir.getReturnValue() != null);
    }

    @Unique private IoSupplier<InputStream> dralerix$openResource(PackType type, ResourceLocation location) {
        // E.g. CLIENT_RESOURCES and minecraft:textures/block/stone.png give [assets, minecraft,
        // textures, block, stone.png].
        String[] pathParts = location.getPath().split("/");
        String[] modFilePath = new String[pathParts.length + 2];
        modFilePath[0] = type.getDirectory();
        modFilePath[1] = location.getNamespace();
        System.arraycopy(pathParts, 0, modFilePath, 2, pathParts.length);
        // Path resolution is deferred until the supplier is asked for a stream.
        return () -> Files.newInputStream(dralerix$resolve(modFilePath));
    }

    @Unique private IoSupplier<InputStream> dralerix$openRootResource(String[] parts) {
        return () -> {
            Path resource = dralerix$resolve(parts);
            // A root file that cannot be resolved surfaces as NoSuchFileException naming the
            // parts.
            if (resource == null) throw new NoSuchFileException(Arrays.toString(parts));
            return Files.newInputStream(resource);
        };
    }

    @Unique private PathPackResources dralerix$self() {
        return (PathPackResources) (Object) this;
    }

    @Unique private Path dralerix$resolve(String... parts) {
        // Arrays.toString gives keys like [assets, minecraft, x.png].
        String key = Arrays.toString(parts);
        Map<String, Path> cache = dralerix$resolvedPaths();
        Path cached = cache.get(key);
        // A cached path whose file system has since closed is ignored and resolved again.
        if (dralerix$isUsable(cached)) return cached;
        Path resolved;
        // With a bound mod file the lookup goes through it; otherwise the parts are resolved one
        // at a time from root.
        if (dralerix$modFile != null) {
            resolved = dralerix$modFile.findResource(parts);
        } else {
            resolved = root;
            for (String part : parts) resolved = resolved.resolve(part);
        }
        // Only usable results are cached, so a null result or one on a closed file system is
        // retried on the next call.
        if (dralerix$isUsable(resolved)) cache.put(key, resolved);
        return resolved;
    }

    @Unique private Map<String, Path> dralerix$resolvedPaths() {
        Map<String, Path> cache = dralerix$resolvedPaths;
        if (cache != null) return cache;
        // Double-checked locking: the volatile read skips the lock once the map exists, and the
        // lock ensures only one map is ever published.
        synchronized (this) {
            if (dralerix$resolvedPaths == null) {
                dralerix$resolvedPaths = new ConcurrentHashMap<>();
            }
            return dralerix$resolvedPaths;
        }
    }

    @Unique private Set<String> dralerix$scheduledPathScans() {
        Set<String> scans = dralerix$scheduledPathScans;
        if (scans != null) return scans;
        synchronized (this) {
            // Uses the same double-checked pattern; ConcurrentHashMap.newKeySet gives a set whose
            // add is a thread-safe check-and-insert.
            if (dralerix$scheduledPathScans == null) dralerix$scheduledPathScans = ConcurrentHashMap.newKeySet();
            return dralerix$scheduledPathScans;
        }
    }

    @Unique private Map<PackType, Set<String>> dralerix$namespaceIndex() {
        Map<PackType, Set<String>> index = dralerix$namespaceIndex;
        if (index != null) return index;
        synchronized (this) {
            if (dralerix$namespaceIndex == null) dralerix$namespaceIndex = new ConcurrentHashMap<>();
            return dralerix$namespaceIndex;
        }
    }

    @Unique private Map<String, List<String>> dralerix$resourcePathIndex() {
        Map<String, List<String>> index = dralerix$resourcePathIndex;
        if (index != null) return index;
        synchronized (this) {
            if (dralerix$resourcePathIndex == null) dralerix$resourcePathIndex = new ConcurrentHashMap<>();
            return dralerix$resourcePathIndex;
        }
    }

    @Unique private ResourceIndexCache.PackView dralerix$view(ResourceIndexCache cache) {
        // Once resolved, the stored view is returned without locking, even when it is null; the
        // cache is queried at most once here.
        if (dralerix$packViewResolved) return dralerix$packView;
        synchronized (this) {
            if (!dralerix$packViewResolved) {
                dralerix$packView = cache.packView(dralerix$self());
                dralerix$packViewResolved = true;
            }
            return dralerix$packView;
        }
    }

    @Unique private static boolean dralerix$isUsable(Path path) {
        try {
            // Any runtime failure while checking the file system counts as unusable.
            return path != null && path.getFileSystem().isOpen();
        } catch (RuntimeException ignored) {
            return false;
        }
    }
}
