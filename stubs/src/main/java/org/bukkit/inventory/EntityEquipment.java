// Stand-in for Paper's org.bukkit.inventory.EntityEquipment: the armor a player wears.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

/**
 * Paper's EntityEquipment is an interface with setItem; this stub is a map-backed class with set
 * instead.
 */
public class EntityEquipment {

    private final Map<EquipmentSlot, ItemStack> worn = new EnumMap<>(EquipmentSlot.class);

    public void set(EquipmentSlot slot, ItemStack item) {
        worn.put(slot, item);
    }

    public ItemStack getHelmet() {
        return worn.get(EquipmentSlot.HEAD);
    }

    public ItemStack getChestplate() {
        return worn.get(EquipmentSlot.CHEST);
    }

    public ItemStack getLeggings() {
        return worn.get(EquipmentSlot.LEGS);
    }

    public ItemStack getBoots() {
        return worn.get(EquipmentSlot.FEET);
    }
}
