// Stand-in for the Bukkit server API (host): the PlayerJoinEvent event.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player joined; the join message (null for none) is shown to everyone. */
public class PlayerJoinEvent extends PlayerEvent {
    private String joinMessage;

    public PlayerJoinEvent(Player playerJoined, String joinMessage) {
        super(playerJoined);
        this.joinMessage = joinMessage;
    }

    public String getJoinMessage() {
        return joinMessage;
    }
}
