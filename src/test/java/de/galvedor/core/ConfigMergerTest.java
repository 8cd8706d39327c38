/*
 * Calls ConfigMerger.mergeFile directly on a temporary file, with fixed defaults and whole passed
 * as a set of keys whose children are taken from the user's file. The Result lists added and
 * removed paths and whether the file was written. A written file comes with a .bak copy of the old
 * text.
 */
package de.galvedor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 17: ConfigMerger.mergeFile as a library call. */
class ConfigMergerTest {
    /**
     * whole is passed in the set, and free is an empty section in the defaults; both keep the
     * user's children untouched.
     */
    static final String DEFAULTS = "# Kopf\nkeep: 1\n# Abschnitt\nsec:\n  x: 1\n  y: 2\nleaf: 3\ntree:\n  k: 1\n"
            + "# Ganz\nwhole:\n  d: 1\nfree: {}\n";

    @TempDir
    File dir;

    ConfigMerger.Result merge(File file) {
        // The defaults are read from a fresh stream on each merge, and the last argument is null.
        return ConfigMerger.mergeFile(file, new ByteArrayInputStream(DEFAULTS.getBytes(StandardCharsets.UTF_8)),
                Set.of("whole"), null);
    }

    @Test
    void mergeKeepsValuesAddsAndRemovesKeys() throws Exception {
        File file = new File(dir, "config.yml");
        // In this user file, keep has a string where the default has an int, and sec lacks y but
        // has gone. leaf and tree swap section and plain value, whole and free hold their own
        // children, and old is unknown.
        String old = "keep: five\nsec:\n  x: 8\n  gone: 1\nleaf:\n  was: 1\ntree: 5\nwhole:\n  e: 5\nfree:\n  f:\n    g: 1\nold: 1\n";
        Files.writeString(file.toPath(), old);

        ConfigMerger.Result result = merge(file);
        // Added: sec.y, plus leaf and tree, where a section meets a plain value and the default
        // wins. Removed: sec.gone and old. keep's string is kept, and whole.e and free.f.g stay
        // without being reported.
        assertEquals(new ConfigMerger.Result(List.of("sec.y", "leaf", "tree"), List.of("sec.gone", "old"), true), result);
        assertEquals(old, Files.readString(new File(dir, "config.yml.bak").toPath()));
        String text = Files.readString(file.toPath());
        // Default comments and key order are kept, with the user's values filled in.
        assertTrue(text.startsWith("# Kopf\nkeep: five\n# Abschnitt\nsec:\n  x: 8\n  y: 2\n"), text);
        assertTrue(text.contains("# Ganz\nwhole:\n  e: 5\n"), text);
        YamlConfiguration merged = YamlConfiguration.loadConfiguration(file);
        assertEquals(Map.of("keep", "five", "sec.x", 8, "sec.y", 2, "leaf", 3, "tree.k", 1, "whole.e", 5, "free.f.g", 1),
                merged.getValues(true).entrySet().stream().filter(e -> !(e.getValue() instanceof ConfigurationSection))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));

        new File(dir, "config.yml.bak").delete();
        // A second merge of the merged file finds nothing, leaves the text unchanged and writes no
        // backup.
        assertEquals(new ConfigMerger.Result(List.of(), List.of(), false), merge(file));
        assertEquals(text, Files.readString(file.toPath()));
        assertFalse(new File(dir, "config.yml.bak").exists());
    }

    @Test
    void invalidOrMissingFileIsLeftAlone() throws Exception {
        File file = new File(dir, "config.yml");
        // A missing file is not created, and a file with broken YAML is neither rewritten nor
        // backed up.
        assertFalse(merge(file).written());
        assertFalse(file.exists());
        Files.writeString(file.toPath(), "keep: [1\n");
        assertFalse(merge(file).written());
        assertEquals("keep: [1\n", Files.readString(file.toPath()));
        assertFalse(new File(dir, "config.yml.bak").exists());
    }
}
