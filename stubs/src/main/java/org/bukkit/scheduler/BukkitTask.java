/* Stand-in for the Paper API (no registry serves it). */
package org.bukkit.scheduler;

public interface BukkitTask {

    void cancel();
}
