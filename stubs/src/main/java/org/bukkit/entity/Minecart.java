// Stand-in for the Bukkit server API (host): entity type Minecart.
package org.bukkit.entity;

/** A minecart. */
public interface Minecart extends Vehicle {
}
