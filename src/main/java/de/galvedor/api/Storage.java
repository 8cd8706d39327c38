package de.galvedor.api;

/** Gemeinsamer Speicher fuer alle Addons (JSON, SQLite, MariaDB/MySQL oder PostgreSQL). */
public interface Storage {

    /** Der konfigurierte Typ, z. B. {@code "sqlite"} oder {@code "json"}. */
    String type();

    /** Tabelle {@code awd_<owner>_<name>}; {@code indexedFields} sind per {@link Table#find} durchsuchbar. */
    Table table(String owner, String name, String... indexedFields);
}
