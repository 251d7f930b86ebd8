/*
 * Drives the plugin through scripted player lines and checks six menu and town-chat behaviours by
 * reading back the menus the test host prints. menu() replays lines and rebuilds only the last
 * menu alice saw as a slot-ordered map, and heads(), slotOf() and has() query that map. The pact,
 * bounty, diplomacy, conquered-list, trust, farmer and town-chat tests all build on these helpers.
 * Within a test, each step depends on the menus, towns and bank balances the earlier steps left
 * behind.
 */
package com.fenvaren.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.Town;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Issue 9: the six slips in the menus and town chat, each reached as a player reaches it. */
class MenuSlipsTest extends PluginTestBase {

    /**
     * Parses a printed slot line: leading whitespace, the slot number, the material, then the
     * optional name and lore. For "  13 PLAYER_HEAD Beta | lore" the groups are 13, PLAYER_HEAD
     * and "Beta | lore"; a bare "  4 GOLD_BLOCK" leaves the third group empty.
     */
    private static final Pattern SLOT = Pattern.compile("\\s+(\\d+) (\\S+) ?(.*)");

    /** The filled slots of the last menu shown to alice while the lines ran: slot to "MATERIAL name | lore". */
    private Map<Integer, String> menu(String... lines) {
        // A TreeMap keeps slots in ascending order, so heads() lists names in slot order and two
        // pages can be compared as lists.
        Map<Integer, String> slots = new TreeMap<>();
        for (String line : seen("alice", lines)) {
            String text = line.substring("alice: ".length());
            Matcher m = SLOT.matcher(text);
            // A "[menu]" line starts a new menu, so clearing here keeps only the last one opened;
            // chat and other lines that match neither are skipped. A stored value is material, a
            // space, then the rest, so an item with no name ends in a space.
            if (text.startsWith("[menu]")) slots.clear();
            else if (m.matches()) slots.put(Integer.parseInt(m.group(1)), m.group(2) + " " + m.group(3));
        }
        return slots;
    }

    /** Names of the player heads in a menu. */
    private static List<String> heads(Map<Integer, String> menu) {
        List<String> names = new ArrayList<>();
        // Keeps values beginning "PLAYER_HEAD " (12 characters), drops that prefix and keeps the
        // text before the first " | " separator: "PLAYER_HEAD Beta | lore" gives "Beta".
        menu.values().stream().filter(v -> v.startsWith("PLAYER_HEAD "))
                .forEach(v -> names.add(v.substring(12).split(" \\| ")[0].trim()));
        return names;
    }

    private static int slotOf(Map<Integer, String> menu, String startsWith) {
        // Returns the lowest slot whose value starts with the prefix; when none does, the
        // AssertionError fails the test and prints the whole menu.
        return menu.entrySet().stream().filter(e -> e.getValue().startsWith(startsWith))
                .findFirst().orElseThrow(() -> new AssertionError(startsWith + " not in " + menu)).getKey();
    }

    /** Whether the slot holds the material. */
    private static boolean has(Map<Integer, String> menu, int slot, String material) {
        // An empty slot gives null, which String.valueOf turns into "null", so the check is false
        // instead of throwing; the added space stops "ARROW" from matching a longer material name.
        return String.valueOf(menu.get(slot)).startsWith(material + " ");
    }

    private Town town(String name) {
        return plugin.getTownManager().getTown(name);
    }

    /** Founds towns named Town01.. for players p01.., one every second chunk along x. */
    private void foundTowns(int count) {
        // Town i is founded at x = i*32+8, so Town01 sits at x 40 in chunk 2 and Town02 at x 72 in
        // chunk 4, leaving an unclaimed chunk between neighbours and chunk 0 for Alpha.
        for (int i = 1; i <= count; i++) {
            String p = String.format("p%02d", i);
            run("join " + p, p + " tp " + (i * 32 + 8) + " 64 8", p + " /town create " + String.format("Town%02d", i));
        }
    }

