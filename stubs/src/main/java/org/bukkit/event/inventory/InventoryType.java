// Stand-in for the Bukkit server API (host): inventory kinds.
package org.bukkit.event.inventory;

/** Kinds of inventories with their default size and title. */
public enum InventoryType {
    CHEST(27, "Chest"), PLAYER(41, "Player"), CRAFTING(5, "Crafting"), BARREL(27, "Barrel"), ENDER_CHEST(27, "Ender Chest"),
    HOPPER(5, "Item Hopper"), DISPENSER(9, "Dispenser"), DROPPER(9, "Dropper"), FURNACE(3, "Furnace"), SHULKER_BOX(27, "Shulker Box");

    private final int size;
    private final String title;

    InventoryType(int defaultSize, String defaultTitle) {
        this.size = defaultSize;
        this.title = defaultTitle;
    }

    public String getDefaultTitle() {
        return title;
    }

    /** Kinds of slots in a view. */
    public enum SlotType {
        CRAFTING, CONTAINER, QUICKBAR, OUTSIDE
    }
}
