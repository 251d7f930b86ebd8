package com.fenvaren.gui;

import com.fenvaren.FenvaRen;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Captures a player's next chat line for a menu that asked for typed input (a name, an amount or
 * a search text). The line is cancelled, so nobody else sees it, and handed to the waiting
 * consumer on the main thread.
 */
public class ChatInputManager implements Listener {

    private final FenvaRen plugin;
    /** Chat arrives on the async chat thread, so the map must be thread-safe. */
    private final Map<UUID, Consumer<String>> waiting = new ConcurrentHashMap<>();

    public ChatInputManager(FenvaRen plugin) {
        this.plugin = plugin;
    }

    /** Waits for the player's next chat line; a newer wait replaces an older one. */
    public void await(Player player, Consumer<String> consumer) {
        waiting.put(player.getUniqueId(), consumer);
    }

    /**
     * LOWEST runs first, so the line is cancelled before later chat handlers act on it.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onChat(AsyncPlayerChatEvent event) {
        // Removed before the consumer runs, since a consumer may call await() again.
        Consumer<String> consumer = waiting.remove(event.getPlayer().getUniqueId());
        if (consumer == null) return;
        event.setCancelled(true);
        String message = event.getMessage();
        // This event usually fires off the main thread, so the consumer is moved to the main
        // thread, where menus can use the Bukkit API.
        Bukkit.getScheduler().runTask(plugin, () -> consumer.accept(message));
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropped on quit so the wait does not swallow the first chat line after the player
        // rejoins.
        waiting.remove(event.getPlayer().getUniqueId());
    }
}
