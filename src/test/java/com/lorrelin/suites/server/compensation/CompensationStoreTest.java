/*
 * Tests CompensationStore on a temporary folder: adding, replacing and clearing a key's items,
 * moving nick items to a UUID key, building keys and checking worlds. It also checks the audit
 * line each write leaves. A second store on the same folder sees the first one's writes, so the
 * state lives in the files.
 */
package com.lorrelin.suites.server.compensation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompensationStoreTest {

    @TempDir
    Path dataFolder;

    @Test
    void addReplaceAndClearWorkOnTheYamlFileAndTheAuditLog() throws IOException {
        CompensationStore store = new CompensationStore(dataFolder);
        String key = CompensationStore.keyForUuid(UUID.randomUUID());
        // The AIR stack is dropped, so this add counts 2 stacks.
        store.addItems(key, "Alex", "Staff", "bug", List.of(new ItemStack(Material.DIAMOND, 64),
                new ItemStack(Material.AIR), new ItemStack(Material.ENDER_PEARL, 3)));
        store.addItems(key, "Alex", "Staff", "otro", List.of(new ItemStack(Material.DIAMOND_SWORD)));

        CompensationStore reread = new CompensationStore(dataFolder);
        assertEquals(List.of("DIAMOND x64", "ENDER_PEARL x3", "DIAMOND_SWORD x1"), text(reread.loadItems(key)));
        assertEquals(2, reread.loadNotes(key).size());
        assertTrue(reread.loadNotes(key).get(0).endsWith("Staff (+2 stacks): bug"));

        // Replace keeps the notes. Its last argument is logged as claimed_stacks=2 with
        // remaining=1, the third audit line after the two ADDs.
        reread.replaceItems(key, "Alex", "Alex", List.of(new ItemStack(Material.ENDER_PEARL, 3)), 2);
        assertEquals(List.of("ENDER_PEARL x3"), text(reread.loadItems(key)));
        assertEquals(2, reread.loadNotes(key).size());
        // Clear returns how many stacks it removed and deletes the file.
        assertEquals(1, reread.clear(key, "Alex", "Staff"));
        assertFalse(Files.exists(reread.fileForKey(key)));

        List<String> audit = Files.readAllLines(dataFolder.resolve("compensations-audit.log"));
        assertEquals(4, audit.size());
        assertTrue(audit.get(0).contains("ADD actor=Staff target=Alex (" + key + ") stacks=2 reason=bug"));
        assertTrue(audit.get(2).contains("CLAIM actor=Alex target=Alex (" + key + ") claimed_stacks=2,remaining=1"));
        assertTrue(audit.get(3).contains("CLEAR actor=Staff target=Alex (" + key + ") cleared_stacks=1"));
    }

    @Test
    void migrateNickToUuidMergesBehindWhatTheUuidHas() throws IOException {
        CompensationStore store = new CompensationStore(dataFolder);
        UUID id = UUID.randomUUID();
        String uuidKey = CompensationStore.keyForUuid(id);
        store.addItems(uuidKey, "Alex", "Staff", "antes", List.of(new ItemStack(Material.DIAMOND_SWORD)));
        store.addItems(CompensationStore.keyForNick("Alex"), "Alex", "Staff", "nick",
                List.of(new ItemStack(Material.DIAMOND, 5), new ItemStack(Material.ENDER_PEARL, 2)));

        // The nick's 2 stacks go after the UUID's sword, both notes are kept and the nick file is
        // deleted. With nothing left, a second call returns 0.
        assertEquals(2, store.migrateNickToUuid("Alex", id));
        assertEquals(List.of("DIAMOND_SWORD x1", "DIAMOND x5", "ENDER_PEARL x2"), text(store.loadItems(uuidKey)));
        assertEquals(2, store.loadNotes(uuidKey).size());
        assertFalse(Files.exists(store.fileForKey("nick_alex")));
        assertEquals(0, store.migrateNickToUuid("Alex", id));
        String audit = Files.readString(dataFolder.resolve("compensations-audit.log"));
        assertTrue(audit.contains("MIGRATE actor=SYSTEM target=Alex (nick_alex -> " + uuidKey + ") stacks=2"));
    }

    @Test
    void keysAndWorldRules() {
        // Nick keys are trimmed, lower-cased and lose their dots; a nick with nothing left throws.
        assertEquals("nick_foobar", CompensationStore.keyForNick(" Foo.Bar "));
        assertThrows(IllegalArgumentException.class, () -> CompensationStore.keyForNick("..."));
        // Lobby and hub names are blocked ignoring case, as are lobby_2 and world_lab, yet
        // laboratory and label are allowed. Blank names and null are blocked too.
        for (String allowed : List.of("world", "survival_nether", "laboratory", "label")) {
            assertTrue(CompensationStore.isWorldAllowed(allowed), allowed);
        }
        for (String blocked : List.of("lobby", "HUB", "lobby_2", "world_lab", "", " ")) {
            assertFalse(CompensationStore.isWorldAllowed(blocked), blocked);
        }
        assertFalse(CompensationStore.isWorldAllowed(null));
    }

    static List<String> text(List<ItemStack> items) {
        return items.stream().map(ItemStack::toString).toList();
    }
}
