// Stand-in for the Bukkit server API (host): entity type AbstractHorse.
package org.bukkit.entity;

/** A horse-like animal. */
public interface AbstractHorse extends Animals, Vehicle {
}
