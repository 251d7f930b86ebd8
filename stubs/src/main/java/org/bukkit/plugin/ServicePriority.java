// Stand-in for the Bukkit server API (host): service provider priorities.
package org.bukkit.plugin;

/** Priority of a service provider; Highest wins. */
public enum ServicePriority {
    /**
     * Only two of Bukkit's five priorities; Lowest, Low and High are missing here.
     */
    Normal, Highest
}
