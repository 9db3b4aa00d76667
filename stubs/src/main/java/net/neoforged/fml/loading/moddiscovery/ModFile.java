// Stand-in of the loader's ModFile: a mod jar (read through a zip file system) or a mod folder.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;

import net.neoforged.neoforgespi.locating.IModFile;

public class ModFile implements IModFile {
    private final Path filePath;
    private final Path root;

    public ModFile(Path filePath, Path root) {
        this.filePath = filePath;
        this.root = root;
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }

    @Override
    public Path findResource(String... path) {
        Path resolved = root;
        for (String part : path) resolved = resolved.resolve(part);
        return resolved;
    }
}
