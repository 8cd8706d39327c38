/* Stand-in for the Paper API (no registry serves it): marks an event listener. */
package org.bukkit.event;

public interface Listener {
}
