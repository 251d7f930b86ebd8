// Stand-in for the Bukkit server API (host): a vehicle.
package org.bukkit.entity;

/** An entity that can carry passengers. */
public interface Vehicle extends Entity {
}
