// Stand-in for the server console of Paper: has every permission and keeps what it is told as plain text.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender {

    public final List<String> messages = new ArrayList<>();
    private final Server server;

    public ConsoleCommandSender(Server server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        server.tell(getName(), messages, message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Also true for permissions whose default is false, which Paper's console lacks.
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
