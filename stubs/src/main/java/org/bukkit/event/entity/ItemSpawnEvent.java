// Stand-in for the Bukkit server API (host): the ItemSpawnEvent event.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Item;
import org.bukkit.event.Cancellable;

/** An item entity is about to appear in the world. */
public class ItemSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancel;

    public ItemSpawnEvent(Item spawnee) {
        super(spawnee);
    }

    @Override
    public Item getEntity() {
        return (Item) super.getEntity();
    }

    public Location getLocation() {
        return getEntity().getLocation();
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
