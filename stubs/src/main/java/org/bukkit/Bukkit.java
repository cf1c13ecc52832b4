// Stand-in for Paper's org.bukkit.Bukkit: static access to the one running stand-in Server.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    static void setServer(Server running) {
        server = running;
    }

    public static Collection<Player> getOnlinePlayers() {
        // A snapshot copy, while Paper returns a live unmodifiable view of the online players.
        return List.copyOf(server.online.values());
    }

    public static Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new Inventory(holder, size, title);
    }

    /** Online player by name, ignoring case; null when nobody of that name is online. */
    public static Player getPlayerExact(String name) {
        return server.online.values().stream()
                .filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public static Player getPlayer(UUID id) {
        return server.online.get(id);
    }

    /** A player who has joined this server before, online or not; null for a name never seen. */
    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        UUID id = server.known.get(name.toLowerCase(Locale.ROOT));
        if (id == null) return null;
        Player online = getPlayer(id);
        return online != null ? online : () -> id;
    }

    public static World getWorld(String name) {
        return server.worlds.get(name);
    }

    public static List<World> getWorlds() {
        return List.copyOf(server.worlds.values());
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }

    public static CommandMap getCommandMap() {
        return server.commandMap;
    }
}
