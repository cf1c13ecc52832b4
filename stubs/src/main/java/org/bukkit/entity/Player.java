// Stand-in for Paper's org.bukkit.entity.Player: an online player with a world, 36 slots, armor and
// an open view, who keeps as plain text the messages and, per entity, the armor packets sent to them.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class Player implements HumanEntity, CommandSender, OfflinePlayer {

    public final List<String> messages = new ArrayList<>();
    /** For each entity this player was sent armor of, the last item per slot. */
    public final Map<UUID, Map<EquipmentSlot, ItemStack>> seenEquipment = new HashMap<>();

    private final Server server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private final PlayerInventory inventory = new PlayerInventory();
    private final EntityEquipment equipment = new EntityEquipment();
    private final Inventory crafting = new Inventory(null, 5, Component.text("Crafting"));
    private World world;
    private boolean online = true;
    private Inventory open;

    public Player(Server server, String name, UUID id, boolean op, World world) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.op = op;
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    public void setWorld(World world) {
        this.world = world;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /** Ops have every permission; other players none. */
    @Override
    public boolean hasPermission(String permission) {
        // Also true for permissions whose default is false, and false for non-ops even where the
        // default is true, unlike Paper.
        return op;
    }

    @Override
    public void sendMessage(Component message) {
        server.tell(name, messages, message);
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public EntityEquipment getEquipment() {
        return equipment;
    }

    /** Closes what was open first, as the client does. */
    public void openInventory(Inventory inventory) {
        closeInventory();
        // No InventoryOpenEvent is fired, unlike Paper, so listeners cannot cancel the opening.
        open = inventory;
        server.echo(name, "(opens " + Server.plain(inventory.title) + " with " + inventory + ")");
    }

    /** The open view; with nothing open, the player's own crafting inventory is on top. */
    public InventoryView getOpenInventory() {
        return new InventoryView(open != null ? open : crafting, this);
    }

    public void closeInventory() {
        if (open == null) return;
        server.getPluginManager().callEvent(new InventoryCloseEvent(getOpenInventory()));
        server.echo(name, "(closes " + Server.plain(open.title) + ")");
        open = null;
    }

    public void sendEquipmentChange(Player entity, Map<EquipmentSlot, ItemStack> items) {
        seenEquipment.computeIfAbsent(entity.getUniqueId(), k -> new EnumMap<>(EquipmentSlot.class)).putAll(items);
        server.echo(name, "(sees " + entity.getName() + " wearing " + items + ")");
    }
}
