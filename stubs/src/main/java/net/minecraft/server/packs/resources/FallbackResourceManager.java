// Stand-in of the game's FallbackResourceManager: one namespace's pack stack, searched from the top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FallbackResourceManager implements ResourceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(FallbackResourceManager.class);
    public final List<PackEntry> fallbacks = new ArrayList<>();
    private final PackType type;
    private final String namespace;

    public FallbackResourceManager(PackType type, String namespace) {
        this.type = type;
        this.namespace = namespace;
    }

    public void push(PackResources resources) {
        fallbacks.add(new PackEntry(resources.packId(), resources, null));
    }

    public void push(PackResources resources, Predicate<ResourceLocation> filter) {
        fallbacks.add(new PackEntry(resources.packId(), resources, filter));
    }

    public void pushFilterOnly(String name, Predicate<ResourceLocation> filter) {
        fallbacks.add(new PackEntry(name, null, filter));
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        for (int index = fallbacks.size() - 1; index >= 0; index--) {
            PackEntry entry = fallbacks.get(index);
            PackResources pack = entry.resources;
            if (pack != null) {
                IoSupplier<InputStream> resource = pack.getResource(type, location);
                if (resource != null) {
                    return Optional.of(createResource(pack, location, resource, createStackMetadataFinder(location, index)));
                }
            }
            if (entry.isFiltered(location)) {
                LOGGER.warn("Resource {} not found, but was filtered by pack {}", location, entry.name);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    /**
     * The game's version wraps the stream for leak warnings in debug mode, while this one passes
     * it straight to the Resource.
     */
    private static Resource createResource(PackResources pack, ResourceLocation location,
                                           IoSupplier<InputStream> resource, IoSupplier<ResourceMetadata> metadata) {
        return new Resource(pack, resource, metadata);
    }

    /** Reads the .mcmeta beside the resource from the same pack or, unless filtered out, a lower one. */
    IoSupplier<ResourceMetadata> createStackMetadataFinder(ResourceLocation location, int index) {
        return () -> {
            ResourceLocation metadata = location.withPath(location.getPath() + ".mcmeta");
            for (int i = index; i >= 0; i--) {
                PackEntry entry = fallbacks.get(i);
                IoSupplier<InputStream> found = entry.resources == null ? null : entry.resources.getResource(type, metadata);
                if (found != null) return ResourceMetadata.fromJsonStream(found.get());
                if (entry.isFiltered(metadata)) break;
            }
            return ResourceMetadata.EMPTY;
        };
    }

    /**
     * Unlike the game's, this listing does not split out .mcmeta files: a listed .mcmeta that
     * passes the filter is returned as a resource of its own, and each entry's metadata is looked
     * up through the stack finder instead of from the listed files.
     */
    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (int index = 0; index < fallbacks.size(); index++) {
            PackEntry entry = fallbacks.get(index);
            found.keySet().removeIf(entry::isFiltered);
            if (entry.resources == null) continue;
            int stackIndex = index;
            entry.resources.listResources(type, namespace, path, (location, resource) -> {
                if (filter.test(location)) {
                    found.put(location, createResource(entry.resources, location, resource,
                            createStackMetadataFinder(location, stackIndex)));
                }
            });
        }
        return found;
    }

    @Override
    public Set<String> getNamespaces() {
        return Set.of(namespace);
    }

    record PackEntry(String name, @Nullable PackResources resources, @Nullable Predicate<ResourceLocation> filter) {
        public boolean isFiltered(ResourceLocation location) {
            return filter != null && filter.test(location);
        }
    }
}
