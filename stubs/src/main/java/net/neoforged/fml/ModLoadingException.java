// Stand-in of the loader's ModLoadingException: a mod failed to load.
package net.neoforged.fml;

public class ModLoadingException extends RuntimeException {
    public ModLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
