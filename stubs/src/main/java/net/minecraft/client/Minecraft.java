// Stand-in of the game client: opens the packs, bakes a few blocks, starts the first resource reload behind the
// loading overlay, and runs queued game tasks and one frame per tick.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.SplashManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.FilePackResources;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;
import net.minecraft.util.Util;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.registries.NeoForgeRegistryCallbacks;
import net.neoforged.neoforge.resource.ResourcePackLoader;

public class Minecraft implements Executor {
    private static final CompletableFuture<Unit> RELOAD_INITIAL_TASK = CompletableFuture.completedFuture(Unit.INSTANCE);
    private static Minecraft instance;
    public final Font font = new Font();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ReloadableResourceManager resourceManager = new ReloadableResourceManager(PackType.CLIENT_RESOURCES);
    private final ModelManager modelManager = new ModelManager();
    private final SplashManager splashManager = new SplashManager();
    private final List<PackResources> packs = new ArrayList<>();
    private volatile Overlay overlay;
    public volatile Screen screen;

    public Minecraft(Path gameDir) {
        instance = this;
        // Every mod's pack and every .zip in resourcepacks is opened, in name order; the game
        // opens only the packs selected in its options, including folders.
        for (ModFileInfo info : ModList.get().getModFiles()) {
            String id = "mod/" + info.modIds().get(0);
            packs.add(ResourcePackLoader.createPackForMod(info).openFull(new PackLocationInfo(id), new Pack.Metadata(id)));
        }
        try (Stream<Path> zips = Files.list(gameDir.resolve("resourcepacks"))) {
            zips.filter(path -> path.toString().endsWith(".zip")).sorted().forEach(zip -> packs.add(
                    new FilePackResources(new PackLocationInfo("file/" + zip.getFileName()), zip.toFile(), "")));
        } catch (IOException ignored) {
            // No resourcepacks folder.
        }
        System.out.println("[game] Packs: " + packs.stream().map(PackResources::packId).toList());
        DataFixers.getDataFixer();
        registerBlocks();
        NeoForgeRegistryCallbacks.BlockCallbacks.INSTANCE.onBake(BuiltInRegistries.BLOCK);
        resourceManager.registerReloadListener(modelManager);
        resourceManager.registerReloadListener(splashManager);
        setOverlay(new LoadingOverlay(this, resourceManager.createReload(Util.backgroundExecutor(), this,
                RELOAD_INITIAL_TASK, packs), error -> error.ifPresent(this::reportReloadFailure), false));
    }

    public static Minecraft getInstance() {
        return instance;
    }

    private static void registerBlocks() {
        MappedRegistry<Block> blocks = (MappedRegistry<Block>) BuiltInRegistries.BLOCK;
        blocks.register(ResourceLocation.parse("air"), new Block(BlockBehaviour.Properties.of(), Map.of()));
        blocks.register(ResourceLocation.parse("stone"), new Block(BlockBehaviour.Properties.of(), Map.of()));
        blocks.register(ResourceLocation.parse("grass_block"), new Block(BlockBehaviour.Properties.of().randomTicks(),
                Map.of("snowy", List.of("false", "true"))));
        blocks.register(ResourceLocation.parse("water"), new Block(BlockBehaviour.Properties.of().liquid("water"),
                Map.of("level", List.of("0", "1", "2", "3"))));
        MappedRegistry<Item> items = (MappedRegistry<Item>) BuiltInRegistries.ITEM;
        for (String item : List.of("air", "stone", "grass_block", "stick")) items.register(ResourceLocation.parse(item), new Item());
    }

    private void reportReloadFailure(Throwable error) {
        // A failed first reload is only printed; the game instead falls back to its default packs
        // and reloads.
        System.out.println("[game] Resource reload failed: " + error);
    }

    public ReloadableResourceManager getResourceManager() {
        return resourceManager;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public SplashManager getSplashManager() {
        return splashManager;
    }

    public CompletableFuture<Void> reloadResourcePacks() {
        CompletableFuture<Void> done = new CompletableFuture<>();
        setOverlay(new LoadingOverlay(this, resourceManager.createReload(Util.backgroundExecutor(), this,
                RELOAD_INITIAL_TASK, packs), error -> error.ifPresentOrElse(done::completeExceptionally,
                () -> done.complete(null)), true));
        return done;
    }

    @Override
    public void execute(Runnable task) {
        // Tasks only queue and wait for runTick, even when called on the ticking thread; the game
        // runs such a task at once from its own thread.
        tasks.add(task);
    }

    /** Runs the queued game tasks, then draws one frame: the overlay if any, else the screen. */
    public void runTick() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
        // A fixed 427 by 240 GUI size is used, where the game uses the window's scaled size.
        GuiGraphics graphics = new GuiGraphics(427, 240);
        Overlay current = overlay;
        if (current != null) current.render(graphics, 0, 0, 0.0F);
        else if (screen != null) screen.render(graphics, 0, 0, 0.0F);
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, 427, 240);
    }
}
