// Stand-in for the Bukkit server API (host): the BlockSpreadEvent event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block spreads (fire, grass, ...) from a source block. */
public class BlockSpreadEvent extends BlockEvent implements Cancellable {
    private final Block source;
    private boolean cancel;

    /**
     * This stub drops newState; Bukkit keeps it for getNewState().
     */
    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block);
        this.source = source;
    }

    public Block getSource() {
        return source;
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
