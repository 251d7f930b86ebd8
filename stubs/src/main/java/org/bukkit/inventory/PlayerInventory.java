// Stand-in for the Bukkit server API (host): a player's own inventory.
package org.bukkit.inventory;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off hand. */
public interface PlayerInventory extends Inventory {
    /** The held item; an AIR stack when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
