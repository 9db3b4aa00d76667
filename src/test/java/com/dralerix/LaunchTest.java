/*
 * Each start leaves files that the next start reads, so the order of launches and of lock writes
 * in start() decides what every test sees. Marker checks are made right after the start they
 * concern, before the next write replaces the file. The tests only read the stored results and
 * captured flags.
 */
package com.dralerix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Switching off, crash recovery, start-up timing and the lazy DataFixer: launcher starts of their own game dirs, five in all. */
class LaunchTest {
    /**
     * Three starts share this directory: plain, off and recovery.
     */
    private static Path plainDir;
    private static Path plainLock;
    private static Path quietLock;
    private static boolean plainLeftMarkers;
    private static boolean offKeptLock;
    private static boolean disabledKeptLock;
    private static TestGame.Result plain;
    private static TestGame.Result off;
    private static TestGame.Result recovery;
    private static TestGame.Result disabled;
    private static TestGame.Result quiet;

    @BeforeAll
    static void start() throws Exception {
        // A first start on an empty dir; then, each with a startup.lock left, one with enabled = false and one after.
        plainDir = TestGame.newGameDir();
        plain = TestGame.launch(plainDir);
        plainLock = plainDir.resolve("cache/dralerix/startup.lock");
        // Captured at once, because the write on the next line creates startup.lock.
        plainLeftMarkers = Files.exists(plainLock) || Files.exists(plainLock.resolveSibling("warmup.lock"));
        // A leftover startup.lock stands for a start that did not finish.
        TestGame.write(plainLock, "1");
        TestGame.config(plainDir, "[general]\nenabled = false\n");
        off = TestGame.launch(plainDir);
        // Read before the lock is written again for the recovery start.
        offKeptLock = Files.exists(plainLock);
        // Rewritten so the recovery start finds a lock whatever the off start did with it.
        TestGame.write(plainLock, "1");
        TestGame.config(plainDir, "[general]\nenabled = true\n");
        recovery = TestGame.launch(plainDir);
        // Each with a warmup.lock left: a start with -Ddralerix.disable=true, then one with showLoadingTime = false.
        Path quietDir = TestGame.newGameDir();
        quietLock = quietDir.resolve("cache/dralerix/warmup.lock");
        TestGame.write(quietLock, "1");
        // Runs the probe class instead of the normal launch, with the switch given as a system
        // property.
        disabled = TestGame.run(quietDir, "com.dralerix.Probe", "-Ddralerix.disable=true");
        // Checked before the quiet start rewrites warmup.lock.
        disabledKeptLock = Files.exists(quietLock);
        TestGame.write(quietLock, "1");
        // Only showLoadingTime is set; every other key keeps its default.
        TestGame.config(quietDir, "[general]\nshowLoadingTime = false\n");
        quiet = TestGame.launch(quietDir);
    }

    @Test
    void firstStartWritesTheConfigAndShowsTheStartupTime() throws Exception {
        String out = plain.output();
        assertEquals(0, plain.exitCode(), out);
        // The first start creates the config file, and all five sections must be in it.
        String config = Files.readString(plainDir.resolve("config/dralerix-client.toml"));
        for (String section : List.of("general", "resources", "startup", "compatibility", "agent")) {
            assertTrue(config.contains("[" + section + "]"), config);
        }
        assertTrue(plain.has("Adaptive startup optimizations are enabled"), out);
        // Bottom-left: gui height 240 less the font's 9 and a margin of 8.
        assertTrue(Pattern.compile("\\[draw] \"Dralerix \\d+s\" at x=8 y=223\n").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\[draw] \"Startup time: \\d+s\" at x=2 ").matcher(out).find(), out);
        // Exactly one launch-time line, so the time is logged once per start.
        assertEquals(1, Pattern.compile("Launch took \\d+s").matcher(out).results().count(), out);
        assertTrue(plain.figure("minecraft") >= 0 && plain.figure("firstReload") >= 0, out);

        // With showLoadingTime off, neither the corner label nor the startup-time text is drawn.
        assertFalse(quiet.has("\"Dralerix "), quiet.output());
        assertFalse(quiet.has("Startup time"), quiet.output());
    }

    @Test
    void switchedOffStartsLeaveTheMarkersAndTheDisabledOneEveryMixin() {
        assertTrue(off.has("Startup optimizations are disabled"), off.output());
        assertTrue(offKeptLock, "startup.lock left in place by the enabled = false start");

        assertTrue(disabled.has("Startup optimizations are disabled"), disabled.output());
        // An empty list means no mixin was applied at all.
        assertTrue(disabled.has("[probe] mixins []"), disabled.output());
        assertFalse(disabled.has("\"Dralerix ") || disabled.has("Startup time"), disabled.output());
        assertTrue(disabledKeptLock, "warmup.lock left in place by the disabled start");
    }

    @Test
    void anUnfinishedStartPutsTheNextInRecoveryOnce() {
        assertTrue(recovery.has("Previous startup did not complete"), recovery.output());
        // The recovery flag shows in the summary as well as in the log.
        assertEquals("true", recovery.summary("recovery"), recovery.output());
        // The first start's cache is there: none of it is read, nothing is written.
        for (String figure : List.of("cachePacksLoaded", "cachePacksPersisted", "existenceHits", "pathIndexHits")) {
            // Zero means the recovery start neither read nor wrote the first start's cache.
            assertEquals(0, recovery.figure(figure), figure + "\n" + recovery.output());
        }
        // The recovery start removes the lock, so only the one start after the unfinished one is
        // affected.
        assertFalse(Files.exists(plainLock));

        // A leftover warmup.lock turns off only the aggressive optimizations for one run, and that
        // run removes the lock.
        assertTrue(quiet.has("aggressive optimizations are disabled for this run"), quiet.output());
        assertEquals("false", quiet.summary("aggressive"), quiet.output());
        assertFalse(Files.exists(quietLock));
        assertFalse(plainLeftMarkers, "a finished start leaves neither marker");
    }

    @Test
    void theDataFixerIsBuiltByTheWarmupAfterStartup() {
        String out = plain.output();
        assertTrue(plain.has("Deferred DataFixer construction"), out);
        // Exactly one build, and it appears after "Loading 100%" is drawn, so construction waits
        // until loading is over.
        assertEquals(1, Pattern.compile("Building data fixer").matcher(out).results().count(), out);
        int loaded = out.indexOf("\"Loading 100%\"");
        assertTrue(loaded >= 0 && out.indexOf("Building data fixer") > loaded, out);
        // In contrast with the quiet start, the plain start keeps the aggressive optimizations on.
        assertEquals("true", plain.summary("aggressive"), out);
    }
}
