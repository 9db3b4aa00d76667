// Stand-in of the loader's IModFile: a mod's jar or folder.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path getFilePath();

    Path findResource(String... path);
}
