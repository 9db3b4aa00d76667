// Stand-in of the loader's ClientModLoader: runs mod construction, keeps its error, and finishes loading.
package net.neoforged.neoforge.client.loading;

import net.neoforged.fml.ModLoadingException;

public final class ClientModLoader {
    private static ModLoadingException error;

    private ClientModLoader() {
    }

    public static void begin(Runnable constructMods) {
        try {
            constructMods.run();
        } catch (ModLoadingException exception) {
            error = exception;
        }
    }

    /** The returned task reports a loading error, if any, once the game is ready to show it. */
    public static Runnable completeModLoading() {
        ModLoadingException failure = error;
        return () -> {
            if (failure != null) System.out.println("[host] Mod loading failed: " + failure.getMessage());
        };
    }
}
