// Stand-in for the Bukkit server API (host): cave vines block data.
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

/** Block data of cave vines, which may bear glow berries. */
public interface CaveVinesPlant extends BlockData {
    boolean isBerries();

    void setBerries(boolean berries);
}
