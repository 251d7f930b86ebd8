/*
 * Charges each town a recurring upkeep fee from its bank, scaled by the number of claimed chunks.
 * Towns that can pay have the cost withdrawn; towns that cannot are either deleted or stripped of
 * all their claims, depending on configuration. The mayor is told about each outcome, and storage
 * is saved after every town that was charged or penalised.
 */
package com.fenvaren.utils;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class UpkeepTask extends BukkitRunnable {
    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;

    public UpkeepTask(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
    }

    @Override
    public void run() {
        double costPerChunk = plugin.getConfig().getDouble("town.upkeep-per-chunk", 10.0);
        if (costPerChunk <= 0) return;

        boolean deleteOnInsufficient = plugin.getConfig().getBoolean("town.delete-on-insufficient-funds", true);

        for (Town town : tm.getAllTowns()) {
            int chunkCount = town.getChunkCount();
            // Towns with no claims owe nothing and are left untouched.
            if (chunkCount == 0) continue;

            // For example, 12 chunks at the default 10.0 per chunk cost 120.0.
            double totalCost = chunkCount * costPerChunk;

            // A bank exactly equal to the cost counts as enough.
            if (town.getBank() >= totalCost) {
                town.withdraw(totalCost);
                plugin.getStorageManager().saveAll();
                notifyMayor(town, "upkeep.collected", Map.of(
                        "amount", String.format("%.2f", totalCost),
                        "balance", String.format("%.2f", town.getBank())
                ));
            } else {
                if (deleteOnInsufficient) {
                    String townName = town.getName();
                    // The mayor is notified before deletion, while the town's name, mayor and bank
                    // can still be read.
                    notifyMayor(town, "upkeep.deleted-insufficient", Map.of(
                            "amount", String.format("%.2f", totalCost),
                            "balance", String.format("%.2f", town.getBank())
                    ));
                    tm.deleteTown(town);
                    // The map is keyed by the lower-cased town name, so this removes the entry for
                    // the deleted town.
                    tm.getRawTownMap().remove(townName.toLowerCase());
                    plugin.getStorageManager().saveAll();
                } else {
                    notifyMayor(town, "upkeep.insufficient", Map.of("amount", String.format("%.2f", totalCost)));
                    // The count is read before unclaimAll, so the message reports how many chunks
                    // were released; the bank is not charged in this branch.
                    int released = town.getChunkCount();
                    tm.unclaimAll(town);
                    notifyMayor(town, "upkeep.chunks-released", Map.of("count", String.valueOf(released)));
                    plugin.getStorageManager().saveAll();
                }
            }
        }
    }

    /**
     * Sends to the mayor when online, otherwise queues the prefixed text for them if offline
     * notifications are enabled (default true).
     */
    private void notifyMayor(Town town, String msgKey, Map<String, String> placeholders) {
        if (town == null) return;
        Player player = Bukkit.getPlayer(town.getMayor());
        if (player != null) {
            mm.send(player, msgKey, placeholders);
        } else if (plugin.getConfig().getBoolean("notifications.offline-notifications", true)) {
            String msg = mm.getPrefix() + mm.get(msgKey, placeholders);
            plugin.getNotificationManager().add(town.getMayor(), msg);
        }
    }
}
