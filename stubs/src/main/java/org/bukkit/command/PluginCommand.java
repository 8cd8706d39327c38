/* Stand-in for the Paper API (no registry serves it): a command from a plugin's plugin.yml. */
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {

    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases, Plugin owner) {
        super(name, description, usage, aliases);
        this.owner = owner;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        if (!owner.isEnabled()) {
            sender.sendMessage("/" + commandLabel + " geht nicht: Plugin " + owner.getName() + " ist deaktiviert.");
            return true;
        }
        // A null executor does nothing here, while Paper falls back to the owning plugin.
        if (!testPermission(sender) || executor == null) {
            return true;
        }
        boolean done = executor.onCommand(sender, this, commandLabel, args);
        if (!done && !getUsage().isEmpty()) {
            sender.sendMessage(getUsage().replace("<command>", commandLabel));
        }
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Unlike Paper, an executor that is also a TabCompleter is never asked.
        List<String> result = completer == null ? null : completer.onTabComplete(sender, this, alias, args);
        return result != null ? result : super.tabComplete(sender, alias, args);
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
