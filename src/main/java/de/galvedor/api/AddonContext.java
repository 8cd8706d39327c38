package de.galvedor.api;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.command.CommandExecutor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.Listener;

/**
 * Die Sicht eines Addons auf den Core. Befehle, Listener, Tasks, Permissions und Services, die
 * hierueber registriert werden, nimmt der Core beim Abschalten des Addons wieder zurueck.
 */
public interface AddonContext {

    String name();

    /** {@code addons/<name>} im Datenordner des Cores. */
    File dataFolder();

    Logger logger();

    Storage storage();

    /** Tabelle {@code awd_<addon>_<table>} mit den indizierten Feldern {@code columns}. */
    Table table(String table, String... columns);

    /** Die config.yml des Addons; beim ersten Aufruf aus dem Jar kopiert oder abgeglichen. */
    FileConfiguration config();

    void saveConfig();

    /** Auch als {@code /awd:<name>} erreichbar; {@code permission} darf null sein. */
    void registerCommand(String name, String permission, CommandExecutor executor, String... aliases);

    void registerListener(Listener listener);

    void runSync(Runnable task);

    void runAsync(Runnable task);

    void runTimer(long delayTicks, long periodTicks, Runnable task);

    /** {@code grantToAll}: alle haben sie, sonst nur Operatoren. */
    void registerPermission(String name, boolean grantToAll);

    void runLater(long delayTicks, Runnable task);

    boolean pluginPresent(String name);

    /** Stellt einen Service fuer andere Addons bereit. */
    <T> void provide(Class<T> type, T service);

    /** Ein Service, den ein Addon unter genau diesem Typ bereitstellt, sonst null. */
    <T> T service(Class<T> type);
}
