// Stand-in for the Bukkit server API (host): owner of an inventory.
package org.bukkit.inventory;

/** Something that has an inventory. */
public interface InventoryHolder {
    Inventory getInventory();
}
