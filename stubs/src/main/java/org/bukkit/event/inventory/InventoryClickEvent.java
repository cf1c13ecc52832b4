// Stand-in for Paper's org.bukkit.event.inventory.InventoryClickEvent.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {

    private final InventoryView view;
    private final Inventory clicked;
    private final InventoryAction action;
    private final ItemStack cursor;
    private final int hotbarButton;

    /** {@code clicked} is null for a click outside the window; {@code hotbarButton} is -1 without a number key. */
    public InventoryClickEvent(InventoryView view, Inventory clicked, InventoryAction action,
                               ItemStack cursor, int hotbarButton) {
        this.view = view;
        this.clicked = clicked;
        this.action = action;
        this.cursor = cursor;
        this.hotbarButton = hotbarButton;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Returns whatever the constructor was given, while Paper works it out from the raw slot
     * clicked, so here it need not match the view.
     */
    public Inventory getClickedInventory() {
        return clicked;
    }

    public InventoryAction getAction() {
        return action;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    public int getHotbarButton() {
        return hotbarButton;
    }

    public HumanEntity getWhoClicked() {
        return view.getPlayer();
    }
}
