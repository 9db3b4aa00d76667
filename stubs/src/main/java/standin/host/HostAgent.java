// Stand-in host: the Java agent that does the loader's early part. It discovers the mods (the class path's and
// <gameDir>/mods), starts Mixin with their configs, and hands every class that loads to Mixin's transformer.
package standin.host;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.objectweb.asm.ClassReader;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Finds mod files, first class path roots holding neoforge.mods.toml and then the sorted entries
 * of the game directory's mods folder, and publishes them to FMLLoader and ModList. It then
 * registers their mixin configs and moves Mixin to its default phase. From then on it runs each
 * class the JVM loads through Mixin's transformer, defining any generated classes that Mixin names
 * in the result.
 */
public final class HostAgent {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final ThreadLocal<Boolean> TRANSFORMING = ThreadLocal.withInitial(() -> false);

    private HostAgent() {
    }

    /**
     * Unlike the real loader, which applies Mixin in its own transforming class loader, this host
     * patches classes through a Java agent as the JVM first loads them. Classes loaded before
     * premain, classes redefined later and classes on the bootstrap loader stay unpatched.
     */
    public static void premain(String argument, Instrumentation instrumentation) throws Exception {
        String configured = System.getProperty("host.gameDir", argument);
        // With neither the host.gameDir property nor an agent argument, a new temporary directory
        // becomes the game directory, so it holds no mods folder.
        Path gameDir = configured == null || configured.isBlank()
                ? Files.createTempDirectory("host-game") : Path.of(configured);
        Files.createDirectories(gameDir);
        FMLPaths.loadAbsolutePaths(gameDir);
        List<ModFileInfo> mods = discover(gameDir);
        FMLLoader.setLoadingModList(new LoadingModList(mods));
        ModList.of(mods);
        for (ModFileInfo mod : mods) System.out.println("[host] Found mod " + mod.modIds() + " in " + mod.getFile().getFilePath());

        MixinBootstrap.init();
        mods.forEach(mod -> mod.mixinConfigs().forEach(Mixins::addConfiguration));
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformerFactory.createTransformer();
        // Mixin's generated classes (a mixin's inner classes) are defined beside their target, as a loader would.
        instrumentation.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
                Map.of("java.lang", Set.of(HostAgent.class.getModule())), Set.of(), Map.of());
        Method defineClass = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class,
                int.class, int.class, ProtectionDomain.class);
        defineClass.setAccessible(true);
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain,
                                    byte[] bytes) {
                String name = className == null ? "" : className.replace('/', '.');
                // Classes that load while Mixin itself is at work (its plugin's lookups) pass untouched.
                if (redefined != null || loader == null || skipped(name) || TRANSFORMING.get()) return null;
                TRANSFORMING.set(true);
                try {
                    byte[] transformed = transformer.transformClassBytes(name, name, bytes);
                    for (String generated : generatedClasses(transformed)) {
                        byte[] generatedBytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), generated);
                        if (generatedBytes != null) defineClass.invoke(loader, generated, generatedBytes, 0, generatedBytes.length, domain);
                    }
                    return transformed;
                } catch (ReflectiveOperationException error) {
                    throw new IllegalStateException(error);
                } catch (Throwable error) {
                    System.err.println("[host] Mixin failed on " + name + ": " + error);
                    error.printStackTrace();
                    throw error;
                } finally {
                    TRANSFORMING.set(false);
                }
            }
        });
    }

    /** Classes the transformed class names that no class file holds: those Mixin generates. */
    private static List<String> generatedClasses(byte[] bytes) {
        List<String> generated = new ArrayList<>();
        if (bytes == null) return generated;
        ClassReader reader = new ClassReader(bytes);
        char[] buffer = new char[reader.getMaxStringLength()];
        for (int item = 1; item < reader.getItemCount(); item++) {
            int offset = reader.getItem(item);
            if (offset <= 0 || reader.readByte(offset - 1) != 7) continue;
            String name = reader.readUTF8(offset, buffer);
            if (name.contains("$") && name.charAt(0) != '[' && ClassLoader.getSystemResource(name + ".class") == null) {
                generated.add(name.replace('/', '.'));
            }
        }
        return generated;
    }

    private static boolean skipped(String name) {
        return name.isEmpty() || name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("sun.") || name.startsWith("com.sun.") || name.startsWith("org.spongepowered.")
                || name.startsWith("org.objectweb.asm.") || name.startsWith("standin.host.");
    }

    /** The class path's mods first, then each jar or folder in mods/ that has a neoforge.mods.toml. */
    private static List<ModFileInfo> discover(Path gameDir) throws IOException {
        List<ModFileInfo> mods = new ArrayList<>();
        for (URL url : Collections.list(ClassLoader.getSystemResources(MODS_TOML))) {
            String location = url.toString();
            Path root = location.startsWith("jar:")
                    ? Path.of(java.net.URI.create(location.substring(4, location.indexOf("!/"))))
                    : Path.of(java.net.URI.create(location)).getParent().getParent();
            mods.add(read(root, true));
        }
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> candidates = Files.list(modsDir)) {
                for (Path candidate : candidates.sorted().toList()) {
                    ModFileInfo info = read(candidate, false);
                    if (info != null) mods.add(info);
                }
            }
        }
        return List.copyOf(mods);
    }

    private static ModFileInfo read(Path file, boolean onClassPath) throws IOException {
        Path root = Files.isDirectory(file) ? file
                : file.toString().endsWith(".jar") ? FileSystems.newFileSystem(file).getPath("/") : null;
        if (root == null || !Files.isRegularFile(root.resolve(MODS_TOML))) return null;
        Config toml;
        try (InputStream stream = Files.newInputStream(root.resolve(MODS_TOML))) {
            toml = new TomlParser().parse(stream);
        }
        List<String> ids = new ArrayList<>();
        List<String> mixins = new ArrayList<>();
        for (Config mod : toml.<List<Config>>getOrElse("mods", List.of())) ids.add(mod.get("modId"));
        for (Config mixin : toml.<List<Config>>getOrElse("mixins", List.of())) mixins.add(mixin.get("config"));
        return new ModFileInfo(new ModFile(file, root), List.copyOf(ids), List.copyOf(mixins), onClassPath);
    }
}
