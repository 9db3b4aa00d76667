// Stand-in of the game's ReloadableResourceManager: swaps in the new packs and runs the registered listeners.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Predicate;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

public class ReloadableResourceManager implements ResourceManager {
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private ResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        this.resources = new MultiPackResourceManager(type, List.of());
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    public ReloadInstance createReload(Executor backgroundExecutor, Executor gameExecutor,
                                       CompletableFuture<Unit> waitingFor, List<PackResources> packs) {
        // The game closes the previous manager before replacing it and passes its debug-logging
        // state as the profiling flag; this stub drops the old manager and always passes false.
        resources = new MultiPackResourceManager(type, packs);
        return SimpleReloadInstance.create(resources, List.copyOf(listeners), backgroundExecutor, gameExecutor,
                waitingFor, false);
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        return resources.getResource(location);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        return resources.listResources(path, filter);
    }

    @Override
    public Set<String> getNamespaces() {
        return resources.getNamespaces();
    }
}
