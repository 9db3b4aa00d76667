/*
 * Runs a full start-up in its own JVM and writes what it observes to standard output, one "[probe]
 * " line per observation, so that tests can compare runs. main first asks YACL for an image before
 * Launcher.start, then waits for start-up and background work. It then prints the applied mixins,
 * every listed resource against a direct lookup of the same location, a missing location per
 * namespace, and YACL's later answers. Finally it registers blocks and an item, builds a ModernFix
 * ModelBakeEventHelper over a model map, prints each namespace's view, and exits with code 0.
 */
package com.dralerix;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import dev.isxander.yacl3.gui.image.ImageRendererManager;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.spongepowered.asm.mixin.transformer.meta.MixinMerged;
import standin.host.Launcher;

/**
 * A start under the agent (run through TestGame.run), then prints, as "[probe] ..." lines, the mod's mixins
 * that applied, every resource, listing and namespace the game reads, and what the YACL and ModernFix
 * classes answer when called as those mods call them.
 */
public final class Probe {
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        ResourceLocation gif = ResourceLocation.parse("probe:textures/a.gif");
        // This is asked before Launcher.start, so the line records YACL's answer before the game
        // exists.
        print("yacl early " + ImageRendererManager.getImage(gif).isPresent());
        Minecraft minecraft = Launcher.start();
        Launcher.awaitBackgroundWork();

        print("mixins " + appliedMixins());

        // What the game reads, through the resource manager.
        ResourceManager resources = minecraft.getResourceManager();
        // The splash is printed so that a change in which pack supplies texts/splashes.txt shows
        // up in the output.
        print("res namespaces " + resources.getNamespaces() + " splash " + minecraft.getSplashManager().getSplash());
        // Each listed resource is described twice, once as listed and once as getResource returns
        // it. A listing that disagrees with a direct lookup, on pack or content, therefore shows
        // on a single line.
        for (Map.Entry<ResourceLocation, Resource> listed : resources.listResources("", id -> true).entrySet()) {
            print("res " + listed.getKey() + " " + describe(listed.getValue()) + " "
                    + describe(resources.getResource(listed.getKey()).orElse(null)));
        }
        for (String namespace : resources.getNamespaces()) {
            // A path named "absent" is looked up in every namespace, recording the answer for a
            // location that none of the packs was given.
            ResourceLocation absent = ResourceLocation.fromNamespaceAndPath(namespace, "absent");
            print("res " + absent + " " + resources.getResource(absent).isPresent());
        }

        // YACL's lazy images, asked for as YACL does, before start-up completes (above) and after.
        for (String extension : List.of("gif", "webp", "png")) {
            ResourceLocation image = ResourceLocation.parse("probe:textures/a." + extension);
            // Each image is requested twice in a row, so the line shows the first answer and a
            // repeated one side by side.
            print("yacl " + extension + " " + ImageRendererManager.getImage(image).isPresent() + " "
                    + ImageRendererManager.getImage(image).isPresent());
        }

