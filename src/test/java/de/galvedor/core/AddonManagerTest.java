/*
 * Checks how the addon manager finds jars, orders addons by their dependencies, and runs or rolls
 * back their lifecycle. Each test writes addon jars through Harness and starts the server. It then
 * inspects the manager's map of Loaded entries (state, error text, jar copy and class loader), the
 * captured log and the files in the data folder. Unusable, duplicate, incompatible or cyclic
 * addons are expected to be left out with a warning. An addon that fails in onLoad or onEnable
 * keeps an entry with its error text, and the commands it registered are gone.
 */
package de.galvedor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Jobs 9 to 11: discovery, order and lifecycle of addons. */
class AddonManagerTest extends WithServer {
    static final String PLAIN = ServerTest.PLAIN;

    @Test
    void discoverySkipsUnusableJarsAndWritesSwitches() throws Exception {
        File ext = new File(dir, "ext");
        ext.mkdirs();
        // Points extensions-folder at an absolute path outside the data folder and switches Idle
        // off in the addons section before start.
        h = new Harness(dir).config("extensions-folder: " + ext.getAbsolutePath() + "\naddons:\n  Idle: false\n");
        String yml = "version: 1\nmain: a.Main\n";
        // The only jar expected to load; api: 1 is accepted.
        Harness.addon(new File(ext, "Good.jar"), "name: Good\n" + yml + "api: 1\n", null, PLAIN);
        // A second jar with the name Good is reported as a duplicate.
        Harness.addon(new File(ext, "Copy.jar"), "name: Good\n" + yml, null, PLAIN);
        // A jar with no addon.yml at all.
        Harness.addon(new File(ext, "NoYml.jar"), null, null, PLAIN);
        // A blank name counts as missing.
        Harness.addon(new File(ext, "Blank.jar"), "name: ' '\n" + yml, null, PLAIN);
        // api: 2 is rejected.
        Harness.addon(new File(ext, "Api.jar"), "name: Api\napi: 2\n" + yml, null, PLAIN);
        // A file name starting with "._" is skipped entirely and gets no switch in config.yml.
        Harness.addon(new File(ext, "._Fork.jar"), "name: Fork\n" + yml, null, PLAIN);
        // Idle is valid but switched off, so NeedsIdle loses its hard dependency.
        Harness.addon(new File(ext, "Idle.jar"), "name: Idle\n" + yml, null, PLAIN);
        Harness.addon(new File(ext, "NeedsIdle.jar"), "name: NeedsIdle\ndepend: [Idle]\n" + yml, null, PLAIN);
        h.start();
        // Only Good is in the manager's map; the switched-off Idle is absent rather than listed.
        assertEquals(Set.of("Good"), h.core.addons().all().keySet());
        for (String warning : List.of("NoYml.jar: keine addon.yml", "Blank.jar: addon.yml nicht lesbar: addon.yml braucht name und main",
                "Api: API-Version 2 passt nicht", "Doppeltes Addon Good", "NeedsIdle: fehlende Abhaengigkeit Idle")) {
            assertTrue(h.logged(warning), warning);
        }
        String cfg = Files.readString(new File(h.data, "config.yml").toPath());
        // Discovery writes a true switch for each newly found addon and keeps the existing false
        // switch.
        assertTrue(cfg.contains("  Good: true\n") && cfg.contains("  Idle: false\n"), cfg);
        assertFalse(cfg.contains("Fork"));
    }

