/*
 * Drives the town command through typed console lines and checks both what each player saw and the
 * town manager's state. It covers founding, deleting, claiming, info and list paging, membership,
 * renaming, spawns, bank amounts, help and tab completion. Block coordinates map to chunks by
 * dividing by 16, so 8,64,8 is chunk 0,0 and 24,64,8 is chunk 1,0. Expected texts are built from
 * message keys through the plug-in's message manager, so what matters is which key was shown, not
 * its wording.
 */
package com.fenvaren.commands;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Issue 10, jobs 1-5, 7 and 11: /town create, delete, claim, info, list, members, rename, spawns, help and tab completion; issue 19: bank and tax amounts. */
class TownCommandTest extends PluginTestBase {

    /** The stripped text of a message; spec is "key name=value ...". */
    private String text(String spec) {
        // Splits on spaces and equals signs, so "town-claim.too-close town=Alpha distance=3"
        // becomes the key followed by name, value pairs; a value holding a space or '=' cannot be
        // written this way.
        String[] p = spec.trim().split("[ =]");
        String t = text(p[0], Arrays.copyOfRange(p, 1, p.length));
        // A blank text would be contained in any output, and a leftover brace means a placeholder
        // went unfilled, so both fail here instead of letting the later contains check mislead.
        assertFalse(t.isBlank() || t.contains("{"), "no full text for " + spec + ": " + t);
        return t;
    }

    /** Runs the lines and asserts the player was shown every message of specs ("spec; spec"); returns what they saw. */
    private String see(String player, String specs, String... lines) {
        // Only lines prefixed with this player's name count, so a message shown to another player
        // or to the console does not satisfy the check.
        String got = String.join("\n", seen(player, lines));
        // Several expected messages are separated by a semicolon and a space; each must appear
        // somewhere in what the player saw, in any order.
        for (String spec : specs.split("; ")) {
            assertTrue(got.contains(text(spec)), String.join(" | ", lines) + ": want '" + text(spec) + "' got:\n" + got);
        }
        return got;
    }

    private TownManager tm() {
        return plugin.getTownManager();
    }

    private Town town(String name) {
        return tm().getTown(name);
    }

    /**
     * Takes chunk coordinates, not block coordinates, in the world named world.
     */
    private Town chunkTown(int x, int z) {
        return tm().getChunkTown(x, z, "world");
    }

    private UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    /**
     * Calls the registered command's completer directly rather than through a typed line; args are
     * the words after town, the last being the one completed.
     */
    private List<String> tab(CommandSender sender, String... args) {
        return plugin.getCommand("town").tabComplete(sender, "town", args);
    }

    // ── 1. found a town ──

    @Test
    void foundTown() throws Exception {
        start();
        see("alice", "town-create.success town=Alpha", "join alice", "alice tp 8 64 8", "alice /town create Alpha");
        Town t = town("Alpha");
        assertTrue(t.isMayor(id("alice")));
        assertSame(t, chunkTown(0, 0));
        assertSame(t, tm().getPlayerTown(id("alice")));
        assertEquals(8, t.getMemberSpawn().getBlockX(), "member spawn where the mayor stood");
    }

    @Test
    void createRefusesBadNamesMembersAndPlaces() throws Exception {
        start();
        run("join alice", "join bob");
        // With no name the command answers with its help line.
        see("alice", "help.create", "alice /town create");
        see("alice", "town-create.name-too-short min=3", "alice /town create ab");
        // "ab" has 2 characters, below the minimum of 3; the 17-character name is one over the
        // maximum of 16.
        see("alice", "town-create.name-too-long max=16", "alice /town create Abcdefghijklmnopq");
        see("alice", "town-create.name-invalid", "alice /town create Bad!");
        run("alice /town create Alpha");
        see("alice", "town-create.already-in-town town=Alpha", "alice /town create Other");
        // Names clash ignoring case, so ALPHA is refused while Alpha exists.
        see("bob", "town-create.name-taken", "bob tp 200 64 200", "bob /town create ALPHA");
        // 8,64,8 is chunk 0,0, already held by Alpha.
        see("bob", "town-create.chunk-already-claimed", "bob tp 8 64 8", "bob /town create Beta");
        // 56,64,8 is chunk 3,0, three chunks from Alpha's 0,0, and is refused as too close;
        // 72,64,8 in chunk 4,0 is accepted on the next line.
        see("bob", "town-claim.too-close town=Alpha distance=3", "bob tp 56 64 8", "bob /town create Beta");
        see("bob", "town-create.success town=Beta", "bob tp 72 64 8", "bob /town create Beta");
        assertEquals(2, tm().getTownCount());
    }

