// Stand-in for the Bukkit server API (host): the PlayerPickupItemEvent event.
package org.bukkit.event.player;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player picks up an item (deprecated in Bukkit). */
public class PlayerPickupItemEvent extends PlayerEvent implements Cancellable {
    private final Item item;
    private boolean cancel;

    /**
     * remaining is ignored here; Bukkit returns it from getRemaining.
     */
    public PlayerPickupItemEvent(Player player, Item item, int remaining) {
        super(player);
        this.item = item;
    }

    public Item getItem() {
        return item;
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
