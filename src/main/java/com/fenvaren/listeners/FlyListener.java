/*
 * Tracks which town each player last stood in and, on every block-changing move or teleport, shows
 * a town-entry or wilderness title when that changes. It then checks whether a player with town
 * fly switched on may keep it at the destination. The lastTown map is shared by the notification
 * check and the quit handler, which drops a player's entry. Fly is kept only inside the player's
 * own town with its FLY permission, or inside an allied town that grants the player's town FLY. In
 * every other case the town command's fly toggle is switched off and the left-town message is
 * sent.
 */
package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public class FlyListener implements Listener {

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    private final DiplomacyManager dm;
    /**
     * Player UUID to last town name; a stored null (after walking into wilderness) and a missing
     * key both read as "not in a town", so a player first seen in wilderness gets no title.
     */
    private final Map<UUID, String> lastTown = new HashMap<>();

    public FlyListener(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
        this.dm = plugin.getDiplomacyManager();
    }

    // ── Movement (town notifications + fly boundary check) ────────
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only process if player actually moved blocks
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockY() == event.getTo().getBlockY()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) {
            // Looking around or moving within one block also fires move events; returning here
            // skips chunk and town lookups for them, while a change in Y alone still counts as a
            // move.
            return;
        }

        Player player = event.getPlayer();
        // Both checks use the event's destination, because the player's own location has not been
        // updated yet while the event is being handled.
        checkTownNotification(player, event.getTo());
        checkFly(player, event.getTo());
    }

    // ── Teleport (town notifications + fly boundary check) ────────
    @EventHandler(ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        // Unlike onPlayerMove, there is no same-block filter here, so even a teleport within one
        // block runs both checks.
        checkTownNotification(player, event.getTo());
        checkFly(player, event.getTo());
    }

    // ── Clean up lastTown on quit ─────────────────────────────────
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // After a rejoin the player has no known town, so standing in a town triggers the entry
        // title again.
        lastTown.remove(event.getPlayer().getUniqueId());
    }

    // ── Town Notification Logic ───────────────────────────────────
    private void checkTownNotification(Player player, Location to) {
        Chunk newChunk = to.getChunk();
        Town newTown = tm.getChunkTown(newChunk);
        String lastKnownTown = lastTown.get(player.getUniqueId());

        // Towns are compared by name: last "Oak", now null gives the wilderness title; "Oak" to
        // "Pine" gives the Pine title; null to null or "Oak" to "Oak" sends nothing.
        String newTownName = newTown != null ? newTown.getName() : null;

        // Player left a town → wilderness
        if (newTownName == null && lastKnownTown != null) {
            sendWildernessTitle(player);
            lastTown.put(player.getUniqueId(), null);
        }
        // Player entered a town (or changed towns)
        else if (newTownName != null && !newTownName.equals(lastKnownTown)) {
            sendTownTitle(player, newTown);
            lastTown.put(player.getUniqueId(), newTownName);
        }
    }

    // ── Titles ────────────────────────────────────────────────────
    private void sendTownTitle(Player player, Town town) {
        String title    = mm.getRaw("town-enter.title");
        String subtitle = mm.get("town-enter.subtitle", Map.of("town", town.getName()));
        // The timings are in ticks: 10 fade-in, 60 stay and 20 fade-out, which is 0.5 s, 3 s and 1
        // s at 20 ticks per second.
        player.sendTitle(
                ChatColor.translateAlternateColorCodes('&', title),
                ChatColor.translateAlternateColorCodes('&', subtitle),
                10, 60, 20
        );
    }

    private void sendWildernessTitle(Player player) {
        String title    = mm.getRaw("wilderness-enter.title");
        String subtitle = mm.getRaw("wilderness-enter.subtitle");
        player.sendTitle(
                ChatColor.translateAlternateColorCodes('&', title),
                ChatColor.translateAlternateColorCodes('&', subtitle),
                10, 60, 20
        );
    }

    // ── Fly Check ─────────────────────────────────────────────────
    private void checkFly(Player player, Location to) {
        // Players without the fly toggle skip every town lookup.
        if (!plugin.getTownCommand().hasFlyEnabled(player.getUniqueId())) return;

        Chunk currentChunk = to.getChunk();
        Town playerTown = tm.getPlayerTown(player);

        // Player has no town — disable fly
        if (playerTown == null) {
            plugin.getTownCommand().disableFly(player.getUniqueId());
            plugin.getMessageManager().send(player, "town-fly.left-town");
            return;
        }

        // Still inside their own town — check the player's fly permission
        if (playerTown.hasChunk(currentChunk)) {
            // Disable fly if the player lacks the FLY permission in their town
            if (!playerTown.hasPermission(player.getUniqueId(), Town.Permission.FLY)) {
                plugin.getTownCommand().disableFly(player.getUniqueId());
                plugin.getMessageManager().send(player, "town-fly.left-town");
            }
            return;
        }

        // Outside their town — check allied town-level permission
        Town chunkTown = tm.getChunkTown(currentChunk);
        // All three must hold to keep fly: the chunk is claimed, the two towns are allied, and the
        // claiming town grants the player's town FLY. An allied town without that grant still
        // falls through to disabling fly.
        if (chunkTown != null &&
                dm.isAllied(playerTown.getName(), chunkTown.getName()) &&
                chunkTown.hasAllyPermission(playerTown.getName(), Town.Permission.FLY)) {
            return;
        }

        // Not allowed — disable fly
        plugin.getTownCommand().disableFly(player.getUniqueId());
        plugin.getMessageManager().send(player, "town-fly.left-town");
    }
}
