// Stand-in of the game's MultiPackResourceManager: a FallbackResourceManager per namespace over the packs,
// honouring each pack's "filter" section in pack.mcmeta.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final Map<String, FallbackResourceManager> namespacedManagers = new TreeMap<>();

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        Map<PackResources, Predicate<ResourceLocation>> filters = new HashMap<>();
        Set<String> namespaces = new TreeSet<>();
        for (PackResources pack : packs) {
            namespaces.addAll(pack.getNamespaces(type));
            Predicate<ResourceLocation> filter = readFilter(pack);
            if (filter != null) filters.put(pack, filter);
        }
        for (PackResources pack : packs) {
            Set<String> packNamespaces = pack.getNamespaces(type);
            Predicate<ResourceLocation> filter = filters.get(pack);
            for (String namespace : namespaces) {
                FallbackResourceManager manager = namespacedManagers.computeIfAbsent(namespace,
                        ns -> new FallbackResourceManager(type, ns));
                if (packNamespaces.contains(namespace)) {
                    if (filter == null) manager.push(pack);
                    else manager.push(pack, filter);
                } else if (filter != null) {
                    // Unlike the game, which adds a filter-only entry just for namespaces the
                    // pack's filter names, this stub adds one to every namespace the pack lacks
                    // whenever the pack has any filter.
                    manager.pushFilterOnly(pack.packId(), filter);
                }
            }
        }
    }

    /** {"filter": {"block": [{"namespace": regex, "path": regex}]}}; either pattern may be left out. */
    private static Predicate<ResourceLocation> readFilter(PackResources pack) {
        var supplier = pack.getRootResource("pack.mcmeta");
        if (supplier == null) return null;
        try (InputStream stream = supplier.get()) {
            JsonObject root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (!root.has("filter")) return null;
            Predicate<ResourceLocation> blocked = location -> false;
            for (JsonElement element : root.getAsJsonObject("filter").getAsJsonArray("block")) {
                JsonObject block = element.getAsJsonObject();
                Pattern namespace = Pattern.compile(block.has("namespace") ? block.get("namespace").getAsString() : ".*");
                Pattern path = Pattern.compile(block.has("path") ? block.get("path").getAsString() : ".*");
                // Here a block entry hides a location only when its namespace and path patterns
                // both match it; the game tests the namespace patterns and the path patterns
                // separately.
                blocked = blocked.or(location -> namespace.matcher(location.getNamespace()).matches()
                        && path.matcher(location.getPath()).matches());
            }
            return blocked;
        } catch (Exception exception) {
            // Any read or parse failure silently means no filter here, where the game logs a
            // failed read.
            return null;
        }
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        FallbackResourceManager manager = namespacedManagers.get(location.getNamespace());
        return manager == null ? Optional.empty() : manager.getResource(location);
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        namespacedManagers.values().forEach(manager -> found.putAll(manager.listResources(path, filter)));
        return found;
    }

    @Override
    public Set<String> getNamespaces() {
        return namespacedManagers.keySet();
    }
}
