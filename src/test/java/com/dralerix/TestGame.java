/*
 * Builds test game directories on disk and starts a main class on one in a separate JVM. mod,
 * zipPack, config and write lay out mods, zip packs, the client config and single files, each
 * creating parent folders first. Content may be a byte array, or any object written as UTF-8 text.
 * run starts the JVM with the agent and the game directory, collects its combined output, and
 * returns it with the exit code as a Result. Result's summary and figure read values from the
 * start-up summary line.
 */
package com.dralerix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: builds game directories (mods, packs, config) and starts the stand-in launcher, or
 * another main class, on one in a fresh JVM under the agent, as a real launch would.
 */
public final class TestGame {
    private TestGame() {
    }

    public static Path newGameDir() throws IOException {
        return Files.createTempDirectory("dralerix-game");
    }

    /** A mod in mods/ (a folder, or a jar when the name ends in .jar) with its neoforge.mods.toml and files. */
    public static Path mod(Path gameDir, String fileName, String modId, Map<String, ?> files) throws IOException {
        // The files are copied into a sorted map so the caller's map, often immutable from Map.of,
        // can take the mods.toml. An entry of that name in files would be overwritten.
        Map<String, Object> all = new java.util.TreeMap<>(files);
        all.put("META-INF/neoforge.mods.toml", "modLoader=\"javafml\"\nloaderVersion=\"[4,)\"\nlicense=\"test\"\n"
                + "[[mods]]\nmodId=\"" + modId + "\"\nversion=\"1\"\n");
        Path target = gameDir.resolve("mods").resolve(fileName);
        // The same content becomes a jar or a folder depending only on the file name.
        if (fileName.endsWith(".jar")) {
            zip(target, all);
        } else {
            for (Map.Entry<String, Object> file : all.entrySet()) write(target.resolve(file.getKey()), file.getValue());
        }
        return target;
    }

    /** A zip resource pack in resourcepacks/. */
    public static Path zipPack(Path gameDir, String name, Map<String, ?> files) throws IOException {
        Path target = gameDir.resolve("resourcepacks").resolve(name);
        zip(target, files);
        return target;
    }

    public static void config(Path gameDir, String toml) throws IOException {
        write(gameDir.resolve("config").resolve("dralerix-client.toml"), toml);
    }

    public static void write(Path file, Object content) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes(content));
    }

    private static void zip(Path target, Map<String, ?> files) throws IOException {
        Files.createDirectories(target.getParent());
        try (OutputStream out = Files.newOutputStream(target); ZipOutputStream zip = new ZipOutputStream(out)) {
            // Entries are written in sorted name order, so the same map always yields the same
            // entry order in the zip.
            for (Map.Entry<String, ?> file : new java.util.TreeMap<>(files).entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(bytes(file.getValue()));
                zip.closeEntry();
            }
        }
    }

    private static byte[] bytes(Object content) {
        // A byte array is written as is, and anything else goes through toString as UTF-8. For
        // example, the png headers stay binary while strings become text.
        return content instanceof byte[] raw ? raw : content.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The header of a png of that size: all the atlas code reads. */
    public static byte[] png(int width, int height) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // DataOutputStream writes the width and height big-endian. No image data follows the
            // header, so only code that reads the size can use the result.
            out.writeLong(0x89504E470D0A1A0AL);
            out.writeInt(13);
            out.writeBytes("IHDR");
            out.writeInt(width);
            out.writeInt(height);
            out.write(new byte[] {8, 6, 0, 0, 0, 0, 0, 0, 0});
            return bytes.toByteArray();
        } catch (IOException exception) {
            // Writes to a ByteArrayOutputStream do not fail, so this only converts the checked
            // exception and spares callers a throws clause.
            throw new IllegalStateException(exception);
        }
    }

    /** Starts the launcher on the game dir. */
    public static Result launch(Path gameDir, String... jvmArguments) throws Exception {
        return run(gameDir, "standin.host.Launcher", jvmArguments);
    }

    public static Result run(Path gameDir, String mainClass, String... jvmArguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-javaagent:" + System.getProperty("host.agent"), "-Dhost.gameDir=" + gameDir));
        command.addAll(List.of(jvmArguments));
        // The caller's arguments go before -cp and the main class, so the child takes them as JVM
        // options rather than program arguments.
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), mainClass));
        // Standard error is merged into standard output so that one read captures both.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // readAllBytes blocks until the child closes its output, which normally happens when it
        // exits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!process.waitFor(120, TimeUnit.SECONDS)) process.destroyForcibly();
        return new Result(process.exitValue(), output);
    }

    public record Result(int exitCode, String output) {
        public boolean has(String text) {
            return output.contains(text);
        }

        /** A figure of the start-up summary, e.g. summary("existenceHits"); null without a summary. */
        public String summary(String key) {
            // The key must follow a space or comma, so it cannot match the tail of a longer key.
            // For example, in "... existenceHits=12, pathIndexHits=3", the key "pathIndexHits"
            // yields "3", and the value ends at the next comma.
            Matcher matcher = Pattern.compile("[ ,]" + Pattern.quote(key) + "=([^,]*)").matcher(
                    output.lines().filter(line -> line.contains("Startup summary")).findFirst().orElse(""));
            return matcher.find() ? matcher.group(1).trim() : null;
        }

        public long figure(String key) {
            // Characters other than digits and minus signs are dropped, so "12ms" gives 12.
            // Without a summary line, summary returns null and this throws a NullPointerException.
            return Long.parseLong(summary(key).replaceAll("[^0-9-]", ""));
        }
    }
}
