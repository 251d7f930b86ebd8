// Stand-in for the Bukkit server API (host): what a click does to items.
package org.bukkit.event.inventory;

/** The item movement a click would cause. */
public enum InventoryAction {
    NOTHING, PICKUP_ALL, PICKUP_HALF, MOVE_TO_OTHER_INVENTORY, CLONE_STACK
}
