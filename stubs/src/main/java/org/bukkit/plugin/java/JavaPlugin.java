/*
 * Stand-in for the Paper API (no registry serves it): the base of a plugin's main class. The
 * stand-in server calls init, then setEnabled; the data folder is plugins/<name>.
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {

    private Server server;
    private String name;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in server once, before anything else. */
    public final void init(Server server, String name, File dataFolder) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Calls onEnable or onDisable when the state changes. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return name;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return server;
    }

    /** The plugin.yml command of this plugin by that name, or null. */
    public PluginCommand getCommand(String command) {
        Command known = server.getCommandMap().getKnownCommands()
                .get((name + ":" + command).toLowerCase(Locale.ROOT));
        return known instanceof PluginCommand pc && pc.getPlugin() == this ? pc : null;
    }

    /** A file from the plugin's own jar or classes folder, or null. */
    public InputStream getResource(String filename) {
        ClassLoader loader = getClass().getClassLoader();
        URL url = loader instanceof URLClassLoader own ? own.findResource(filename) : loader.getResource(filename);
        try {
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the bundled config.yml to the data folder unless a file is there already. */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in != null) {
                dataFolder.mkdirs();
                Files.copy(in, configFile.toPath());
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "config.yml konnte nicht geschrieben werden", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(configFile);
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "config.yml konnte nicht gespeichert werden", e);
        }
    }
}
