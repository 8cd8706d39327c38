/* Stand-in for the Paper API (no registry serves it): a command with its label, aliases and permission. */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {

    private final String name;
    private final String usageMessage;
    private final List<String> aliases;
    private String permission;
    private CommandMap commandMap;

    /** The description is shown nowhere in the stand-in. */
    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        this.name = name;
        this.usageMessage = usageMessage;
        this.aliases = new ArrayList<>(aliases);
    }

    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** No players exist here to complete, so the default offers nothing. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return List.of();
    }

    /** True if the sender may run the command; else tells the sender so. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || target.hasPermission(permission)) {
            return true;
        }
        target.sendMessage("Dazu fehlt dir die Berechtigung " + permission + ".");
        return false;
    }

    public String getName() {
        return name;
    }

    public String getUsage() {
        return usageMessage;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** Ties the command to the map; false if another map holds it. */
    public boolean register(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = map;
        return true;
    }

    /** Unties the command from the map; its entries in the map's table stay. */
    public boolean unregister(CommandMap map) {
        if (commandMap != null && commandMap != map) {
            return false;
        }
        commandMap = null;
        return true;
    }
}