    @Test
    void pactFeeIsTakenOnceOnBothMenuPaths() throws Exception {
        start("economy.enabled", true);
        run("join alice", "join bob", "join carol", "money alice 5000", "money bob 5000", "money carol 5000",
                "alice tp 8 64 8", "alice /town create Alpha", "bob tp 200 64 8", "bob /town create Beta",
                "carol tp 400 64 8", "carol /town create Gamma", "alice /town deposit 1000");
        assertEquals(1000, town("Alpha").getBank(), 0.001);

        // Pact list of other towns: click Beta, amount 400, 7 days.
        Map<Integer, String> select = menu("alice /town", "alice click 22", "alice click 13", "alice click 13");
        // The head's slot is looked up in the parsed list rather than fixed. Offering 400 for 7
        // days must take 400 exactly once, 1000 to 600, and Beta records the offer as "400.0".
        run("alice click " + slotOf(select, "PLAYER_HEAD Beta"), "alice chat 400", "tick", "alice chat 7", "tick");
        assertEquals(600, town("Alpha").getBank(), 0.001, "400 held once");
        assertEquals("400.0", town("Beta").getDiplomacyValue("NON_AGGRESSION_REQUEST", "Alpha"));

        // Town search: Gamma, the whole rest of the bank.
        menu("alice /town", "alice click 22", "alice click 13", "alice click 13");
        // Slot 51 of the pact list opens a name search; typing "Gam" must give a result menu
        // holding Gamma's head.
        Map<Integer, String> found = menu("alice click 51", "alice chat Gam", "tick");
        run("alice click " + slotOf(found, "PLAYER_HEAD Gamma"), "alice chat 600", "tick", "alice chat 7", "tick");
        // Offering the remaining 600 empties the bank: 600 - 600 = 0.
        assertEquals(0, town("Alpha").getBank(), 0.001);
        assertEquals("600.0", town("Gamma").getDiplomacyValue("NON_AGGRESSION_REQUEST", "Alpha"), "the pact is sent");

        // Cancelling at the days prompt leaves the bank untouched.
        run("alice /town deposit 300");
        // After a 300 deposit the bank is 300; typing cancel at the days prompt must leave all 300
        // there.
        select = menu("alice /town", "alice click 22", "alice click 13", "alice click 13");
        run("alice click " + slotOf(select, "PLAYER_HEAD Gamma"), "alice chat 300", "tick", "alice chat cancel", "tick");
        assertEquals(300, town("Alpha").getBank(), 0.001);

        // Beta rejects the first offer with a right click: bob is told so, and Alpha gets its 400 back.
        List<String> seen = seen("bob", "bob /town", "bob click 22", "bob click 13", "bob click 17", "bob click 11 right");
        // The right click on slot 11 of Beta's incoming offers declines Alpha's offer; bob must
        // see the decline message and the 400 held since the first pact comes back: 300 + 400 =
        // 700.
        assertTrue(seen.stream().anyMatch(l -> l.contains(text("general.invite-declined"))), seen.toString());
        assertEquals(700, town("Alpha").getBank(), 0.001);
    }

    @Test
    void bountyListPagesThroughEveryEntry() throws Exception {
        start("economy.enabled", true);
        run("join alice", "money alice 100000", "alice tp 8 64 8", "alice /town create Alpha", "alice /town", "alice click 31");
        for (int i = 1; i <= 30; i++) {
            // Each round joins a new target and adds a bounty on them through slot 15 and the chat
            // prompt, so after 30 rounds the list has 30 entries.
            run("join " + String.format("t%02d", i), "alice click 15", "alice chat " + String.format("t%02d", i), "tick", "alice click 11");
        }
        Map<Integer, String> first = menu("alice click 11");
        // A full first page shows 28 heads, with the next-page arrow in slot 53.
        assertEquals(28, heads(first).size(), first.toString());
        assertTrue(has(first, 53, "ARROW"), first.toString());
        Map<Integer, String> second = menu("alice click 53");
        // The rest, 30 - 28 = 2, land on page two, whose only arrow is the previous-page one in
        // slot 45.
        assertEquals(2, heads(second).size(), second.toString());
        assertTrue(has(second, 45, "ARROW") && !has(second, 53, "ARROW"), second.toString());
        Set<String> all = new HashSet<>(heads(first));
        all.addAll(heads(second));
        // Both pages together hold 30 distinct names, so no entry is shown twice or skipped.
        assertEquals(30, all.size());
        assertEquals(heads(first), heads(menu("alice click 45")));
        // Leaves the list on page two, so the next assertion checks that reopening from the board
        // starts again at page one.
        run("alice click 53");
        assertEquals(heads(first), heads(menu("alice close", "alice /town", "alice click 31", "alice click 11")),
                "the board opens the list on its first page");
    }

