// Stand-in for the Bukkit server API (host): an open inventory window.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** A window showing a top inventory over the player's own inventory; raw slots count the top first. */
public abstract class InventoryView {
    public static final int OUTSIDE = -999;

    public abstract Inventory getTopInventory();

    public abstract Inventory getBottomInventory();

    public abstract HumanEntity getPlayer();

    public abstract InventoryType getType();

    public abstract String getTitle();

    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        if (inventory != null) inventory.setItem(convertSlot(slot), item);
    }

    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    /** The inventory that raw slot belongs to, or null for outside the window. */
    public Inventory getInventory(int rawSlot) {
        // A slot at or past countSlots gives null here; Bukkit throws IllegalArgumentException.
        if (rawSlot == OUTSIDE || rawSlot == -1 || rawSlot >= countSlots()) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** Converts a raw slot to the slot index of its inventory (bottom rows 9-35, then hotbar 0-8). */
    public int convertSlot(int rawSlot) {
        int numInTop = getTopInventory().getSize();
        if (rawSlot < numInTop) return rawSlot;
        int slot = rawSlot - numInTop;
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    public int countSlots() {
        return getTopInventory().getSize() + 36;
    }

    public void close() {
        getPlayer().closeInventory();
    }
}
