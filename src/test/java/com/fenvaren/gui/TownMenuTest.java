/*
 * Checks the town bank commands, the clickable town menu and the sale of towns by scripting
 * players through the test host and reading back messages and menus. menu() keeps only the last
 * menu a given player saw, says() looks for a rendered message among output lines, and town(),
 * id() and money() read the plugin's and the economy's state for the assertions. Most tests start
 * from alphaWithBob(), which turns the economy on and sets up a mayor with one member.
 */
package com.fenvaren.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.Town;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** Issue 10, jobs 6, 12 and 16: the town bank, the town menu and towns for sale. */
class TownMenuTest extends PluginTestBase {

    /**
     * Same slot-line parse as in the menu tests: slot number, material, then name and lore.
     */
    private static final Pattern SLOT = Pattern.compile("\\s+(\\d+) (\\S+) ?(.*)");

    /** The last menu shown to the player while the lines ran: slot to "MATERIAL name | lore". */
    private Map<Integer, String> menu(String who, String... lines) {
        Map<Integer, String> slots = new TreeMap<>();
        for (String line : seen(who, lines)) {
            // Cuts the player's name plus ": ", the prefix every returned line carries.
            String text = line.substring(who.length() + 2);
            Matcher m = SLOT.matcher(text);
            if (text.startsWith("[menu]")) slots.clear();
            else if (m.matches()) slots.put(Integer.parseInt(m.group(1)), m.group(2) + " " + m.group(3));
        }
        return slots;
    }

    private static boolean has(Map<Integer, String> menu, int slot, String start) {
        // The prefix may include the item name, as in "PLAYER_HEAD bob"; an empty slot reads as
        // "null" and fails the check.
        return String.valueOf(menu.get(slot)).startsWith(start);
    }

    /** Asserts that one of the lines holds the message text (colours stripped). */
    private void says(List<String> lines, String key, String... kv) {
        String want = text(key, kv);
        assertTrue(lines.stream().anyMatch(l -> l.contains(want)), want + " not in " + lines);
    }

    private Town town() {
        return plugin.getTownManager().getTown("Alpha");
    }

