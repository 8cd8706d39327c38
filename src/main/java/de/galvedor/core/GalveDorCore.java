/*
 * Runs the plugin's lifecycle and the /awd command. On enable, it merges new default keys into the
 * server's config.yml, builds the storage backend from the "storage" section, loads addons from
 * the extensions folder, and registers itself as executor and tab completer of /awd. The order
 * matters: storage reads the merged config, and addons are only loaded once storage exists. If
 * storage cannot be created, the plugin disables itself before addons or the command are set up.
 * On disable, addons are stopped before storage is closed, so they can still reach storage while
 * shutting down.
 */
package de.galvedor.core;

import de.galvedor.api.Storage;
import de.galvedor.core.storage.StorageBackend;
import de.galvedor.core.storage.StorageFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * AWD Core: Storage + Addon-Host + /awd-Befehle.
 * Laedt Erweiterungen aus dem extensions-Ordner.
 */
public final class GalveDorCore extends JavaPlugin implements TabExecutor {

    /**
     * Stays null when storage creation fails, and addons then stays null too; onDisable checks
     * both for that reason.
     */
    private StorageBackend storage;
    private AddonManager addons;

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when none exists yet, so the merge below always has
        // an existing file to compare against.
        saveDefaultConfig();
        // Neue/entfernte Eintraege der Standard-config.yml in die bestehende
        // Datei uebernehmen - geaenderte Werte bleiben erhalten (siehe
        // ConfigMerger). Der "addons"-Zweig wird komplett aus der bestehenden
        // Datei uebernommen. Ueber config-auto-update abschaltbar.
        if (getConfig().getBoolean("config-auto-update", true)) {
            try (InputStream defaults = getResource("config.yml")) {
                if (defaults != null) {
                    // sofort neu laden, damit spaetere getConfig()-Abfragen den
                    // gerade gespeicherten Stand sehen.
                    if (ConfigMerger
                            .mergeFile(new File(getDataFolder(), "config.yml"), defaults, Set.of("addons"), getLogger())
                            .written()) {
                        reloadConfig();
                    }
                }
            } catch (IOException e) {
                // A failed merge only logs a warning; enabling continues with the config as it was
                // loaded.
                getLogger().warning("config.yml konnte nicht abgeglichen werden: " + e.getMessage());
            }
        }

        try {
            storage = StorageFactory.create(getConfig().getConfigurationSection("storage"),
                    getDataFolder(), getLogger());
        } catch (Exception e) {
            // Any exception from the factory stops the plugin, and the return skips addon loading
            // and command registration.
            getLogger().severe(
                    "Storage konnte nicht gestartet werden: " + e.getMessage() + " - Core wird deaktiviert.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        getLogger().info("Storage: " + storage.type());

        addons = new AddonManager(this);
        addons.loadAll(extensionsFolder());

        PluginCommand cmd = getCommand("awd");
        if (cmd != null) {
            cmd.setExecutor(this);
            cmd.setTabCompleter(this);
        }
    }

    @Override
    public void onDisable() {
        if (addons != null) {
            addons.disableAll();
        }
        if (storage != null) {
            storage.close();
        }
    }

    /**
     * Read on every call, so "reload all" picks up a changed extensions-folder after reloadConfig.
     * An absolute path is used as is, and a relative one is placed under the data folder, e.g. the
     * default "extensions" becomes <dataFolder>/extensions.
     */
    private File extensionsFolder() {
        String configured = getConfig().getString("extensions-folder", "extensions");
        File folder = new File(configured);
        return folder.isAbsolute() ? folder : new File(getDataFolder(), configured);
    }

    /**
     * Package-private accessors for other core classes; both return null if startup stopped at
     * storage creation.
     */
    Storage storage() {
        return storage;
    }

    AddonManager addons() {
        return addons;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // With no argument, the command behaves like "addons". The subcommand is lower-cased with
        // Locale.ROOT, so "ADDONS" works whatever the server locale is.
        String sub = args.length == 0 ? "addons" : args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "addons" -> {
                Map<String, AddonManager.Loaded> all = addons.all();
                sender.sendMessage("Addons (" + all.size() + "), Config: " + new File(getDataFolder(), "config.yml").getAbsolutePath());
                for (AddonManager.Loaded entry : all.values()) {
                    // Shows the addons.<name> flag as configured, reading true when the key is
                    // missing; it is printed next to the entry's state, not derived from it.
                    boolean on = getConfig().getBoolean("addons." + entry.desc.name, true);
                    sender.sendMessage(" - " + entry.desc.name + " " + entry.desc.version
                            + " [" + entry.state + "] (addons." + entry.desc.name + ": " + on + ")"
                            + (entry.error != null ? " " + entry.error : ""));
                }
            }
            case "reload" -> {
                if (args.length < 2) {
                    sender.sendMessage("/awd reload <addon|all>");
                    return true;
                }
                // "all" matches case-insensitively; any other value is passed unchanged to
                // AddonManager.reload, whose returned text goes to the sender.
                if (args[1].equalsIgnoreCase("all")) {
                    // config.yml selbst neu laden (nicht nur Addons); danach alle
                    // Addons mit dieser config neu starten.
                    reloadConfig();
                    sender.sendMessage(addons.reloadAll(extensionsFolder()));
                    // Befehlslisten der Spieler sofort neu senden.
                    getServer().getScheduler().runTask(this,
                            () -> getServer().getOnlinePlayers().forEach(Player::updateCommands));
                } else {
                    sender.sendMessage(addons.reload(args[1]));
                }
            }
            case "storage" -> sender.sendMessage("Storage: " + storage.type());
            default -> sender.sendMessage("/awd addons | storage | reload <addon|all>");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) {
            out.addAll(List.of("addons", "storage", "reload"));
        } else if (args.length == 2 && args[0].equalsIgnoreCase("reload")) {
            out.add("all");
            out.addAll(addons.all().keySet());
        }
        // Keeps only suggestions that start with the word being typed, ignoring case, e.g. "re"
        // leaves just "reload"; an empty word keeps every suggestion.
        out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(args[args.length - 1].toLowerCase(Locale.ROOT)));
        return out;
    }
}
