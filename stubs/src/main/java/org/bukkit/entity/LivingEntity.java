// Stand-in for the Bukkit server API (host): a living entity.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** An entity with health that can be killed. */
public interface LivingEntity extends Entity, ProjectileSource {
    /** The player who last killed this entity, or null. */
    Player getKiller();
}
