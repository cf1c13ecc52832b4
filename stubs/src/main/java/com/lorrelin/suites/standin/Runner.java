// The runner of the stand-in server: loads the plugin jar given as its argument, enables it, plays
// the lines of standard input and prints every message; at the end of input it disables the plugin.
// The current folder is the server folder. See the README for the lines it reads.
package com.lorrelin.suites.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class Runner {

    private Runner() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[log %4$s] %5$s%6$s%n");
        Server server = new Server(new File("."));
        server.setEcho(System.out::println);
        server.load(new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Runner.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.stripLeading();
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                play(server, line);
            } catch (RuntimeException ex) {
                System.out.println("! " + ex);
            }
        }
        server.disable();
    }

    private static void play(Server server, String line) {
        if (line.startsWith("/")) {
            server.dispatch(server.console, line);
            return;
        }
        String[] words = line.split(" ");
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(player(words[1]));
            case "hold" -> player(words[1]).getInventory().setItem(0,
                    new ItemStack(Material.valueOf(words[2]), Integer.parseInt(words[3])));
            case "wear" -> {
                EquipmentSlot[] slots = EquipmentSlot.values();
                for (int i = 2; i < words.length; i++) {
                    player(words[1]).getEquipment().set(slots[i - 2], new ItemStack(Material.valueOf(words[i])));
                }
            }
            case "take", "put" -> click(server, player(words[1]), words[0], Integer.parseInt(words[2]));
            case "close" -> player(words[1]).closeInventory();
            case "world" -> server.changeWorld(player(words[1]), world(words[2]));
            case "respawn" -> server.respawn(player(words[1]));
            case "tab" -> {
                CommandSender sender = words[1].equals("console") ? server.console : player(words[1]);
                System.out.println("  " + server.tabComplete(sender, line.substring(line.indexOf('/'))));
            }
            case "tick" -> server.tick(Long.parseLong(words[1]));
            case "look" -> look(world(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]),
                    Integer.parseInt(words[4]));
            case "slimefun" -> new SlimefunItem(words[1], new ItemStack(Material.valueOf(words[2])));
            default -> {
                if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException("unknown line");
                server.dispatch(player(words[0]), line.substring(words[0].length() + 1));
            }
        }
    }

    /** A take clicks the slot with an empty cursor; a put clicks it holding the main-hand stack. */
    private static void click(Server server, Player player, String kind, int slot) {
        boolean take = kind.equals("take");
        ItemStack hand = player.getInventory().getItem(0);
        boolean cancelled = server.click(player, player.getOpenInventory().getTopInventory(), slot,
                take ? InventoryAction.PICKUP_ALL : InventoryAction.PLACE_ALL, take ? null : hand, -1).isCancelled();
        if (!cancelled && !take) player.getInventory().setItem(0, null);
        System.out.println("  " + kind + (cancelled ? " cancelled" : " done") + "; " + player.getName()
                + " holds " + player.getInventory());
    }

    private static void look(World world, int x, int y, int z) {
        Block block = world.getBlockAt(x, y, z);
        String text = block.getType().toString();
        if (block.getState() instanceof Chest chest) {
            text += " \"" + (chest.customName() == null ? "" : Server.plain(chest.customName()))
                    + "\" " + chest.getBlockInventory();
        }
        System.out.println("  " + text);
    }

    private static Player player(String name) {
        Player player = Bukkit.getPlayerExact(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static World world(String name) {
        World world = Bukkit.getWorld(name);
        if (world == null) throw new IllegalArgumentException("no world " + name);
        return world;
    }
}