    @Test
    void foundingAndClaimingCostMoneyAndBlockedWorldsRefuse() throws Exception {
        // Economy on, a nether world blocked for towns, and a claim cost of 50 from the town bank.
        // The founding cost of 500 is not set here and comes from the shipped config, as the
        // balances below show.
        start("economy.enabled", true, "town.blocked-worlds", List.of("nether"), "town.claim-cost", 50.0);
        run("join alice", "join bob", "money alice 100");
        see("alice", "town-create.not-enough-money cost=" + String.format("%.2f", 500.0) + " balance=" + String.format("%.2f", 100.0),
                "alice /town create Alpha");
        assertNull(town("Alpha"));
        // 600 minus the 500 founding cost leaves alice 100.
        run("money alice 600", "alice /town create Alpha");
        assertEquals(100, plugin.getEconomy().getBalance(Bukkit.getPlayerExact("alice")), 0.001);

        // The claim cost comes from the town bank, not from alice. The bank starts at 0, so chunk
        // 1,0 at 24,64,8 is refused.
        see("alice", "town-claim.not-enough-bank-no-delete cost=" + String.format("%.2f", 50.0) + " balance=" + String.format("%.2f", 0.0),
                "alice tp 24 64 8", "alice /town claim");
        town("Alpha").deposit(80);
        // With 80 deposited, the 50 claim leaves 30 in the bank.
        see("alice", "town-claim.bank-charged cost=" + String.format("%.2f", 50.0) + " balance=" + String.format("%.2f", 30.0),
                "alice /town claim");
        assertSame(town("Alpha"), chunkTown(1, 0));

        // A claim in a blocked world is refused even for a town that already exists elsewhere.
        see("alice", "town-claim.blocked-world", "alice tp 8 64 8 nether", "alice /town claim");
        // Bob gets enough money first, so only the blocked world can be the reason for refusal.
        see("bob", "town-create.blocked-world", "money bob 1000", "bob tp 500 64 500 nether", "bob /town create Beta");
        assertNull(town("Beta"));
    }

    // ── 2. delete a town ──

    @Test
    void deleteTown() throws Exception {
        start();
        run("join alice", "alice /town create Alpha");
        // Deleting takes two steps: the first call only asks. On the next line "onayla" is
        // accepted as the confirming word.
        see("alice", "town-delete.confirm", "alice /town delete");
        assertNotNull(town("Alpha"), "first call only asks");
        see("alice", "town-delete.success town=Alpha", "alice /town delete onayla");
        assertNull(town("Alpha"));
        assertNull(chunkTown(0, 0));
        assertNull(tm().getPlayerTown(id("alice")));
    }

    @Test
    void deleteRequestLapsesAndNeedsATown() throws Exception {
        start();
        // 600 ticks, 30 seconds at 20 ticks per second, let the pending delete request lapse.
        run("join alice", "join bob", "alice /town create Alpha", "alice /town delete", "tick 600");
        see("alice", "town-delete.confirm", "alice /town delete confirm");
        assertNotNull(town("Alpha"), "the request lapsed after 30 s, so confirm only asks again");
        // Bob has no town, so delete has nothing to act on.
        see("bob", "town-delete.no-town", "bob /town delete");
    }

