/*
 * Drives the core the way a server admin would: start and stop, the merge of the core's
 * config.yml, failing storage, and the /awd subcommands addons, storage and reload with tab
 * completion. Each test builds a Harness in the temporary folder, writes addon jars and config
 * text, and then compares console replies, log lines and files. PLAIN and BAD are class bodies
 * shared with the other test classes. threeAddons sets up Base, Shop depending on Base, and Bad
 * failing in onEnable.
 */
package de.galvedor.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Jobs 1 to 8: the server admin's start, stop and /awd at the console. */
class ServerTest extends WithServer {
    static final String PLAIN = "AwdAddon {}";
    /**
     * onEnable throws, so the addon ends up FAILED with the message kaputt.
     */
    static final String BAD = "AwdAddon { public void onEnable() { throw new IllegalStateException(\"kaputt\"); } }";

    /** Base and Shop (depends on Base) enabled, Bad failed in onEnable. */
    void threeAddons() throws Exception {
        h = new Harness(dir);
        h.addon("Base", "", PLAIN);
        h.addon("Shop", "depend: [Base]\n", PLAIN);
        h.addon("Bad", "", BAD);
        h.start();
    }

    @Test
    void enableWritesThenMergesConfigAndRegistersAwd() throws Exception {
        h = new Harness(dir).start();
        File cfg = new File(h.data, "config.yml");
        try (var bundled = GalveDorCore.class.getResourceAsStream("/config.yml")) {
            // On first start the bundled config.yml is copied byte for byte.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(cfg.toPath()));
        }
        assertEquals("Storage: sqlite", h.run("awd storage"));
        // Completing "re" offers only reload.
        assertEquals("reload", h.run("awd re\t"));
        h.stop();

        // Simulates an edited config: a key removed, a value changed and an addon switch added.
        String edited = Files.readString(cfg.toPath()).replace("extensions-folder: extensions\n", "")
                .replace("file: data.db", "file: other.db").replace("addons: {}", "addons:\n  Old: false");
        Files.writeString(cfg.toPath(), edited);
        h.start();
        String merged = Files.readString(cfg.toPath());
        // The merge restores the removed key with its comment, keeps the user's values and backs
        // up the edited text.
        assertTrue(merged.contains("# Ordner der Addon-Jars, relativ zum Plugin-Ordner oder absolut\nextensions-folder: extensions\n"));
        assertTrue(merged.contains("file: other.db") && merged.contains("  Old: false"));
        assertTrue(merged.contains("# Addon-Schalter"));
        assertEquals(edited, Files.readString(new File(h.data, "config.yml.bak").toPath()));
        // sqlite storage uses the changed file name, and the extensions folder is created.
        assertTrue(new File(h.data, "other.db").exists());
        assertTrue(new File(h.data, "extensions").isDirectory());
        h.stop();

        // With config-auto-update false no merge runs, so the removed key stays absent.
        Files.writeString(cfg.toPath(), merged.replace("config-auto-update: true", "config-auto-update: false")
                .replace("extensions-folder: extensions\n", ""));
        h.start();
        assertFalse(Files.readString(cfg.toPath()).contains("extensions-folder"));
    }

    @Test
    void storageFailureDisablesThePlugin() throws Exception {
        // Three storages that cannot start: an unknown type, postgresql with auto-update off, and
        // mysql on port 1, where the connection is expected to fail.
        for (String storage : List.of("storage:\n  type: nope\n",
                "config-auto-update: false\nstorage:\n  type: postgresql\n",
                "storage:\n  type: mysql\n  mysql:\n    host: localhost\n    port: 1\n")) {
            // Each case gets its own temporary subfolder so files from earlier cases do not
            // interfere.
            h = new Harness(Files.createTempDirectory(dir.toPath(), "s").toFile()).config(storage);
            h.addon("Base", "", PLAIN);
            h.start();
            assertFalse(h.core.isEnabled(), storage);
            assertTrue(h.logged("Storage konnte nicht gestartet werden"), storage);
            // Without storage the addon manager is never created, and /awd replies that the plugin
            // is disabled.
            assertNull(h.core.addons());
            assertTrue(h.run("awd").contains("ist deaktiviert"));
            h.close();
        }
    }

