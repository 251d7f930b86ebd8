// Stand-in for the Bukkit server API (host): a human (player) entity.
package org.bukkit.entity;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** A human entity with an inventory and an open inventory view. */
public interface HumanEntity extends LivingEntity, InventoryHolder {
    @Override
    PlayerInventory getInventory();

    /** Opens the inventory, closing a previously open one first. */
    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    /** The open view; its top inventory is of type CRAFTING when no other inventory is open. */
    InventoryView getOpenInventory();
}
