/* Stand-in for the Paper API (no registry serves it): a loaded plugin. */
package org.bukkit.plugin;

public interface Plugin {

    String getName();

    boolean isEnabled();
}
