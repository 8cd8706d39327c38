/* Stand-in for the Paper API (no registry serves it): the server's table of commands. */
package org.bukkit.command;

import java.util.List;
import java.util.Map;

public interface CommandMap {

    /**
     * Registers the command under {@code <prefix>:<name>} and {@code <prefix>:<alias>}, and under
     * its name and aliases where no other command holds them; true if the name itself was free.
     */
    boolean register(String fallbackPrefix, Command command);

    /** Runs a command line (without the leading slash); false if no command has its label. */
    boolean dispatch(CommandSender sender, String commandLine);

    /** Completions for the last word of a command line, or null for an unknown command. */
    List<String> tabComplete(CommandSender sender, String commandLine);

    /** The live table: label to command. */
    Map<String, Command> getKnownCommands();
}
