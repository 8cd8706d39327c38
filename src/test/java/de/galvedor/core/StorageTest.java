/*
 * Runs the same table operations through an addon on each storage type, then restarts the server
 * to check that the rows persist. A second test checks that adding an indexed field to an existing
 * SQL table works. The SQL servers are reached with host, port, database, user and password read
 * from system properties with the prefix awd.test., falling back to defaults for a local server.
 * storage(type) builds the storage section of config.yml.
 */
package de.galvedor.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.logging.Logger;

import de.galvedor.api.Row;
import de.galvedor.api.Table;
import de.galvedor.core.storage.StorageBackend;
import de.galvedor.core.storage.StorageFactory;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Job 16: an addon's table on each backend; the SQL servers are this machine's, named by settings. */
public class StorageTest extends WithServer {
    /**
     * Reads awd.test.<key>, falling back to def; for example, setting("mariadb.port", "3306")
     * yields 3306 unless -Dawd.test.mariadb.port is set.
     */
    static String setting(String key, String def) {
        return System.getProperty("awd.test." + key, def);
    }

    /** The storage section for a type; mysql and mariadb use MariaDB through the mysql section. */
    public static String storage(String type) {
        // Types starting with postgres use the postgresql section and settings; every other SQL
        // type uses the mysql section with the mariadb settings. json and sqlite get only the type
        // line.
        String server = type.startsWith("postgres") ? "postgresql" : "mysql";
        String db = server.equals("mysql") ? "mariadb" : "postgresql";
        String yaml = "storage:\n  type: " + type + "\n";
        return type.equals("json") || type.equals("sqlite") ? yaml : yaml + "  " + server + ":\n"
                + "    host: " + setting(db + ".host", "localhost") + "\n"
                + "    port: " + setting(db + ".port", db.equals("mariadb") ? "3306" : "5432") + "\n"
                + "    database: " + setting(db + ".database", "test") + "\n"
                + "    user: " + setting(db + ".user", db.equals("mariadb") ? "root" : "postgres") + "\n"
                + "    password: '" + setting(db + ".password", "") + "'\n";
    }

    static List<String> keys(CompletableFuture<List<Row>> rows) {
        // Sorted so the comparison does not depend on the order in which a backend returns rows.
        return rows.join().stream().map(Row::key).sorted().toList();
    }

    @ParameterizedTest
    @ValueSource(strings = {"json", "sqlite", "mysql", "mariadb", "postgresql"})
    void addonTableKeepsRowsOnEachBackend(String type) throws Exception {
        h = new Harness(dir).config(storage(type));
        h.addon("Store", "", ServerTest.PLAIN);
        h.start();
        assertEquals("Storage: " + type, h.run("awd storage"));
        Table t = h.addon("Store").ctx.table("items", "ownerId", "level");
        // Clears rows left on a database server by earlier runs.
        for (Row left : t.all().join()) t.delete(left.key()).join();

        t.put(Row.of("a", Map.of("ownerId", "bob", "level", 3))).join();
        t.put(Row.of("b", Map.of("ownerId", "amy", "level", 3L, "vip", true, "price", 2.5))).join();
        // The second put of key a replaces its row, so with level 4 find(level, 3) returns only b.
        t.put(Row.of("a", Map.of("ownerId", "bob", "level", 4))).join();
        // Field values come back with the types they were put with: 3L as a long, true and 2.5 as
        // given.
        assertEquals(Map.of("ownerId", "amy", "level", 3L, "vip", true, "price", 2.5), t.get("b").join().orElseThrow().fields());
        assertEquals(List.of("b"), keys(t.find("level", 3)));
        assertEquals(List.of("a"), keys(t.find("ownerId", "bob")));
        assertEquals(List.of("a", "b"), keys(t.all()));
        assertEquals(2L, t.count().join());
        assertTrue(t.delete("b").join());
        assertFalse(t.delete("b").join());
        assertEquals(Optional.empty(), t.get("b").join());
        h.stop();

        h.start();
        t = h.addon("Store").ctx.table("items", "ownerId", "level");
        // After the restart, the string "4" finds the row stored with the number 4.
        assertEquals(List.of("a"), keys(t.find("level", "4")));
        assertEquals(1L, t.count().join());
        if (type.equals("json")) assertTrue(new File(h.data, "data/awd_store_items.json").isFile());
    }

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql", "postgresql"})
    void newIndexFieldIsAddedToAnExistingTable(String type) throws Exception {
        // Builds the storage section from the same YAML and opens StorageFactory without a server.
        ConfigurationSection section = YamlConfiguration.loadConfiguration(new StringReader(storage(type)))
                .getConfigurationSection("storage");
        if (!type.equals("sqlite")) {
            ConfigurationSection db = section.getConfigurationSection(type);
            // The mysql type is reached through the MariaDB JDBC driver; the table is dropped
            // first so it is created fresh without the index field.
            String url = "jdbc:" + (type.equals("mysql") ? "mariadb" : type) + "://" + db.getString("host") + ":"
                    + db.getInt("port", 0) + "/" + db.getString("database");
            try (Connection c = DriverManager.getConnection(url, db.getString("user"), db.getString("password"))) {
                c.createStatement().execute("DROP TABLE IF EXISTS awd_mig_t");
            }
        }
        Logger log = Logger.getLogger("test");
        StorageBackend storage = StorageFactory.create(section, dir, log);
        // The first open declares no indexed fields, so color is stored as a plain field.
        storage.table("mig", "t").put(Row.of("old", Map.of("color", "red"))).join();
        storage.close();

        storage = StorageFactory.create(section, dir, log);
        // Reopening with the indexed field Color migrates the table; the old row's lowercase color
        // does not match, so field names are case-sensitive here.
        Table t = storage.table("mig", "t", "Color");
        t.put(Row.of("new", Map.of("Color", "red"))).join();
        assertEquals(List.of("new"), keys(t.find("Color", "red")));
        assertEquals(2L, t.count().join());
        // Searching a field that is not indexed fails the future with an IllegalArgumentException
        // inside a CompletionException.
        CompletionException e = assertThrows(CompletionException.class, () -> t.find("size", 1).join());
        assertInstanceOf(IllegalArgumentException.class, e.getCause());
        storage.close();
    }
}
