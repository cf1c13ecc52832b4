// Stand-in for Paper's org.bukkit.inventory.Inventory: numbered slots that hold what is put in them.
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.Objects;

import net.kyori.adventure.text.Component;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    public final Component title;

    public Inventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    /** Puts the stack into the first empty slot; it is lost when none is left. */
    public void addItem(ItemStack item) {
        // Never merges into a partial stack of the same material, unlike Paper, which fills those
        // first and returns what is left over.
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = item;
                return;
            }
        }
    }

    @Override
    public String toString() {
        return Arrays.stream(slots).filter(Objects::nonNull).toList().toString();
    }
}
