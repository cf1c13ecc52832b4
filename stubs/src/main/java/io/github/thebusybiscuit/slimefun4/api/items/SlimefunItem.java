// Stand-in for Slimefun's SlimefunItem (another plugin, not served): items registered by ID.
package io.github.thebusybiscuit.slimefun4.api.items;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

/**
 * Registers at construction, while Slimefun registers an item only when register is called.
 */
public class SlimefunItem {

    private static final Map<String, SlimefunItem> BY_ID = new ConcurrentHashMap<>();

    private final ItemStack item;

    /** Creates the item and registers it under its ID. */
    public SlimefunItem(String id, ItemStack item) {
        this.item = item;
        BY_ID.put(id, this);
    }

    /** The item registered under that ID, or null. */
    public static SlimefunItem getById(String id) {
        return BY_ID.get(id);
    }

    public ItemStack getItem() {
        return item;
    }
}
