// Stand-in for Paper's org.bukkit.inventory.EquipmentSlot: the four armor slots.
package org.bukkit.inventory;

/**
 * Only the armor slots exist here, while Paper also has HAND and OFF_HAND.
 */
public enum EquipmentSlot {
    HEAD, CHEST, LEGS, FEET
}
