/*
 * Plays out war, peace, alliances, non-aggression pacts and money transfers between three
 * far-apart towns, driving them through town menus and commands and checking the manager's state,
 * bank balances and what each player is shown. towns must run first, since it starts the plugin
 * and sets dm. pick finds a menu item's slot in the printed output and clicks it, so the tests
 * never hard-code the slots of town lists. Kill points are checked both before and during a war
 * session, which is started by the operator.
 */
package com.fenvaren.managers;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.Town;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Issue 10, job 15: war, kill points, peace, alliances, pacts, money between towns, war info. */
class DiplomacyTest extends PluginTestBase {

    /**
     * Matches a menu line once the player prefix is cut off: leading spaces, the slot number, then
     * the item text starting with its material; "   15 PLAYER_HEAD Beta" gives slot 15 and text
     * "PLAYER_HEAD Beta".
     */
    private static final Pattern SLOT = Pattern.compile("\\s+(\\d+) (\\S+ .*)");
    /**
     * Set in towns, so every test must call towns before using it.
     */
    private DiplomacyManager dm;

    /** Alice's Alpha, bob's Beta and carol's Gamma, far apart; admin is an operator. */
    private void towns() throws Exception {
        start();
        dm = plugin.getDiplomacyManager();
        // Towns are founded 200 blocks apart so their claims never touch, and admin joins as an
        // operator so it can start war sessions.
        run("join admin op", "join alice", "join bob", "join carol", "alice tp 8 64 8", "alice /town create Alpha",
                "bob tp 200 64 8", "bob /town create Beta", "carol tp 400 64 8", "carol /town create Gamma");
    }

    private Town town(String name) {
        return plugin.getTownManager().getTown(name);
    }

    /** Whether a line shown to the player holds the text. */
    private static boolean saw(String out, String player, String text) {
        return out.lines().anyMatch(l -> l.startsWith(player + ": ") && l.contains(text));
    }

    /** Runs the lines, then clicks the slot of the last menu shown to the player that starts with the item text. */
    private String pick(String player, String item, String... lines) {
        Integer slot = null;
        for (String line : seen(player, lines)) {
            // Cuts "alice: " off the line before matching; each later match overwrites slot, so
            // the slot from the last menu the player saw wins.
            Matcher m = SLOT.matcher(line.substring(player.length() + 2));
            if (m.matches() && m.group(2).startsWith(item)) slot = Integer.parseInt(m.group(1));
        }
        // Fails with the item and player named instead of clicking a null slot.
        assertNotNull(slot, item + " not shown to " + player);
        return run(player + " click " + slot);
    }

    /** Declares war on the town from alice's menu. */
    private String declareWar(String target) {
        // alice close comes first so a menu left open by an earlier step does not receive these
        // clicks.
        return pick("alice", "PLAYER_HEAD " + target, "alice close", "alice /town", "alice click 22", "alice click 10", "alice click 15");
    }

    @Test
    void warKillPointsAndPeace() throws Exception {
        towns();
        String out = declareWar("Beta");
        assertTrue(dm.isAtWar("Alpha", "Beta"));
        assertEquals("WAITING", town("Alpha").getWarStatus("Beta"));
        assertTrue(saw(out, "bob", text("gui-buttons.diplomacy-war-broadcast", "declarer", "Alpha", "town", "Beta")), out);

        // A kill before the session starts scores nothing.
        run("alice kill bob");
        assertEquals(0, town("Alpha").getWarInt("WAR_POINTS", "Beta"), "no points between sessions");
        // In the session, each of alice's two kills on bob adds 5 to Alpha (2 × 5 = 10), bob's
        // kill on alice adds 5 to Beta, and carol's kill counts for no one because Gamma is at war
        // with no town.
        run("admin /fenvaren session start Alpha Beta", "alice kill bob", "alice kill bob", "bob kill alice", "carol kill bob");
        assertEquals(10, town("Alpha").getWarInt("WAR_POINTS", "Beta"));
        assertEquals(2, town("Alpha").getWarInt("WAR_KILLS", "Beta"));
        assertEquals(2, town("Beta").getWarInt("WAR_DEATHS", "Alpha"));
        assertEquals(5, town("Beta").getWarInt("WAR_POINTS", "Alpha"));
        assertEquals(0, town("Gamma").getWarInt("WAR_KILLS", "Beta"), "Gamma is not at war");

        out = run("alice /town war info");
        // War info prints the points label followed by the score.
        assertTrue(out.contains(text("war-info.header")) && out.contains(text("war-info.points") + " 10"), out);
        assertTrue(run("alice /town war next").contains(text("war-next-session.session-active")));

        // Alice sends peace from the menu, bob accepts it from his incoming list.
        pick("alice", "PLAYER_HEAD Beta", "alice close", "alice /town", "alice click 22", "alice click 11", "alice click 13");
        // Bob finds Alpha's offer as a PAPER item in his incoming list; accepting it ends the war
        // and puts the points back to 0.
        out = pick("bob", "PAPER Alpha", "bob /town", "bob click 22", "bob click 11", "bob click 17");
        assertFalse(dm.isAtWar("Alpha", "Beta"));
        assertEquals(0, town("Alpha").getWarInt("WAR_POINTS", "Beta"));
        assertTrue(saw(out, "carol", text("gui-buttons.diplomacy-peace-broadcast", "town1", "Beta", "town2", "Alpha")), out);
        assertTrue(run("alice /town war info").contains(text("war-info.no-war")));
    }

