/*
 * Exposes the private zip getter-or-creator and the zipFile field of the shared zip access holder,
 * so other code can open or replace its handle.
 */
package com.dralerix.mixin.client;

import java.util.zip.ZipFile;

import javax.annotation.Nullable;

import net.minecraft.server.packs.FilePackResources;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(FilePackResources.SharedZipFileAccess.class)
public interface FilePackResourcesSharedZipAccessor {
    @Invoker("getOrCreateZipFile")
    @Nullable
    ZipFile dralerix$invokeGetOrCreateZipFile();

    @Accessor("zipFile")
    void dralerix$setZipFile(@Nullable ZipFile zipFile);
}
