/*
 * Checks the storage rules by their outputs: Names turns mixed-case, hyphenated text into
 * lowercase identifiers and prefixed table names and refuses bad text, Json round-trips flat
 * scalar maps, and StorageFactory resolves file paths and accepts postgres aliases. The tests
 * share no state; only the factory test uses the temporary folder.
 */
package de.galvedor.core.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import de.galvedor.core.StorageTest;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules under storage: names, JSON values and the factory's choices. */
class StorageRulesTest {
    @TempDir
    File dir;

    @Test
    void namesAreNormalizedOrRefused() {
        // Hyphens become underscores and letters go lower case: Home-Name gives home_name.
        assertEquals("home_name", Names.ident("Home-Name"));
        // The plugin name AWD-Core already holds the awd part, so the table is awd_core_homes, not
        // awd_awd_core_homes.
        assertEquals("awd_core_homes", Names.table("AWD-Core", "Homes"));
        // A plugin name without that part gets awd_ in front, and the pieces are joined by
        // underscores.
        assertEquals("awd_shop_items", Names.table("Shop", "items"));
        // Empty text, a space, a semicolon and a 41-character name must each be refused.
        for (String bad : new String[] {"", "a b", "x;drop", "a".repeat(41)}) {
            // The bad string doubles as the failure message, so a failing case names itself.
            assertThrows(IllegalArgumentException.class, () -> Names.ident(bad), bad);
        }
    }

    @Test
    void jsonKeepsFlatPrimitivesOnly() {
        // A LinkedHashMap is needed because Map.of rejects the null value put below.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("s", "x");
        fields.put("n", 3);
        fields.put("d", 3.0);
        fields.put("b", true);
        fields.put("nil", null);
        // After the round trip, the int 3 comes back as the long 3L and the written null as the
        // text "null", while 3.0 stays a double; Map equality compares these boxed types exactly.
        assertEquals(Map.of("s", "x", "n", 3L, "d", 3.0, "b", true, "nil", "null"), Json.read(Json.write(fields)));
        // The exponent 1e3 reads as 1000.0, while the array, the nested object and a JSON null are
        // all left out.
        assertEquals(Map.of("e", 1000.0), Json.read("{\"e\": 1e3, \"a\": [1], \"o\": {}, \"z\": null}"));
        // indexValue gives a number's text and keeps null as null.
        assertEquals("1", Json.indexValue(1L));
        assertNull(Json.indexValue(null));
    }

    @Test
    void factoryResolvesPathsAndPostgresAliases() throws Exception {
        File abs = new File(dir, "abs");
        // An absolute path is kept as given, while a relative one is placed under the folder
        // passed in.
        assertEquals(abs, StorageFactory.resolve(dir, abs.getAbsolutePath()));
        assertEquals(new File(dir, "data.db"), StorageFactory.resolve(dir, "data.db"));
        for (String type : new String[] {"postgres", "PgSQL"}) {
            // The postgresql sample text has its type line rewritten to the alias before parsing,
            // and only its storage section reaches the factory.
            ConfigurationSection section = YamlConfiguration.loadConfiguration(
                    new StringReader(StorageTest.storage("postgresql").replace("type: postgresql", "type: " + type)))
                    .getConfigurationSection("storage");
            // Each backend is closed before the next alias is tried.
            try (StorageBackend storage = StorageFactory.create(section, dir, Logger.getLogger("test"))) {
                assertEquals("postgresql", storage.type());
            }
        }
    }
}
