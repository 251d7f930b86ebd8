// Stand-in for the Bukkit server API (host): a player who may or may not be online.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

/** A player known by UUID, online or not. */
public interface OfflinePlayer {
    /** The name, or null when the server has never seen this player. */
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    boolean hasPlayedBefore();

    boolean isOp();

    /** The online player, or null. */
    Player getPlayer();
}
