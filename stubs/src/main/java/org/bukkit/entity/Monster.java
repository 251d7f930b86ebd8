// Stand-in for the Bukkit server API (host): entity type Monster.
package org.bukkit.entity;

/** A hostile mob. */
public interface Monster extends LivingEntity {
}
