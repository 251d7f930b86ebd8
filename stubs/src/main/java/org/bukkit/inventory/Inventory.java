// Stand-in for the Bukkit server API (host): an inventory of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;

/** Numbered item slots; an empty slot reads as null. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items, filling similar stacks first; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    boolean contains(Material material);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    void clear(int index);

    InventoryType getType();
}
