// Stand-in for the Bukkit server API (host): boss bar colours.
package org.bukkit.boss;

/** Boss bar colours. */
public enum BarColor {
    RED
}
