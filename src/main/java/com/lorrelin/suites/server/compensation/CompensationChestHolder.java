package com.lorrelin.suites.server.compensation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Holder del inventario de un cofre de compensación.
 *
 * <p>Recuerda la identidad del destinatario (UUID y nombre), la cantidad de
 * stacks mostrados al abrir y el excedente que no cupo en el cofre.
 */
public final class CompensationChestHolder implements InventoryHolder {

    private final UUID ownerId;
    private final String ownerName;

    /** Cantidad de stacks reales en el cofre al abrir (referencia para detectar retiros). */
    private final int initialDisplayedStacks;

    /** Excedente que no cabía en el cofre. */
    private final List<ItemStack> overflowStacks;

    private Inventory inventory;

    public CompensationChestHolder(
            @Nonnull UUID ownerId,
            @Nonnull String ownerName,
            int initialDisplayedStacks,
            @Nonnull List<ItemStack> overflowStacks) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.initialDisplayedStacks = initialDisplayedStacks;
        // Copies the list, so later changes to the caller's list do not affect this holder. The
        // getter returns this internal copy itself, so edits made through it are kept here.
        this.overflowStacks = new ArrayList<>(overflowStacks);
    }

    /** Vincula el inventario creado a este holder (necesario para getInventory()). */
    public void setInventory(@Nonnull Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        // Returns null until setInventory has been called.
        return inventory;
    }

    @Nonnull
    public UUID getOwnerId() {
        return ownerId;
    }

    @Nonnull
    public String getOwnerName() {
        return ownerName;
    }

    /**
     * Compare this with the current count to tell whether the recipient took items out.
     */
    public int getInitialDisplayedStacks() {
        return initialDisplayedStacks;
    }

    @Nonnull
    public List<ItemStack> getOverflowStacks() {
        return overflowStacks;
    }
}
