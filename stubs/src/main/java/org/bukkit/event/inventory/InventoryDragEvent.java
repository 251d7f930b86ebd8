// Stand-in for the Bukkit server API (host): the InventoryDragEvent event.
package org.bukkit.event.inventory;

import java.util.Map;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags an item stack across slots. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private final boolean rightClick;

    /**
     * The cursors and slot map are ignored here; Bukkit keeps them for its getters.
     */
    public InventoryDragEvent(InventoryView what, ItemStack newCursor, ItemStack oldCursor, boolean right, Map<Integer, ItemStack> slots) {
        super(what);
        this.rightClick = right;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
