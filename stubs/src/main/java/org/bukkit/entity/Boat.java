// Stand-in for the Bukkit server API (host): entity type Boat.
package org.bukkit.entity;

/** A boat. */
public interface Boat extends Vehicle {
}
