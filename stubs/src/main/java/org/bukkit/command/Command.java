// Stand-in for Paper's org.bukkit.command.Command: a named command with aliases and a permission.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public abstract class Command {

    private final String name;
    final String usage;
    final List<String> aliases;
    private String permission;

    protected Command(String name, String description, String usageMessage, List<String> aliases) {
        // The description is dropped, while Bukkit keeps it for getDescription.
        this.name = name;
        this.usage = usageMessage;
        this.aliases = List.copyOf(aliases);
    }

    public String getName() {
        return name;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /** True when the sender may run it; otherwise the sender is told so. */
    public boolean testPermission(CommandSender target) {
        if (permission == null || target.hasPermission(permission)) return true;
        target.sendMessage(Component.text("You do not have permission to use /" + name + ".", NamedTextColor.RED));
        return false;
    }

    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Suggestions for the last argument; none unless a command offers them. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Bukkit's default suggests visible online player names that match the last argument; this
        // gives none.
        return List.of();
    }
}
