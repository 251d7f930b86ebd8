// Stand-in for the Bukkit server API (host): listener call order.
package org.bukkit.event;

/** Order in which handlers run, LOWEST first, MONITOR last. */
public enum EventPriority {
    /**
     * Bukkit also has LOW and HIGHEST between these, which this stub lacks.
     */
    LOWEST, NORMAL, HIGH, MONITOR
}
