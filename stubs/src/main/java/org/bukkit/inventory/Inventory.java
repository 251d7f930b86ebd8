// Stand-in for the Bukkit server API (host): an inventory of item slots.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** Numbered item slots; an empty slot reads as null. */
public interface Inventory extends Iterable<ItemStack> {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /** Adds the items, filling similar stacks first; returns what did not fit by argument index. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    ItemStack[] getContents();

    void setContents(ItemStack[] items);

    boolean contains(Material material);

    int firstEmpty();

    boolean isEmpty();

    void clear();

    void clear(int index);

    List<HumanEntity> getViewers();

    InventoryType getType();

    InventoryHolder getHolder();
}
