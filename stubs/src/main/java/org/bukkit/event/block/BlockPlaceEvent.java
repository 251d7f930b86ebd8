// Stand-in for the Bukkit server API (host): the BlockPlaceEvent event.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** A player places a block; cancelling removes it again. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;
    private boolean canBuild;
    private boolean cancel;

    /**
     * The replaced state, placed-against block and item are dropped, unlike Bukkit, which exposes
     * them.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, Block placedAgainst, ItemStack itemInHand, Player player, boolean canBuild) {
        super(placedBlock);
        this.player = player;
        this.canBuild = canBuild;
    }

    public Player getPlayer() {
        return player;
    }

    public boolean canBuild() {
        return canBuild;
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