        // ModernFix's helper over blocks and items of a few namespaces, one model of each kind per namespace.
        List<String> namespaces = List.of("minecraft", "examplemod", "glassworks", "connectedtextures", "othermod");
        // Every namespace except "minecraft" gets a block "a" with a two-valued "lit" property.
        // "itemsonly" gets only an item, and has no entry in the model map.
        for (String namespace : namespaces.subList(1, namespaces.size())) {
            ((MappedRegistry<Block>) BuiltInRegistries.BLOCK).register(ResourceLocation.fromNamespaceAndPath(namespace, "a"),
                    new Block(BlockBehaviour.Properties.of(), Map.of("lit", List.of("false", "true"))));
        }
        ((MappedRegistry<Item>) BuiltInRegistries.ITEM).register(ResourceLocation.parse("itemsonly:b"), new Item());
        // One shared anonymous model fills every entry, since the printed views show only keys.
        BakedModel model = new BakedModel() { };
        Map<ResourceLocation, BakedModel> models = new HashMap<>();
        // Five namespaces times two paths gives ten model locations, e.g. "glassworks:block/a" and
        // "glassworks:item/b".
        for (String namespace : namespaces) {
            for (String path : List.of("block/a", "item/b")) models.put(ResourceLocation.fromNamespaceAndPath(namespace, path), model);
        }
        ModelBakeEventHelper helper = new ModelBakeEventHelper(models);
        for (String mod : namespaces.subList(1, namespaces.size())) {
            // Keys are printed through a TreeSet so their order is the same in every run.
            print("view " + mod + " " + new TreeSet<>(helper.wrapRegistry(mod).keySet().stream().map(Object::toString).toList()));
        }
        // The field is private, so it is read by reflection, and only its runtime class name is
        // printed.
        var field = ModelBakeEventHelper.class.getDeclaredField("topLevelModelLocations");
        field.setAccessible(true);
        print("helper states " + helper.blockStateCount() + " namespaces " + new TreeSet<>(helper.namespacesWithModels())
                + " locations " + field.get(helper).getClass().getSimpleName());
        // System.exit ends the JVM even if other threads are still running, and sets the exit code
        // that TestGame.Result records.
        System.exit(0);
    }

    /** Each mixin of dralerix.mixins.json whose handlers (or, for an accessor, interface) its targets carry. */
    private static Set<String> appliedMixins() throws Exception {
        // Mixin names come from the config file via a regex. Each mixin class's @Mixin targets are
        // read with ASM, and each target is then loaded to check whether the mixin left a trace
        // there.
        Set<String> applied = new TreeSet<>();
        // Only quoted names that begin with "client." or "compat." are taken, and each is prefixed
        // with "com.dralerix.mixin." to form its class name.
        Matcher listed = Pattern.compile("\"((client|compat)\\.\\w+)\"").matcher(
                new String(Probe.class.getResourceAsStream("/dralerix.mixins.json").readAllBytes()));
        while (listed.find()) {
            String mixin = "com.dralerix.mixin." + listed.group(1);
            List<String> targets = new ArrayList<>();
            // SKIP_CODE leaves out method bodies, since only the class annotation is needed.
            new ClassReader(Probe.class.getResourceAsStream("/" + mixin.replace('.', '/') + ".class")).accept(new ClassVisitor(Opcodes.ASM9) {
                @Override
                public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                    // Returning null for any other annotation tells ASM to skip it.
                    return !descriptor.equals("Lorg/spongepowered/asm/mixin/Mixin;") ? null : new AnnotationVisitor(Opcodes.ASM9) {
                        @Override
                        public AnnotationVisitor visitArray(String name) {
                            return new AnnotationVisitor(Opcodes.ASM9) {
                                @Override
                                public void visit(String unused, Object value) {
                                    // Class literals arrive as ASM Type objects and are turned
                                    // into class names; string targets are taken as they are.
                                    targets.add(value instanceof Type type ? type.getClassName() : value.toString());
                                }
                            };
                        }
                    };
                }
            }, ClassReader.SKIP_CODE);
            for (String target : targets) {
                // Passing false loads the target without running its static initializer.
                Class<?> type = Class.forName(target, false, Probe.class.getClassLoader());
                // A merged handler carries @MixinMerged naming the mixin it came from, while an
                // accessor mixin shows up instead as an interface of the target.
                boolean merged = Stream.of(type.getDeclaredMethods()).map(method -> method.getAnnotation(MixinMerged.class))
                        .anyMatch(annotation -> annotation != null && annotation.mixin().equals(mixin));
                if (merged || Stream.of(type.getInterfaces()).anyMatch(face -> face.getName().equals(mixin))) {
                    // Mixins are recorded by simple name. The TreeSet keeps the names sorted and
                    // counts a mixin once even when several targets carry it.
                    applied.add(mixin.substring(mixin.lastIndexOf('.') + 1));
                }
            }
        }
        return applied;
    }

    private static String describe(Resource resource) throws Exception {
        if (resource == null) return "none";
        try (InputStream in = resource.open()) {
            // The description is the pack id plus the first 6 bytes of the content's SHA-1 as 12
            // hex digits, enough to tell differing content apart in the output.
            return resource.sourcePackId() + "#" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(in.readAllBytes()), 0, 6);
        }
    }

    private static void print(String line) {
        System.out.println("[probe] " + line);
    }
}
