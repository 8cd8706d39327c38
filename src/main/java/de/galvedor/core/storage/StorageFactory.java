/*
 * Turns the storage config section into a backend. type selects JSON files, a SQLite file, a
 * MariaDB/MySQL server or PostgreSQL, and defaults fill in missing keys. SQL backends are
 * connected before they are returned, so a missing driver, bad URL or unreachable server fails
 * here as SQLException rather than on first use. Relative file paths resolve against the plugin
 * folder.
 */
package de.galvedor.core.storage;

import java.io.File;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Baut das konfigurierte {@link StorageBackend} aus {@code config.yml}. Fehler bei
 * {@link SqlStorage#connect()} werden an den Aufrufer weitergereicht.
 */
public final class StorageFactory {

    private StorageFactory() {
    }

    /**
     * @param config  die {@code storage:}-Sektion
     * @param dataDir Plugin-Ordner zum Auflösen relativer Pfade
     * @param log     Fehler-Logger
     * @throws SQLException wenn eine konfigurierte DB-Verbindung scheitert oder der Typ unbekannt ist
     */
    public static StorageBackend create(ConfigurationSection config, File dataDir, Logger log) throws SQLException {
        // Defaults to sqlite and is lowercased, so "MySQL" matches the mysql case.
        String type = config.getString("type", "sqlite").toLowerCase(Locale.ROOT);
        switch (type) {
            case "json": {
                File base = resolve(dataDir, config.getString("json.folder", "data"));
                return new JsonStorage(base, log);
            }
            case "sqlite": {
                File f = resolve(dataDir, config.getString("sqlite.file", "data.db"));
                // The return value of mkdirs is ignored; if the folder cannot be made, the failure
                // shows later in connect().
                f.getParentFile().mkdirs();
                SqlStorage s = new SqlStorage("sqlite", SqlStorage.Dialect.SQLITE,
                        "jdbc:sqlite:" + f.getAbsolutePath(), null, null, log);
                s.connect();
                return s;
            }
            case "mysql":
            case "mariadb": {
                // Reads the section named like the type and falls back to "mysql", so type mariadb
                // works with only a mysql: section.
                ConfigurationSection m = config.getConfigurationSection(type);
                if (m == null) m = config.getConfigurationSection("mysql");
                if (m == null) throw new SQLException("storage." + type + " fehlt in der config.yml");
                String url = "jdbc:mariadb://" + m.getString("host", "127.0.0.1") + ":" + m.getInt("port", 3306)
                        + "/" + m.getString("database", "awd") + "?useUnicode=true&characterEncoding=utf8";
                SqlStorage s = new SqlStorage(type, SqlStorage.Dialect.MARIADB, url,
                        m.getString("user", ""), m.getString("password", ""), log);
                s.connect();
                return s;
            }
            case "postgresql":
            case "postgres":
            case "pgsql": {
                // All three aliases read the postgresql section and report their type as
                // "postgresql".
                ConfigurationSection p = config.getConfigurationSection("postgresql");
                if (p == null) throw new SQLException("storage.postgresql fehlt in der config.yml");
                String url = "jdbc:postgresql://" + p.getString("host", "127.0.0.1") + ":" + p.getInt("port", 5432)
                        + "/" + p.getString("database", "awd");
                SqlStorage s = new SqlStorage("postgresql", SqlStorage.Dialect.POSTGRES, url,
                        p.getString("user", ""), p.getString("password", ""), log);
                s.connect();
                return s;
            }
            default:
                throw new SQLException("Unbekannter storage.type: " + type + " (json, sqlite, mysql, mariadb, postgresql)");
        }
    }

    /** Liest einen Pfad aus der Config – absolute Pfade bleiben, relative hängen am Plugin-Ordner. */
    static File resolve(File dataDir, String pathText) {
        File candidate = new File(pathText);
        // "data.db" with plugin folder P becomes P/data.db, while an absolute path such as
        // /srv/a.db is kept as it is.
        return candidate.isAbsolute() ? candidate : new File(dataDir, pathText);
    }
}
