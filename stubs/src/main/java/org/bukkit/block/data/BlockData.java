// Stand-in for the Bukkit server API (host): block data (material plus properties).
package org.bukkit.block.data;

import org.bukkit.Material;

/** The data of a block: its material and properties such as age or facing. */
public interface BlockData extends Cloneable {
    Material getMaterial();

    /** The data as a string, e.g. "minecraft:cocoa[age=0,facing=south]". */
    String getAsString();

    BlockData clone();
}
