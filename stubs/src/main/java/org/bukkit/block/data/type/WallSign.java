// Stand-in for the Bukkit server API (host): wall sign block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

/** Block data of a sign hung on a wall; faces away from the wall. */
public interface WallSign extends Directional {
}
