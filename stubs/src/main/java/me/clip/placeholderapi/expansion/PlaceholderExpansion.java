// Stand-in for PlaceholderAPI (host): base class of placeholder expansions.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** Supplies the values of %identifier_params% placeholders. */
public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered over a PlaceholderAPI reload. */
    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** The value for params; by default onPlaceholderRequest for online players, else null. */
    public String onRequest(OfflinePlayer player, String params) {
        // For offline or null players this stub returns null, while PlaceholderAPI calls
        // onPlaceholderRequest with a null player.
        Player online = player == null ? null : player.getPlayer();
        return online == null ? null : onPlaceholderRequest(online, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers this expansion; false when it cannot register or its identifier is taken. */
    public boolean register() {
        return canRegister() && PlaceholderAPI.registerExpansion(this);
    }
}
