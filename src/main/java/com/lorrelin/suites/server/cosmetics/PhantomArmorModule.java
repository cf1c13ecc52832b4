package com.lorrelin.suites.server.cosmetics;

import com.lorrelin.suites.core.module.AbstractSuiteModule;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Hides worn armor from other players by sending client-side equipment packets only. The real
 * inventory is never changed. The set holds the UUIDs of players with hiding turned on.
 */
public class PhantomArmorModule extends AbstractSuiteModule implements Listener {

    // Set de UUIDs de los jugadores que tienen su armadura oculta (Phantom Armor activo)
    private final Set<UUID> hiddenArmorPlayers = ConcurrentHashMap.newKeySet();

    private HideArmorCommand command;

    public PhantomArmorModule(JavaPlugin plugin) {
        super(plugin, "cosmetics_armor", "DrakesCosmetics Phantom Armor & Skin Visuals Engine");
    }

    @Override
    public void onEnable() {
        // Listeners are registered before the command, so a failed command registration still
        // leaves join, world-change and respawn syncing active.
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Registrar dinámicamente el comando /hidearmor bajo el namespace de drakes
        command = new HideArmorCommand(this);
        try {
            // Registered under the "drakes" fallback prefix, so "/drakes:hidearmor" also works. A
            // failure is only logged and the module stays enabled.
            Bukkit.getCommandMap().register("drakes", command);
        } catch (Exception e) {
            plugin.getLogger().warning("[DrakesCosmetics] No se pudo registrar el comando dinámico /hidearmor: " + e.getMessage());
        }

        plugin.getLogger().info("[DrakesCosmetics] Módulo de Armadura Fantasma (Dallas) habilitado con éxito.");
    }