    @Test
    void diplomacySelectAndConqueredListsPage() throws Exception {
        // A minimum distance of 0 lets foundTowns place towns only two chunks apart.
        start("town.min-distance-between-towns", 0);
        run("join alice", "alice tp 8 64 8", "alice /town create Alpha");
        foundTowns(29);

        // Pact list of other towns: a section header and 29 towns make 30 entries, two pages.
        Map<Integer, String> first = menu("alice /town", "alice click 22", "alice click 13", "alice click 13");
        // The section header takes one of the 28 places on page one, leaving 27 heads; Town28 and
        // Town29 spill onto page two.
        assertEquals(27, heads(first).size(), first.toString());
        Map<Integer, String> second = menu("alice click 53");
        assertEquals(List.of("Town28", "Town29"), heads(second));
        assertEquals(heads(first), heads(menu("alice click 45")));
        assertTrue(has(menu("alice click 49"), 13, "SHIELD"), "back goes to the pact options");

        // Every war is marked completed with Alpha the winner, so all 29 towns appear on the
        // conquered list at diplomacy slot 15: 28 on page one, 1 on page two, with no header.
        for (int i = 1; i <= 29; i++) {
            String name = String.format("Town%02d", i);
            town("Alpha").setWarStatus(name, "COMPLETED");
            town("Alpha").addDiplomaticRelation("WAR_WINNER", name, "Alpha");
        }
        first = menu("alice close", "alice /town", "alice click 22", "alice click 15");
        assertEquals(28, heads(first).size(), first.toString());
        assertEquals(List.of("Town29"), heads(menu("alice click 53")));
        assertEquals(heads(first), heads(menu("alice click 45")));
        assertTrue(has(menu("alice click 49"), 15, "TOTEM_OF_UNDYING"), "back goes to diplomacy");
    }

    @Test
    void closedTrustAddMenuLeavesLaterPagedMenusWorking() throws Exception {
        start();
        run("join alice", "join bob", "alice tp 8 64 8", "alice /town create Alpha");
        // Opens the trust add menu at slot 46, which shows bob's head, then leaves it without
        // choosing.
        assertTrue(menu("alice /town", "alice click 41", "alice click 46").toString().contains("PLAYER_HEAD bob"));
        run("alice close", "tick 2");
        Map<Integer, String> list = menu("alice /town", "alice click 31", "alice click 11");
        // The bounty list must open as itself, with its OAK_SIGN in slot 0, not as a page of the
        // abandoned add menu.
        assertTrue(has(list, 0, "OAK_SIGN"), "the bounty list opens: " + list);
        // Reopening the trust menu must show its PAPER button at 46 again rather than the add
        // list.
        assertTrue(has(menu("alice close", "tick 2", "alice /town", "alice click 41"), 46, "PAPER"),
                "the trust menu is the list again");
    }

    @Test
    void farmerLevelTileShowsWhatTheClickCharges() throws Exception {
        start("economy.enabled", true);
        run("join alice", "money alice 30000", "alice tp 8 64 8", "alice /town create Alpha", "alice /town deposit 20000");
        // The bank and the upgrade cost are read before the click so the charge can be checked to
        // the cent.
        Map<Integer, String> levels = menu("alice /town", "alice click 40", "alice click 22", "alice click 11");
        double bank = town("Alpha").getBank();
        double cost = plugin.getFarmerManager().getFarmer("Alpha").getUpgradeCost();
        assertTrue(has(levels, 12, "NETHER_STAR"), levels.toString());
        // The tile's lore must show the same cost the click takes, formatted with %,.2f: grouping
        // separators and two decimals, e.g. 12500 as "12,500.00".
        assertTrue(levels.get(12).contains(String.format("%,.2f", cost)), levels.get(12));
        run("alice click 12");
        assertEquals(2, plugin.getFarmerManager().getFarmer("Alpha").getLevel());
        // The move to level 2 must take exactly that cost from the town bank.
        assertEquals(bank - cost, town("Alpha").getBank(), 0.001);
    }

    @Test
    void townChatEndsWithTheTown() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "join eve", "alice tp 8 64 8", "alice /town create Alpha");
        for (String p : List.of("bob", "carol")) run("alice /town invite " + p, p + " /town accept", p + " /town chat");
        run("alice /town chat");
        // While bob is in town chat, eve, who is in no town, must not see his line.
        assertFalse(String.join("\n", seen("eve", "bob chat inTown1")).contains("inTown1"), "town chat is private");

        // Leaving, being kicked and the town being deleted must each put the player back in public
        // chat, so eve sees the next line.
        run("bob /town leave");
        assertTrue(String.join("\n", seen("eve", "bob chat afterLeave")).contains("afterLeave"));
        run("alice /town kick carol");
        assertTrue(String.join("\n", seen("eve", "carol chat afterKick")).contains("afterKick"));
        run("alice /town delete", "alice /town delete confirm");
        assertNull(town("Alpha"));
        // Two lines are sent after the delete and only the second one is checked.
        assertTrue(String.join("\n", seen("eve", "alice chat afterDelete", "alice chat again")).contains("again"));
    }
}
