// Stand-in for the Bukkit server API (host): marker for event listeners.
package org.bukkit.event;

/** Holds @EventHandler methods. */
public interface Listener {
}
