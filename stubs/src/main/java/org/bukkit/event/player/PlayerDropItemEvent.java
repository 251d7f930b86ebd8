// Stand-in for the Bukkit server API (host): the PlayerDropItemEvent event.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player drops an item. */
public class PlayerDropItemEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;

    /**
     * The drop is ignored here; Bukkit returns it from getItemDrop.
     */
    public PlayerDropItemEvent(Player player, Item drop) {
        super(player);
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
