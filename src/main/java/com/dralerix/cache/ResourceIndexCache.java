package com.dralerix.cache;

import com.dralerix.DralerixMod;
import com.dralerix.config.DralerixConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;
import net.neoforged.neoforgespi.locating.IModFile;

/**
 * Keeps, per mod pack, its namespaces, sorted path listings, existence answers and (when enabled)
 * the bytes of small resources. The data lives in memory for the session and, with
 * persistentCache, in one file per pack under cacheDir/packs, keyed by the pack's fingerprint so a
 * changed mod is indexed anew.
 */
public final class ResourceIndexCache {
    private static final int MAGIC = 0x44524C58; // "DRLX"
    private static final int VERSION = 1;
    /**
     * How long the persist thread waits for queued path scans before writing what it has.
     */
    private static final long SCAN_WAIT_MILLIS = 60_000L;
    private static final Optional<Boolean> PRESENT = Optional.of(Boolean.TRUE);
    private static final Optional<Boolean> ABSENT = Optional.of(Boolean.FALSE);

    private final DralerixConfig config;
    private final Path packsDir;
    private final boolean usable;

    /**
     * Packs are matched by identity (PathPackResources keeps Object equality) and held weakly, so
     * packs closed by a reload don't stay reachable from here.
     */
    private final Map<PathPackResources, PackView> packs = Collections.synchronizedMap(new WeakHashMap<>());
    private final Map<PackFingerprint, PackView> views = new ConcurrentHashMap<>();
    private final Set<CompletableFuture<Void>> pendingScans = ConcurrentHashMap.newKeySet();
    private final ExecutorService executor;

    private final LongAdder hits = new LongAdder();
    private final LongAdder misses = new LongAdder();
    private final LongAdder loadedPacks = new LongAdder();
    private final LongAdder pathPacksLoaded = new LongAdder();
    private final LongAdder persistedPacks = new LongAdder();
    private final LongAdder entries = new LongAdder();
    private final LongAdder diskBytes = new LongAdder();
    private final LongAdder contentHits = new LongAdder();
    private final LongAdder contentMisses = new LongAdder();
    private final LongAdder contentCaptures = new LongAdder();
    private final LongAdder contentBytesServed = new LongAdder();
    private final LongAdder contentDiskBytes = new LongAdder();
    private final LongAdder pathIndexHits = new LongAdder();
    private final LongAdder pathIndexMisses = new LongAdder();
    private final LongAdder asyncScans = new LongAdder();
    /**
     * These two are budgets as well as figures, so they are checked and raised together.
     */
    private final AtomicLong retainedContentBytes = new AtomicLong();
    private final AtomicLong existenceBytes = new AtomicLong();

