// Stand-in of the game's SplashManager: reads the title screen's splash texts from the resource packs.
package net.minecraft.client.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class SplashManager implements PreparableReloadListener {
    private static final ResourceLocation SPLASHES_LOCATION = ResourceLocation.parse("texts/splashes.txt");
    private volatile List<String> splashes = List.of();

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                          ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                          Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> read(resourceManager), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(read -> splashes = read, gameExecutor);
    }

    private static List<String> read(ResourceManager resourceManager) {
        Resource resource = resourceManager.getResource(SPLASHES_LOCATION).orElse(null);
        if (resource == null) return List.of();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource.open(), StandardCharsets.UTF_8))) {
            return reader.lines().map(String::trim).filter(line -> !line.isEmpty()).toList();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public String getSplash() {
        List<String> current = splashes;
        // Always the first line here; the game's SplashManager picks one at random, has special
        // texts on some days, and returns a SplashRenderer rather than a string.
        return current.isEmpty() ? null : current.get(0);
    }
}
