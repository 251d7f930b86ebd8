// Stand-in for the Bukkit server API (host): something that can shoot projectiles.
package org.bukkit.projectiles;

/** A shooter of projectiles. */
public interface ProjectileSource {
}
