// Stand-in for the host: an in-memory chunk storing its non-air blocks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A chunk; blocks are kept by local position, air blocks are not stored. */
public class StandInChunk implements org.bukkit.Chunk {
    private static final String TILE = ".*(SIGN|CHEST|SHULKER_BOX|_BED|_BANNER|_HEAD)|BARREL|FURNACE|BLAST_FURNACE|SMOKER|HOPPER|DISPENSER|DROPPER"
            + "|BREWING_STAND|BEACON|ENCHANTING_TABLE|CAMPFIRE|DAYLIGHT_DETECTOR|COMPARATOR|SPAWNER|JUKEBOX|LECTERN";
    private final StandInWorld world;
    private final int x;
    private final int z;
    private final Map<Long, Rec> blocks = new TreeMap<>();

    /** Stored state of one block. */
    static final class Rec {
        StandInBlockData data;
        String[] lines = {"", "", "", ""};
        StandInInventory inventory;
    }

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    private static long key(int lx, int y, int lz) {
        return ((long) y << 8) | (lx << 4) | lz;
    }

    Rec rec(int lx, int y, int lz, boolean create) {
        return create ? blocks.computeIfAbsent(key(lx, y, lz), k -> new Rec()) : blocks.get(key(lx, y, lz));
    }

    void remove(int lx, int y, int lz) {
        blocks.remove(key(lx, y, lz));
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Block getBlock(int lx, int y, int lz) {
        return world.getBlockAt((x << 4) + (lx & 15), y, (z << 4) + (lz & 15));
    }

    @Override
    public boolean isLoaded() {
        // Every chunk counts as loaded here, while Bukkit reports whether the world has it loaded.
        return true;
    }

    /** States of the blocks that are tile entities on a server (signs, chests, furnaces, ...). */
    @Override
    public BlockState[] getTileEntities() {
        List<BlockState> out = new ArrayList<>();
        for (Map.Entry<Long, Rec> e : blocks.entrySet()) {
            // Only materials matching TILE are included, so tile entities outside the list, such
            // as a bell or a conduit, are left out, unlike in Bukkit.
            if (e.getValue().data.getMaterial().name().matches(TILE)) {
                long k = e.getKey();
                out.add(getBlock((int) (k >> 4) & 15, (int) (k >> 8), (int) k & 15).getState());
            }
        }
        return out.toArray(new BlockState[0]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInChunk c && c.world == world && c.x == x && c.z == z;
    }

    @Override
    public int hashCode() {
        return world.getName().hashCode() * 31 * 31 + x * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInChunk{world=" + world.getName() + ",x=" + x + ",z=" + z + "}";
    }
}
