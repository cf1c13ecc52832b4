// Stand-in for Paper's org.bukkit.block.Chest: a chest's state; its name lands on the block on update.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.inventory.Inventory;

public class Chest extends BlockState {

    private Component customName;

    Chest(Block block) {
        super(block);
        this.customName = block.name;
    }

    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        this.customName = name;
    }

    public boolean update(boolean force, boolean applyPhysics) {
        // Always true, while Paper returns false when the block changed type and force is false.
        block.name = customName;
        return true;
    }

    /** The live inventory of the placed chest. */
    public Inventory getBlockInventory() {
        return block.inventory;
    }
}
