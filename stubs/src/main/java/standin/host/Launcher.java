// Stand-in host: the launcher. Does, plainly and in order, what the loader and the game client do at start-up.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingException;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.neoforge.client.loading.ClientModLoader;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;

public final class Launcher {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        Minecraft minecraft = start();
        awaitBackgroundWork();
        System.out.println("[host] Exiting");
        System.exit(minecraft.getModelManager().getAtlas() == null ? 1 : 0);
    }

    /** Steps 1 to 4: mods and configs, the game, the loading overlay until the reload is done, the title screen. */
    public static Minecraft start() throws Exception {
        Path gameDir = FMLPaths.GAMEDIR.get();
        System.out.println("[host] Game directory " + gameDir);
        loadMods(gameDir);
        System.out.println("[host] Constructing the game");
        Minecraft minecraft = new Minecraft(gameDir);
        while (minecraft.getOverlay() != null) {
            minecraft.runTick();
            Thread.sleep(16);
        }
        ClientModLoader.completeModLoading().run();
        System.out.println("[host] Showing the title screen");
        minecraft.setScreen(new TitleScreen());
        minecraft.runTick();
        return minecraft;
    }

    /** Constructs each class-path mod's @Mod class, then reads the client configs the mods registered. */
    public static void loadMods(Path gameDir) {
        List<ModContainer> containers = new ArrayList<>();
        ClientModLoader.begin(() -> {
            for (ModFileInfo info : ModList.get().getModFiles()) {
                // Mods found only in the mods folder are never constructed here, whereas NeoForge
                // constructs every discovered mod.
                if (!info.onClassPath()) continue;
                for (String entryClass : findModClasses(info.getFile().findResource())) {
                    containers.add(construct(info, entryClass));
                }
            }
        });
        for (ModContainer container : containers) {
            for (Map.Entry<ModConfig.Type, ModConfigSpec> config : container.getConfigs().entrySet()) {
                // Only client configs are read; NeoForge also loads common and startup configs
                // during start-up.
                if (config.getKey() != ModConfig.Type.CLIENT) continue;
                Path file = gameDir.resolve("config").resolve(container.getModId() + "-client.toml");
                config.getValue().load(file);
                container.getEventBus().post(new ModConfigEvent.Loading());
                System.out.println("[host] Loaded config " + file);
            }
        }
    }

    private static ModContainer construct(ModFileInfo info, String entryClass) {
        ModContainer container = new ModContainer(info.modIds().get(0));
        try {
            Class<?> type = Class.forName(entryClass);
            for (Constructor<?> constructor : type.getConstructors()) {
                // Only a lone ModContainer parameter or none is accepted, whereas NeoForge's mod
                // container also passes IEventBus, Dist and FMLModContainer arguments in any
                // combination.
                if (constructor.getParameterCount() == 1 && constructor.getParameterTypes()[0] == ModContainer.class) {
                    constructor.newInstance(container);
                    System.out.println("[host] Constructed mod " + container.getModId() + " (" + entryClass + ")");
                    return container;
                }
            }
            type.getConstructor().newInstance();
            return container;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            throw new ModLoadingException("Failed to construct " + entryClass, exception);
        }
    }

    /** Reads each class file's annotations, without loading the class, to find the @Mod entry classes. */
    private static List<String> findModClasses(Path root) {
        List<String> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(path -> path.toString().endsWith(".class")).toList()) {
                try (InputStream stream = Files.newInputStream(file)) {
                    ClassReader reader = new ClassReader(stream);
                    reader.accept(new ClassVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                            if (MOD_ANNOTATION.equals(descriptor)) found.add(reader.getClassName().replace('/', '.'));
                            return null;
                        }
                    }, ClassReader.SKIP_CODE);
                }
            }
        } catch (IOException exception) {
            throw new ModLoadingException("Failed to scan " + root, exception);
        }
        return found;
    }

    /** A running game would go on for a while: wait, up to ten seconds, until no background thread is busy. */
    public static void awaitBackgroundWork() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        int idleChecks = 0;
        while (idleChecks < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread != Thread.currentThread()
                    && thread.getThreadGroup() != null && "main".equals(thread.getThreadGroup().getName())
                    && (thread.getState() == Thread.State.RUNNABLE || thread.getState() == Thread.State.BLOCKED));
            idleChecks = busy ? 0 : idleChecks + 1;
        }
    }
}
