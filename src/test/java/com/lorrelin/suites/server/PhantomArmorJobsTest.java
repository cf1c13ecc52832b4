/*
 * Checks the phantom armor commands. While armor is hidden, the player keeps the real armor, but
 * every other player in the same world is sent air in all four armor slots; turning it off sends
 * the real armor again. What each viewer was sent is read from seenEquipment, and the hidden state
 * is sent again on join, world change and respawn.
 */
package com.lorrelin.suites.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class PhantomArmorJobsTest extends PluginTestBase {

    /**
     * What viewers are sent for a hidden player, and for a shown player wearing iron.
     */
    static final String BARE = "{HEAD=AIR x1, CHEST=AIR x1, LEGS=AIR x1, FEET=AIR x1}";
    static final String IRON = "{HEAD=IRON_HELMET x1, CHEST=IRON_CHESTPLATE x1, LEGS=IRON_LEGGINGS x1, FEET=IRON_BOOTS x1}";

    static Player wearIron(Player player) {
        player.getEquipment().set(EquipmentSlot.HEAD, new ItemStack(Material.IRON_HELMET));
        player.getEquipment().set(EquipmentSlot.CHEST, new ItemStack(Material.IRON_CHESTPLATE));
        player.getEquipment().set(EquipmentSlot.LEGS, new ItemStack(Material.IRON_LEGGINGS));
        player.getEquipment().set(EquipmentSlot.FEET, new ItemStack(Material.IRON_BOOTS));
        return player;
    }

    static String seen(Player viewer, Player target) {
        // Null means the viewer was never sent that target's equipment.
        Map<EquipmentSlot, ItemStack> slots = viewer.seenEquipment.get(target.getUniqueId());
        return slots == null ? null : slots.toString();
    }

    @Test
    void hidearmorSendsAirToOthersInTheWorldAndShowsTheRealArmorAgain() {
        Player admin = wearIron(server.join("Admin", true));
        Player alex = server.join("Alex", false);
        Player faraway = server.join("Faraway", false);
        server.changeWorld(faraway, Bukkit.getWorld("lobby"));

        assertTrue(runLast(admin, "/hidearmor").contains("Armadura Fantasma ACTIVADA"));
        assertEquals(BARE, seen(alex, admin));
        // Players in another world and the wearer get nothing, and the wearer's real helmet is
        // untouched.
        assertNull(seen(faraway, admin));
        assertNull(seen(admin, admin));
        assertEquals("IRON_HELMET x1", admin.getEquipment().getHelmet().toString());

        assertTrue(runLast(admin, "/armadura off").contains("Armadura visible RESTAURADA"));
        assertEquals(IRON, seen(alex, admin));
        // The aliases share one state, and no argument toggles it: armadurafantasma shows the
        // armor and the namespaced toggle hides it again.
        run(admin, "/phantomarmor on");
        assertEquals(BARE, seen(alex, admin));
        run(admin, "/armadurafantasma");
        run(admin, "/drakes:hidearmor toggle");
        assertEquals(BARE, seen(alex, admin));
    }

    @Test
    void hidearmorRefusesConsoleAndPlayersWithoutPermission() {
        Player alex = server.join("Alex", false);
        Player admin = server.join("Admin", true);
        assertEquals("Este comando solo puede ser ejecutado por jugadores en Dallas.", runLast(server.console, "/hidearmor"));
        // A player without permission gets the command's permission message, and nothing is sent.
        assertEquals(List.of("You do not have permission to use /hidearmor."), run(alex, "/hidearmor on"));
        assertNull(seen(admin, alex));
    }

    @Test
    void hiddenArmorStaysHiddenOnJoinWorldChangeAndRespawn() {
        Player admin = wearIron(server.join("Admin", true));
        run(admin, "/hidearmor on");
        // A viewer joining later is sent air at once.
        Player alex = server.join("Alex", true);
        assertEquals(BARE, seen(alex, admin));
        run(alex, "/hidearmor on");
        // Alex's hidden state outlives the quit and is sent to the admin again on rejoin, even
        // without op.
        server.quit(alex);
        admin.seenEquipment.clear();
        alex = server.join("Alex", false);
        assertEquals(BARE, seen(admin, alex));

        server.changeWorld(admin, Bukkit.getWorld("lobby"));
        Player lobbyViewer = server.join("Viewer", false);
        server.changeWorld(lobbyViewer, Bukkit.getWorld("lobby"));
        // After a world change or a respawn, the air is sent not on the first tick but by the
        // second.
        server.tick(1);
        assertNull(seen(lobbyViewer, admin));
        server.tick(1);
        assertEquals(BARE, seen(lobbyViewer, admin));

        lobbyViewer.seenEquipment.clear();
        server.respawn(admin);
        server.tick(1);
        assertNull(seen(lobbyViewer, admin));
        server.tick(1);
        assertEquals(BARE, seen(lobbyViewer, admin));

        // A viewer who arrives in the hidden player's world later, or respawns there, is sent the packets too.
        Player late = server.join("Late", false);
        server.tick(5);
        server.changeWorld(late, Bukkit.getWorld("lobby"));
        server.tick(2);
        assertEquals(BARE, seen(late, admin));
        late.seenEquipment.clear();
        server.respawn(late);
        server.tick(2);
        assertEquals(BARE, seen(late, admin));
    }
}
