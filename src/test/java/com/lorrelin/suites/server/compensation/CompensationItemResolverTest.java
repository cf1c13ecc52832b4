/*
 * Unit-tests the static item helpers: parsing a batch spec, splitting an amount into stacks, and
 * resolving an id to a single item.
 */
package com.lorrelin.suites.server.compensation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import io.github.thebusybiscuit.slimefun4.api.items.SlimefunItem;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

class CompensationItemResolverTest {

    @Test
    void parseBatchSpecMergesIdsAndRejectsBadEntries() {
        // Ids are upper-cased and merged (10 + 5 diamonds = 15), and empty entries are skipped.
        // The minecraft: prefix stays part of the id, and an entry with no amount counts as 1.
        assertEquals(Map.of("DIAMOND", 15, "MINECRAFT:ENDER_PEARL", 5, "DIAMOND_SWORD", 1),
                CompensationItemResolver.parseBatchSpec("diamond:10, DIAMOND:5,,minecraft:ender_pearl:5,DIAMOND_SWORD"));
        // Blank specs, specs with no entries, a non-numeric amount, a missing id, zero and 2305
        // all throw.
        for (String bad : List.of(" ", ",,", "DIAMOND:x", ":5", "DIAMOND:0", "DIAMOND:2305")) {
            assertThrows(IllegalArgumentException.class, () -> CompensationItemResolver.parseBatchSpec(bad), bad);
        }
    }

    @Test
    void splitIntoStacksFollowsTheMaxStackSize() {
        assertEquals(List.of(64, 64, 22), amounts(CompensationItemResolver.splitIntoStacks(new ItemStack(Material.DIAMOND), 150)));
        assertEquals(List.of(16, 4), amounts(CompensationItemResolver.splitIntoStacks(new ItemStack(Material.ENDER_PEARL), 20)));
        assertEquals(List.of(1, 1, 1), amounts(CompensationItemResolver.splitIntoStacks(new ItemStack(Material.DIAMOND_SWORD), 3)));
        assertThrows(IllegalArgumentException.class,
                () -> CompensationItemResolver.splitIntoStacks(new ItemStack(Material.DIAMOND), 0));
    }

    @Test
    void resolveSingleTriesSlimefunThenVanilla() {
        // A registered Slimefun item is found ignoring case and resolves as a single item, even
        // though it was registered with 5.
        new SlimefunItem("RESOLVER_BLADE", new ItemStack(Material.DIAMOND_SWORD, 5));
        ItemStack slimefun = CompensationItemResolver.resolveSingle("resolver_blade");
        assertEquals(Material.DIAMOND_SWORD, slimefun.getType());
        assertEquals(1, slimefun.getAmount());
        assertEquals(Material.DIAMOND, CompensationItemResolver.resolveSingle("diamond").getType());
        assertEquals(Material.ENDER_PEARL, CompensationItemResolver.resolveSingle("minecraft:ender_pearl").getType());
        assertNull(CompensationItemResolver.resolveSingle("NOT_AN_ITEM"));
        // WATER names a material that is not an item, so it resolves to null like an unknown id.
        assertNull(CompensationItemResolver.resolveSingle("WATER"));
    }

    static List<Integer> amounts(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::getAmount).toList();
    }
}
