/* Stand-in for the Paper API (no registry serves it): whoever runs a command. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String name);
}
