// Stand-in for the host: a block position view over a world's stored blocks.
package standin;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A block at a position; its type and data live in the chunk (air when nothing is stored). */
public class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    StandInChunk.Rec rec(boolean create) {
        return world.rec(x, y, z, create);
    }

    @Override
    public Material getType() {
        StandInChunk.Rec r = rec(false);
        return r == null ? Material.AIR : r.data.getMaterial();
    }

    @Override
    public void setType(Material type) {
        setBlockData(StandInBlockData.of(type));
    }

    @Override
    public void setType(Material type, boolean applyPhysics) {
        // The applyPhysics argument is ignored and neighbouring blocks are never updated, while in
        // Bukkit true (and the one-argument setType) applies physics.
        setType(type);
    }

    @Override
    public BlockData getBlockData() {
        StandInChunk.Rec r = rec(false);
        return r == null ? StandInBlockData.of(Material.AIR) : r.data.clone();
    }

    /** Sets the data; a new material clears sign lines and container contents. */
    @Override
    public void setBlockData(BlockData data) {
        if (data.getMaterial() == Material.AIR) {
            world.getChunkAt(x >> 4, z >> 4).remove(x & 15, y, z & 15);
            return;
        }
        StandInChunk.Rec r = rec(true);
        if (r.data != null && r.data.getMaterial() != data.getMaterial()) {
            r.lines = new String[] {"", "", "", ""};
            r.inventory = null;
        }
        r.data = ((StandInBlockData) data).clone();
    }

    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        // The applyPhysics argument is ignored here as well.
        setBlockData(data);
    }

    @Override
    public BlockState getState() {
        // Only signs and chests, barrels and shulker boxes get a typed state here, while Bukkit
        // gives typed states for other tile entities too, such as a Furnace.
        if (getType().name().contains("SIGN")) return new StandInBlockState.SignState(this);
        return isContainer(getType()) ? new StandInBlockState.ContainerState(this) : new StandInBlockState(this);
    }

    /** Chests, barrels and shulker boxes keep an inventory with the block. */
    static boolean isContainer(Material m) {
        return m == Material.CHEST || m == Material.TRAPPED_CHEST || m == Material.BARREL || m.name().endsWith("SHULKER_BOX");
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int dx, int dy, int dz) {
        return world.getBlockAt(x + dx, y + dy, z + dz);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public boolean isEmpty() {
        return getType() == Material.AIR;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return ((y * 31 + x) * 31 + z) * 31 + world.getName().hashCode();
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getBlockData().getAsString() + "}";
    }
}
