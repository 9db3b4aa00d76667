// Stand-in of the game's FilePackResources: a pack read from a zip file, through a shared zip handle.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    public FilePackResources(PackLocationInfo location, File file, String prefix) {
        this.location = location;
        this.zipFileAccess = new SharedZipFileAccess(file);
        this.prefix = prefix;
    }

    private String addPrefix(String path) {
        return prefix.isEmpty() ? path : prefix + "/" + path;
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... elements) {
        return getResource(String.join("/", elements));
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        return getResource(type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath());
    }

    private IoSupplier<InputStream> getResource(String path) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        ZipEntry entry = zip == null ? null : zip.getEntry(addPrefix(path));
        return entry == null ? null : IoSupplier.create(zip, entry);
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new HashSet<>();
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return namespaces;
        String root = addPrefix(type.getDirectory() + "/");
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            String name = entries.nextElement().getName();
            int end = name.indexOf('/', root.length());
            if (name.startsWith(root) && end > root.length()) {
                String namespace = name.substring(root.length(), end);
                // Invalid namespaces are dropped silently; the game logs a warning for each.
                if (ResourceLocation.tryBuild(namespace, "a") != null) namespaces.add(namespace);
            }
        }
        return namespaces;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) return;
        String namespaceRoot = addPrefix(type.getDirectory() + "/" + namespace + "/");
        String start = namespaceRoot + (path.isEmpty() ? "" : path + "/");
        for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
            ZipEntry entry = entries.nextElement();
            if (!entry.isDirectory() && entry.getName().startsWith(start)) {
                ResourceLocation id = ResourceLocation.tryBuild(namespace, entry.getName().substring(namespaceRoot.length()));
                // Invalid paths are skipped silently; the game logs a warning.
                if (id != null) output.accept(id, IoSupplier.create(zip, entry));
            }
        }
    }

    @Override
    public void close() {
        zipFileAccess.close();
    }

    /** Opens the zip on first use and keeps the handle for every later read. */
    public static class SharedZipFileAccess implements AutoCloseable {
        private final File file;
        @Nullable private ZipFile zipFile;
        private boolean failedToLoad;

        SharedZipFileAccess(File file) {
            this.file = file;
        }

        @Nullable
        ZipFile getOrCreateZipFile() {
            if (zipFile == null && !failedToLoad) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException exception) {
                    // The failure is only recorded; the game also logs an error naming the file.
                    failedToLoad = true;
                }
            }
            return zipFile;
        }

        @Override
        public void close() {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // Nothing left to release.
                }
                zipFile = null;
            }
        }
    }
}
