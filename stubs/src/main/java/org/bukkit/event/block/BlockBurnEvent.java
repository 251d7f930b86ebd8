// Stand-in for the Bukkit server API (host): the BlockBurnEvent event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block is destroyed by fire. */
public class BlockBurnEvent extends BlockEvent implements Cancellable {
    private boolean cancel;

    /**
     * This stub drops ignitingBlock; Bukkit keeps it for getIgnitingBlock().
     */
    public BlockBurnEvent(Block block, Block ignitingBlock) {
        super(block);
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
