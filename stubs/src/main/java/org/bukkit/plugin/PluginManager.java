/* Stand-in for the Paper API (no registry serves it): plugins, listeners and permissions. */
package org.bukkit.plugin;

import org.bukkit.event.Listener;
import org.bukkit.permissions.Permission;

public interface PluginManager {

    /** Keeps the listener; no game events fire in the stand-in. */
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    /** A loaded plugin by name, enabled or not; null if none. */
    Plugin getPlugin(String name);

    Permission getPermission(String name);

    /** Throws IllegalArgumentException if the name is taken. */
    void addPermission(Permission permission);

    void removePermission(Permission permission);
}