    private static UUID id(String name) {
        // Looks the player up by name through the server, so an id can be had for a player who is
        // not online.
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private double money(String name) {
        return plugin.getEconomy().getBalance(Bukkit.getOfflinePlayer(name));
    }

    /** Economy on; alice (1000, less the 500 creation cost) founds Alpha and bob joins it. */
    private void alphaWithBob() throws Exception {
        start("economy.enabled", true);
        run("join alice", "join bob", "money alice 1000", "alice /town create Alpha", "alice /town invite bob", "bob /town accept");
    }

    @Test
    void bankDepositAndWithdraw() throws Exception {
        start("economy.enabled", true);
        run("join alice", "money alice 1000", "alice /town create Alpha");
        // Creation costs 500, so alice holds 500: a 200 deposit leaves 300 in hand, and a 50
        // withdrawal brings her to 350 and the bank to 150.
        says(seen("alice", "alice /town deposit 200"), "town-bank.deposit-success", "amount", "200.00", "balance", "200.00");
        says(seen("alice", "alice /town withdraw 50"), "town-bank.withdraw-success", "amount", "50.00", "balance", "150.00");
        assertEquals(150, town().getBank(), 0.001);
        assertEquals(350, money("alice"), 0.001);
    }

    @Test
    void bankRefusesShortFundsBadAmountsAndNonMayors() throws Exception {
        alphaWithBob();
        run("money bob 50", "join carol");
        // bob holds 50, so depositing 80 is refused with his balance shown.
        says(seen("bob", "bob /town deposit 80"), "town-bank.not-enough-money", "balance", "50.00");
        // A negative and a non-numeric amount both give invalid-amount; the missing argument below
        // gives the help line instead.
        says(seen("bob", "bob /town deposit -5", "bob /town deposit abc"), "town-bank.invalid-amount");
        says(seen("bob", "bob /town deposit"), "help.deposit");
        // Only the mayor may withdraw, and even the mayor cannot take 10 from an empty bank.
        says(seen("bob", "bob /town withdraw 10"), "town-delete.not-mayor");
        says(seen("alice", "alice /town withdraw 10"), "town-bank.not-enough-in-bank", "balance", "0.00");
        says(seen("carol", "carol /town deposit 10"), "town-claim.no-town");
        // None of the refused commands moved money: the bank is 0 and bob still has 50.
        assertEquals(0, town().getBank(), 0.001);
        assertEquals(50, money("bob"), 0.001);
    }

    @Test
    void moneyCommandsNeedTheEconomy() throws Exception {
        start();
        run("join alice", "alice /town create Alpha");
        List<String> seen = seen("alice", "alice /town deposit 10", "alice /town withdraw 10", "alice /town tax 5");
        // With the economy off, each of the three money commands answers with no-economy, so the
        // count is exactly 3; the bank menu still opens, with its GOLD_BLOCK in slot 4.
        assertEquals(3, seen.stream().filter(l -> l.contains(text("town-bank.no-economy"))).count(), seen.toString());
        assertTrue(has(menu("alice", "alice /town", "alice click 25"), 4, "GOLD_BLOCK"));
    }

    @Test
    void townMenuByClicks() throws Exception {
        alphaWithBob();
        run("join carol");
        Map<Integer, String> members = menu("alice", "alice /town", "alice click 24");
        // The members list at slot 24 shows the mayor's head in slot 10 and bob's in 11.
        assertTrue(has(members, 10, "PLAYER_HEAD alice") && has(members, 11, "PLAYER_HEAD bob"), members.toString());
        // Back with 49, into the bank menu at 25, where slot 19 deposits 100.
        run("alice click 49", "alice click 25", "alice click 19");
        assertEquals(100, town().getBank(), 0.001, "bank menu deposits 100");
        run("alice /town", "alice click 39", "alice click 19");
        assertTrue(town().getSetting(Town.Setting.PVP), "settings menu turns PvP on");
        // Slots 10 and 19 of the permissions menu at 37 take bob's BUILD right away.
        run("alice /town", "alice click 37", "alice click 10", "alice click 19");
        assertFalse(town().hasPermission(id("bob"), Town.Permission.BUILD), "bob's build right is taken away");

        // At x 24 alice is in chunk 1, one chunk east of the claim in chunk 0; the chunk map must
        // show different panes in slots 21, 22 and 23.
        run("alice close", "alice tp 24 64 8");
        Map<Integer, String> map = menu("alice", "alice /town", "alice click 23");
        assertTrue(has(map, 22, "LIME_STAINED_GLASS_PANE") && has(map, 21, "YELLOW_STAINED_GLASS_PANE")
                && has(map, 23, "WHITE_STAINED_GLASS_PANE"), map.toString());
        // Slot 53 of the map, then 13, opens the claim levels, with level 1 lime and level 2 red.
        Map<Integer, String> levels = menu("alice", "alice click 53", "alice click 13");
        assertTrue(has(levels, 10, "LIME_STAINED_GLASS_PANE 1") && has(levels, 11, "RED_STAINED_GLASS_PANE 2"), levels.toString());
        // A player with no town gets the town list at slot 13, with Alpha as a FILLED_MAP.
        Map<Integer, String> list = menu("carol", "carol /town", "carol click 13");
        assertTrue(has(list, 10, "FILLED_MAP Alpha"), list.toString());
    }

    @Test
    void menuKeepsMayorButtonsFromMembersAndTakesTypedAmounts() throws Exception {
        alphaWithBob();
        Map<Integer, String> main = menu("bob", "bob /town");
        // A member's main menu lacks the permissions and settings buttons.
        assertFalse(has(main, 37, "COMMAND_BLOCK") || has(main, 39, "COMPARATOR"), main.toString());
        // When the click opens nothing, no menu line is printed and the parsed map stays empty, so
        // slot 4 is absent.
        assertFalse(menu("bob", "bob click 39").containsKey(4), "a member's click on the settings slot opens nothing");
        Map<Integer, String> bank = menu("bob", "bob click 25");
        // The member's bank menu offers the deposit button at 19 but not the one at 23.
        assertTrue(has(bank, 19, "GOLD_NUGGET") && !has(bank, 23, "IRON_NUGGET"), bank.toString());
        // Slot 30 asks for a typed amount; 250 of bob's 300 goes into the bank.
        run("money bob 300", "bob click 30", "bob chat 250", "tick");
        assertEquals(250, town().getBank(), 0.001);
        run("alice /town", "alice click 24", "alice click 11 right");
        assertFalse(town().isMember(id("bob")), "right click on a head kicks");
    }

    @Test
    void townListedForSaleAndBought() throws Exception {
        start("economy.enabled", true);
        run("join alice", "join carol", "money alice 1000", "money carol 2000", "alice /town create Alpha");
        // Slot 30 then 50 prompts for a price; "1,500" with a grouping comma is read as 1500.
        run("alice /town", "alice click 30", "alice click 50", "alice chat 1,500", "tick");
        assertTrue(town().isForSale());
        assertEquals(1500, town().getForSalePrice(), 0.001);

        assertTrue(has(menu("carol", "carol /town", "carol click 15"), 10, "PLAYER_HEAD Alpha"));
        // carol opens the sale list at slot 15, picks Alpha at 10 and confirms with 31.
        says(seen("carol", "carol click 10", "carol click 31"), "town-for-sale.bought", "town", "Alpha", "price", "1,500.00");
        assertEquals(id("carol"), town().getMayor());
        assertSame(town(), plugin.getTownManager().getPlayerTown(id("carol")));
        assertFalse(town().isForSale() || town().isMember(id("alice")));
        assertNull(plugin.getTownManager().getPlayerTown(id("alice")));
        // carol pays 1500 from 2000 and keeps 500; alice had 500 after founding and receives 1500,
        // reaching 2000.
        assertEquals(500, money("carol"), 0.001);
        assertEquals(2000, money("alice"), 0.001);
    }

    @Test
    void saleSearchLeavesAChestAboveThePlayerStanding() throws Exception {
        start();
        // The chest at y 70 is above carol, who stands at y 64; it gets a diamond before the sale
        // search starts.
        run("join carol", "carol tp 300 64 8", "block 300 70 8 CHEST", "carol use 300 70 8");
        Bukkit.getPlayer("carol").getOpenInventory().getTopInventory().addItem(new ItemStack(Material.DIAMOND));
        // Slot 45 of the sale list asks for a search term in chat.
        says(seen("carol", "carol close", "carol /town", "carol click 15", "carol click 45"), "gui.enter-town-search");
        run("carol chat Alp", "tick", "carol close", "carol use 300 70 8");
        // After the search and a reopen, the diamond must still be in the chest.
        assertTrue(Bukkit.getPlayer("carol").getOpenInventory().getTopInventory().contains(Material.DIAMOND));
    }

    @Test
    void trustMenuAddsAndRemovesByHead() throws Exception {
        start();
        run("join alice", "join bob", "alice /town create Alpha");
        // Slot 41 opens trust, 46 the add menu, and bob's head at 10 trusts him; the trust list
        // then shows his head at 10.
        Map<Integer, String> list = menu("alice", "alice /town", "alice click 41", "alice click 46", "alice click 10");
        assertTrue(town().isTrusted(id("bob")) && has(list, 10, "PLAYER_HEAD bob"), list.toString());
        // Clicking that head again removes the trust.
        run("alice click 10");
        assertFalse(town().isTrusted(id("bob")));
    }

    @Test
    void saleRefusesBadPricesShortBuyersAndMembers() throws Exception {
        alphaWithBob();
        run("join carol", "money carol 100");
        // A non-numeric price is refused and the town is not listed.
        says(seen("alice", "alice /town", "alice click 30", "alice click 50", "alice chat abc", "tick"), "town-for-sale.invalid-amount");
        assertFalse(town().isForSale());
        run("alice /town", "alice click 30", "alice click 50", "alice chat 1000", "tick");
        // carol holds 100 against a 1,000.00 price, so the purchase is refused.
        says(seen("carol", "carol /town", "carol click 15", "carol click 10", "carol click 31"),
                "town-for-sale.not-enough-money", "price", "1,000.00", "balance", "100.00");
        // A member cannot buy their own town, and the mayor is unchanged.
        says(seen("bob", "bob /town", "bob click 30", "bob click 10", "bob click 31"), "town-for-sale.cannot-buy-own");
        assertEquals(id("alice"), town().getMayor());
        // The cancel button at slot 33 of the sale menu takes the listing down.
        says(seen("alice", "alice /town", "alice click 30", "alice click 50", "alice click 33"), "town-for-sale.cancelled");
        assertFalse(town().isForSale());
    }
}
