// Stand-in for the Bukkit server API (host): a projectile.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

/** A projectile with a shooter. */
public interface Projectile extends Entity {
    ProjectileSource getShooter();
}
