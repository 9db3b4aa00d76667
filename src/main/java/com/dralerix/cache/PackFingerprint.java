package com.dralerix.cache;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

/**
 * Identifies one state of a mod pack's files: a changed jar or folder gives a different
 * fingerprint, so data cached for the old state is never served for the new one.
 */
public record PackFingerprint(String packId, String source, long size, long modifiedMillis) {
    /**
     * A jar gives its size and modification time. A folder is walked: size is the sum of its
     * regular file sizes plus the number of entries, and the time is the latest of every entry,
     * so adding, changing or removing a nested file changes the fingerprint. Empty when the path
     * (or anything under a folder) can't be read.
     */
    public static Optional<PackFingerprint> create(String packId, Path path) {
        if (packId == null || path == null) {
            return Optional.empty();
        }
        try {
            Path source = path.toAbsolutePath().normalize();
            BasicFileAttributes attributes = Files.readAttributes(source, BasicFileAttributes.class);
            if (!attributes.isDirectory()) {
                return Optional.of(new PackFingerprint(packId, source.toString(), attributes.size(),
                    attributes.lastModifiedTime().toMillis()));
            }
            long[] totals = new long[2];
            Files.walkFileTree(source, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    add(attrs);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    add(attrs);
                    return FileVisitResult.CONTINUE;
                }

                private void add(BasicFileAttributes attrs) {
                    // Every entry adds one, so an added or removed empty file still changes the size.
                    totals[0] += 1L + (attrs.isRegularFile() ? attrs.size() : 0L);
                    totals[1] = Math.max(totals[1], attrs.lastModifiedTime().toMillis());
                }
            });
            return Optional.of(new PackFingerprint(packId, source.toString(), totals[0], totals[1]));
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }
}
