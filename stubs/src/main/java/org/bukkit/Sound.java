// Stand-in for the Bukkit server API (host): sound types.
package org.bukkit;

/** Sounds (an enum up to 1.21.2). */
public enum Sound {
    ENTITY_EXPERIENCE_ORB_PICKUP
}
