// Stand-in for the Bukkit server API (host): the PlayerQuitEvent event.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player left; the quit message (null for none) is shown to everyone. */
public class PlayerQuitEvent extends PlayerEvent {
    private String quitMessage;

    public PlayerQuitEvent(Player who, String quitMessage) {
        super(who);
        this.quitMessage = quitMessage;
    }

    public String getQuitMessage() {
        return quitMessage;
    }
}
