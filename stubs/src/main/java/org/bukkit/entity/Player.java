/* Stand-in for the Paper API (no registry serves it): a player; the game itself is not rebuilt. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {

    /** Sends the player the commands it may use again. */
    void updateCommands();
}
