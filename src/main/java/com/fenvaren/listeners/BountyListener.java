/*
 * Pays out bounties when a player is killed by someone else, and keeps the stored player names
 * current on join. On such a death, it looks up the victim's bounties in the BountyManager,
 * removes all of them, and gives their total to the killer through Vault when an economy is
 * hooked. It then broadcasts one of two messages to every online player, chosen by how many
 * bounties were claimed.
 */
package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.BountyManager;

import java.util.List;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class BountyListener implements Listener {

    private final FenvaRen plugin;
    private final BountyManager bountyManager;

    public BountyListener(FenvaRen plugin) {
        this.plugin = plugin;
        // Read once at construction, so this listener must be created after the plugin's
        // BountyManager has been assigned.
        this.bountyManager = plugin.getBountyManager();
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Player killer = victim.getKiller();

        // No killer or self-kill = no bounty claim
        if (killer == null || killer.equals(victim)) {
            return;
        }

        // Get all bounties for this victim
        BountyManager.TargetBounty targetBounty = bountyManager.getTargetBounty(victim.getUniqueId());

        if (targetBounty == null) {
            return;
        }

        List<BountyManager.Bounty> bounties = targetBounty.getBounties();
        if (bounties.isEmpty()) {
            return;
        }

        // Get total bounty amount before claiming
        double totalAmount = targetBounty.getTotalAmount();
        // The total, the names and the count are captured before the bounties are removed below,
        // and the message is built from these copies.
        String victimName = victim.getName();
        String killerName = killer.getName();
        int bountyCount = bounties.size();

        // Claim all bounties (remove from map)
        bountyManager.removeAllBountiesForTarget(victim.getUniqueId());

        // Give all bounty money to killer at once
        if (plugin.getEconomy() != null) {
            // Without an economy, the removal above still happens and no money is paid.
            plugin.getEconomy().depositPlayer(killer, totalAmount);
        }

        // Broadcast message
        String message;
        // A single bounty names its setter, while two or more report the count instead; the amount
        // is formatted to two decimals, so 150 becomes 150.00.
        if (bountyCount == 1) {
            // Single bounty message
            message = plugin.getMessageManager().get("bounty.claimed-single",
                    Map.of(
                            "killer", killerName,
                            "victim", victimName,
                            "amount", String.format("%.2f", totalAmount),
                            "setter", bounties.get(0).getSetterName()
                    )
            );
        } else {
            // Multiple bounties message
            message = plugin.getMessageManager().get("bounty.claimed-multi",
                    Map.of(
                            "killer", killerName,
                            "victim", victimName,
                            "amount", String.format("%.2f", totalAmount),
                            "count", String.valueOf(bountyCount)
                    )
            );
        }
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.sendMessage(message);
        }

        plugin.getLogger().info("Bounty(s) claimed: " + killerName + " killed " + victimName +
                " and earned " + totalAmount + " from " + bountyCount + " bounty(ies)");
    }

    /**
     * MONITOR priority runs after the other handlers, and the name is refreshed on every join so
     * bounty records show the player's current name.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Update name in bounty records
        bountyManager.updatePlayerName(event.getPlayer().getUniqueId(), event.getPlayer().getName());
    }
}
