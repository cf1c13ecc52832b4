// Stand-in for Paper's org.bukkit.event.inventory.InventoryAction: what a click does.
package org.bukkit.event.inventory;

/**
 * Only six of Paper's actions exist here.
 */
public enum InventoryAction {
    PICKUP_ALL, PLACE_ALL, MOVE_TO_OTHER_INVENTORY, COLLECT_TO_CURSOR, HOTBAR_SWAP, HOTBAR_MOVE_AND_READD
}