    @Test
    void stopDisablesAddonsInReverseOrderThenClosesStorage() throws Exception {
        h = new Harness(dir).config("storage:\n  type: json\n");
        // Each addon logs and writes a row in onDisable, which shows that storage is still open
        // while the addons stop.
        String body = "AwdAddon { public void onDisable() { context().logger().info(\"stop\");"
                + " context().table(\"t\").put(Row.of(\"last\", Map.of())); } }";
        h.addon("Base", "", body);
        h.addon("Shop", "depend: [Base]\n", body);
        h.start();
        h.stop();
        // Shop depends on Base, so Shop stops first.
        assertEquals(List.of("GalveDor-Core/Shop: stop", "GalveDor-Core/Base: stop"),
                h.log.stream().filter(l -> l.endsWith(": stop")).toList());
        // The json backend keeps table awd_shop_t in data/awd_shop_t.json, with the addon name
        // lowercased.
        assertTrue(Files.readString(new File(h.data, "data/awd_shop_t.json").toPath()).contains("\"last\""));
    }

    @Test
    void awdListsEachAddon() throws Exception {
        threeAddons();
        List<String> lines = List.of(h.run("awd addons").split("\n"));
        // The header counts every addon and gives the config path; each following line shows name,
        // version, state and switch, plus the error on failure.
        assertEquals("Addons (3), Config: " + new File(h.data, "config.yml").getAbsolutePath(), lines.get(0));
        assertEquals(Set.of(" - Base 1 [ENABLED] (addons.Base: true)", " - Shop 1 [ENABLED] (addons.Shop: true)",
                " - Bad 1 [FAILED] (addons.Bad: true) java.lang.IllegalStateException: kaputt"),
                Set.copyOf(lines.subList(1, 4)));
        // A bare /awd prints the same list.
        assertEquals(h.run("awd addons"), h.run("awd"));
    }

    @Test
    void awdStorageTellsTheType() throws Exception {
        h = new Harness(dir).config("storage:\n  type: json\n").start();
        assertEquals("Storage: json", h.run("/awd storage"));
    }

    @Test
    void reloadAllReadsConfigAndRestartsEveryAddon() throws Exception {
        threeAddons();
        File cfg = new File(h.data, "config.yml");
        // Switching Shop off before reload all leaves it out entirely.
        Files.writeString(cfg.toPath(), Files.readString(cfg.toPath()).replace("Shop: true", "Shop: false"));
        // 1 of the 2 switched-on addons (Base and Bad) came back, against 3 before, and the
        // failure of Bad is listed.
        assertEquals("1 von 2 Addons neu geladen (vorher 3).\n - Bad: java.lang.IllegalStateException: kaputt",
                h.run("awd reload all"));
        assertNull(h.addon("Shop"));
        // Base's enable message appears twice: once at start and once after the reload.
        assertEquals(2, h.log.stream().filter(l -> l.endsWith("Addon Base 1 aktiviert")).count());
    }

    @Test
    void reloadOneAddonFromItsJar() throws Exception {
        threeAddons();
        // Rewriting Base.jar with version 2 shows that a reload reads the jar again.
        h.addon(new File(h.ext, "Base.jar"), "name: Base\nversion: 2\nmain: a.Main\n", null, PLAIN);
        assertEquals("Addon Base neu geladen", h.run("awd reload Base"));
        assertTrue(h.run("awd").contains(" - Base 2 [ENABLED] (addons.Base: true)"));
        assertEquals("Fehler: java.lang.IllegalStateException: kaputt", h.run("awd reload Bad"));
        assertEquals("Unbekanntes Addon: Nope", h.run("awd reload Nope"));
        assertEquals("/awd reload <addon|all>", h.run("awd reload"));
        assertEquals("/awd addons | storage | reload <addon|all>", h.run("awd foo"));
    }

    @Test
    void tabCompletesSubcommandsAndAddonNames() throws Exception {
        threeAddons();
        assertEquals("addons\nstorage\nreload", h.run("awd \t"));
        assertEquals(Set.of("all", "Base", "Shop", "Bad"), Set.of(h.run("awd reload \t").split("\n")));
        // Subcommand matching ignores case, and the prefix b matches addon names regardless of
        // case.
        assertEquals(Set.of("Bad", "Base"), Set.of(h.run("awd RELOAD b\t").split("\n")));
    }
}
