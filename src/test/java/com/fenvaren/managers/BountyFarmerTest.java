/*
 * Exercises town bounties and the town farmer from end to end by feeding scripted commands, menu
 * clicks, chat and ticks through run, then checking printed lines, balances and block states.
 * Bounty cases start from alpha with the economy on, open the add flow with bountyOn and end with
 * a kill. Farmer cases put money straight into the town bank and buy the farmer through the menu.
 * They then place crops with block lines and zero the last harvest time before ticking, so a
 * harvest happens within the test.
 */
package com.fenvaren.managers;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.Farmer;
import com.fenvaren.models.Town;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.junit.jupiter.api.Test;

/** Issue 10, jobs 13 and 14: bounties set in the town menu and paid on a kill; the town farmer. */
class BountyFarmerTest extends PluginTestBase {

    /**
     * Looks the player up by name through getOfflinePlayer and reads the balance from the test
     * server's economy.
     */
    private double money(String player) {
        return server.getEconomy().getBalance(Bukkit.getOfflinePlayer(player));
    }

    private Town alpha() {
        return plugin.getTownManager().getTown("Alpha");
    }

    /**
     * Returns null until the town has bought its farmer, which farmerRules relies on after a
     * failed purchase.
     */
    private Farmer farmer() {
        return plugin.getFarmerManager().getFarmer("Alpha");
    }