    @Override
    public void onDisable() {
        // Listeners are removed first so no join or respawn event re-hides armor while the loop
        // below restores it.
        HandlerList.unregisterAll(this);
        // The dynamic command goes as well, so it does not stay usable without the module and is
        // not registered twice on the next enable.
        Bukkit.getCommandMap().getKnownCommands().values().removeIf(registered -> registered == command);

        // Restauramos la visibilidad real de los jugadores ocultos al desactivar el módulo
        for (UUID uuid : hiddenArmorPlayers) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && p.isOnline()) {
                restoreVisibleArmor(p);
            }
        }
        // Cleared on disable, so hidden state does not carry over to the next enable.
        hiddenArmorPlayers.clear();

        plugin.getLogger().info("[DrakesCosmetics] Módulo de Armadura Fantasma deshabilitado limpiamente.");
    }

    public boolean isArmorHidden(Player player) {
        return hiddenArmorPlayers.contains(player.getUniqueId());
    }

    /**
     * Returns the new state: true means the armor is now hidden.
     */
    public boolean toggleArmorVisibility(Player player) {
        if (isArmorHidden(player)) {
            setArmorHidden(player, false);
            return false; // Visible
        } else {
            setArmorHidden(player, true);
            return true; // Hidden
        }
    }

    /**
     * Only affects viewers who are online and in the same world right now. Later joins, world
     * changes and respawns are covered by the listeners.
     */
    public void setArmorHidden(Player player, boolean hide) {
        if (hide) {
            hiddenArmorPlayers.add(player.getUniqueId());
            // Envíar paquetes para hacer que los demás vean al jugador sin armadura (Phantom)
            sendPhantomArmorPackets(player);
        } else {
            hiddenArmorPlayers.remove(player.getUniqueId());
            // Restaurar la armadura real de forma visual para los demás jugadores del mismo mundo
            restoreVisibleArmor(player);
        }
    }

    /**
     * Envía paquetes Equipment Change a los demás jugadores del mismo mundo
     * indicándoles que la armadura de [target] debe ser invisible/AIR.
     */
    public void sendPhantomArmorPackets(Player target) {
        // Only the four armor slots are faked. Held items stay visible. One AIR stack is shared by
        // all four entries.
        Map<EquipmentSlot, ItemStack> emptySlots = new EnumMap<>(EquipmentSlot.class);
        ItemStack empty = new ItemStack(Material.AIR);
        emptySlots.put(EquipmentSlot.HEAD, empty);
        emptySlots.put(EquipmentSlot.CHEST, empty);
        emptySlots.put(EquipmentSlot.LEGS, empty);
        emptySlots.put(EquipmentSlot.FEET, empty);

        // Viewers in other worlds are skipped. If they later share a world with the target, the
        // world-change and respawn handlers resend.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // No se envía paquete al propio target para que él vea su equipo original
            if (!viewer.equals(target) && viewer.getWorld().equals(target.getWorld())) {
                viewer.sendEquipmentChange(target, emptySlots);
            }
        }
    }

    /**
     * Envía los paquetes de sincronización estándar de la armadura física real
     * del target hacia los demás jugadores del mismo mundo para anular el ocultamiento.
     */
    public void restoreVisibleArmor(Player target) {
        // With no equipment holder there is nothing to restore, so no packet is sent.
        if (target.getEquipment() == null) return;

        Map<EquipmentSlot, ItemStack> realArmor = new EnumMap<>(EquipmentSlot.class);
        // Empty slots are sent as AIR so every slot overwrites any earlier fake value.
        realArmor.put(EquipmentSlot.HEAD, target.getEquipment().getHelmet() != null ? target.getEquipment().getHelmet() : new ItemStack(Material.AIR));
        realArmor.put(EquipmentSlot.CHEST, target.getEquipment().getChestplate() != null ? target.getEquipment().getChestplate() : new ItemStack(Material.AIR));
        realArmor.put(EquipmentSlot.LEGS, target.getEquipment().getLeggings() != null ? target.getEquipment().getLeggings() : new ItemStack(Material.AIR));
        realArmor.put(EquipmentSlot.FEET, target.getEquipment().getBoots() != null ? target.getEquipment().getBoots() : new ItemStack(Material.AIR));

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (!viewer.equals(target) && viewer.getWorld().equals(target.getWorld())) {
                viewer.sendEquipmentChange(target, realArmor);
            }
        }
    }

    // === Listeners de Integridad y Sincronización Dinámica ===

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player joined = event.getPlayer();
        
        // 1. Enviar paquetes de armadura invisible a todos los demás (si el jugador nuevo tiene el perk activo)
        if (isArmorHidden(joined)) {
            sendPhantomArmorPackets(joined);
        }

        // 2. Enviar paquetes de armadura invisible de todos los demás al nuevo jugador
        sendHiddenArmorTo(joined);
    }

    /**
     * Does nothing on purpose. The UUID stays in the set, so hiding resumes on rejoin until the
     * module is disabled.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // El UUID persiste en el set para cuando reingrese
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerChangedWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        if (isArmorHidden(player)) {
            // Se reenvían los paquetes con un retraso de 2 ticks
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                sendPhantomArmorPackets(player);
            }, 2L);
        }
        // Quien llega también debe ver sin armadura a los jugadores ocultos de su nuevo mundo
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendHiddenArmorTo(player), 2L);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        if (isArmorHidden(player)) {
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                sendPhantomArmorPackets(player);
            }, 2L);
        }
        Bukkit.getScheduler().runTaskLater(plugin, () -> sendHiddenArmorTo(player), 2L);
    }

    /**
     * Envía solo a [viewer] los paquetes de armadura invisible de los jugadores ocultos de su mundo.
     */
    private void sendHiddenArmorTo(Player viewer) {
        for (UUID hiddenId : hiddenArmorPlayers) {
            Player hidden = Bukkit.getPlayer(hiddenId);
            if (hidden != null && hidden.isOnline() && !hidden.equals(viewer) && hidden.getWorld().equals(viewer.getWorld())) {
                Map<EquipmentSlot, ItemStack> emptySlots = new EnumMap<>(EquipmentSlot.class);
                ItemStack empty = new ItemStack(Material.AIR);
                emptySlots.put(EquipmentSlot.HEAD, empty);
                emptySlots.put(EquipmentSlot.CHEST, empty);
                emptySlots.put(EquipmentSlot.LEGS, empty);
                emptySlots.put(EquipmentSlot.FEET, empty);
                viewer.sendEquipmentChange(hidden, emptySlots);
            }
        }
    }

    // === Implementación del Comando Dinámico /hidearmor ===

    private static class HideArmorCommand extends Command {
        private final PhantomArmorModule module;

        public HideArmorCommand(PhantomArmorModule module) {
            super("hidearmor", "Alterna la visibilidad de tu armadura para mostrar tu skin.", "/hidearmor [on|off|toggle]", List.of("phantomarmor", "armadurafantasma", "armadura"));
            this.module = module;
            setPermission("drakes.cosmetics.hidearmor");
        }

        @Override
        public boolean execute(CommandSender sender, String label, String[] args) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(Component.text("Este comando solo puede ser ejecutado por jugadores en Dallas.", NamedTextColor.RED));
                return true;
            }

            // testPermission already sends the denial message, so this only returns.
            if (!testPermission(player)) {
                return true;
            }

            boolean newState;
            if (args.length > 0) {
                String sub = args[0].toLowerCase();
                if (sub.equals("on") || sub.equals("ocultar") || sub.equals("hide")) {
                    newState = true;
                } else if (sub.equals("off") || sub.equals("mostrar") || sub.equals("show")) {
                    newState = false;
                } else {
                    // An unknown argument acts like no argument and toggles the state.
                    newState = !module.isArmorHidden(player);
                }
            } else {
                newState = !module.isArmorHidden(player);
            }

            // Choosing the state that is already active just resends the same packets.
            module.setArmorHidden(player, newState);

            if (newState) {
                player.sendMessage(Component.text("✦ [DrakesCosmetics] ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text("Armadura Fantasma ", NamedTextColor.AQUA))
                        .append(Component.text("ACTIVADA. Tu skin ahora es visible para los demás jugadores.", NamedTextColor.GREEN)));
            } else {
                player.sendMessage(Component.text("✦ [DrakesCosmetics] ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text("Armadura visible ", NamedTextColor.YELLOW))
                        .append(Component.text("RESTAURADA. Tu armadura vuelve a verse normalmente.", NamedTextColor.GRAY)));
            }

            return true;
        }
    }
}
