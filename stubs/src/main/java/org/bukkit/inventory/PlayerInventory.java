// Stand-in for Paper's org.bukkit.inventory.PlayerInventory: 36 slots, the main hand being slot 0.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, null);
    }

    /** The held stack, or AIR when the hand is empty. */
    public ItemStack getItemInMainHand() {
        // Always slot 0 here, while Paper reads the selected hotbar slot.
        ItemStack hand = getItem(0);
        return hand != null ? hand : new ItemStack(Material.AIR);
    }
}
