// Stand-in for the Bukkit server API (host): the PlayerShearEntityEvent event.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player shears an entity. */
public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {
    private final Entity what;
    private boolean cancel;

    public PlayerShearEntityEvent(Player who, Entity what) {
        super(who);
        this.what = what;
    }

    public Entity getEntity() {
        return what;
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