    // ── 3. claim, unclaim and unclaim all ──

    @Test
    void claimUnclaimAndUnclaimAll() throws Exception {
        start();
        run("join alice", "alice /town create Alpha");
        // 24,64,8 is chunk 1,0, next to the founding chunk 0,0.
        see("alice", "town-claim.success x=1 z=0", "alice tp 24 64 8", "alice /town claim");
        assertSame(town("Alpha"), chunkTown(1, 0));
        see("alice", "town-unclaim.success x=1 z=0", "alice /town unclaim");
        assertNull(chunkTown(1, 0));
        // Chunk 1,0 is claimed again, so unclaim all has two chunks to release.
        run("alice /town claim");
        see("alice", "town-unclaim.success-all", "alice /town unclaim all");
        assertEquals(0, town("Alpha").getChunkCount());
        assertNull(chunkTown(0, 0));
        // With no chunks left, adjacency is not required, so chunk 5,5 at 88,64,88 can be claimed.
        see("alice", "town-claim.success x=5 z=5", "alice tp 88 64 88", "alice /town claim");
    }

    @Test
    void claimNeedsAFreeAdjacentChunkAwayFromOthersWithinTheLimit() throws Exception {
        start();
        // Bob's Beta sits at 104,64,8, chunk 6,0, six chunks east of Alpha.
        run("join alice", "join bob", "join carol", "alice /town create Alpha", "bob tp 104 64 8", "bob /town create Beta");
        see("alice", "town-claim.already-claimed-own", "alice /town claim");
        // 24,64,24 is chunk 1,1, only diagonal to 0,0, which does not count as adjacent.
        see("alice", "town-claim.not-adjacent", "alice tp 24 64 24", "alice /town claim");
        see("alice", "town-claim.already-claimed-other town=Beta", "alice tp 104 64 8", "alice /town claim");
        // Alpha grows to chunks 1,0 and 2,0.
        run("alice tp 24 64 8", "alice /town claim", "alice tp 40 64 8", "alice /town claim");
        // 56,64,8 is chunk 3,0, adjacent to Alpha but three chunks from Beta's 6,0, so it is too
        // close.
        see("alice", "town-claim.too-close town=Beta distance=3", "alice tp 56 64 8", "alice /town claim");
        // Chunk 0,1 is Alpha's fourth, reaching the limit of 4, so chunk 0,2 at 8,64,40 is
        // refused.
        run("alice tp 8 64 24", "alice /town claim");
        see("alice", "town-claim.max-chunks max=4", "alice tp 8 64 40", "alice /town claim");
        assertEquals(4, town("Alpha").getChunkCount());
        // 200,64,200 is chunk 12,12, which no town holds.
        see("alice", "town-unclaim.not-claimed", "alice tp 200 64 200", "alice /town unclaim");
        see("carol", "town-claim.no-town", "carol /town claim");
        see("carol", "town-unclaim.no-town", "carol /town unclaim");
    }

    // ── 4. town info and town list ──

    @Test
    void infoAndList() throws Exception {
        // A minimum distance of 0 lets the nine towns below sit in neighbouring chunks.
        start("town.min-distance-between-towns", 0);
        run("join alice");
        see("alice", "town-list.empty", "alice /town list");
        // Info with no name from a player without a town shows the claim command's no-town
        // message.
        see("alice", "town-claim.no-town", "alice /town info");
        run("alice /town create Town0");
        see("alice", "town-info.header town=Town0; town-info.mayor mayor=alice; town-info.chunks claimed=1 max=4", "alice /town info");
        // Players p1 to p8 found Town1 to Town8 in chunks 1,0 to 8,0, nine towns in all with
        // Town0.
        for (int i = 1; i <= 8; i++) run("join p" + i, "p" + i + " tp " + (i * 16 + 8) + " 64 8", "p" + i + " /town create Town" + i);
        see("p1", "town-info.header town=Town0", "p1 /town info Town0");
        see("alice", "town-info.not-found town=Nope", "alice /town info Nope");

        // A page that is not a number shows page 1 of 2, with a footer pointing to page 2; Town8
        // is not on it.
        String page1 = see("alice", "town-list.header page=1 pages=2; town-list.entry town=Town0 members=1 chunks=1; town-list.footer next=2",
                "alice /town list x");
        assertFalse(page1.contains("Town8"));
        // Page 99 is past the end and shows the last page, page 2, holding Town8 and no footer for
        // a page 3.
        String page2 = see("alice", "town-list.header page=2 pages=2; town-list.entry town=Town8 members=1 chunks=1", "alice /town list 99");
        assertFalse(page2.contains("Town0") || page2.contains(text("town-list.footer next=3")));
    }

