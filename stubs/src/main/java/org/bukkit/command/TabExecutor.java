/* Stand-in for the Paper API (no registry serves it). */
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
