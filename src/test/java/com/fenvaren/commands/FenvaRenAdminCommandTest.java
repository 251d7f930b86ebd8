/*
 * Exercises the admin command through typed console lines against two towns. Alice's Alpha is
 * founded at 8,64,8 in chunk 0,0, and bob's Beta at 800,64,800, fifty chunks away. Each test
 * starts the plug-in afresh in the setup method. Results are checked both in printed messages and
 * in the diplomacy manager and the towns' war statuses: forced and cancelled pacts, refusals
 * without permission, claim bypass toggling, war session starts and ends, and reload keeping
 * edits.
 */
package com.fenvaren.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.models.Town;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Issue 7: the /fenvaren admin command. Alice's town Alpha holds chunk 0,0; Bob's Beta is far away. */
class FenvaRenAdminCommandTest extends PluginTestBase {

    /**
     * Diplomacy manager of the plug-in started for the current test, fetched again in each setup.
     */
    private DiplomacyManager dm;

    @BeforeEach
    void towns() throws Exception {
        start();
        dm = plugin.getDiplomacyManager();
        run("join admin op", "join alice", "join bob", "alice tp 8 64 8", "alice /town create Alpha",
                "bob tp 800 64 800", "bob /town create Beta");
        assertNotNull(town("Alpha"));
        assertNotNull(town("Beta"));
    }

    private Town town(String name) {
        return plugin.getTownManager().getTown(name);
    }

    @Test
    void adminForcesPactAndDiplomacyShowsIt() {
        String out = run("admin /fenvaren forcepact Alpha Beta 7");
        assertTrue(out.contains(text("admin.pact-forced", "town1", "Alpha", "town2", "Beta", "days", "7")), out);
        assertTrue(dm.hasNonAggressionPact("Alpha", "Beta"));
        out = run("admin /fenvaren diplomacy Alpha");
        assertTrue(out.contains("Pacts") && out.contains("Beta"), out);
        // A line with no player name runs as the console, which must see the same pact list.
        out = run("/fenvaren diplomacy Beta");
        assertTrue(out.contains("Pacts") && out.contains("Alpha"), "console sees it too: " + out);

        // An unknown town, a day count that is not a number and the bare command each give their
        // own message and leave the pact state unchanged.
        assertTrue(run("admin /fenvaren forcepact Alpha Nope 7").contains(text("admin.town-not-found", "town", "Nope")));
        assertTrue(run("admin /fenvaren forcepact Alpha Beta x").contains(text("admin.invalid-number", "value", "x")));
        assertTrue(run("admin /fenvaren").contains(text("admin.usage")));
        run("admin /fenvaren cancelpact Alpha Beta");
        assertFalse(dm.hasNonAggressionPact("Alpha", "Beta"));
    }

    @Test
    void withoutPermissionRefused() {
        String out = run("bob /fenvaren bypass", "bob /fenvaren forcepact Alpha Beta 7");
        assertTrue(out.contains("bob: ") && out.contains(text("general.no-permission")), out);
        assertFalse(plugin.getAdminCommand().hasBypass(Bukkit.getPlayerExact("bob").getUniqueId()));
        assertFalse(dm.hasNonAggressionPact("Alpha", "Beta"));
    }

    @Test
    void bypassLetsAdminBreakInClaimUntilToggledOff() {
        Block block = Bukkit.getPlayerExact("alice").getWorld().getBlockAt(5, 64, 5);
        // The admin stands at 3,64,3 and breaks at 5,64,5, both in Alpha's chunk 0,0, a town the
        // admin does not belong to, so without bypass the stone stays.
        run("admin tp 3 64 3", "block 5 64 5 STONE", "admin break 5 64 5");
        assertEquals(Material.STONE, block.getType(), "refused without bypass");

        run("admin /fenvaren bypass");
        assertTrue(plugin.getAdminCommand().hasBypass(Bukkit.getPlayerExact("admin").getUniqueId()));
        run("admin break 5 64 5");
        assertEquals(Material.AIR, block.getType(), "bypass lets the admin break it");

        // The block is reset to stone before the second toggle, so the last break shows that
        // bypass is off again.
        run("block 5 64 5 STONE", "admin /fenvaren bypass", "admin break 5 64 5");
        assertFalse(plugin.getAdminCommand().hasBypass(Bukkit.getPlayerExact("admin").getUniqueId()));
        assertEquals(Material.STONE, block.getType(), "second toggle takes bypass back");
    }

    @Test
    void sessionStartAndEndChangeWarState() {
        // Declaring directly on the manager leaves the pair WAITING; the admin start then sets
        // both towns' statuses to SESSION_ACTIVE.
        dm.sendWarDeclaration("Alpha", "Beta");
        assertEquals("WAITING", town("Alpha").getWarStatus("Beta"));
        run("admin /fenvaren session start Alpha Beta");
        assertEquals("SESSION_ACTIVE", town("Alpha").getWarStatus("Beta"));
        assertEquals("SESSION_ACTIVE", town("Beta").getWarStatus("Alpha"));
        run("admin /fenvaren session end Alpha Beta");
        assertNotEquals("SESSION_ACTIVE", town("Alpha").getWarStatus("Beta"));
        // After the manual end, startall reports one started pair, the single declared war.
        assertTrue(run("admin /fenvaren session startall").contains(text("admin.session-started-all", "count", "1")));
        assertEquals("SESSION_ACTIVE", town("Alpha").getWarStatus("Beta"));
    }

    @Test
    void sessionsCountOnTheDeclaringSideWhicheverOrderIsTyped() {
        // Beta declares on Alpha, so each session-start message names Beta first even when the
        // admin types Alpha Beta. The session number climbs from 1 to 3 out of a total of 3.
        dm.sendWarDeclaration("Beta", "Alpha");
        String out = run("admin /fenvaren session startall", "admin /fenvaren session endall");
        assertTrue(out.contains(sessionStart(1)), out);
        out = run("admin /fenvaren session start Alpha Beta", "admin /fenvaren session end Alpha Beta");
        assertTrue(out.contains(sessionStart(2)), out);
        assertTrue(dm.isAtWar("Alpha", "Beta"), "two of three sessions leave the war on");
        out = run("admin /fenvaren session startall", "admin /fenvaren session endall");
        assertTrue(out.contains(sessionStart(3)), out);
        assertFalse(dm.isAtWar("Alpha", "Beta"), "the third session ends the war");
    }

    /**
     * Expected session-start text with Beta as the declaring town1, for the given session number
     * out of 3.
     */
    private String sessionStart(int session) {
        return text("gui-buttons.diplomacy-war-session-start", "town1", "Beta", "town2", "Alpha",
                "session", String.valueOf(session), "total", "3");
    }

    @Test
    void reloadKeepsEditMadeJustBefore() {
        // The bank deposit and the forced pact are made in memory just before reload, and both
        // must still hold afterwards.
        town("Alpha").deposit(250);
        run("admin /fenvaren forcepact Alpha Beta 3", "admin /fenvaren reload");
        assertEquals(250, town("Alpha").getBank(), 0.001);
        assertTrue(dm.hasNonAggressionPact("Alpha", "Beta"));
    }
}
