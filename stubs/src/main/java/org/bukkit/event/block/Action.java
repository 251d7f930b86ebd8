// Stand-in for the Bukkit server API (host): interaction actions.
package org.bukkit.event.block;

/** What a player did in a PlayerInteractEvent. */
public enum Action {
    /**
     * Bukkit also has the air-click and PHYSICAL actions, which this stub lacks.
     */
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
