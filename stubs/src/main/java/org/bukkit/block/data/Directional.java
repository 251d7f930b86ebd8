// Stand-in for the Bukkit server API (host): block data that faces a direction.
package org.bukkit.block.data;

import org.bukkit.block.BlockFace;

/** Block data with a facing. */
public interface Directional extends BlockData {
    BlockFace getFacing();
}
