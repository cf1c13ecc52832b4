/*
 * Shared set-up for the plugin tests: every test gets a new temporary server folder and a server
 * that loads the plugin from the test class path. The helpers run commands and capture what the
 * sender is told, read stored items and the audit log back from disk, and inspect the open
 * inventory.
 */
package com.lorrelin.suites.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.lorrelin.suites.server.compensation.CompensationStore;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the plugin as the stand-in server loads it: plugin.yml, its main class, onEnable. */
abstract class PluginTestBase {

    @TempDir
    Path serverFolder;
    Server server;

    @BeforeEach
    void startServer() throws Exception {
        server = new Server(serverFolder.toFile());
        server.load(getClass().getClassLoader());
    }

    /** Runs the line for the sender and returns what the sender was told by it. */
    List<String> run(CommandSender sender, String line) {
        // Messages pile up per receiver across the test, so the slice after the size taken before
        // dispatch is this command's output. It is copied so later messages don't change it.
        List<String> messages = sender instanceof Player player ? player.messages : server.console.messages;
        int before = messages.size();
        server.dispatch(sender, line);
        return List.copyOf(messages.subList(before, messages.size()));
    }

    /** Alex joins, is given the items by the console and opens the claim chest. */
    Player openClaim(String itemAndQuantity) {
        Player alex = server.join("Alex", false);
        // The console gives the items after Alex is online, so they go under the UUID key.
        run(server.console, "/devolucion dar Alex " + itemAndQuantity);
        run(alex, "/reclamar");
        return alex;
    }

    /** An empty-handed click that takes the stack out of the open chest's slot. */
    void take(Player player, int slot) {
        server.click(player, top(player), slot, InventoryAction.PICKUP_ALL, null, -1);
    }

    String runLast(CommandSender sender, String line) {
        List<String> told = run(sender, line);
        // Gives an empty string when the command told the sender nothing.
        return told.isEmpty() ? "" : told.get(told.size() - 1);
    }

    Path storeFile(String key) {
        return serverFolder.resolve("plugins/SuitesServer/compensations/" + key + ".yml");
    }

    /** The stacks stored under the key, read back from its YAML file. */
    List<String> stored(String key) {
        return store().loadItems(key).stream().map(ItemStack::toString).toList();
    }

    /**
     * A new store on the plugin's data folder is built on each call, so every check reads the
     * files as they are.
     */
    CompensationStore store() {
        return new CompensationStore(serverFolder.resolve("plugins/SuitesServer"));
    }

    static String key(Player player) {
        return CompensationStore.keyForUuid(player.getUniqueId());
    }

    List<String> auditLines() throws IOException {
        Path log = serverFolder.resolve("plugins/SuitesServer/compensations-audit.log");
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    static Inventory top(Player player) {
        return player.getOpenInventory().getTopInventory();
    }

    static void assertContents(String expected, Inventory inventory) {
        assertEquals(expected, inventory.toString());
    }
}
