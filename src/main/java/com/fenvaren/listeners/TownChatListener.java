package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.Town;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

/**
 * Sends chat from players with town chat turned on to the online members of their own town only.
 */
public class TownChatListener implements Listener {

    private final FenvaRen plugin;

    public TownChatListener(FenvaRen plugin) {
        this.plugin = plugin;
    }

    /**
     * This is the async chat event, so it may run off the main server thread.
     */
    @EventHandler(ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();

        // Check if player has town chat toggled on
        if (!plugin.getTownCommand().isTownChatEnabled(player.getUniqueId())) return;
        Town town = plugin.getTownManager().getPlayerTown(player);
        // A player who left, was kicked or whose town is gone chats normally again.
        if (town == null) { plugin.getTownCommand().disableTownChat(player.getUniqueId()); return; }

        // Cancel the event so it doesn't go to global chat
        event.setCancelled(true);

        String message = event.getMessage();
        String townName = town.getName();

        // Build the formatted message
        String mayorBadge = "";
        if (town.isMayor(player.getUniqueId())) {
            mayorBadge = plugin.getMessageManager().get("town-chat.mayor-badge");
        }

        String format = plugin.getMessageManager().get("town-chat.format", Map.of(
                "player",  player.getName(),
                "town",    townName,
                "badge",   mayorBadge,
                "message", message
        ));

        // Send to all online town members
        for (Player online : Bukkit.getOnlinePlayers()) {
            Town onlineTown = plugin.getTownManager().getPlayerTown(online);
            // Compares Town objects with equals(), while other listeners compare towns by name.
            if (onlineTown != null && onlineTown.equals(town)) {
                online.sendMessage(format);
            }
        }
    }
}
