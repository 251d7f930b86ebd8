// Stand-in for the Bukkit server API (host): the BlockEvent event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {
    private final Block block;

    protected BlockEvent(Block theBlock) {
        super();
        this.block = theBlock;
    }

    public Block getBlock() {
        return block;
    }
}
