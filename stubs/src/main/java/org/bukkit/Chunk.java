// Stand-in for the Bukkit server API (host): a 16x16 column of blocks.
package org.bukkit;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A chunk of a world. */
public interface Chunk {
    int getX();

    int getZ();

    World getWorld();

    /** Block at chunk-local x (0-15), y, z (0-15). */
    Block getBlock(int x, int y, int z);

    boolean isLoaded();

    BlockState[] getTileEntities();
}