    // ── 5. invite, accept, decline, kick, leave, transfer ──

    @Test
    void membersJoinLeaveAndMayorHandsOver() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "alice /town create Alpha");
        // The invite message goes to bob, and once he accepts, the join broadcast reaches alice.
        see("bob", "town-invite.received player=alice town=Alpha", "alice /town invite bob");
        see("alice", "town-invite.join-broadcast player=bob town=Alpha", "bob /town accept");
        assertTrue(town("Alpha").isMember(id("bob")));

        run("alice /town invite carol");
        // Declining tells alice and leaves carol in no town.
        see("alice", "town-invite.declined player=carol", "carol /town decline");
        assertNull(tm().getPlayerTown(id("carol")));

        // The kicked player still sees the kick broadcast.
        see("bob", "town-kick.broadcast player=bob", "alice /town kick bob");
        assertNull(tm().getPlayerTown(id("bob")));
        run("alice /town invite bob", "bob /town accept");
        see("alice", "town-leave.broadcast player=bob", "bob /town leave");
        assertFalse(town("Alpha").isMember(id("bob")));

        run("alice /town invite bob", "bob /town accept");
        // After the transfer bob is mayor, so alice, now an ordinary member, may leave.
        see("bob", "town-transfer.broadcast old=alice new=bob", "alice /town transfer bob");
        assertTrue(town("Alpha").isMayor(id("bob")));
        see("alice", "town-leave.success town=Alpha", "alice /town leave");
        assertNull(tm().getPlayerTown(id("alice")));
    }

    @Test
    void inviteKickLeaveAndTransferMistakes() throws Exception {
        // A member limit of 2 fills the town once bob joins; dave founds Delta at 200,64,8, chunk
        // 12,0.
        start("town.max-members", 2);
        run("join alice", "join bob", "join carol", "join dave", "alice /town create Alpha", "dave tp 200 64 8", "dave /town create Delta");
        see("alice", "help.invite", "alice /town invite");
        see("alice", "general.player-not-found player=zed", "alice /town invite zed");
        see("alice", "town-invite.target-in-town player=dave", "alice /town invite dave");
        // The repeated invite is refused as already sent. The pending invite then lapses within
        // 1200 ticks, so accept and decline find nothing.
        see("alice", "town-invite.already-sent", "alice /town invite bob", "alice /town invite bob");
        see("bob", "town-invite.no-invite", "tick 1200", "bob /town accept");
        see("bob", "town-invite.no-invite", "bob /town decline");
        run("alice /town invite bob", "bob /town accept");
        see("alice", "town-invite.town-full", "alice /town invite carol");
        // Dave invites carol and then deletes Delta, so carol's accept refers to a town that no
        // longer exists and yields the general error.
        run("dave /town invite carol", "dave /town delete", "dave /town delete confirm");
        see("carol", "general.error", "carol /town accept");
        assertNull(tm().getPlayerTown(id("carol")), "the inviting town is gone");

        see("alice", "help.kick", "alice /town kick");
        // The mayor cannot kick or transfer to themself, and cannot leave while mayor.
        see("alice", "town-kick.self-kick", "alice /town kick alice");
        see("alice", "town-kick.not-member player=carol", "alice /town kick carol");
        see("alice", "town-leave.mayor-cannot-leave", "alice /town leave");
        see("carol", "town-leave.no-town", "carol /town leave");
        see("alice", "help.transfer", "alice /town transfer");
        see("alice", "town-transfer.self-transfer", "alice /town transfer alice");
        see("alice", "town-transfer.not-member player=carol", "alice /town transfer carol");
        assertTrue(town("Alpha").isMayor(id("alice")));
    }

    @Test
    void onlyTheMayorManagesTheTown() throws Exception {
        start();
        run("join alice", "join bob", "alice /town create Alpha", "alice /town invite bob", "bob /town accept");
        // Bob is a member but not mayor, so every management subcommand is refused and nothing
        // changes, as the final checks confirm. Several refusals reuse the delete command's
        // not-mayor text.
        see("bob", "town-claim.no-permission", "bob tp 24 64 8", "bob /town claim");
        see("bob", "town-unclaim.no-permission", "bob tp 8 64 8", "bob /town unclaim");
        see("bob", "town-delete.not-mayor", "bob /town unclaim all");
        see("bob", "town-delete.not-mayor", "bob /town delete");
        see("bob", "town-invite.no-permission", "bob /town invite alice");
        see("bob", "town-kick.no-permission", "bob /town kick alice");
        see("bob", "town-transfer.not-mayor", "bob /town transfer bob");
        see("bob", "town-delete.not-mayor", "bob /town set spawn");
        Town t = town("Alpha");
        assertTrue(t.isMayor(id("alice")) && t.isMember(id("bob")));
        assertEquals(1, t.getChunkCount());
    }

    // ── 7. rename, set spawn and visitor spawn, /town spawn ──

    @Test
    void renameSetSpawnsAndTeleport() throws Exception {
        start();
        // Alpha holds chunks 0,0 and 1,0 before the rename.
        run("join alice", "join bob", "alice /town create Alpha", "alice tp 24 64 8", "alice /town claim");
        // The renamed town keeps its chunks and its mayor under the new name, and the old name
        // finds nothing.
        see("alice", "town-set.name-changed old=Alpha new=Beta", "alice /town set name Beta");
        Town t = town("Beta");
        assertNull(town("Alpha"));
        assertSame(t, chunkTown(1, 0));
        assertSame(t, tm().getPlayerTown(id("alice")));

        // Member spawn at 20,70,4 in chunk 1,0, visitor spawn at 4,64,4 in chunk 0,0.
        see("alice", "spawn.member-set", "alice tp 20 70 4", "alice /town set spawn");
        see("alice", "spawn.visitor-set", "alice tp 4 64 4", "alice /town set visitor-spawn");
        // Alice, a member, lands on the member spawn. Bob, not a member, lands on the visitor
        // spawn at x 4, with the town named in lower case.
        see("alice", "spawn.teleported town=Beta", "alice tp 500 64 500", "alice /town spawn");
        Location a = Bukkit.getPlayerExact("alice").getLocation();
        assertEquals(List.of(20, 70, 4), List.of(a.getBlockX(), a.getBlockY(), a.getBlockZ()));
        see("bob", "spawn.teleported town=Beta", "bob tp 500 64 500", "bob /town spawn beta");
        assertEquals(4, Bukkit.getPlayerExact("bob").getLocation().getBlockX());

        // Each chunk that holds a spawn refuses to be unclaimed, so both chunks stay.
        see("alice", "town-unclaim.cannot-unclaim-member-spawn", "alice tp 24 64 8", "alice /town unclaim");
        see("alice", "town-unclaim.cannot-unclaim-visitor-spawn", "alice tp 8 64 8", "alice /town unclaim");
        assertEquals(2, t.getChunkCount());
    }

    @Test
    void renameAndSpawnMistakes() throws Exception {
        start();
        run("join alice", "join bob", "join carol", "alice /town create Alpha", "bob tp 200 64 8", "bob /town create Gamma");
        see("alice", "help.set", "alice /town set");
        // An unknown set option shows the same help as no option.
        see("alice", "help.set", "alice /town set colour");
        see("alice", "help.set-name", "alice /town set name");
        see("alice", "town-create.name-too-short min=3", "alice /town set name ab");
        // gamma clashes with Gamma ignoring case, while ALPHA is accepted as the town's own name
        // in another case.
        see("alice", "town-create.name-taken", "alice /town set name gamma");
        see("alice", "town-set.name-changed old=Alpha new=ALPHA", "alice /town set name ALPHA");
        // 100,64,100 lies outside the town, so the member spawn stays at x 0, where alice founded
        // it.
        see("alice", "spawn.must-be-in-town", "alice tp 100 64 100", "alice /town set spawn");
        assertEquals(0, town("ALPHA").getMemberSpawn().getBlockX());

        // Without a name, spawn needs the player's own town; carol has none and gets the delete
        // command's no-town text.
        see("carol", "town-delete.no-town", "carol /town spawn");
        see("carol", "town-info.not-found town=Nope", "carol /town spawn Nope");
        see("carol", "spawn.visitor-not-set town=ALPHA", "carol /town spawn alpha");
        // Turning off Gamma's visitors setting blocks spawn teleports there for non-members.
        town("Gamma").setSetting(Town.Setting.VISITORS, false);
        see("carol", "spawn.visitors-disabled town=Gamma", "carol /town spawn Gamma");
    }

    // ── bank and tax amounts ──

    @Test
    void bankAndTaxRefuseNaN() throws Exception {
        start("economy.enabled", true);
        // Alice pays 500 to found the town and 100 into the bank, leaving 400 of her 1000.
        run("join alice", "money alice 1000", "alice /town create Alpha", "alice /town deposit 100");
        // NaN is a value Java doubles can parse, yet deposit, withdraw and tax each refuse it,
        // leaving bank 100, tax 0 and alice's 400 unchanged.
        see("alice", "town-bank.invalid-amount", "alice /town deposit NaN");
        see("alice", "town-bank.invalid-amount", "alice /town withdraw NaN");
        see("alice", "town-bank.invalid-amount", "alice /town tax NaN");
        assertEquals(List.of(100.0, 0.0), List.of(town("Alpha").getBank(), town("Alpha").getTaxAmount()));
        assertEquals(400, plugin.getEconomy().getBalance(Bukkit.getPlayerExact("alice")), 0.001);
    }

    // ── 11. help and tab completion ──

    @Test
    void helpAndTabCompletion() throws Exception {
        start();
        run("join alice", "join bob", "alice /town create Alpha");
        // The economy is off in this test, so the help has no bank lines.
        String help = see("alice", "help.header; help.create; help.set-visitor-spawn; help.footer", "alice /town help");
        assertFalse(help.contains(text("help.deposit")), "bank lines only with the economy on");
        see("alice", "general.invalid-args", "alice /town nonsense");
        // A line with no player name runs as the console, which the town command refuses.
        see("console", "general.player-only", "/town info");

        Player alice = Bukkit.getPlayerExact("alice");
        // First-word completions include alias forms such as kur beside the English subcommands.
        assertTrue(tab(alice, "").containsAll(List.of("kur", "create", "claim", "unclaim", "help")));
        // A typed tab after "sil " prints a single line to alice listing onayla and confirm.
        assertEquals(List.of("alice: [tab] onayla, confirm"), seen("alice", "alice tab /town sil "));
        assertEquals(List.of("hepsi", "all"), tab(alice, "unclaim", ""));
        assertEquals(List.of("Alpha"), tab(alice, "info", ""), "info takes a town name, as spawn does");
        assertTrue(tab(alice, "invite", "").containsAll(List.of("alice", "bob")));
        assertTrue(tab(alice, "trust", "add", "").contains("bob"));
        // The console gets no completions.
        assertEquals(List.of(), tab(Bukkit.getConsoleSender(), ""));
    }
}