    @Test
    void orderFollowsDependenciesAndDropsMissingOnesAndCycles() throws Exception {
        h = new Harness(dir);
        // Declared last to first: S3 softdepends on S2, which softdepends on S1 and on an absent
        // addon. Soft dependencies only affect order, so all three load, as S1, S2, S3.
        h.addon("S3", "softdepend: [S2]\n", PLAIN);
        h.addon("S2", "softdepend: [S1, Absent]\n", PLAIN);
        h.addon("S1", "", PLAIN);
        // Mid depends on a missing addon and Top depends on Mid, so both drop out; X1 and X2
        // depend on each other and neither loads.
        h.addon("Mid", "depend: [Missing]\n", PLAIN);
        h.addon("Top", "depend: [Mid]\n", PLAIN);
        h.addon("X1", "depend: [X2]\n", PLAIN);
        h.addon("X2", "depend: [X1]\n", PLAIN);
        // requires-sql is satisfied under the default sqlite storage.
        h.addon("Sql", "requires-sql: true\n", PLAIN);
        h.start();
        // all() keeps load order, so filtering for the S addons yields the dependency order.
        assertEquals(List.of("S1", "S2", "S3"), h.core.addons().all().keySet().stream().filter(n -> n.matches("S\\d")).toList());
        assertEquals(Set.of("S1", "S2", "S3", "Sql"), h.core.addons().all().keySet());
        assertTrue(h.logged("Top: fehlende Abhaengigkeit Mid") && h.logged("X1: Abhaengigkeits-Zyklus"));
        assertEquals(AddonManager.State.ENABLED, h.addon("Sql").state);
        h.close();

        // A second run in a subfolder with json storage, where the same requires-sql addon fails
        // with a message naming the storage type.
        h = new Harness(new File(dir, "json")).config("storage:\n  type: json\n");
        h.addon("Sql", "requires-sql: true\n", PLAIN);
        h.start();
        assertEquals(AddonManager.State.FAILED, h.addon("Sql").state);
        assertEquals("braucht eine SQL-Datenbank, aber storage.type ist json", h.addon("Sql").error);
    }

    @Test
    void lifecycleRunsEachAddonFromItsCopyAndUndoesFailures() throws Exception {
        h = new Harness(dir);
        // Each hook logs its own name, so the log shows load, enable and, at stop, disable in
        // order.
        String hooks = "public void onLoad() { context().logger().info(\"load\"); }"
                + " public void onEnable() { context().logger().info(\"enable\"); }"
                + " public void onDisable() { context().logger().info(\"disable\"); }";
        h.addon("Life", "", "AwdAddon { " + hooks + " }");
        h.addon("T", "", PLAIN);
        // A Main that does not extend AwdAddon.
        h.addon("NoAddon", "", "Object {}");
        // Each failing hook first registers a command and then throws, so the test can check that
        // the command is rolled back.
        String register = "context().registerCommand(\"%s\", null, (s, c, l, a) -> true);"
                + " throw new IllegalStateException(\"%s\");";
        h.addon("LoadFail", "", "AwdAddon { public void onLoad() { " + register.formatted("lf", "onLoad") + " } }");
        h.addon("EnableFail", "", "AwdAddon { public void onEnable() { " + register.formatted("ef", "onEnable") + " } }");
        // NeedsFail registers nf in onLoad, but its dependency EnableFail fails, so NeedsFail is
        // not enabled and nf is removed as well.
        h.addon("NeedsFail", "depend: [EnableFail]\n",
                "AwdAddon { public void onLoad() { context().registerCommand(\"nf\", null, (s, c, l, a) -> true); } }");
        h.start();

        AddonManager.Loaded life = h.addon("Life");
        // Each addon runs from a copy in jar-cache rather than from the extensions folder, through
        // its own class loader.
        assertEquals(new File(h.data, "jar-cache"), life.copy.getParentFile());
        assertTrue(life.copy.isFile());
        assertSame(life.loader, life.addon.getClass().getClassLoader());
        // Both jars contain a class a.Main, yet the classes differ because each comes from a
        // separate loader.
        assertNotSame(life.addon.getClass(), h.addon("T").addon.getClass());
        // The error text starts with a prefix ending in ": ", which is cut off before the
        // comparison.
        assertEquals("a.Main erbt nicht von AwdAddon", h.addon("NoAddon").error.replaceFirst("^.*: ", ""));
        // A failure is recorded as the exception's toString.
        assertEquals("java.lang.IllegalStateException: onLoad", h.addon("LoadFail").error);
        assertEquals("java.lang.IllegalStateException: onEnable", h.addon("EnableFail").error);
        assertEquals("Abhaengigkeit EnableFail ist nicht aktiv", h.addon("NeedsFail").error);
        assertFalse(Bukkit.getCommandMap().getKnownCommands().containsKey("lf"));
        assertFalse(Bukkit.getCommandMap().getKnownCommands().containsKey("ef"));
        assertFalse(Bukkit.getCommandMap().getKnownCommands().containsKey("nf"));
        h.stop();
        assertEquals(List.of("GalveDor-Core/Life: load", "GalveDor-Core/Life: enable", "GalveDor-Core/Life: disable"),
                h.log.stream().filter(l -> l.startsWith("GalveDor-Core/Life")).toList());
        // Stopping the server deletes the cached jar copies.
        assertEquals(0, new File(h.data, "jar-cache").list().length);
    }
}
