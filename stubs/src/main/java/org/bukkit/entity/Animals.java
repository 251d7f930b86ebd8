// Stand-in for the Bukkit server API (host): entity type Animals.
package org.bukkit.entity;

/** An animal. */
public interface Animals extends LivingEntity {
}
