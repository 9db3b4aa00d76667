// Stand-in of the loader's ModFileInfo: a mod file's ids and mixin configs, read from its neoforge.mods.toml.
package net.neoforged.fml.loading.moddiscovery;

import java.util.List;

import net.neoforged.neoforgespi.language.IModFileInfo;

public record ModFileInfo(ModFile file, List<String> modIds, List<String> mixinConfigs, boolean onClassPath)
        implements IModFileInfo {
    @Override
    public ModFile getFile() {
        return file;
    }
}
