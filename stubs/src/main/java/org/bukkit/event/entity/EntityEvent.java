// Stand-in for the Bukkit server API (host): the EntityEvent event.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

/** An event about an entity. */
public abstract class EntityEvent extends Event {
    private final Entity entity;

    protected EntityEvent(Entity what) {
        super();
        this.entity = what;
    }

    public Entity getEntity() {
        return entity;
    }
}
