/*
 * Drives tax and upkeep by advancing the server one minute at a time with intervals of one minute,
 * then checks bank balances, player balances and the lines each player sees. alpha founds the town
 * and brings in members. says matches a message key, with its placeholders filled, on a line that
 * starts with the player's name. The offline cases restart the server to show that queued
 * notifications are stored and shown once on join.
 */
package com.fenvaren.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.Town;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Issue 10, jobs 20 to 22: taxes, upkeep and offline notifications, driven by the one-minute timers. */
class TaxUpkeepTest extends PluginTestBase {

    /** One minute of server ticks: the shortest tax or upkeep interval. */
    private static final String MINUTE = "tick 1200";

    /** Asserts that the player was shown the message in the output. */
    private void says(String who, String out, String key, String... kv) {
        String want = text(key, kv);
        // On failure it shows the player, the expected text and the whole output.
        assertTrue(out.lines().anyMatch(l -> l.startsWith(who + ": ") && l.contains(want)), who + ": " + want + " not in " + out);
    }

    private Town town() {
        return plugin.getTownManager().getTown("Alpha");
    }

    private double money(String name) {
        return plugin.getEconomy().getBalance(Bukkit.getOfflinePlayer(name));
    }

    /** alice founds Alpha (economy on) and the given players join it. */
    private void alpha(String... members) {
        // alice gets 1000 before founding; each member joins, is invited and accepts, in that
        // order.
        run("join alice", "money alice 1000", "alice /town create Alpha");
        for (String m : members) run("join " + m, "alice /town invite " + m, m + " /town accept");
    }

    @Test
    void taxTimerChargesMembersOncePerInterval() throws Exception {
        start("economy.enabled", true, "town.tax-interval", 1);
        alpha("bob", "carol");
        // bob can pay 30 in full; carol has only 10 and pays what she has.
        run("money bob 100", "money carol 10");
        says("alice", run("alice /town tax 30"), "tax.set", "amount", "30.00");
        String out = run(MINUTE);
        says("bob", out, "tax.collected", "amount", "30.00", "town", "Alpha");
        says("carol", out, "tax.collected-partial", "amount", "10.00", "town", "Alpha", "expected", "30.00");
        says("alice", out, "tax.mayor-collected", "amount", "30.00", "town", "Alpha");
        // The bank gets 30 from bob and 10 from carol, 40 in all; bob keeps 100 - 30 = 70 and
        // carol ends at 0.
        assertEquals(40, town().getBank(), 0.001);
        assertEquals(70, money("bob"), 0.001);
        assertEquals(0, money("carol"), 0.001);
        run(MINUTE);
        assertEquals(40, town().getBank(), 0.001, "not taxed again before the interval has passed since the last collection");
    }

    @Test
    void taxCommandChecksMayorAndCap() throws Exception {
        start("economy.enabled", true);
        alpha("bob");
        // With no argument and no tax set, the reply quotes the 500.00 cap; 600 is over it.
        says("alice", run("alice /town tax"), "tax.not-set", "max", "500.00");
        says("alice", run("alice /town tax 600"), "tax.too-high", "max", "500.00");
        says("bob", run("bob /town tax 5"), "town-delete.not-mayor");
        run("alice /town tax 20");
        says("alice", run("alice /town tax"), "tax.current", "amount", "20.00", "max", "500.00");
        // A tax of 0 turns the tax off and stores 0.
        says("alice", run("alice /town tax 0"), "tax.disabled-town");
        assertEquals(0, town().getTaxAmount(), 0.001);
    }

    @Test
    void upkeepTimerPaysFromTheBank() throws Exception {
        start("economy.enabled", true, "town.upkeep-interval", 1);
        alpha();
        run("alice /town deposit 25");
        // 25 is deposited and upkeep takes 10 after a minute, leaving 15.
        says("alice", run(MINUTE), "upkeep.collected", "amount", "10.00", "balance", "15.00");
        assertEquals(15, town().getBank(), 0.001);
    }

    @Test
    void unpaidUpkeepReleasesChunksOrDeletesTheTown() throws Exception {
        // economy.enabled is not set and nothing is deposited, so the 10 upkeep can't be paid;
        // with deletion off, the one claimed chunk is released instead.
        start("town.upkeep-interval", 1, "town.delete-on-insufficient-funds", false);
        run("join alice", "alice /town create Alpha");
        String out = run(MINUTE);
        says("alice", out, "upkeep.insufficient", "amount", "10.00");
        says("alice", out, "upkeep.chunks-released", "count", "1");
        assertEquals(0, town().getChunkCount());

        server.stop();
        // The second start, with deletion on, loads Alpha again without chunks, and alice claims
        // one so the town has land.
        start("town.delete-on-insufficient-funds", true);
        run("join alice", "alice /town claim");
        assertEquals(1, town().getChunkCount());
        says("alice", run(MINUTE), "upkeep.deleted-insufficient", "amount", "10.00", "balance", "0.00");
        // Deletion removes the town from the name, member and chunk lookups alike.
        assertNull(town());
        assertNull(plugin.getTownManager().getPlayerTown(Bukkit.getOfflinePlayer("alice").getUniqueId()));
        assertNull(plugin.getTownManager().getChunkTown(0, 0, "world"));
    }

    @Test
    void offlinePlayersHearOnJoinOnce() throws Exception {
        start("economy.enabled", true, "town.upkeep-interval", 1, "town.tax-interval", 1);
        alpha("bob");
        // Both players quit before the minute passes, so the upkeep and tax messages are queued;
        // the restart then shows that the queue is kept across it.
        run("money bob 50", "alice /town tax 30", "alice /town deposit 25", "quit alice", "quit bob", MINUTE, "tick");
        restart();
        String out = run("join alice", "tick 20");
        says("alice", out, "notifications.header");
        says("alice", out, "upkeep.collected", "amount", "10.00", "balance", "15.00");
        says("alice", out, "tax.mayor-collected", "amount", "30.00", "town", "Alpha");
        says("bob", run("join bob", "tick 20"), "tax.collected", "amount", "30.00", "town", "Alpha");
        // Joining again must not show the header, so the queue is cleared once it is delivered.
        assertEquals(List.of(), seen("alice", "quit alice", "join alice", "tick 20").stream()
                .filter(l -> l.contains(text("notifications.header"))).toList(), "delivered only once");
    }

    @Test
    void noQueueWhenOfflineNotificationsAreOff() throws Exception {
        start("economy.enabled", true, "town.upkeep-interval", 1, "notifications.offline-notifications", false);
        alpha();
        run("alice /town deposit 25", "quit alice", MINUTE);
        // Upkeep is still taken while offline notifications are off.
        assertEquals(15, town().getBank(), 0.001);
        assertFalse(String.join("\n", seen("alice", "join alice", "tick 20")).contains(text("notifications.header")));
    }
}
