// Stand-in for the Bukkit server API (host): entity type ArmorStand.
package org.bukkit.entity;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {
}
