// Stand-in for the Bukkit server API (host): an online player.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Sign;

/** A connected player. */
public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();

    /** Runs a command line (without the slash) as this player. */
    boolean performCommand(String command);

    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    boolean isFlying();

    void setFlying(boolean value);

    /** Opens the sign editor for the sign. */
    void openSign(Sign sign);

    Spigot spigot();

    /** Spigot extras: component messages. */
    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
