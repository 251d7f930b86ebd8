// Stand-in for the Bukkit server API (host): chest block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Directional;

/** Block data of a chest: a single chest or the left or right half of a double chest. */
public interface Chest extends Directional {
    /** The part of a chest this block is. */
    enum Type {
        SINGLE, LEFT, RIGHT
    }

    Type getType();
}
