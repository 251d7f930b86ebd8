/*
 * Charges each town's members a periodic tax and pays it into the town bank, running as a
 * scheduled Bukkit task. For every town whose configured tax amount is positive and whose last
 * collection is at least one interval old, it stamps the new collection time and then withdraws up
 * to that amount from each member other than the mayor through the Vault economy. Members and the
 * mayor are told the result directly when online, or through queued notifications when offline
 * notifications are enabled. Storage is saved after each town that was charged.
 */
package com.fenvaren.utils;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class TaxTask extends BukkitRunnable {
    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;

    public TaxTask(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
    }

    @Override
    public void run() {
        double maxTax = plugin.getConfig().getDouble("town.tax-max-amount", 500.0);
        int interval = plugin.getConfig().getInt("town.tax-interval", 1440);

        // A zero or negative maximum or interval disables collection entirely; the maximum is
        // otherwise not used in this method.
        if (maxTax <= 0 || interval <= 0) return;

        Economy econ = plugin.getEconomy();
        if (econ == null) return;

        long now = System.currentTimeMillis();
        // The cast to long comes before the multiplication so large minute counts do not overflow
        // int; the default 1440 minutes gives 86,400,000 ms.
        long intervalMs = (long) interval * 60 * 1000;

        for (Town town : tm.getAllTowns()) {
            double taxAmount = town.getTaxAmount();
            // Written as a negated comparison so zero, negative and NaN amounts are all skipped.
            if (!(taxAmount > 0)) continue;

            long lastCollection = town.getLastTaxCollection();
            // For example, with a one-day interval, a town last taxed 23 hours ago is skipped
            // until a later run.
            if (now - lastCollection < intervalMs) continue;

            // The timestamp is updated before members are charged, so the town waits a full
            // interval even if every member had nothing to pay.
            town.setLastTaxCollection(now);
            UUID mayorUuid = town.getMayor();

            for (UUID memberUuid : town.getMembers()) {
                if (memberUuid.equals(mayorUuid)) continue;

                OfflinePlayer offPlayer = Bukkit.getOfflinePlayer(memberUuid);
                // Members whose UUID has never joined the server are skipped without being charged
                // or notified.
                if (!offPlayer.hasPlayedBefore()) continue;

                double balance = econ.getBalance(offPlayer);
                // Members pay only what they hold: with a tax of 50.00 and a balance of 20.00,
                // 20.00 is withdrawn and the partial message quotes both figures.
                double toCollect = Math.min(taxAmount, balance);

                // A balance of zero gives nothing to withdraw, but the member still falls into the
                // partial-payment message below.
                if (toCollect > 0) {
                    econ.withdrawPlayer(offPlayer, toCollect);
                    town.deposit(toCollect);
                }

                Player online = Bukkit.getPlayer(memberUuid);
                String msgKey;
                Map<String, String> placeholders;
                if (toCollect < taxAmount) {
                    msgKey = "tax.collected-partial";
                    placeholders = Map.of(
                            "amount", String.format("%.2f", toCollect),
                            "town", town.getName(),
                            "expected", String.format("%.2f", taxAmount)
                    );
                } else {
                    msgKey = "tax.collected";
                    placeholders = Map.of(
                            "amount", String.format("%.2f", toCollect),
                            "town", town.getName()
                    );
                }

                if (online != null) {
                    mm.send(online, msgKey, placeholders);
                } else if (plugin.getConfig().getBoolean("notifications.offline-notifications", true)) {
                    String msg = mm.getPrefix() + mm.get(msgKey, placeholders);
                    plugin.getNotificationManager().add(memberUuid, msg);
                }
            }

            // The mayor's message quotes the configured per-member tax amount and is sent once per
            // charged town.
            Player mayorOnline = Bukkit.getPlayer(mayorUuid);
            if (mayorOnline != null) {
                mm.send(mayorOnline, "tax.mayor-collected", Map.of(
                        "amount", String.format("%.2f", taxAmount),
                        "town", town.getName()
                ));
            } else if (plugin.getConfig().getBoolean("notifications.offline-notifications", true)) {
                String msg = mm.getPrefix() + mm.get("tax.mayor-collected", Map.of(
                        "amount", String.format("%.2f", taxAmount),
                        "town", town.getName()
                ));
                plugin.getNotificationManager().add(mayorUuid, msg);
            }

            // Saving here persists both the new collection time and the bank deposits for this
            // town.
            plugin.getStorageManager().saveAll();
        }
    }
}
