// Stand-in for Paper's org.bukkit.Material: the few materials the plugin, its tests and README use.
package org.bukkit;

import java.util.Locale;

public enum Material {
    AIR(0, true),
    WATER(0, false),
    CHEST(64, true),
    DIAMOND(64, true),
    ENDER_PEARL(16, true),
    DIAMOND_SWORD(1, true),
    IRON_HELMET(1, true),
    IRON_CHESTPLATE(1, true),
    IRON_LEGGINGS(1, true),
    IRON_BOOTS(1, true);

    private final int maxStackSize;
    private final boolean item;

    Material(int maxStackSize, boolean item) {
        this.maxStackSize = maxStackSize;
        this.item = item;
    }

    public boolean isAir() {
        return this == AIR;
    }

    /** Whether it can exist as an item in an inventory (WATER, a block only, cannot). */
    public boolean isItem() {
        return item;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    /** Finds a material by name, ignoring case and an optional {@code minecraft:} prefix. */
    public static Material matchMaterial(String name) {
        // Spaces are not turned into underscores here, unlike Bukkit, so "diamond sword" gives
        // null.
        String upper = name.trim().toUpperCase(Locale.ROOT);
        if (upper.startsWith("MINECRAFT:")) upper = upper.substring("MINECRAFT:".length());
        for (Material material : values()) {
            if (material.name().equals(upper)) return material;
        }
        return null;
    }
}
