// Stand-in for the Paper server itself: loads one plugin from its plugin.yml and plays players,
// worlds, commands, events and ticks for it. The worlds "world" and "lobby" exist; players join "world".
package org.bukkit;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    final Map<String, World> worlds = new LinkedHashMap<>();
    /** Every name that ever joined (lower case), with the UUID it keeps. */
    final Map<String, UUID> known = new HashMap<>();
    final Map<UUID, Player> online = new LinkedHashMap<>();
    final PluginManager pluginManager = new PluginManager();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final CommandMap commandMap = new CommandMap();
    public final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final File folder;
    private Consumer<String> echo = line -> {};
    private JavaPlugin plugin;

    /** A server whose folder holds {@code plugins/<name>}; it becomes the one {@link Bukkit} serves. */
    public Server(File folder) {
        this.folder = folder;
        for (String name : List.of("world", "lobby")) {
            worlds.put(name, new World(name));
        }
        // Each new Server replaces the one Bukkit serves, while Bukkit.setServer refuses a second
        // server.
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Where every message and host event is also printed, as {@code [who] text}. */
    public void setEcho(Consumer<String> echo) {
        this.echo = echo;
    }

    public void echo(String who, String text) {
        echo.accept("[" + who + "] " + text);
    }

    /** Keeps a message sent to the console or a player as plain text, and echoes it. */
    public void tell(String who, List<String> messages, Component message) {
        String text = plain(message);
        messages.add(text);
        echo(who, text);
    }

    public static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    /** Creates the main class that plugin.yml names in the class loader, gives it its commands, and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader) throws ReflectiveOperationException, IOException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IOException("plugin.yml not found");
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        Map<String, PluginCommand> commands = new HashMap<>();
        Map<String, Map<String, Object>> declared =
                (Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of());
        declared.forEach((label, settings) -> {
            Map<String, Object> values = settings == null ? Map.of() : settings;
            Object aliases = values.getOrDefault("aliases", List.of());
            PluginCommand command = new PluginCommand(label, (String) values.get("description"),
                    (String) values.get("usage"),
                    aliases instanceof List<?> list ? (List<String>) list : List.of(aliases.toString()));
            commands.put(label.toLowerCase(Locale.ROOT), command);
            commandMap.register(name, command);
        });
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
        return plugin;
    }

    public void disable() {
        plugin.onDisable();
    }

    /** Runs a typed line, such as {@code /devolucion ver Alex}, for the console or a player. */
    public void dispatch(CommandSender sender, String line) {
        commandMap.dispatch(sender, line);
    }

    public List<String> tabComplete(CommandSender sender, String line) {
        return commandMap.tabComplete(sender, line);
    }

    /** Advances the scheduler by that many ticks. */
    public void tick(long ticks) {
        scheduler.advance(ticks);
    }

    /** A name joins "world"; it gets a new UUID the first time and the same one later. */
    public Player join(String name, boolean op) {
        UUID id = known.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> UUID.randomUUID());
        Player player = new Player(this, name, id, op, worlds.get("world"));
        online.put(id, player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** Fires the quit, then closes what the player had open. */
    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.closeInventory();
        online.remove(player.getUniqueId());
        player.setOnline(false);
    }

    public void changeWorld(Player player, World world) {
        player.setWorld(world);
        pluginManager.callEvent(new PlayerChangedWorldEvent(player));
    }

    public void respawn(Player player) {
        pluginManager.callEvent(new PlayerRespawnEvent(player));
    }

    /**
     * A click in the player's open view. When nothing cancelled it, a take (PICKUP_ALL) from the top
     * inventory moves the stack into the player's inventory and a place (PLACE_ALL) puts the cursor there.
     */
    public InventoryClickEvent click(Player player, Inventory clicked, int slot, InventoryAction action,
                                     ItemStack cursor, int hotbarButton) {
        InventoryClickEvent event = pluginManager.callEvent(
                new InventoryClickEvent(player.getOpenInventory(), clicked, action, cursor, hotbarButton));
        // Clicks in the bottom inventory, and any other action, change nothing here, while Paper
        // applies every uncancelled action.
        if (!event.isCancelled() && clicked == event.getView().getTopInventory()) {
            ItemStack there = clicked.getItem(slot);
            if (action == InventoryAction.PICKUP_ALL && there != null) {
                clicked.setItem(slot, null);
                // The stack goes straight into the player's inventory, unlike Paper, where
                // PICKUP_ALL puts it on the cursor.
                player.getInventory().addItem(there);
            } else if (action == InventoryAction.PLACE_ALL && there == null) {
                // This only fills an empty slot and leaves the cursor as it was, while in Paper
                // PLACE_ALL also tops up a matching stack and empties the cursor.
                clicked.setItem(slot, cursor);
            }
        }
        return event;
    }
}
