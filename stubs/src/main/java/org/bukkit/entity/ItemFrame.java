// Stand-in for the Bukkit server API (host): entity type ItemFrame.
package org.bukkit.entity;

/** An item frame. */
public interface ItemFrame extends Entity {
}
