/*
 * Keeps a queue of compensation item stacks for each player, which staff fill and players empty.
 * The /devolucion subcommands turn item ids or the held item into stacks and pass them to
 * CompensationStore under a key from resolveTargetKey. The "cofre" subcommand instead places a
 * real chest in the world and only logs it. /reclamar loads the queue into a 54-slot inventory
 * whose holder remembers how many stacks were shown and which did not fit, and the click and drag
 * listeners let items out but not in. On close, quit or shutdown, persistClosedChest writes back
 * the leftovers plus the unshown stacks. openSessions links these paths: a UUID is added when a
 * chest opens, the first persist for that session clears it, and admin writes for that player are
 * refused while it is present.
 */
package com.lorrelin.suites.server.compensation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Cerebro del sistema "Cofre de Devoluciones".
 *
 * <h3>Comandos</h3>
 * <ul>
 *   <li><b>/devolucion</b> (perm {@code drakes.devolucion.admin}):
 *       <ul>
 *         <li>{@code dar <jugador> <SLIMEFUN_ID|MATERIAL> <cantidad> [motivo...]}</li>
 *         <li>{@code lote <jugador> <ID:CANT,ID:CANT,...> [motivo...]}</li>
 *         <li>{@code mano <jugador> [motivo...]} — devuelve el ítem en la mano principal</li>
 *         <li>{@code ver <jugador>} / {@code limpiar <jugador>}</li>
 *         <li>{@code cofre <jugador> <mundo> <x> <y> <z> <ID:CANT,...> [motivo...]} —
 *             genera un cofre físico en ese bloque (máximo 27 stacks; debe ser aire)</li>
 *       </ul>
 *   </li>
 *   <li><b>/reclamar</b> (solo jugadores): abre el Cofre de Devoluciones virtual
 *       (54 slots) con los ítems pendientes. Solo funciona en los mundos permitidos
 *       por {@link CompensationStore}; si no hay ítems, avisa. Al cerrar la GUI persiste lo que queda.</li>
 * </ul>
 *
 * <h3>Seguridad anti-dupe</h3>
 * <ul>
 *   <li>La GUI es una "fotografía" de las pilas guardadas en {@link CompensationStore};
 *       al cerrarla se llama a {@code replaceItems} con lo que quedó.</li>
 * </ul>
 */
public final class CompensationModule implements CommandExecutor, TabCompleter, Listener {

    /**
     * Six rows of nine, the size of a large chest. It caps both the inventory and how many stored
     * stacks one /reclamar shows.
     */
    private static final int CHEST_SIZE = 54;
    /**
     * Checked in handleDevolucion and onTabComplete; /reclamar needs no permission here.
     */
    private static final String ADMIN_PERM = "drakes.devolucion.admin";

    private final JavaPlugin plugin;
    /**
     * Built once in the constructor over the plugin's data folder; every read and write of pending
     * stacks goes through this instance.
     */
    private final CompensationStore store;

    /** UUIDs con GUI de reclamación abierta (evita la carrera reclamar × admin "dar"/"lote"/"mano"). */
    private final Set<UUID> openSessions = ConcurrentHashMap.newKeySet();

    /**
     * Only builds the store; nothing is wired to Bukkit until register() is called.
     */
    public CompensationModule(@Nonnull JavaPlugin plugin) {
        this.plugin = plugin;
        this.store = new CompensationStore(plugin.getDataFolder().toPath());
    }

    // -------------------------------------------------------------------------
    //  Ciclo de vida
    // -------------------------------------------------------------------------

    public void register() {
        // getCommand returns null when the command is not declared in the plugin descriptor, so
        // each command is wired only if it is present. Both commands share this object as executor
        // and tab completer, and onCommand tells them apart by name.
        PluginCommand devCmd = plugin.getCommand("devolucion");
        if (devCmd != null) {
            devCmd.setExecutor(this);
            devCmd.setTabCompleter(this);
        }
        PluginCommand claimCmd = plugin.getCommand("reclamar");
        if (claimCmd != null) {
            claimCmd.setExecutor(this);
            claimCmd.setTabCompleter(this);
        }
        // Registers every @EventHandler method in this class in one call.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("[Devoluciones] Módulo de Cofre de Devoluciones (/devolucion, /reclamar) activado.");
    }

