// Stand-in for Paper's org.bukkit.command.PluginCommand: a plugin.yml command run by its executor.
package org.bukkit.command;

import java.util.List;

import net.kyori.adventure.text.Component;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String description, String usage, List<String> aliases) {
        super(name, description, usage, aliases);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; when it returns false the sender gets the usage from plugin.yml. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // The permission is not tested first, unlike Bukkit, which stops before the executor when
        // testPermission fails.
        boolean done = executor.onCommand(sender, this, label, args);
        if (!done && usage != null) {
            sender.sendMessage(Component.text(usage.replace("<command>", label)));
        }
        return done;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
