// Stand-in of the loader's ResourcePackLoader: a mod file's resources as a pack.
package net.neoforged.neoforge.resource;

import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.repository.Pack;
import net.neoforged.neoforgespi.language.IModFileInfo;

public final class ResourcePackLoader {
    private ResourcePackLoader() {
    }

    public static Pack.ResourcesSupplier createPackForMod(IModFileInfo modFileInfo) {
        return new PathPackResources.PathResourcesSupplier(modFileInfo.getFile().findResource());
    }
}
