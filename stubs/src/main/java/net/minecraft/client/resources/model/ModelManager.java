// Stand-in of the game's ModelManager, as far as the block atlas goes: lists the textures/ pngs through the
// resource manager, reads each size from its header, stitches them and prints the atlas size.
package net.minecraft.client.resources.model;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.client.renderer.texture.Stitcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

public class ModelManager implements PreparableReloadListener {
    private static final long PNG_SIGNATURE = 0x89504E470D0A1A0AL;
    private volatile Atlas atlas;

    @Override
    public CompletableFuture<Void> reload(PreparationBarrier barrier, ResourceManager resourceManager,
                                          ProfilerFiller preparationsProfiler, ProfilerFiller reloadProfiler,
                                          Executor backgroundExecutor, Executor gameExecutor) {
        return CompletableFuture.supplyAsync(() -> stitch(resourceManager), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(stitched -> {
                    atlas = stitched;
                    // The mip level is printed as a fixed 0, to standard output; the game logs
                    // this line with its real mip level.
                    System.out.println("[game] Created: " + stitched.width + "x" + stitched.height
                            + "x0 minecraft:textures/atlas/blocks.png-atlas with " + stitched.sprites.size() + " sprites");
                }, gameExecutor);
    }

    public Atlas getAtlas() {
        return atlas;
    }

    private static Atlas stitch(ResourceManager resourceManager) {
        Stitcher<Sprite> stitcher = new Stitcher<>(16384, 16384);
        // Every png under textures/ is taken; the game's block atlas takes only the sources its
        // atlas definition names.
        Map<ResourceLocation, Resource> textures = resourceManager.listResources("textures", id -> id.getPath().endsWith(".png"));
        textures.forEach((id, resource) -> stitcher.registerSprite(readSize(id, resource)));
        stitcher.stitch();
        List<Placed> sprites = new ArrayList<>();
        stitcher.gatherSprites((sprite, x, y) -> sprites.add(new Placed(sprite, x, y)));
        return new Atlas(stitcher.getWidth(), stitcher.getHeight(), List.copyOf(sprites));
    }

    private static Sprite readSize(ResourceLocation id, Resource resource) {
        try (InputStream stream = resource.open(); DataInputStream data = new DataInputStream(stream)) {
            if (data.readLong() != PNG_SIGNATURE) throw new IOException("Not a png: " + id);
            data.readInt();
            data.readInt();
            return new Sprite(id, data.readInt(), data.readInt());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public record Sprite(ResourceLocation name, int width, int height) implements Stitcher.Entry {
    }

    public record Placed(Sprite sprite, int x, int y) {
    }

    public record Atlas(int width, int height, List<Placed> sprites) {
    }
}
