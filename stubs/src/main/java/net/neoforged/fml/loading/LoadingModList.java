// Stand-in of the loader's LoadingModList: the mod files found by discovery.
package net.neoforged.fml.loading;

import java.util.List;

import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public record LoadingModList(List<ModFileInfo> getModFiles) {
    public ModFileInfo getModFileById(String modId) {
        return getModFiles.stream().filter(info -> info.modIds().contains(modId)).findFirst().orElse(null);
    }
}
