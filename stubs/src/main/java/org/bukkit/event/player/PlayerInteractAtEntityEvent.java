// Stand-in for the Bukkit server API (host): the PlayerInteractAtEntityEvent event.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A player right-clicks a point on an entity (armour stands); it has its own handler list. */
public class PlayerInteractAtEntityEvent extends PlayerInteractEntityEvent {
    public PlayerInteractAtEntityEvent(Player who, Entity clickedEntity) {
        super(who, clickedEntity);
    }
}
