// Stand-in for the host: an in-memory inventory (chest-like or a block's container).
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Item slots with a type and a title; empty slots hold null. */
public class StandInInventory implements Inventory {
    private final InventoryType type;
    private final String title;
    private final ItemStack[] items;

    public StandInInventory(InventoryType type, int size, String title) {
        this.type = type;
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    /** Slots that addItem and firstEmpty use. */
    protected int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    /** Stores a copy; null or AIR empties the slot. */
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType() == Material.AIR ? null : item.clone();
    }

    /** Fills similar stacks first, then empty slots; leftovers keep the argument index (the argument's amount is reduced, as on a server). */
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < add.length; i++) {
            ItemStack item = add[i];
            // A null element fails here with a NullPointerException from getMaxStackSize, whereas
            // Bukkit's Inventory.addItem throws IllegalArgumentException for a null element.
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                ItemStack in = items[s];
                if (in != null && in.isSimilar(item) && in.getAmount() < max) {
                    int moved = Math.min(max - in.getAmount(), item.getAmount());
                    in.setAmount(in.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                }
            }
            for (int s = 0; s < storageSize() && item.getAmount() > 0; s++) {
                if (items[s] == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(max, item.getAmount()));
                    items[s] = put;
                    item.setAmount(item.getAmount() - put.getAmount());
                }
            }
            if (item.getAmount() > 0) leftover.put(i, item);
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public boolean contains(Material material) {
        return Arrays.stream(items).anyMatch(i -> i != null && i.getType() == material);
    }

    @Override
    public int firstEmpty() {
        for (int i = 0; i < storageSize(); i++) {
            if (items[i] == null) return i;
        }
        return -1;
    }

    @Override
    public boolean isEmpty() {
        return Arrays.stream(items).allMatch(i -> i == null);
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public void clear(int index) {
        items[index] = null;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(items.clone()).iterator();
    }
}