    /** Cierra cofres abiertos persistiendo su estado (el saneo es idempotente si se llama dos veces). */
    public void shutdown() {
        // For each online player whose top inventory belongs to a claim chest, the chest is
        // written back before it is closed. Closing it fires InventoryCloseEvent, but
        // persistClosedChest then finds no session and returns, so nothing is stored twice.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getOpenInventory().getTopInventory().getHolder()
                    instanceof CompensationChestHolder holder) {
                persistClosedChest(player, player.getOpenInventory().getTopInventory(), holder);
                player.closeInventory();
            }
        }
        // Drops any session still left that had no matching open chest at this point.
        openSessions.clear();
    }

    // -------------------------------------------------------------------------
    //  /devolucion y /reclamar
    // -------------------------------------------------------------------------

    @Override
    public boolean onCommand(@Nonnull CommandSender sender, @Nonnull Command command,
                             @Nonnull String label, @Nonnull String[] args) {
        // Dispatch uses the registered command name, not the typed label, so aliases reach the
        // same handler. Lowercasing makes the comparison ignore case.
        String name = command.getName().toLowerCase(Locale.ROOT);
        if (name.equals("reclamar")) {
            return handleReclamar(sender);
        }
        if (name.equals("devolucion")) {
            return handleDevolucion(sender, args);
        }
        // Returning false makes Bukkit print the usage text. It is reached only for a command name
        // other than the two wired here.
        return false;
    }

    private boolean handleReclamar(@Nonnull CommandSender sender) {
        // Console and command blocks get an error, because the chest can only be opened for a
        // player.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(prefix().append(Component.text(
                    "Este comando solo puede usarlo un jugador.", NamedTextColor.RED)));
            return true;
        }

        // El cofre virtual solo se abre en los mundos permitidos; en
        // cualquier otro se rechaza SIN tocar el store.
        String worldName = player.getWorld().getName();
        if (!CompensationStore.isWorldAllowed(worldName)) {
            player.sendMessage(prefix().append(Component.text(
                    "No puedes abrir tu Cofre de Devoluciones en '" + worldName
                            + "'. Ve a Survival (mundo principal) y usa /reclamar.",
                    NamedTextColor.RED)));
            return true;
        }

        UUID uuid = player.getUniqueId();
        // add returns false when the UUID is already in the set, so a second /reclamar while the
        // chest is open is turned away before anything is loaded. From here on, every exit either
        // keeps the UUID because the chest opened, or removes it.
        if (!openSessions.add(uuid)) {
            player.sendMessage(prefix().append(Component.text(
                    "Ya tienes tu Cofre de Devoluciones abierto.", NamedTextColor.YELLOW)));
            return true;
        }
        try {
            // Runs before the load, so whatever it changes in the store for this player's nick is
            // in place when the UUID key is read.
            store.migrateNickToUuid(player.getName(), uuid);
            String key = CompensationStore.keyForUuid(uuid);
            List<ItemStack> allItems = store.loadItems(key);
            if (allItems.isEmpty()) {
                // There is nothing to show, so the session reserved above is released at once.
                openSessions.remove(uuid);
                player.sendMessage(prefix().append(Component.text(
                        "No tienes ítems pendientes en tu Cofre de Devoluciones.", NamedTextColor.GRAY)));
                return true;
            }
            // Example: 60 stored stacks give showCount 54; displayed holds indices 0 to 53 and
            // overflow holds the 6 stacks at 54 to 59. With 10 stored stacks, showCount is 10 and
            // overflow is empty.
            int showCount = Math.min(CHEST_SIZE, allItems.size());
            List<ItemStack> displayed = allItems.subList(0, showCount);
            // overflow is copied into its own list because subList is a view backed by allItems.
            // displayed stays a view since it is only read here.
            List<ItemStack> overflow = allItems.size() > CHEST_SIZE
                    ? new ArrayList<>(allItems.subList(CHEST_SIZE, allItems.size()))
                    : Collections.emptyList();

            // The holder keeps the shown count and the overflow. persistClosedChest uses them
            // later to compute what was claimed and to store the unshown stacks again.
            CompensationChestHolder holder = new CompensationChestHolder(
                    uuid, player.getName(), displayed.size(), overflow);
            Inventory inv = Bukkit.createInventory(holder, CHEST_SIZE,
                    Component.text("Cofre de Devoluciones", NamedTextColor.DARK_PURPLE,
                            TextDecoration.BOLD));
            // The holder and the inventory refer to each other, so the link is set after both
            // exist.
            holder.setInventory(inv);
            for (int i = 0; i < displayed.size(); i++) {
                // Each slot gets a clone, so changes in the GUI do not touch the ItemStacks in the
                // loaded list.
                inv.setItem(i, displayed.get(i).clone());
            }
            player.openInventory(inv);
            // The player is told only when more than 54 stacks are stored; the count given is the
            // number left after the first 54.
            if (!overflow.isEmpty()) {
                player.sendMessage(prefix().append(Component.text(
                        "Mostrando los primeros " + showCount + " stacks. Al vaciarlos vuelve a usar /reclamar"
                                + " para los " + overflow.size() + " restantes.", NamedTextColor.AQUA)));
            }
        } catch (Exception ex) {
            // Any failure while loading or opening releases the session so the player can retry.
            // The cause goes to the log, not to the player.
            openSessions.remove(uuid);
            plugin.getLogger().log(Level.SEVERE, "[Devoluciones] Error abriendo cofre para "
                    + player.getName(), ex);
            player.sendMessage(prefix().append(Component.text(
                    "Ocurrió un error al abrir tu cofre. Avisa al Staff.", NamedTextColor.RED)));
        }
        // Always true, so Bukkit never adds its usage message on top of the messages sent here.
        return true;
    }

    private boolean handleDevolucion(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // Gates every subcommand, including the read-only "ver".
        if (!sender.hasPermission(ADMIN_PERM)) {
            sender.sendMessage(prefix().append(Component.text(
                    "No tienes permiso para usar /devolucion.", NamedTextColor.RED)));
            return true;
        }
        // With no arguments, or with an unknown subcommand below, the help listing is shown.
        if (args.length < 1) {
            sendAdminHelp(sender);
            return true;
        }
        // Subcommand names match case-insensitively. Every handler reads the target name from
        // args[1] of this same array.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "dar" -> handleAdminDar(sender, args);
            case "lote" -> handleAdminLote(sender, args);
            case "mano" -> handleAdminMano(sender, args);
            case "ver" -> handleAdminVer(sender, args);
            case "limpiar" -> handleAdminLimpiar(sender, args);
            case "cofre" -> handleAdminCofre(sender, args);
            default -> sendAdminHelp(sender);
        }
        return true;
    }

    private void handleAdminDar(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // Needs the subcommand, player, item id and quantity; anything after index 3 becomes the
        // reason.
        if (args.length < 4) {
            sender.sendMessage(prefix().append(Component.text(
                    "Uso: /devolucion dar <jugador> <SLIMEFUN_ID|MATERIAL> <cantidad> [motivo...]",
                    NamedTextColor.YELLOW)));
            return;
        }
        String targetName = args[1];
        String itemId = args[2];
        int qty;
        try {
            // Only the number format is checked here. The value, including zero or a negative
            // number, goes as is to splitIntoStacks, and anything it throws is reported by the
            // catch below.
            qty = Integer.parseInt(args[3]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Cantidad inválida: " + args[3], NamedTextColor.RED)));
            return;
        }
        // Example: "dar Steve DIAMOND 3 lost in lag" gives the reason "lost in lag". With exactly
        // four arguments the default text is used.
        String reason = args.length > 4 ? String.join(" ", Arrays.copyOfRange(args, 4, args.length))
                : "Devolución por bug";
        // A null result means the id matched nothing, and the command stops before any stack is
        // built.
        ItemStack template = CompensationItemResolver.resolveSingle(itemId);
        if (template == null) {
            sender.sendMessage(prefix().append(Component.text(
                    "Ítem desconocido (ni Slimefun ni vanilla): " + itemId, NamedTextColor.RED)));
            return;
        }
        try {
            List<ItemStack> stacks = CompensationItemResolver.splitIntoStacks(template, qty);
            // Any exception from splitting or from the store write, including IOException, reaches
            // the sender as its message.
            enqueueForTarget(sender, targetName, stacks, reason);
        } catch (Exception ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    private void handleAdminLote(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // The batch spec is a single argument, so it cannot contain spaces; the reason starts at
        // index 3.
        if (args.length < 3) {
            sender.sendMessage(prefix().append(Component.text(
                    "Uso: /devolucion lote <jugador> <ID:CANT,ID:CANT,...> [motivo...]",
                    NamedTextColor.YELLOW)));
            return;
        }
        String targetName = args[1];
        String specStr = args[2];
        String reason = args.length > 3 ? String.join(" ", Arrays.copyOfRange(args, 3, args.length))
                : "Devolución por bug (lote)";
        try {
            // The spec is parsed into ids and quantities first, then each id is resolved with the
            // same resolveSingle that "dar" uses. A failure in either step aborts the whole batch
            // before anything is stored.
            Map<String, Integer> parsed = CompensationItemResolver.parseBatchSpec(specStr);
            List<ItemStack> stacks = CompensationItemResolver.resolveBatch(parsed,
                    CompensationItemResolver::resolveSingle);
            enqueueForTarget(sender, targetName, stacks, reason);
        } catch (Exception ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Error en lote: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    private void handleAdminMano(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // The item comes from the sender's own main hand, so the console cannot use this
        // subcommand.
        if (!(sender instanceof Player staff)) {
            sender.sendMessage(prefix().append(Component.text(
                    "Solo un jugador puede usar /devolucion mano.", NamedTextColor.RED)));
            return;
        }
        if (args.length < 2) {
            sender.sendMessage(prefix().append(Component.text(
                    "Uso: /devolucion mano <jugador> [motivo...]", NamedTextColor.YELLOW)));
            return;
        }
        ItemStack hand = staff.getInventory().getItemInMainHand();
        // An air or empty hand is refused before the target is looked at.
        if (hand.getType().isAir() || hand.getAmount() <= 0) {
            sender.sendMessage(prefix().append(Component.text(
                    "No tienes ningún ítem en tu mano principal.", NamedTextColor.RED)));
            return;
        }
        String targetName = args[1];
        String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length))
                : "Devolución manual";
        try {
            // The stored stack is a clone of the held one with its full amount; the staff member's
            // hand is left as it was.
            enqueueForTarget(sender, targetName, List.of(hand.clone()), reason);
        } catch (Exception ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Error: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    /**
     * Only reads the store, so no open-session check is made.
     */
    private void handleAdminVer(@Nonnull CommandSender sender, @Nonnull String[] args) {
        if (args.length < 2) {
            sender.sendMessage(prefix().append(Component.text(
                    "Uso: /devolucion ver <jugador>", NamedTextColor.YELLOW)));
            return;
        }
        String targetName = args[1];
        // Uses the same key rules as the writes, so the count shown is for the entry that "dar" or
        // "lote" would fill.
        String key = resolveTargetKey(targetName);
        List<ItemStack> items = store.loadItems(key);
        List<String> notes = store.loadNotes(key);
        sender.sendMessage(prefix().append(Component.text(
                "Pendientes para " + targetName + " (" + key + "): " + items.size() + " stack(s).",
                NamedTextColor.AQUA)));
        // Each stored note is printed on its own line below the count.
        for (String note : notes) {
            sender.sendMessage(Component.text("  • " + note, NamedTextColor.GRAY));
        }
    }

    private void handleAdminLimpiar(@Nonnull CommandSender sender, @Nonnull String[] args) {
        if (args.length < 2) {
            sender.sendMessage(prefix().append(Component.text(
                    "Uso: /devolucion limpiar <jugador>", NamedTextColor.YELLOW)));
            return;
        }
        String targetName = args[1];
        // Uses the same guard as the writes in enqueueForTarget, because closing an open chest
        // writes its own contents back.
        if (refuseWhileChestOpen(sender, targetName, Bukkit.getPlayerExact(targetName))) {
            return;
        }
        String key = resolveTargetKey(targetName);
        try {
            // The sender's name is passed along with the target. The returned number of cleared
            // stacks is shown as is.
            int cleared = store.clear(key, targetName, sender.getName());
            sender.sendMessage(prefix().append(Component.text(
                    "Se limpiaron " + cleared + " stack(s) pendientes de " + targetName + ".",
                    NamedTextColor.GREEN)));
        } catch (IOException ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Error al limpiar: " + ex.getMessage(), NamedTextColor.RED)));
        }
    }

    private void handleAdminCofre(@Nonnull CommandSender sender, @Nonnull String[] args) {
        // There are seven fixed arguments: subcommand, player, world, x, y, z and the batch spec.
        // The reason begins at index 7.
        if (args.length < 7) {
            sender.sendMessage(prefix().append(Component.text(
                    "Uso: /devolucion cofre <jugador> <mundo> <x> <y> <z> <ID:CANT,...> [motivo...]",
                    NamedTextColor.YELLOW)));
            return;
        }
        String targetName = args[1];
        // Looked up by exact name; an unknown world stops the command before anything else is
        // parsed.
        World world = Bukkit.getWorld(args[2]);
        if (world == null) {
            sender.sendMessage(prefix().append(Component.text(
                    "Mundo no encontrado: " + args[2], NamedTextColor.RED)));
            return;
        }
        int x, y, z;
        try {
            // All three coordinates are parsed before any is used, so one bad value rejects the
            // whole set.
            x = Integer.parseInt(args[3]);
            y = Integer.parseInt(args[4]);
            z = Integer.parseInt(args[5]);
        } catch (NumberFormatException ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Coordenadas inválidas.", NamedTextColor.RED)));
            return;
        }
        String reason = args.length > 7 ? String.join(" ", Arrays.copyOfRange(args, 7, args.length))
                : "Cofre físico de devolución";

        List<ItemStack> stacks;
        try {
            // The stacks are built before the block is touched, so a bad spec leaves the world
            // unchanged.
            Map<String, Integer> parsed = CompensationItemResolver.parseBatchSpec(args[6]);
            stacks = CompensationItemResolver.resolveBatch(parsed,
                    CompensationItemResolver::resolveSingle);
        } catch (Exception ex) {
            sender.sendMessage(prefix().append(Component.text(
                    "Error en lote: " + ex.getMessage(), NamedTextColor.RED)));
            return;
        }
        // A single chest has 27 slots; larger batches are sent to the virtual chest instead.
        if (stacks.size() > 27) {
            sender.sendMessage(prefix().append(Component.text(
                    "Un cofre simple admite máximo 27 stacks (pediste " + stacks.size()
                            + "). Usa /devolucion lote para el cofre virtual.", NamedTextColor.RED)));
            return;
        }

        Block block = world.getBlockAt(x, y, z);
        // Only air is replaced, so an existing block and its contents are never overwritten.
        if (!block.getType().isAir()) {
            sender.sendMessage(prefix().append(Component.text(
                    "El bloque en " + x + ", " + y + ", " + z + " no es aire ("
                            + block.getType() + "). Abortado para no sobrescribir.", NamedTextColor.RED)));
            return;
        }
        // Passing false skips the physics update, so placing the chest does not update
        // neighbouring blocks.
        block.setType(Material.CHEST, false);
        // The state is a snapshot taken after the type change. The custom name set on it reaches
        // the world only when update is called.
        BlockState state = block.getState();
        if (state instanceof Chest chest) {
            chest.customName(Component.text("Cofre de Devolución - " + targetName, NamedTextColor.GOLD));
            // force=true writes the state even though the type already matches; the second
            // argument again skips physics.
            chest.update(true, false);
            for (ItemStack stack : stacks) {
                // Each stack goes to the first slot that can take it, so equal items may merge
                // into fewer slots than there are stacks.
                chest.getBlockInventory().addItem(stack);
            }
            try {
                // The location is logged as world:x,y,z along with the stack count and reason. The
                // chest is not added to the player's virtual queue.
                store.logPhysicalChest(sender.getName(), targetName,
                        world.getName() + ":" + x + "," + y + "," + z, stacks.size(), reason);
            } catch (IOException ex) {
                // A failed log write is only a warning; the chest already placed stays in the
                // world.
                plugin.getLogger().log(Level.WARNING, "[Devoluciones] No se pudo escribir log de cofre físico", ex);
            }
            sender.sendMessage(prefix().append(Component.text(
                    "Cofre físico generado en " + world.getName() + " (" + x + ", " + y + ", " + z
                            + ") con " + stacks.size() + " stack(s) para " + targetName + ".",
                    NamedTextColor.GREEN)));
        }
    }

    /** Rechaza la carga si el jugador tiene su cofre de reclamación abierto ahora mismo. */
    private void enqueueForTarget(@Nonnull CommandSender sender, @Nonnull String targetName,
                                  @Nonnull List<ItemStack> stacks, @Nonnull String reason) throws IOException {
        // Looked up before the guard because the same Player is reused for the notification at the
        // end.
        Player online = Bukkit.getPlayerExact(targetName);
        if (refuseWhileChestOpen(sender, targetName, online)) {
            return;
        }
        // The key is resolved only after the guard passes.
        String key = resolveTargetKey(targetName);
        store.addItems(key, targetName, sender.getName(), reason, stacks);
        sender.sendMessage(prefix().append(Component.text(
                "Cargados " + stacks.size() + " stack(s) en el Cofre de Devoluciones de "
                        + targetName + " (" + key + ").", NamedTextColor.GREEN)));
        // The count is read back after the write, so the message gives every stack now stored
        // under that key, not only this batch.
        if (online != null && online.isOnline()) {
            notifyPlayerPending(online, store.loadItems(key).size());
        }
    }

    /** Avisa al sender y devuelve true si el jugador tiene su cofre de reclamación abierto ahora mismo. */
    private boolean refuseWhileChestOpen(@Nonnull CommandSender sender, @Nonnull String targetName,
                                         @Nullable Player online) {
        // Only an online player can hold a session, so looking up by exact name is enough. Adding
        // or clearing items while the GUI is open would race with the write done on close.
        if (online != null && openSessions.contains(online.getUniqueId())) {
            sender.sendMessage(prefix().append(Component.text(
                    targetName + " tiene abierto su Cofre de Devoluciones ahora mismo. "
                            + "Espera a que lo cierre y reintenta.", NamedTextColor.YELLOW)));
            return true;
        }
        return false;
    }

    /** UUID si está online o en el caché offline de Bukkit; si no, fallback nick. */
    @Nonnull
    private String resolveTargetKey(@Nonnull String targetName) {
        // An online player is checked first because that UUID is certain. getOfflinePlayerIfCached
        // only looks at what the server already knows and does no remote lookup.
        Player online = Bukkit.getPlayerExact(targetName);
        if (online != null) {
            return CompensationStore.keyForUuid(online.getUniqueId());
        }
        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(targetName);
        if (cached != null) {
            return CompensationStore.keyForUuid(cached.getUniqueId());
        }
        // The nick key is the fallback for a name the server has never seen. A later join or
        // /reclamar by that name calls migrateNickToUuid with it.
        return CompensationStore.keyForNick(targetName);
    }

    private void notifyPlayerPending(@Nonnull Player player, int stackCount) {
        // The notice is built from three components so that /reclamar shows in bold aqua between
        // gold text.
        player.sendMessage(prefix()
                .append(Component.text("Tienes " + stackCount + " stack(s) de devolución por bug esperándote. "
                        + "Usa ", NamedTextColor.GOLD))
                .append(Component.text("/reclamar", NamedTextColor.AQUA, TextDecoration.BOLD))
                .append(Component.text(" en Survival para abrir tu Cofre de Devoluciones.",
                        NamedTextColor.GOLD)));
    }

    private void sendAdminHelp(@Nonnull CommandSender sender) {
        // Lists every subcommand; it is also the reply to no arguments or an unknown subcommand.
        sender.sendMessage(prefix().append(Component.text("Comandos de Cofre de Devoluciones:",
                NamedTextColor.GOLD)));
        sender.sendMessage(Component.text("  /devolucion dar <jugador> <SLIMEFUN_ID|MATERIAL> <cant> [motivo]",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  /devolucion lote <jugador> <ID:CANT,ID:CANT,...> [motivo]",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  /devolucion mano <jugador> [motivo]", NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  /devolucion ver <jugador> | limpiar <jugador>",
                NamedTextColor.GRAY));
        sender.sendMessage(Component.text("  /devolucion cofre <jugador> <mundo> <x> <y> <z> <ID:CANT,...>",
                NamedTextColor.GRAY));
    }

    // -------------------------------------------------------------------------
    //  Listeners del cofre virtual
    // -------------------------------------------------------------------------

    /**
     * Candado de la GUI: del cofre de reclamación se pueden sacar ítems,
     * pero no se puede meter ninguno.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryClick(@Nonnull InventoryClickEvent event) {
        // Checking the holder of the top inventory catches clicks in both halves of the view while
        // a claim chest is open.
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof CompensationChestHolder)) {
            return;
        }
        Inventory clicked = event.getClickedInventory();
        // A null clicked inventory means a click outside the window, which cannot put anything
        // into the chest.
        if (clicked == null) {
            return;
        }
        boolean clickedTop = clicked.equals(top);
        InventoryAction action = event.getAction();

        // Every other click in the player's own inventory passes, so the player can still sort it
        // while the chest is open.
        if (!clickedTop) {
            // Inventario del jugador: se bloquean shift-click y doble clic, que moverían ítems al cofre.
            if (action == InventoryAction.MOVE_TO_OTHER_INVENTORY
                    || action == InventoryAction.COLLECT_TO_CURSOR) {
                event.setCancelled(true);
            }
            return;
        }
        // Clics sobre el cofre: recoger con el cursor vacío sí; con ítem en el cursor, no.
        ItemStack cursor = event.getCursor();
        boolean hasCursor = cursor != null && !cursor.getType().isAir();
        // Any click on the chest with an item held would place or swap that item in, so it is
        // cancelled whatever the action.
        if (hasCursor) {
            event.setCancelled(true);
            return;
        }
        // With an empty cursor, plain pickups, shift-clicks out of the chest and drops are not
        // cancelled; that is how items are taken. Number-key actions are the remaining way in,
        // because they swap a hotbar item into the chest slot.
        if (action == InventoryAction.HOTBAR_SWAP || action == InventoryAction.HOTBAR_MOVE_AND_READD) {
            // Tecla numérica: solo pasa si el slot de la hotbar está vacío.
            int btn = event.getHotbarButton();
            // getHotbarButton is negative when no number key was used. In that case, or when the
            // clicker is not a Player, the swap is cancelled outright.
            if (btn >= 0 && event.getWhoClicked() instanceof Player p) {
                ItemStack hotbarItem = p.getInventory().getItem(btn);
                // Example: pressing 3 on a chest slot while hotbar slot 2 is empty moves the item
                // out. If slot 2 holds anything, the swap would put it into the chest, so it is
                // cancelled.
                if (hotbarItem != null && !hotbarItem.getType().isAir()) {
                    event.setCancelled(true);
                }
            } else {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onInventoryDrag(@Nonnull InventoryDragEvent event) {
        Inventory top = event.getView().getTopInventory();
        if (!(top.getHolder() instanceof CompensationChestHolder)) {
            return;
        }
        // Raw slots below the top size belong to the chest: with 54 slots, raw 0 to 53 are the
        // chest and 54 and up are the player's inventory. A single chest slot in the drag cancels
        // the whole drag.
        for (int rawSlot : event.getRawSlots()) {
            if (rawSlot < top.getSize()) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(@Nonnull InventoryCloseEvent event) {
        // MONITOR runs after every other listener, and InventoryCloseEvent cannot be cancelled, so
        // the contents read here are final.
        Inventory top = event.getInventory();
        if (!(top.getHolder() instanceof CompensationChestHolder holder)) {
            return;
        }
        // Only a Player has a session to persist; other entities are ignored.
        if (event.getPlayer() instanceof Player player) {
            persistClosedChest(player, top, holder);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(@Nonnull PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // The chest is still the open view during the quit event, so it is persisted here. If a
        // close event already did so, the call returns at once.
        Inventory top = player.getOpenInventory().getTopInventory();
        if (top.getHolder() instanceof CompensationChestHolder holder) {
            persistClosedChest(player, top, holder);
        }
        // Removed again in case a session was reserved without a chest being on top.
        openSessions.remove(player.getUniqueId());
    }

    /** Avisa de ítems pendientes y auto-migra nick→UUID al reconectarse. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(@Nonnull PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The check runs 60 ticks later, three seconds at the normal 20 ticks per second. The
        // player may have left by then, hence the isOnline test.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) {
                return;
            }
            try {
                // Migration runs before the count is read, in the same order as in handleReclamar.
                store.migrateNickToUuid(player.getName(), player.getUniqueId());
                int count = store.loadItems(CompensationStore.keyForUuid(player.getUniqueId())).size();
                // Nothing is said when the queue is empty.
                if (count > 0) {
                    notifyPlayerPending(player, count);
                }
            } catch (IOException ex) {
                plugin.getLogger().log(Level.WARNING,
                        "[Devoluciones] Error revisando devoluciones de " + player.getName(), ex);
            }
        }, 60L);
    }

    /**
     * Sanea el cofre virtual al cerrarse: stacks recogidos = displayed −
     * remanente. Guarda remanente + overflow vía {@code replaceItems} y emite
     * el feedback al jugador. Idempotente: solo una vez por sesión abierta.
     */
    private void persistClosedChest(@Nonnull Player player, @Nonnull Inventory top,
                                    @Nonnull CompensationChestHolder holder) {
        // remove returns true only on the first call for a session. Close, quit and shutdown may
        // all reach here for one chest, but only the first one writes. The session is freed before
        // the write, so a failed save does not keep the player out of /reclamar.
        if (!openSessions.remove(holder.getOwnerId())) {
            return;
        }
        List<ItemStack> remaining = new ArrayList<>();
        int remainingDisplayed = 0;
        // getContents has null for empty slots. Nulls, air and zero amounts are skipped, and each
        // kept stack is cloned off the inventory.
        for (ItemStack item : top.getContents()) {
            if (item != null && !item.getType().isAir() && item.getAmount() > 0) {
                remaining.add(item.clone());
                remainingDisplayed++;
            }
        }
        // Leftovers come before the overflow, so the next /reclamar shows them first. Example:
        // with 60 stored, 54 shown and 50 left, remaining holds those 50 and then the 6 overflow
        // stacks, 56 in all.
        remaining.addAll(holder.getOverflowStacks());
        // claimed is the shown count minus the slots still filled: 54 shown and 50 left gives 4.
        // The clamp keeps it from going below zero. Taking only part of a stack leaves its slot
        // filled, so that stack is not counted as claimed.
        int claimed = Math.max(0, holder.getInitialDisplayedStacks() - remainingDisplayed);
        try {
            // The holder's stored name goes as the owner and the closing player's current name as
            // the actor, under the key from the holder's UUID.
            store.replaceItems(CompensationStore.keyForUuid(holder.getOwnerId()),
                    holder.getOwnerName(), player.getName(), remaining, claimed);
            // No message is sent when nothing was claimed, so opening and closing without taking
            // anything stays silent. The "left" count in the partial message includes the
            // overflow.
            if (claimed > 0 && remaining.isEmpty()) {
                player.sendMessage(prefix().append(Component.text(
                        "¡Listo! Reclamaste todos los ítems de tu Cofre de Devoluciones.",
                        NamedTextColor.GREEN)));
            } else if (claimed > 0) {
                player.sendMessage(prefix().append(Component.text(
                        "Reclamaste " + claimed + " stack(s). Quedan " + remaining.size()
                                + " guardados en /reclamar.", NamedTextColor.AQUA)));
            }
        } catch (IOException ex) {
            // A failed save is only logged; the player gets no message and the session is already
            // released.
            plugin.getLogger().log(Level.SEVERE,
                    "[Devoluciones] Error guardando estado al cerrar cofre de " + player.getName(), ex);
        }
    }

    // -------------------------------------------------------------------------
    //  Tab completion
    // -------------------------------------------------------------------------

    @Override
    public List<String> onTabComplete(@Nonnull CommandSender sender, @Nonnull Command command,
                                      @Nonnull String alias, @Nonnull String[] args) {
        // Players without the admin permission get no suggestions, and /reclamar never gets any.
        if (!command.getName().equalsIgnoreCase("devolucion") || !sender.hasPermission(ADMIN_PERM)) {
            return Collections.emptyList();
        }
        // args.length counts the word being typed, so 1 completes the subcommand, 2 the player
        // name and 3 the world for "cofre". Later positions get nothing.
        if (args.length == 1) {
            return filterPrefix(List.of("dar", "lote", "mano", "ver", "limpiar", "cofre"), args[0]);
        }
        if (args.length == 2) {
            // Only online names are offered, though the handlers also accept offline and unknown
            // names.
            List<String> players = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
            return filterPrefix(players, args[1]);
        }
        if (args.length == 3 && args[0].equalsIgnoreCase("cofre")) {
            List<String> worlds = Bukkit.getWorlds().stream().map(WorldInfo::getName).toList();
            return filterPrefix(worlds, args[2]);
        }
        return Collections.emptyList();
    }

    @Nonnull
    private static List<String> filterPrefix(@Nonnull List<String> options, @Nonnull String prefix) {
        // Matching ignores case on both sides; an empty prefix keeps every option.
        String lower = prefix.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(s -> s.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }

    // -------------------------------------------------------------------------

    @Nonnull
    private static Component prefix() {
        // Builds a new component on each call; callers append their message text to it.
        return Component.text("[Devoluciones] ", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD);
    }
}
