// Stand-in for the Bukkit server API (host): the PlayerBucketEvent event.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.ItemStack;

/** A player uses a bucket. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private final Block block;
    private final Material bucket;
    private final ItemStack itemInHand;
    private boolean cancel;

    /**
     * blockClicked and blockFace are dropped here, unlike Bukkit, which keeps them for
     * getBlockClicked and getBlockFace.
     */
    protected PlayerBucketEvent(Player who, Block block, Block blockClicked, BlockFace blockFace, Material bucket, ItemStack itemInHand) {
        super(who);
        this.block = block;
        this.bucket = bucket;
        this.itemInHand = itemInHand;
    }

    public Block getBlock() {
        return block;
    }

    public ItemStack getItemStack() {
        return itemInHand;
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
