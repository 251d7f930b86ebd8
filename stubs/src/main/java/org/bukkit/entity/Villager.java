// Stand-in for the Bukkit server API (host): entity type Villager.
package org.bukkit.entity;

/** A villager. */
public interface Villager extends LivingEntity {
}
