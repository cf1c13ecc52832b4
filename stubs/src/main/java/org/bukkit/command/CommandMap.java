// Stand-in for Paper's org.bukkit.command.CommandMap: finds a typed command by name, alias or prefix:name.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.kyori.adventure.text.Component;

public class CommandMap {

    private final Map<String, Command> byLabel = new HashMap<>();

    /** Registers the name and aliases, each also as {@code prefix:label}; a label already taken stays. */
    public void register(String prefix, Command command) {
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        for (String label : labels(command)) {
            byLabel.putIfAbsent(label, command);
            byLabel.putIfAbsent(lowerPrefix + ":" + label, command);
        }
    }

    /** Every label, alias and prefix:label, each with its command; removing one unregisters it. */
    public Map<String, Command> getKnownCommands() {
        return byLabel;
    }

    private static List<String> labels(Command command) {
        List<String> labels = new ArrayList<>();
        labels.add(command.getName().toLowerCase(Locale.ROOT));
        command.aliases.forEach(alias -> labels.add(alias.toLowerCase(Locale.ROOT)));
        return labels;
    }

    /** Runs a typed line such as {@code /devolucion ver Alex}; false when no command has that label. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ");
        Command command = byLabel.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            // SimpleCommandMap returns false without a message and leaves the unknown-command
            // reply to the server.
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        return true;
    }

    /** Suggestions for a partly typed line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] words = line.replaceFirst("^/", "").split(" ", -1);
        Command command = byLabel.get(words[0].toLowerCase(Locale.ROOT));
        // With no space typed yet, SimpleCommandMap suggests matching command labels; this returns
        // none.
        if (command == null || words.length < 2) return List.of();
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
