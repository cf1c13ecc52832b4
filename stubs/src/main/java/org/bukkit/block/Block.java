// Stand-in for Paper's org.bukkit.block.Block: one block of a world; a chest keeps 27 slots and a name.
package org.bukkit.block;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;

public class Block {

    private Material type = Material.AIR;
    Component name;
    Inventory inventory;

    public Material getType() {
        return type;
    }

    /** Physics are not simulated, so {@code applyPhysics} changes nothing here. */
    public void setType(Material type, boolean applyPhysics) {
        this.type = type;
        this.name = null;
        this.inventory = type == Material.CHEST ? new Inventory(null, 27, null) : null;
    }

    public BlockState getState() {
        return type == Material.CHEST ? new Chest(this) : new BlockState(this);
    }
}