    private Block block(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z);
    }

    /** Whether a line shown to the player holds the text. */
    private static boolean saw(String out, String player, String text) {
        // A line counts only when it starts with the player's name and a colon, so a message shown
        // to one player is not credited to another; "alice: ..." matches alice but never carol.
        return out.lines().anyMatch(l -> l.startsWith(player + ": ") && l.contains(text));
    }

    /** Alice opens the bounty add button and types the target, then the lines run; returns what they printed. */
    private String bountyOn(String target, String... then) {
        // These five lines always run first, and a tick follows the typed target before the
        // caller's lines; only the caller's lines are returned, so callers check messages from
        // those steps alone.
        run("alice /town", "alice click 31", "alice click 15", "alice chat " + target, "tick");
        return run(then);
    }

    /** Alice founds Alpha at 8 64 8 (with the economy on, she keeps 1000); bob and carol are online, outside any town. */
    private void alpha(boolean economy) throws Exception {
        start("economy.enabled", economy);
        // Alice gets 1500 and founding Alpha leaves her 1000 with the economy on, which is the
        // balance quoted later by the not-enough-money check.
        run("join alice", "join bob", "join carol", "money alice 1500", "alice tp 8 64 8", "alice /town create Alpha");
    }

    @Test
    void bountySetInMenuIsPaidToTheKiller() throws Exception {
        alpha(true);
        // Slot 13 sets a 500 bounty on carol and charges alice at once: 1000 - 500 = 500.
        String out = bountyOn("carol", "alice click 13");
        assertTrue(out.contains(text("bounty.set-success", "player", "carol", "amount", "500.00")), out);
        assertEquals(500, money("alice"), 0.001);

        out = run("bob kill carol");
        assertEquals(500, money("bob"), 0.001);
        String claimed = text("bounty.claimed-single", "killer", "bob", "victim", "carol", "amount", "500.00", "setter", "alice");
        assertTrue(saw(out, "alice", claimed) && saw(out, "carol", claimed), out);
        // The bounty is removed once claimed, so the second kill below leaves bob at 500.
        assertFalse(plugin.getBountyManager().hasBounty(Bukkit.getPlayerExact("carol").getUniqueId()));
        run("bob kill carol");
        assertEquals(500, money("bob"), 0.001, "a claimed bounty pays once");
    }

    @Test
    void bountyRules() throws Exception {
        alpha(true);
        // Slot 20 picks an amount above alice's 1000, so the bank message quotes her balance and
        // nothing is charged.
        String out = bountyOn("carol", "alice click 20");
        assertTrue(out.contains(text("town-bank.not-enough-money", "balance", "1,000.00")), out);
        // The target is typed in capitals and still matches alice, so the self check ignores case.
        out = bountyOn("ALICE", "alice click 13");
        assertTrue(out.contains(text("bounty.cannot-bounty-self")), out);
        // Slot 24 asks for a typed amount, and abc is not a number.
        out = bountyOn("carol", "alice click 24", "alice chat abc", "tick");
        assertTrue(out.contains(text("town-bank.invalid-amount")), out);
        assertEquals(1000, money("alice"), 0.001, "nothing was charged yet");
        assertEquals(0, plugin.getBountyManager().getActiveTargetCount());

        // A typed amount, then a second bounty picked from the list: the kill pays both at once.
        bountyOn("carol", "alice click 24", "alice chat 250", "tick");
        // After the typed 250, alice reopens the bounty page, picks carol from the list and sets a
        // second bounty there: 1000 - 250 - 100 = 650, and the kill pays 250 + 100 = 350 in one
        // message with count 2.
        run("alice /town", "alice click 31", "alice click 11", "alice click 10", "alice click 11");
        assertEquals(650, money("alice"), 0.001);
        out = run("bob kill carol");
        assertTrue(out.contains(text("bounty.claimed-multi", "killer", "bob", "victim", "carol", "amount", "350.00", "count", "2")), out);
        assertEquals(350, money("bob"), 0.001);

        // A member who is not the mayor gets no add button.
        run("alice /town invite bob", "bob /town accept");
        // Bob's bounty page shows the list item at slot 11 but not the add button at slot 15.
        out = run("bob /town", "bob click 31");
        assertTrue(out.contains("11 EMERALD") && !out.contains("15 GOLD_INGOT"), out);
    }

    @Test
    void twoBountiesFromOneSetterSurviveARestart() throws Exception {
        alpha(true);
        // Both bounties come from alice on carol; after the restart the kill pays 500 + 250 = 750,
        // so both were stored and loaded back.
        bountyOn("carol", "alice click 13");
        bountyOn("carol", "alice click 24", "alice chat 250", "tick");
        restart();
        // Players must join again after the restart before the kill can happen.
        run("join bob", "join carol", "bob kill carol");
        assertEquals(750, money("bob"), 0.001);
    }

    @Test
    void farmerHarvestsRipeCropNearSpawnAndSellsIt() throws Exception {
        alpha(false);
        // 10500 in the bank: the farmer costs 10000, leaving 500.
        alpha().deposit(10500);
        String out = run("alice /town", "alice click 40", "alice click 22");
        assertTrue(out.contains(text("farmer.bought", "price", "10,000.00")), out);
        assertEquals(500, alpha().getBank(), 0.001);

        // Ripe wheat on farmland, half-grown wheat beside it and a berry bush at age 3, all near
        // the town spawn at 8 64 8.
        run("block 12 63 12 FARMLAND", "block 12 64 12 WHEAT age=7", "block 13 64 12 WHEAT age=3",
                "block 14 64 12 SWEET_BERRY_BUSH age=3");
        // Zeroing the last harvest time makes the farmer due, so the 40 ticks trigger a harvest
        // without waiting out its interval.
        farmer().setLastHarvest(0);
        run("tick 40");
        int wheat = farmer().getItemCounts().getOrDefault("WHEAT", 0);
        // Wheat drops vary, so only the range 2 to 4 is checked.
        assertTrue(wheat >= 2 && wheat <= 4, "harvested " + wheat);
        int berries = farmer().getItemCounts().getOrDefault("SWEET_BERRY_BUSH", 0);
        assertTrue(berries >= 1, "berries picked");
        assertEquals(wheat + berries, farmer().getTotalProduced(), "berries count as produced");
        assertEquals(Material.WHEAT, block(12, 64, 12).getType(), "replanted on farmland");
        assertEquals(0, ((Ageable) block(12, 64, 12).getBlockData()).getAge());
        assertEquals(3, ((Ageable) block(13, 64, 12).getBlockData()).getAge(), "unripe wheat stays");

        out = run("alice click 15", "alice click 45");
        // Each wheat sells for 5 and each berry for 12; for example 3 wheat and 2 berries give 15
        // + 24 = 39.00, and the bank goes from 500 to 539. The %,.2f format matches the grouped
        // amounts in messages such as 10,000.00.
        assertTrue(out.contains(text("farmer.sold", "amount", String.format("%,.2f", wheat * 5.0 + berries * 12.0))), out);
        assertEquals(500 + wheat * 5 + berries * 12, alpha().getBank(), 0.001);
        assertEquals(0, farmer().getTotalItems());
        // Selling again with the stock at zero shows the no-items message.
        assertTrue(run("alice click 45").contains(text("farmer.no-items")));
    }

    @Test
    void farmerRules() throws Exception {
        alpha(false);
        // 9000 in the bank is below the 10000 price, so no farmer is made.
        alpha().deposit(9000);
        String out = run("alice /town", "alice click 40", "alice click 22");
        assertTrue(out.contains(text("farmer.not-enough-money", "price", "10,000.00", "balance", "9,000.00")), out);
        assertNull(farmer());

        // Another 1000 brings the bank to exactly 10000. Buying empties it, so the 2000 upgrade
        // fails with balance 0.00 and the farmer stays at level 1.
        alpha().deposit(1000);
        out = run("alice click 22", "alice click 11", "alice click 12");
        assertTrue(out.contains(text("farmer.not-enough-money", "price", "2,000.00", "balance", "0.00")), out);
        assertEquals(1, farmer().getLevel());
        assertEquals(0, alpha().getBank(), 0.001);

        // A stopped farmer leaves ripe crops alone.
        out = run("alice click 49", "alice click 22");
        assertTrue(out.contains(text("farmer.disabled-msg")), out);
        // The harvest is made due, yet the ripe wheat keeps age 7 and nothing enters the stock.
        run("block 12 64 12 WHEAT age=7");
        farmer().setLastHarvest(0);
        run("tick 40");
        assertEquals(0, farmer().getTotalItems());
        assertEquals(7, ((Ageable) block(12, 64, 12).getBlockData()).getAge());

        // A member who is not the mayor cannot open the farmer menu.
        run("alice /town invite bob", "bob /town accept");
        run("bob /town");
        // Menu output carries a [menu] marker, so its absence means no farmer menu opened for bob.
        assertFalse(run("bob click 40").contains("[menu]"));
    }

    @Test
    void farmerPicksGlowBerriesHighAndLow() throws Exception {
        alpha(false);
        alpha().deposit(10000);
        // The spawn is set to height 160 before the first harvest and to -20 before the second, so
        // each berry-bearing vine lies 10 blocks below the spawn in use at that time.
        run("alice /town", "alice click 40", "alice click 22", "alice tp 8 160 8", "alice /town set spawn",
                "block 12 150 12 CAVE_VINES_PLANT berries=true", "block 12 -40 12 CAVE_VINES_PLANT berries=true");
        farmer().setLastHarvest(0);
        run("tick 40", "alice tp 8 -20 8", "alice /town set spawn");
        assertFalse(((CaveVinesPlant) block(12, 150, 12).getBlockData()).isBerries(), "picked above height 147");
        farmer().setLastHarvest(0);
        run("tick 40");
        assertFalse(((CaveVinesPlant) block(12, -40, 12).getBlockData()).isBerries(), "picked below height 0");
        // Each vine is picked once, giving two or more glow berries in total.
        assertTrue(farmer().getItemCounts().get("GLOW_BERRIES") >= 2);
    }
}