    @Test
    void allianceAcceptedAndRejectedByCommand() throws Exception {
        towns();
        pick("alice", "PLAYER_HEAD Beta", "alice /town", "alice click 22", "alice click 12", "alice click 13");
        // Without a town name the accept command prints its help.
        assertTrue(run("bob /town ittifak-kabul").contains(text("help.alliance-accept")));
        run("bob /town ittifak-kabul Alpha");
        assertTrue(dm.isAllied("Alpha", "Beta"));
        // Declaring war on an ally is refused with the ally message.
        assertTrue(declareWar("Beta").contains(text("gui-buttons.diplomacy-war-ally")));
        assertFalse(dm.isAtWar("Alpha", "Beta"), "no war on an ally");

        // The invite is sent straight through the manager. After bob rejects it, accepting fails
        // with the general error because no invite is left.
        dm.sendAllianceInvite("Gamma", "Beta");
        assertTrue(run("bob /town ittifak-red Gamma").contains(text("general.invite-declined")));
        assertTrue(run("bob /town ittifak-kabul Gamma").contains(text("general.error")));
        assertFalse(dm.isAllied("Gamma", "Beta"));
    }

    @Test
    void pactAcceptedAndRejectedByCommand() throws Exception {
        towns();
        // Alpha's 1000 and Gamma's 300 cover the pact fees of 400 and 300.
        town("Alpha").deposit(1000);
        town("Gamma").deposit(300);
        dm.sendNonAggressionPact("Alpha", "Beta", 7, 400);
        // A second offer replaces the first, whose fee goes back.
        dm.sendNonAggressionPact("Alpha", "Beta", 7, 400);
        dm.sendNonAggressionPact("Gamma", "Beta", 3, 300);
        // Dave joins Beta but is not its mayor, so his accept is refused.
        run("join dave", "bob /town invite dave", "dave /town accept");
        assertTrue(run("dave /town pakt-kabul Alpha").contains(text("town-delete.not-mayor")));

        // Accepting moves the 400 fee into Beta's bank. Alpha ends at 1000 - 400 = 600, so the
        // replaced offer's fee was not charged twice.
        run("bob /town pakt-kabul Alpha");
        assertTrue(dm.hasNonAggressionPact("Alpha", "Beta"));
        assertEquals(400, town("Beta").getBank(), 0.001);
        assertEquals(600, town("Alpha").getBank(), 0.001);
        assertTrue(declareWar("Beta").contains(text("gui-buttons.diplomacy-pact-exists")));
        assertFalse(dm.isAtWar("Alpha", "Beta"));

        // Rejecting Gamma's offer tells carol the 300 came back; Gamma is back at 300 and Beta
        // keeps only Alpha's 400.
        String out = run("bob /town pakt-red Gamma");
        assertTrue(saw(out, "carol", text("gui-buttons.diplomacy-pact-refund", "town", "Beta", "amount", "300.00")), out);
        assertEquals(300, town("Gamma").getBank(), 0.001);
        assertEquals(400, town("Beta").getBank(), 0.001);
        assertFalse(dm.hasNonAggressionPact("Gamma", "Beta"));
        assertTrue(run("bob /town pakt-kabul Gamma").contains(text("general.error")));
    }

    /** Alice picks Beta in the send-money list and types the amount. */
    private String sendMoney(String amount) {
        pick("alice", "PLAYER_HEAD Beta", "alice close", "alice /town", "alice click 22", "alice click 14");
        // The chat line supplies the amount after the pick, and the tick lets it be handled.
        return run("alice chat " + amount, "tick");
    }

    @Test
    void moneySentFromTheMenu() throws Exception {
        towns();
        town("Alpha").deposit(500);
        // Alpha starts with 500, and sending 200 leaves 300 and gives Beta 200. Then 999 is more
        // than the 300 left and abc is not a number, so both fail and the bank stays at 300.
        String out = sendMoney("200");
        assertTrue(saw(out, "bob", text("gui-buttons.diplomacy-money-received", "sender", "Alpha", "amount", "200.00")), out);
        assertEquals(300, town("Alpha").getBank(), 0.001);
        assertEquals(200, town("Beta").getBank(), 0.001);
        out = sendMoney("999");
        assertTrue(out.contains(text("town-bank.not-enough-in-bank", "balance", "300.00")), out);
        assertTrue(sendMoney("abc").contains(text("town-bank.invalid-amount")));
        assertEquals(300, town("Alpha").getBank(), 0.001);
    }

    @Test
    void warCommandBranches() throws Exception {
        towns();
        run("join eve");
        assertTrue(run("alice /town war").contains(text("help.war")));
        // eve has no town, so war info refuses with the no-town message.
        assertTrue(run("eve /town war info").contains(text("town-claim.no-town")));
        String out = run("alice /town war next");
        // Before any war, war next shows the schedule.
        assertTrue(out.contains(text("war-next-session.header")) && out.contains(text("war-next-session.schedule-days")), out);
        declareWar("Beta");
        // sonraki and bilgi give the same output as next and info; after the declaration the war
        // is waiting and its session count reads 1/3.
        out = run("alice /town war sonraki");
        assertTrue(out.contains("Beta") && out.contains(text("war-next-session.session-waiting")), out);
        out = run("alice /town war bilgi");
        assertTrue(out.contains(text("war-info.waiting")) && out.contains(text("war-info.session") + " 1/3"), out);
    }
}
