// Stand-in for the Bukkit server API (host): a block position in a world.
package org.bukkit.block;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** One block of a world (type, block data, position). */
public interface Block {
    Material getType();

    void setType(Material type);

    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data);

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of this block; a {@link Sign} for sign materials. */
    BlockState getState();

    Location getLocation();

    Chunk getChunk();

    World getWorld();

    Block getRelative(BlockFace face);

    Block getRelative(int dx, int dy, int dz);

    int getX();

    int getY();

    int getZ();

    boolean isEmpty();
}
