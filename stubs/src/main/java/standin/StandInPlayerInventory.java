// Stand-in for the host: a player's inventory.
package standin;

import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 41 slots: hotbar 0-8, storage 9-35, armour 36-39, off hand 40. */
public class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    /**
     * Always 0; servers track the selected hotbar slot.
     */
    private int heldSlot;

    StandInPlayerInventory() {
        super(InventoryType.PLAYER, 41, "Player");
    }

    @Override
    protected int storageSize() {
        return 36;
    }

    @Override
    public ItemStack getItemInMainHand() {
        ItemStack item = getItem(heldSlot);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }
}
