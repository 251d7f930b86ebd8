// Stand-in for the Bukkit server API (host): particle types (1.20.4 names).
package org.bukkit;

/** Particle types. */
public enum Particle {
    END_ROD, VILLAGER_HAPPY, PORTAL, REDSTONE
}
