// Stand-in for the Bukkit server API (host): the InventoryDragEvent event.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags an item stack across slots. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final ItemStack oldCursor;
    private ItemStack newCursor;
    private final boolean rightClick;
    private final Map<Integer, ItemStack> addedItems;

    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.newCursor = newCursor;
        this.oldCursor = oldCursor;
        this.rightClick = right;
        this.addedItems = slots;
    }

    public Map<Integer, ItemStack> getNewItems() {
        return addedItems;
    }

    public ItemStack getOldCursor() {
        return oldCursor;
    }

    public ItemStack getCursor() {
        return newCursor;
    }

    public void setCursor(ItemStack newCursor) {
        this.newCursor = newCursor;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
