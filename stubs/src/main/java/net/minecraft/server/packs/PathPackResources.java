// Stand-in of the game's PathPackResources: a pack over a folder or a mounted jar root.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Path root;

    public PathPackResources(PackLocationInfo location, Path root) {
        this.location = location;
        this.root = root;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        Path path = root;
        for (String element : elements) path = path.resolve(element);
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        Path path = root.resolve(type.getDirectory()).resolve(location.getNamespace());
        // Parts are resolved as given; the game's PathPackResources checks the path first and
        // gives null, with an error logged, when it is invalid.
        for (String part : location.getPath().split("/")) path = path.resolve(part);
        return Files.isRegularFile(path) ? IoSupplier.create(path) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path namespaceRoot = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = path.isEmpty() ? namespaceRoot : namespaceRoot.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                String relative = namespaceRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                ResourceLocation id = ResourceLocation.tryBuild(namespace, relative);
                if (id != null) output.accept(id, IoSupplier.create(file));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        try (Stream<Path> children = Files.list(root.resolve(type.getDirectory()))) {
            for (Path child : children.filter(Files::isDirectory).toList()) {
                String name = child.getFileName().toString().replace("/", "");
                // Invalid namespaces are dropped silently; the game logs a warning for each.
                if (ResourceLocation.tryBuild(name, "a") != null) namespaces.add(name);
            }
        } catch (IOException ignored) {
            // No such directory: no namespaces.
        }
        return namespaces;
    }

    @Override
    public void close() {
    }

    public record PathResourcesSupplier(Path root) implements Pack.ResourcesSupplier {
        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, root);
        }

        @Override
        public PackResources openFull(PackLocationInfo location, Pack.Metadata metadata) {
            return openPrimary(location);
        }
    }
}
