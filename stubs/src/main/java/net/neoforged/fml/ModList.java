// Stand-in of the loader's ModList: the mods of this start.
package net.neoforged.fml;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class ModList {
    private static volatile ModList instance;
    private final List<ModFileInfo> modFiles;

    private ModList(List<ModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    public static ModList of(List<ModFileInfo> modFiles) {
        instance = new ModList(modFiles);
        return instance;
    }

    public static ModList get() {
        return instance;
    }

    public List<ModFileInfo> getModFiles() {
        return modFiles;
    }

    public boolean isLoaded(String modId) {
        return modFiles.stream().anyMatch(info -> info.modIds().contains(modId));
    }

    public int size() {
        return modFiles.stream().mapToInt(info -> info.modIds().size()).sum();
    }
}
