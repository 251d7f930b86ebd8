// Stand-in for the Bukkit server API (host): a snapshot of a block.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/** A captured state of a block; {@link #update(boolean)} writes it back. */
public interface BlockState {
    Block getBlock();

    Material getType();

    BlockData getBlockData();

    Location getLocation();

    int getX();

    int getY();

    int getZ();

    boolean update();

    boolean update(boolean force);
}
