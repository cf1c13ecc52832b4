// Stand-in for Paper's org.bukkit.inventory.ItemStack: a material and an amount.
package org.bukkit.inventory;

import org.bukkit.Material;

/**
 * Without equals, stacks compare by identity here, unlike Paper, which compares type, amount and
 * meta.
 */
public class ItemStack implements Cloneable {

    private final Material type;
    private int amount;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    @Override
    public ItemStack clone() {
        try {
            return (ItemStack) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return type + " x" + amount;
    }
}
