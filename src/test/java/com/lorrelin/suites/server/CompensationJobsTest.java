/*
 * Runs the /devolucion staff command and the /reclamar claim chest end to end on the server from
 * PluginTestBase, checking replies, the per-key YAML files, the audit log and the open inventory.
 * Given items are split into stacks and stored under the player's UUID key when the server knows
 * the name, and otherwise under a lower-case nick_ key that joining moves to the UUID. Each test
 * starts on an empty server folder, so audit indexes count only that test's writes.
 */
package com.lorrelin.suites.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Chest;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CompensationJobsTest extends PluginTestBase {

    @Test
    void darSplitsStacksStoresUnderUuidOrNickAndTellsTheTarget() throws Exception {
        Player alex = server.join("Alex", false);
        // The reply keeps the name as typed ("alex") yet uses Alex's UUID key, so the name lookup
        // ignores case. 100 diamonds at a max stack of 64 give 64 + 36, hence 2 stacks.
        assertEquals("[Devoluciones] Cargados 2 stack(s) en el Cofre de Devoluciones de alex ("
                + key(alex) + ").", runLast(server.console, "/devolucion dar alex DIAMOND 100 por el bug"));
        assertEquals(List.of("DIAMOND x64", "DIAMOND x36"), stored(key(alex)));
        // Each add leaves one note ending in "actor (+N stacks): reason", and an online target is
        // told at once.
        assertTrue(store().loadNotes(key(alex)).get(0).endsWith("CONSOLE (+2 stacks): por el bug"));
        assertTrue(auditLines().get(0).contains("ADD actor=CONSOLE target=alex (" + key(alex) + ") stacks=2 reason=por el bug"));
        assertTrue(alex.messages.get(0).startsWith("[Devoluciones] Tienes 2 stack(s) de devolución"));

        // After quitting, Alex's name still maps to the UUID key, and new stacks go after the old
        // ones: 20 pearls at a max stack of 16 give 16 + 4.
        server.quit(alex);
        run(server.console, "/devolucion dar Alex ENDER_PEARL 20");
        assertEquals(List.of("DIAMOND x64", "DIAMOND x36", "ENDER_PEARL x16", "ENDER_PEARL x4"), stored(key(alex)));
        // A name the server has never seen falls back to nick_ plus the lower-cased name; swords
        // stack to 1, so 2 swords are two stacks.
        run(server.console, "/devolucion dar Nadie DIAMOND_SWORD 2");
        assertEquals(List.of("DIAMOND_SWORD x1", "DIAMOND_SWORD x1"), stored("nick_nadie"));
    }

    /**
     * Every refusal happens before any write, so no file and no audit line appear. The refusals
     * are a missing amount, a non-numeric amount, an id that is neither a Slimefun nor a vanilla
     * item, and a zero amount.
     */
    @Test
    void darErrorsStoreNothing() throws Exception {
        assertTrue(runLast(server.console, "/devolucion dar Alex DIAMOND").startsWith("[Devoluciones] Uso: /devolucion dar"));
        assertEquals("[Devoluciones] Cantidad inválida: mucho", runLast(server.console, "/devolucion dar Alex DIAMOND mucho"));
        assertEquals("[Devoluciones] Ítem desconocido (ni Slimefun ni vanilla): WATER",
                runLast(server.console, "/devolucion dar Alex WATER 1"));
        assertEquals("[Devoluciones] Error: La cantidad debe ser mayor a 0.",
                runLast(server.console, "/devolucion dar Alex DIAMOND 0"));
        assertFalse(Files.exists(storeFile("nick_alex")));
        assertEquals(List.of(), auditLines());
    }

    @Test
    void loteStoresEveryEntryOrNothing() throws Exception {
        // Entries are merged ignoring case before splitting. 10 + 70 diamonds are 80, stored as 64
        // + 16, and 17 pearls are stored as 16 + 1.
        run(server.console, "/devolucion lote Alex DIAMOND:10,diamond:70,ENDER_PEARL:17 lote");
        assertEquals(List.of("DIAMOND x64", "DIAMOND x16", "ENDER_PEARL x16", "ENDER_PEARL x1"), stored("nick_alex"));
        // One unknown id fails the whole batch, so Bob gets no file at all.
        assertEquals("[Devoluciones] Error en lote: Ítem desconocido: 'NOPE'.",
                runLast(server.console, "/devolucion lote Bob DIAMOND:10,NOPE:5"));
        assertFalse(Files.exists(storeFile("nick_bob")));
    }

    @Test
    void manoStoresACopyOfTheHeldStack() {
        Player staff = server.join("Staff", true);
        Player alex = server.join("Alex", false);
        assertEquals("[Devoluciones] No tienes ningún ítem en tu mano principal.", runLast(staff, "/devolucion mano Alex"));
        staff.getInventory().setItem(0, new ItemStack(Material.ENDER_PEARL, 7));
        // The held stack is copied: the store gets 7 pearls while the staff member's hand still
        // holds them.
        run(staff, "/devolucion mano Alex perdido");
        assertEquals(List.of("ENDER_PEARL x7"), stored(key(alex)));
        assertTrue(store().loadNotes(key(alex)).get(0).endsWith("Staff (+1 stacks): perdido"));
        assertEquals("ENDER_PEARL x7", staff.getInventory().getItemInMainHand().toString());
        assertEquals("[Devoluciones] Solo un jugador puede usar /devolucion mano.",
                runLast(server.console, "/devolucion mano Alex"));
    }

    @Test
    void verAndLimpiarReportAndClearThePending() throws Exception {
        // 65 diamonds give 64 + 1 and the sword a third stack. ver prints a header and then one
        // bullet per note, so two adds make 3 lines.
        run(server.console, "/devolucion dar Alex DIAMOND 65 primero");
        run(server.console, "/devolucion dar Alex DIAMOND_SWORD 1 segundo");
        List<String> ver = run(server.console, "/devolucion ver Alex");
        assertEquals("[Devoluciones] Pendientes para Alex (nick_alex): 3 stack(s).", ver.get(0));
        assertEquals(3, ver.size());
        assertTrue(ver.get(2).startsWith("  • [") && ver.get(2).endsWith("CONSOLE (+1 stacks): segundo"));

        // limpiar deletes the key's file and writes a CLEAR line, the third audit line after the
        // two ADDs; ver afterwards reports 0.
        assertEquals("[Devoluciones] Se limpiaron 3 stack(s) pendientes de Alex.",
                runLast(server.console, "/devolucion limpiar Alex"));
        assertFalse(Files.exists(storeFile("nick_alex")));
        assertTrue(auditLines().get(2).contains("CLEAR actor=CONSOLE target=Alex (nick_alex) cleared_stacks=3"));
        assertEquals("[Devoluciones] Pendientes para Alex (nick_alex): 0 stack(s).",
                runLast(server.console, "/devolucion ver Alex"));
    }

    @Test
    void cofrePlacesANamedChestWithTheStacks() throws Exception {
        // Puts a single chest at world 1,64,2, names it after the target and fills it with the
        // batch split into stacks. Here 100 diamonds become 64 + 36, plus the sword, so 3 stacks.
        run(server.console, "/devolucion cofre Alex world 1 64 2 DIAMOND:100,DIAMOND_SWORD:1 evento");
        Block block = Bukkit.getWorld("world").getBlockAt(1, 64, 2);
        assertEquals(Material.CHEST, block.getType());
        Chest chest = (Chest) block.getState();
        assertEquals("Cofre de Devolución - Alex", PlainTextComponentSerializer.plainText().serialize(chest.customName()));
        assertContents("[DIAMOND x64, DIAMOND x36, DIAMOND_SWORD x1]", chest.getBlockInventory());
        assertTrue(auditLines().get(0).contains("CHEST actor=CONSOLE target=Alex loc=world:1,64,2,stacks=3 reason=evento"));
    }

    @Test
    void cofreRefusals() throws Exception {
        // An unknown world, a non-numeric coordinate and 28 swords are all refused before placing,
        // so the block stays air. The 28 swords are 28 stacks, more than a single chest's 27
        // slots.
        assertEquals("[Devoluciones] Mundo no encontrado: nether",
                runLast(server.console, "/devolucion cofre Alex nether 1 64 2 DIAMOND:1"));
        assertEquals("[Devoluciones] Coordenadas inválidas.",
                runLast(server.console, "/devolucion cofre Alex world 1 alto 2 DIAMOND:1"));
        assertTrue(runLast(server.console, "/devolucion cofre Alex world 1 64 2 DIAMOND_SWORD:28")
                .startsWith("[Devoluciones] Un cofre simple admite máximo 27 stacks (pediste 28)."));
        assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(1, 64, 2).getType());
        // A block that is not air is never replaced: Bob's chest is refused, Alex's one diamond
        // stays, and only the first chest is audited.
        run(server.console, "/devolucion cofre Alex world 1 64 2 DIAMOND:1");
        assertEquals("[Devoluciones] El bloque en 1, 64, 2 no es aire (CHEST). Abortado para no sobrescribir.",
                runLast(server.console, "/devolucion cofre Bob world 1 64 2 DIAMOND_SWORD:1"));
        assertContents("[DIAMOND x1]", ((Chest) Bukkit.getWorld("world").getBlockAt(1, 64, 2).getState()).getBlockInventory());
        assertEquals(1, auditLines().size());
    }

    @Test
    void devolucionNeedsThePermissionAndShowsHelp() {
        Player alex = server.join("Alex", false);
        // A player without the staff flag is refused before any write.
        assertEquals(List.of("[Devoluciones] No tienes permiso para usar /devolucion."),
                run(alex, "/devolucion dar Alex DIAMOND 64"));
        assertFalse(Files.exists(storeFile(key(alex))));
        // No subcommand and an unknown one both print the same six help lines.
        List<String> help = run(server.console, "/devolucion");
        assertEquals(6, help.size());
        assertEquals("[Devoluciones] Comandos de Cofre de Devoluciones:", help.get(0));
        assertEquals(help, run(server.console, "/devolucion regalar Alex"));
    }

    @Test
    void reclamarOpensTheFirst54StacksAndTellsOfTheRest() {
        Player alex = server.join("Alex", false);
        // 56 swords are 56 stacks. The view holds 54 slots, so the first 54 are shown and the
        // message counts the 2 left over.
        run(server.console, "/devolucion dar Alex DIAMOND_SWORD 56");
        List<String> told = run(alex, "/reclamar");
        assertEquals(List.of("[Devoluciones] Mostrando los primeros 54 stacks. Al vaciarlos vuelve a usar /reclamar"
                + " para los 2 restantes."), told);
        assertEquals(54, top(alex).getSize());
        assertEquals("Cofre de Devoluciones", PlainTextComponentSerializer.plainText().serialize(top(alex).title));
        assertEquals(54, List.of(top(alex).getContents()).stream().filter(item -> item != null).count());
    }

    @Test
    void reclamarRefusals() {
        assertEquals("[Devoluciones] Este comando solo puede usarlo un jugador.", runLast(server.console, "/reclamar"));
        Player alex = server.join("Alex", false);
        assertEquals("[Devoluciones] No tienes ítems pendientes en tu Cofre de Devoluciones.", runLast(alex, "/reclamar"));
        run(server.console, "/devolucion dar Alex DIAMOND 1");
        // In a blocked world such as lobby no chest opens, so the top inventory has no holder.
        server.changeWorld(alex, Bukkit.getWorld("lobby"));
        assertTrue(runLast(alex, "/reclamar").startsWith("[Devoluciones] No puedes abrir tu Cofre de Devoluciones en 'lobby'."));
        assertNull(top(alex).getHolder());

        server.changeWorld(alex, Bukkit.getWorld("world"));
        run(alex, "/reclamar");
        // While the chest is open, a second /reclamar and any new dar for that player are refused,
        // and the stored single diamond is left as it was.
        assertEquals("[Devoluciones] Ya tienes tu Cofre de Devoluciones abierto.", runLast(alex, "/reclamar"));
        assertTrue(runLast(server.console, "/devolucion dar Alex DIAMOND 5")
                .startsWith("[Devoluciones] Alex tiene abierto su Cofre de Devoluciones ahora mismo."));
        assertEquals(List.of("DIAMOND x1"), stored(key(alex)));
    }

    @Test
    void claimChestOnlyLetsItemsOut() {
        // The claim view only lets items out. Any action that could move an item into the top
        // inventory is cancelled; actions that only take items out, or stay in the player's
        // inventory, go through.
        Player alex = openClaim("DIAMOND 64");
        alex.getInventory().setItem(2, new ItemStack(Material.ENDER_PEARL, 3));
        ItemStack pearls = alex.getInventory().getItem(2);

        assertTrue(server.click(alex, top(alex), 5, InventoryAction.PLACE_ALL, pearls, -1).isCancelled());
        assertTrue(server.click(alex, alex.getInventory(), 2, InventoryAction.MOVE_TO_OTHER_INVENTORY, null, -1).isCancelled());
        assertTrue(server.click(alex, alex.getInventory(), 2, InventoryAction.COLLECT_TO_CURSOR, null, -1).isCancelled());
        // Swapping top slot 1 with hotbar slot 2 would put the pearls in, so it is cancelled.
        // Hotbar slot 3 is empty, so that swap brings nothing in and is allowed.
        assertTrue(server.click(alex, top(alex), 1, InventoryAction.HOTBAR_SWAP, null, 2).isCancelled());
        assertFalse(server.click(alex, top(alex), 1, InventoryAction.HOTBAR_SWAP, null, 3).isCancelled());
        assertFalse(server.click(alex, alex.getInventory(), 2, InventoryAction.PICKUP_ALL, null, -1).isCancelled());
        // Raw slot 53 is the last of the 54 top slots, so a drag touching it is cancelled; a drag
        // over 60 and 61 stays in the player's inventory.
        assertTrue(server.getPluginManager().callEvent(new InventoryDragEvent(alex.getOpenInventory(), Set.of(60, 53))).isCancelled());
        assertFalse(server.getPluginManager().callEvent(new InventoryDragEvent(alex.getOpenInventory(), Set.of(60, 61))).isCancelled());

        assertFalse(server.click(alex, top(alex), 0, InventoryAction.PICKUP_ALL, null, -1).isCancelled());
        assertContents("[]", top(alex));
        assertContents("[DIAMOND x64, ENDER_PEARL x3]", alex.getInventory());
    }

    @Test
    void closingSavesWhatIsLeftWithTheOverflow() throws Exception {
        // 55 swords: 54 are shown and 1 is held back. After taking 2 and closing, the 52 left in
        // the view plus the 1 held back are saved as 53 and logged after the ADD.
        Player alex = openClaim("DIAMOND_SWORD 55");
        take(alex, 0);
        take(alex, 1);
        int before = alex.messages.size();
        alex.closeInventory();
        assertEquals("[Devoluciones] Reclamaste 2 stack(s). Quedan 53 guardados en /reclamar.", alex.messages.get(before));
        assertEquals(53, stored(key(alex)).size());
        assertTrue(auditLines().get(1).contains("CLAIM actor=Alex target=Alex (" + key(alex) + ") claimed_stacks=2,remaining=53"));

        // Emptying all 53 stacks and closing deletes the file and sends the completion message
        // instead of a count.
        run(alex, "/reclamar");
        for (int slot = 0; slot < 53; slot++) {
            take(alex, slot);
        }
        alex.closeInventory();
        assertEquals("[Devoluciones] ¡Listo! Reclamaste todos los ítems de tu Cofre de Devoluciones.",
                alex.messages.get(alex.messages.size() - 1));
        assertFalse(Files.exists(storeFile(key(alex))));
    }

    @Test
    void quittingWithTheChestOpenSavesOnceEvenWhenDisabledAfter() throws Exception {
        // 128 diamonds are 2 stacks. After one is taken, quitting saves the other and the disable
        // that follows saves nothing more, so there is one CLAIM line and one claim message.
        Player alex = openClaim("DIAMOND 128");
        take(alex, 0);
        server.quit(alex);
        server.disable();
        assertEquals(List.of("DIAMOND x64"), stored(key(alex)));
        assertEquals(1, auditLines().stream().filter(line -> line.contains(" CLAIM ")).count());
        assertEquals(1, alex.messages.stream().filter(line -> line.startsWith("[Devoluciones] Reclamaste")).count());
    }

    @Test
    void joiningMovesNickItemsToTheUuidAndRemindsAfter60Ticks() throws Exception {
        run(server.console, "/devolucion dar Alex DIAMOND 100");
        Player alex = server.join("Alex", false);
        // Alex had never joined when the items were given. The reminder comes after 60 ticks, not
        // 59, and by then the nick file is gone, 64 + 36 sit under the UUID key, and a MIGRATE
        // line follows the ADD.
        server.tick(59);
        assertEquals(List.of(), alex.messages);
        server.tick(1);
        assertTrue(alex.messages.get(0).startsWith("[Devoluciones] Tienes 2 stack(s) de devolución por bug esperándote."));
        assertFalse(Files.exists(storeFile("nick_alex")));
        assertEquals(List.of("DIAMOND x64", "DIAMOND x36"), stored(key(alex)));
        assertTrue(auditLines().get(1).contains("MIGRATE actor=SYSTEM target=Alex (nick_alex -> " + key(alex) + ") stacks=2"));

        // A player with nothing stored gets no reminder.
        Player bob = server.join("Bob", false);
        server.tick(60);
        assertEquals(List.of(), bob.messages);
        assertNotSame(alex, bob);
    }

    @Test
    void tabCompletesSubcommandsPlayersAndWorldsForStaffOnly() {
        Player staff = server.join("Staff", true);
        Player alex = server.join("Alex", false);
        // Suggestions list the subcommands in a fixed order and filter by prefix ignoring case
        // ("L" gives lote and limpiar). They then offer online player names, and for cofre, world
        // names after the target.
        assertEquals(List.of("dar", "lote", "mano", "ver", "limpiar", "cofre"), server.tabComplete(staff, "/devolucion "));
        assertEquals(List.of("lote", "limpiar"), server.tabComplete(staff, "/devolucion L"));
        assertEquals(List.of("Alex"), server.tabComplete(staff, "/devolucion dar a"));
        assertEquals(List.of("world", "lobby"), server.tabComplete(server.console, "/devolucion cofre Alex "));
        // The item position, non-staff senders and /reclamar get no suggestions.
        assertEquals(List.of(), server.tabComplete(staff, "/devolucion dar Alex "));
        assertEquals(List.of(), server.tabComplete(alex, "/devolucion "));
        assertEquals(List.of(), server.tabComplete(staff, "/reclamar "));
    }
}
