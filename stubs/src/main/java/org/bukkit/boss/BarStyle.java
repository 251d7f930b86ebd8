// Stand-in for the Bukkit server API (host): boss bar styles.
package org.bukkit.boss;

/** Boss bar styles. */
public enum BarStyle {
    SOLID, SEGMENTED_6, SEGMENTED_10, SEGMENTED_12, SEGMENTED_20
}
