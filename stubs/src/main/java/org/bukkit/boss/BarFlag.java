// Stand-in for the Bukkit server API (host): boss bar flags.
package org.bukkit.boss;

/** Boss bar flags. */
public enum BarFlag {
}
