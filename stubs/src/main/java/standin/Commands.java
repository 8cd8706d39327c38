/* Stand-in for the Paper server (no registry serves it): its command map. */
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;

final class Commands implements CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    @Override
    public boolean register(String fallbackPrefix, Command command) {
        String prefix = fallbackPrefix.toLowerCase(Locale.ROOT).trim() + ":";
        boolean free = add(prefix, command.getName(), command);
        for (String alias : command.getAliases()) {
            add(prefix, alias, command);
        }
        command.register(this);
        return free;
    }

    /** The prefixed label always points at the command, the plain one only if it was free. */
    private boolean add(String prefix, String label, Command command) {
        label = label.toLowerCase(Locale.ROOT).trim();
        known.put(prefix + label, command);
        return known.putIfAbsent(label, command) == null;
    }

    @Override
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        Command command = known.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            return false;
        }
        // An exception thrown by execute propagates unchanged here, whereas Bukkit's
        // SimpleCommandMap wraps it in a CommandException.
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        int space = commandLine.indexOf(' ');
        if (space < 0) {
            String start = commandLine.toLowerCase(Locale.ROOT);
            // Every known label is offered, with no permission check, whereas Bukkit skips
            // commands the sender may not use.
            return known.keySet().stream().filter(label -> label.startsWith(start)).sorted().toList();
        }
        Command command = known.get(commandLine.substring(0, space).toLowerCase(Locale.ROOT));
        return command == null ? null
                : command.tabComplete(sender, commandLine.substring(0, space), commandLine.substring(space + 1).split(" ", -1));
    }

    @Override
    public Map<String, Command> getKnownCommands() {
        return known;
    }
}