    public ResourceIndexCache(DralerixConfig config, Path cacheDir) {
        this.config = config;
        this.packsDir = cacheDir.resolve("packs");
        this.usable = !config.persistentCache() || prepare(packsDir);
        AtomicInteger number = new AtomicInteger();
        // Daemon workers: a scan or preload left over never keeps the game from exiting.
        this.executor = Executors.newFixedThreadPool(2, task -> {
            Thread thread = new Thread(task, "Dralerix-Cache-" + number.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Creates the folder and checks it takes a file. False means the start goes on without the
     * cache.
     */
    private static boolean prepare(Path dir) {
        try {
            Files.createDirectories(dir);
            Path probe = Files.createTempFile(dir, "probe", ".tmp");
            Files.delete(probe);
            return true;
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.warn("[Dralerix] Resource cache folder {} is not writable: {}", dir, exception.toString());
            return false;
        }
    }

    public boolean isUsable() {
        return usable;
    }

    private boolean memoryEnabled() {
        return usable && config.memoryCache();
    }

    public boolean routeCacheEnabled() {
        return usable && config.cacheResourceRoutes();
    }

    public boolean packExistenceCacheEnabled() {
        return memoryEnabled() && config.cacheResourceExistence();
    }

    public boolean existenceCacheEnabled() {
        return packExistenceCacheEnabled();
    }

    public boolean contentCacheEnabled() {
        return memoryEnabled() && config.cacheResourceContent();
    }

    public boolean pathIndexEnabled() {
        return memoryEnabled();
    }

    /**
     * Packs of one mod file (primary and full) share the view of their fingerprint. A pack whose
     * files can't be fingerprinted gets no view.
     */
    public void bindModFile(PathPackResources pack, IModFile file) {
        if (!memoryEnabled()) {
            return;
        }
        Optional<PackFingerprint> fingerprint = PackFingerprint.create(pack.packId(), file.getFilePath());
        if (fingerprint.isEmpty()) {
            packs.remove(pack);
            return;
        }
        packs.put(pack, views.computeIfAbsent(fingerprint.get(), PackView::new));
    }

    public PackView packView(PathPackResources pack) {
        return packs.get(pack);
    }

    /**
     * Starts reading the pack's file in the background, once per fingerprint. Every PackView call
     * waits for it, and runs it itself when no worker has picked it up yet.
     */
    public void startCachePreload(PathPackResources pack) {
        PackView view = packView(pack);
        if (view == null || !config.persistentCache()) {
            return;
        }
        synchronized (view) {
            if (view.load == null) {
                view.load = new FutureTask<>(() -> load(view), null);
                executor.execute(view.load);
            }
        }
    }

    /**
     * Queued scans are tracked so persistAsync can write their listings too.
     */
    public void scanAsync(Runnable scan) {
        asyncScans.increment();
        CompletableFuture<Void> done = new CompletableFuture<>();
        pendingScans.add(done);
        executor.execute(() -> {
            try {
                scan.run();
            } catch (RuntimeException exception) {
                DralerixMod.LOGGER.debug("[Dralerix] Resource path scan failed", exception);
            } finally {
                pendingScans.remove(done);
                done.complete(null);
            }
        });
    }

    public void recordResourcePaths(PathPackResources pack, PackType type, String namespace, List<String> paths) {
        PackView view = packView(pack);
        if (view != null && pathIndexEnabled()) {
            view.recordResourcePaths(type, namespace, paths);
        }
    }

    public Optional<IoSupplier<InputStream>> findCachedContent(PathPackResources pack, PackType type,
                                                               ResourceLocation location) {
        // Checked first, so the default setup (content caching off) costs no lookup here.
        if (!contentCacheEnabled()) {
            return Optional.empty();
        }
        PackView view = packView(pack);
        byte[] bytes = view == null ? null : view.content(type, location);
        if (bytes == null) {
            contentMisses.increment();
            return Optional.empty();
        }
        return Optional.of(serve(bytes));
    }

    private IoSupplier<InputStream> serve(byte[] bytes) {
        contentHits.increment();
        contentBytesServed.add(bytes.length);
        return () -> new ByteArrayInputStream(bytes);
    }

    /**
     * Counts the views with unwritten data now, for the summary logged right after, then writes
     * them on a non-daemon thread once the queued path scans are done (or after SCAN_WAIT_MILLIS).
     */
    public void persistAsync() {
        if (!usable || !config.persistentCache()) {
            return;
        }
        persistedPacks.add(views.values().stream().filter(view -> view.dirty).count());
        Thread thread = new Thread(this::persistAll, "Dralerix-Cache-Persist");
        thread.setDaemon(false);
        thread.start();
    }

    private void persistAll() {
        long deadline = System.currentTimeMillis() + SCAN_WAIT_MILLIS;
        try {
            while (!pendingScans.isEmpty()) {
                for (CompletableFuture<Void> scan : List.copyOf(pendingScans)) {
                    scan.get(Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                }
            }
        } catch (TimeoutException exception) {
            DralerixMod.LOGGER.debug("[Dralerix] Persisting resource index before all path scans finished");
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException ignored) {
            // Scan futures only ever complete normally.
        }
        for (PackView view : views.values()) {
            if (view.dirty) {
                write(view);
            }
        }
    }

    public Stats stats() {
        return new Stats(hits.sum(), misses.sum(), loadedPacks.sum(), pathPacksLoaded.sum(),
            persistedPacks.sum(), entries.sum(), diskBytes.sum(), contentHits.sum(), contentMisses.sum(),
            contentCaptures.sum(), contentBytesServed.sum(), retainedContentBytes.get(), contentDiskBytes.sum(),
            0L, 0L, 0L, 0L, 0L, 0L, pathIndexHits.sum(), pathIndexMisses.sum(), asyncScans.sum());
    }

    /**
     * The file of a pack is named after its id and source only; the size and time stored inside
     * tell whether it still matches.
     */
    private Path fileFor(PackFingerprint fingerprint) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((fingerprint.packId() + "\n" + fingerprint.source()).getBytes(StandardCharsets.UTF_8));
            return packsDir.resolve(HexFormat.of().formatHex(hash, 0, 16) + ".bin");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Layout: magic, version, packId, source, size, modifiedMillis; root existence (count, then
     * joined parts and flag); then per pack type: its name, namespaces (count, -1 when never
     * recorded), listings (namespace, paths), existence (location, flag) and content (location,
     * length, bytes). Written to a temporary file first, then moved over the old one.
     */
    private void write(PackView view) {
        Path file = fileFor(view.fingerprint);
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        synchronized (view) {
            // Cleared before copying, so data recorded during the write marks the view again.
            view.dirty = false;
            long contentBytes = 0L;
            try {
                try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(temp)))) {
                    out.writeInt(MAGIC);
                    out.writeInt(VERSION);
                    out.writeUTF(view.fingerprint.packId());
                    out.writeUTF(view.fingerprint.source());
                    out.writeLong(view.fingerprint.size());
                    out.writeLong(view.fingerprint.modifiedMillis());

                    Map<String, Boolean> roots = Map.copyOf(view.rootExistence);
                    out.writeInt(roots.size());
                    for (Map.Entry<String, Boolean> root : roots.entrySet()) {
                        out.writeUTF(root.getKey());
                        out.writeBoolean(root.getValue());
                    }

                    out.writeInt(PackType.values().length);
                    for (PackType type : PackType.values()) {
                        out.writeUTF(type.name());
                        Set<String> namespaces = view.namespaces.get(type);
                        if (namespaces == null) {
                            out.writeInt(-1);
                        } else {
                            writeStrings(out, namespaces);
                        }

                        Map<String, List<String>> listings = Map.copyOf(view.listings.get(type));
                        out.writeInt(listings.size());
                        for (Map.Entry<String, List<String>> listing : listings.entrySet()) {
                            out.writeUTF(listing.getKey());
                            writeStrings(out, listing.getValue());
                        }

                        Map<ResourceLocation, Boolean> existence = Map.copyOf(view.existence.get(type));
                        out.writeInt(existence.size());
                        for (Map.Entry<ResourceLocation, Boolean> answer : existence.entrySet()) {
                            out.writeUTF(answer.getKey().toString());
                            out.writeBoolean(answer.getValue());
                        }

                        Map<ResourceLocation, byte[]> content = Map.copyOf(view.content.get(type));
                        out.writeInt(content.size());
                        for (Map.Entry<ResourceLocation, byte[]> resource : content.entrySet()) {
                            out.writeUTF(resource.getKey().toString());
                            out.writeInt(resource.getValue().length);
                            out.write(resource.getValue());
                            contentBytes += resource.getValue().length;
                        }
                    }
                }
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                diskBytes.add(Files.size(file));
                contentDiskBytes.add(contentBytes);
            } catch (IOException | RuntimeException exception) {
                view.dirty = true;
                DralerixMod.LOGGER.warn("[Dralerix] Could not persist resource index of {}: {}",
                    view.fingerprint.packId(), exception.toString());
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void writeStrings(DataOutputStream out, Collection<String> values) throws IOException {
        List<String> copy = List.copyOf(values);
        out.writeInt(copy.size());
        for (String value : copy) {
            out.writeUTF(value);
        }
    }

    /**
     * Reads the pack's file into its view. A file of another fingerprint or version, or a broken
     * one, is deleted, and the pack is indexed anew.
     */
    private void load(PackView view) {
        Path file = fileFor(view.fingerprint);
        if (!Files.isRegularFile(file)) {
            return;
        }
        boolean applied = false;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            applied = read(in, view);
        } catch (IOException | RuntimeException exception) {
            DralerixMod.LOGGER.debug("[Dralerix] Unreadable resource index of {}: {}",
                view.fingerprint.packId(), exception.toString());
        }
        try {
            if (applied) {
                loadedPacks.increment();
                diskBytes.add(Files.size(file));
            } else {
                DralerixMod.LOGGER.debug("[Dralerix] Discarding resource index of {}", view.fingerprint.packId());
                Files.deleteIfExists(file);
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads the whole file first and applies it only when all of it was read and it matches.
     */
    private boolean read(DataInputStream in, PackView view) throws IOException {
        if (in.readInt() != MAGIC || in.readInt() != VERSION) {
            return false;
        }
        PackFingerprint stored = new PackFingerprint(in.readUTF(), in.readUTF(), in.readLong(), in.readLong());
        if (!stored.equals(view.fingerprint)) {
            return false;
        }
        Map<String, Boolean> roots = new HashMap<>();
        for (int i = count(in); i > 0; i--) {
            roots.put(in.readUTF(), in.readBoolean());
        }
        boolean keepContent = contentCacheEnabled();
        Map<PackType, TypeData> types = new EnumMap<>(PackType.class);
        for (int t = count(in); t > 0; t--) {
            PackType type = PackType.valueOf(in.readUTF());
            int namespaceCount = in.readInt();
            TypeData data = new TypeData(namespaceCount < 0 ? null : readStrings(in, namespaceCount),
                new HashMap<>(), new HashMap<>(), new HashMap<>());
            for (int i = count(in); i > 0; i--) {
                data.listings().put(in.readUTF(), readStrings(in, count(in)));
            }
            for (int i = count(in); i > 0; i--) {
                data.existence().put(location(in.readUTF()), in.readBoolean());
            }
            for (int i = count(in); i > 0; i--) {
                ResourceLocation location = location(in.readUTF());
                int length = count(in);
                if (keepContent) {
                    data.content().put(location, in.readNBytes(length));
                } else {
                    in.skipNBytes(length);
                }
            }
            types.put(type, data);
        }
        if (in.read() != -1) {
            throw new IOException("Trailing data");
        }

        roots.forEach((key, exists) -> view.putExistence(view.rootExistence, key, key, exists));
        boolean hasListings = false;
        for (Map.Entry<PackType, TypeData> entry : types.entrySet()) {
            PackType type = entry.getKey();
            TypeData data = entry.getValue();
            if (data.namespaces() != null) {
                view.namespaces.putIfAbsent(type, Collections.unmodifiableSet(new LinkedHashSet<>(data.namespaces())));
            }
            data.listings().forEach((namespace, paths) -> view.listings.get(type).putIfAbsent(namespace, paths));
            hasListings |= !data.listings().isEmpty();
            data.existence().forEach((location, exists) ->
                view.putExistence(view.existence.get(type), location, location.toString(), exists));
            data.content().forEach((location, bytes) -> {
                if (reserveContent(bytes.length)) {
                    view.content.get(type).putIfAbsent(location, bytes);
                    contentDiskBytes.add(bytes.length);
                }
            });
        }
        if (hasListings) {
            pathPacksLoaded.increment();
        }
        return true;
    }

    private record TypeData(List<String> namespaces, Map<String, List<String>> listings,
                            Map<ResourceLocation, Boolean> existence, Map<ResourceLocation, byte[]> content) {
    }

    private static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("Negative count " + count);
        }
        return count;
    }

    private static List<String> readStrings(DataInputStream in, int count) throws IOException {
        List<String> values = new ArrayList<>(Math.min(count, 4096));
        for (int i = 0; i < count; i++) {
            values.add(in.readUTF());
        }
        return List.copyOf(values);
    }

    private static ResourceLocation location(String value) throws IOException {
        int colon = value.indexOf(':');
        ResourceLocation location = colon < 0 ? null
            : ResourceLocation.tryBuild(value.substring(0, colon), value.substring(colon + 1));
        if (location == null) {
            throw new IOException("Invalid location " + value);
        }
        return location;
    }

    /**
     * Raises the retained content total by length unless that would pass maxContentCacheBytes.
     */
    private boolean reserveContent(long length) {
        long limit = config.maxContentCacheBytes();
        while (true) {
            long current = retainedContentBytes.get();
            if (current + length > limit) {
                return false;
            }
            if (retainedContentBytes.compareAndSet(current, current + length)) {
                return true;
            }
        }
    }

    private static <V> Map<PackType, Map<ResourceLocation, V>> perType() {
        Map<PackType, Map<ResourceLocation, V>> map = new EnumMap<>(PackType.class);
        for (PackType type : PackType.values()) {
            map.put(type, new ConcurrentHashMap<>());
        }
        return map;
    }

    /**
     * The data of one pack fingerprint. Every method waits for the pack's preload first.
     */
    public final class PackView {
        private final PackFingerprint fingerprint;
        private final Map<PackType, Set<String>> namespaces = new ConcurrentHashMap<>();
        private final Map<PackType, Map<String, List<String>>> listings = new EnumMap<>(PackType.class);
        // The per-type maps below are filled once here and only read after, so EnumMap is safe.
        private final Map<PackType, Map<ResourceLocation, Boolean>> existence = perType();
        private final Map<String, Boolean> rootExistence = new ConcurrentHashMap<>();
        private final Map<PackType, Map<ResourceLocation, byte[]>> content = perType();
        private volatile FutureTask<Void> load;
        /**
         * Set when data changed since the view was loaded or last written.
         */
        private volatile boolean dirty;

        private PackView(PackFingerprint fingerprint) {
            this.fingerprint = fingerprint;
            for (PackType type : PackType.values()) {
                listings.put(type, new ConcurrentHashMap<>());
            }
        }

        /**
         * A mutable copy, as the game's own answer is, in the order it was recorded.
         */
        public Optional<Set<String>> findNamespaces(PackType type) {
            awaitLoad();
            Set<String> found = namespaces.get(type);
            return found == null ? Optional.empty() : Optional.of(new LinkedHashSet<>(found));
        }

        public void recordNamespaces(PackType type, Set<String> recorded) {
            awaitLoad();
            Set<String> copy = Collections.unmodifiableSet(new LinkedHashSet<>(recorded));
            if (!copy.equals(namespaces.put(type, copy))) {
                dirty = true;
            }
        }

        public Optional<List<String>> findResourcePaths(PackType type, String namespace) {
            awaitLoad();
            List<String> found = listings.get(type).get(namespace);
            (found == null ? pathIndexMisses : pathIndexHits).increment();
            return Optional.ofNullable(found);
        }

        private void recordResourcePaths(PackType type, String namespace, List<String> paths) {
            awaitLoad();
            List<String> copy = paths.stream().sorted().toList();
            if (!copy.equals(listings.get(type).put(namespace, copy))) {
                dirty = true;
            }
        }

        /**
         * With content caching on, the returned supplier serves bytes already held, or reads the
         * resource and keeps its bytes when it is small enough and the total stays in budget.
         */
        public IoSupplier<InputStream> wrapContent(PackType type, ResourceLocation location,
                                                   IoSupplier<InputStream> supplier) {
            if (!contentCacheEnabled() || supplier == null) {
                return supplier;
            }
            return () -> {
                byte[] held = content(type, location);
                if (held != null) {
                    return serve(held).get();
                }
                int limit = Math.max(0, config.maxCachedResourceBytes());
                InputStream in = supplier.get();
                byte[] head;
                try {
                    head = in.readNBytes((int) Math.min(limit + 1L, Integer.MAX_VALUE));
                } catch (IOException | RuntimeException exception) {
                    in.close();
                    throw exception;
                }
                if (head.length > limit) {
                    // Too large to keep: the caller reads the part already read, then the rest.
                    return new SequenceInputStream(new ByteArrayInputStream(head), in);
                }
                in.close();
                capture(type, location, head);
                return new ByteArrayInputStream(head);
            };
        }

        private byte[] content(PackType type, ResourceLocation location) {
            awaitLoad();
            return content.get(type).get(location);
        }

        private void capture(PackType type, ResourceLocation location, byte[] bytes) {
            Map<ResourceLocation, byte[]> held = content.get(type);
            if (held.containsKey(location) || !reserveContent(bytes.length)) {
                return;
            }
            if (held.putIfAbsent(location, bytes) == null) {
                contentCaptures.increment();
                dirty = true;
            } else {
                retainedContentBytes.addAndGet(-bytes.length);
            }
        }

        public Optional<Boolean> findExistence(PackType type, ResourceLocation location) {
            awaitLoad();
            return answer(existence.get(type).get(location));
        }

        public void recordExistence(PackType type, ResourceLocation location, boolean exists) {
            awaitLoad();
            if (putExistence(existence.get(type), location, location.toString(), exists)) {
                dirty = true;
            }
        }

        public Optional<Boolean> findRootExistence(String[] parts) {
            awaitLoad();
            return answer(rootExistence.get(String.join("/", parts)));
        }

        public void recordRootExistence(String[] parts, boolean exists) {
            awaitLoad();
            String key = String.join("/", parts);
            if (putExistence(rootExistence, key, key, exists)) {
                dirty = true;
            }
        }

        private Optional<Boolean> answer(Boolean known) {
            if (known == null) {
                misses.increment();
                return Optional.empty();
            }
            hits.increment();
            return known ? PRESENT : ABSENT;
        }

        /**
         * Returns whether the map changed. A new entry is estimated at 2 bytes per key character
         * plus 48, and is dropped once the estimate would pass maxExistenceCacheBytes.
         */
        private <K> boolean putExistence(Map<K, Boolean> map, K key, String text, boolean exists) {
            Boolean previous = map.get(key);
            if (previous != null) {
                if (previous == exists) {
                    return false;
                }
                map.put(key, exists);
                return true;
            }
            long estimate = 2L * text.length() + 48L;
            long total = existenceBytes.addAndGet(estimate);
            if (total > config.maxExistenceCacheBytes()) {
                existenceBytes.addAndGet(-estimate);
                return false;
            }
            if (map.putIfAbsent(key, exists) != null) {
                existenceBytes.addAndGet(-estimate);
                return false;
            }
            entries.increment();
            return true;
        }

        /**
         * Runs the preload here when no worker has started it (so a worker waiting on its own
         * queue can't deadlock), then waits for it.
         */
        private void awaitLoad() {
            FutureTask<Void> task = load;
            if (task == null || task.isDone()) {
                return;
            }
            task.run();
            try {
                task.get();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException ignored) {
                // load handles its own failures.
            }
        }
    }

    /**
     * The figures logSummary prints, in its order. The route figures stay 0: nothing looks routes up.
     */
    public record Stats(
        long hits, long misses, long loadedPacks, long pathPacksLoaded, long persistedPacks, long entries,
        long diskBytes, long contentHits, long contentMisses, long contentCaptures, long contentBytesServed,
        long retainedContentBytes, long contentDiskBytes, long routeHits, long routeMisses, long routeRepairs,
        long routeLayouts, long routeEntries, long routeDiskBytes, long pathIndexHits, long pathIndexMisses,
        long asyncScans
    ) {
    }
}
