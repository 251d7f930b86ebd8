// Stand-in for the Bukkit server API (host): boss bar styles.
package org.bukkit.boss;

/** Boss bar styles. */
public enum BarStyle {
    SOLID
}
