/*
 * Checks trust, town flight, town chat, block and entity protection, chest-lock signs and the
 * enter and leave titles by scripting players through the test host and reading its output. run()
 * is overridden so a line the host cannot run fails the test, and refused() and shown() turn the
 * host's cancellation notes and player messages into booleans. found() gives the tests one layout:
 * Alpha claims chunk 0,0 with a mayor, one member and one stranger, plus stone, chest, door and
 * lectern blocks to act on. One test fires Bukkit events directly with proxy entities instead of
 * scripted lines.
 */
package com.fenvaren.listeners;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.Town;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Sign;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.junit.jupiter.api.Test;

/** Issue 10, jobs 8-10 and 17-19: trust, town fly, town chat, land protection, chest locks, enter and leave titles. */
class ProtectionTest extends PluginTestBase {

    /** Fails on a line the host could not run. */
    @Override
    protected String run(String... lines) {
        // Both markers are host output for a line it could not carry out; failing here keeps a
        // mistyped line from passing as a refusal or a no-op.
        String out = super.run(lines);
        assertFalse(out.contains("[host] bad line") || out.contains("' failed"), out);
        return out;
    }

    /** Whether a line printed to the player holds the message. */
    private boolean shown(String out, String player, String key, String... kv) {
        String text = text(key, kv);
        // Only lines addressed to that player count, so a message shown to someone else does not
        // match.
        return out.lines().anyMatch(l -> l.startsWith(player + ": ") && l.contains(text));
    }

    private boolean refused(String line) {
        // The host names the cancelled line, so the check matches only a cancellation of exactly
        // this line.
        return run(line).contains("[host] cancelled: " + line);
    }

    private Town alpha() {
        return plugin.getTownManager().getTown("Alpha");
    }

    private UUID id(String name) {
        return Bukkit.getOfflinePlayer(name).getUniqueId();
    }

    private Material at(int x, int y, int z) {
        return Bukkit.getWorld("world").getBlockAt(x, y, z).getType();
    }

    /** alice founds Alpha on chunk 0,0 with member bob; eve, a stranger, stands at the spawn inside it. */
    private void found(Object... settings) throws Exception {
        start(settings);
        // Every block lies within x and z 0 to 15, the claimed chunk 0,0: stones at 1 and 2, a
        // chest at 3, a door at 4 and a lectern at 7.
        run("join alice", "join bob", "join eve", "alice tp 8 64 8", "alice /town create Alpha",
                "alice /town invite bob", "bob /town accept", "block 1 64 1 STONE", "block 2 64 2 STONE",
                "block 3 64 3 CHEST", "block 4 64 4 OAK_DOOR", "block 7 64 7 LECTERN");
        assertTrue(alpha().isMember(id("bob")));
    }

    @Test
    void trustAddAndRemove() throws Exception {
        found();
        assertTrue(refused("eve break 1 64 1"));
        String out = run("alice /town trust add eve");
        assertTrue(shown(out, "alice", "trust.added", "player", "eve", "town", "Alpha"), out);
        assertTrue(shown(out, "eve", "trust.you-trusted", "town", "Alpha"), out);
        // While trusted, eve breaks the stone at 1 64 1, so later break checks use the stone at 2
        // 64 2, which is still standing.
        assertFalse(refused("eve break 1 64 1"), "a trusted player builds");
        // Trust covers containers too, though a member lacks them by default.
        assertFalse(refused("eve use 3 64 3"), "and uses everything");
        assertTrue(shown(run("alice /town trust add eve"), "alice", "trust.already-trusted", "player", "eve"));

        out = run("alice /town trust remove eve");
        assertTrue(shown(out, "alice", "trust.removed", "player", "eve", "town", "Alpha"), out);
        assertTrue(shown(out, "eve", "trust.you-untrusted", "town", "Alpha"), out);
        assertTrue(refused("eve break 2 64 2"));
        assertTrue(shown(run("alice /town trust remove eve"), "alice", "trust.not-trusted", "player", "eve"));

        // By name for a player who is not online; the trust holds when he joins.
        run("alice /town trust ekle zed", "join zed");
        assertFalse(refused("zed break 2 64 2"));
        assertTrue(shown(run("alice /town trust add"), "alice", "help.trust"));
        // A member gets the not-mayor message and a player with no town the no-town one.
        assertTrue(shown(run("bob /town trust add eve"), "bob", "town-delete.not-mayor"));
        assertTrue(shown(run("eve /town trust add bob"), "eve", "town-delete.no-town"));
    }

    @Test
    void townFlyEndsOutsideTheClaim() throws Exception {
        found();
        Player alice = Bukkit.getPlayerExact("alice");
        assertTrue(shown(run("alice /town fly"), "alice", "town-fly.enabled"));
        assertTrue(alice.isFlying() && alice.getAllowFlight());
        // Walking to x 40, chunk 2, leaves the claim and clears both flying and allow-flight.
        assertTrue(shown(run("alice move 40 64 8"), "alice", "town-fly.left-town"));
        assertFalse(alice.isFlying() || alice.getAllowFlight());
        // Outside the claim the command is refused.
        assertTrue(shown(run("alice /town fly"), "alice", "town-fly.not-in-town"));
        assertFalse(alice.isFlying());

        run("alice move 8 64 8", "alice /town fly");
        // A teleport out of the claim ends flight like walking out.
        assertTrue(shown(run("alice tp 100 64 100"), "alice", "town-fly.left-town"), "a teleport out ends it too");
        run("alice tp 8 64 8", "alice /town fly");
        // A second toggle inside the claim turns flight off.
        assertTrue(shown(run("alice /town fly"), "alice", "town-fly.disabled"));
        assertFalse(alice.isFlying());

        // A member flies while he holds FLY; taking it away ends his flight at his next move.
        alpha().grantPermission(id("bob"), Town.Permission.FLY);
        run("bob /town fly", "bob move 9 64 9");
        assertTrue(Bukkit.getPlayerExact("bob").isFlying());
        alpha().revokePermission(id("bob"), Town.Permission.FLY);
        assertTrue(shown(run("bob move 10 64 10"), "bob", "town-fly.left-town"));
        assertFalse(Bukkit.getPlayerExact("bob").isFlying());

        assertTrue(shown(run("eve /town fly"), "eve", "town-fly.no-town"));
        // Setting the fenvaren.town.fly node false refuses the command even for a member.
        assertTrue(shown(run("perm bob fenvaren.town.fly false", "bob /town fly"), "bob", "general.no-permission"));
    }

    @Test
    void townChatToggles() throws Exception {
        found();
        assertTrue(shown(run("bob /town chat"), "bob", "town-chat.enabled"));
        String out = run("bob chat hello1");
        // The town line reaches alice in town-chat format with an empty badge, since bob is no
        // mayor, and eve gets no line at all.
        assertTrue(shown(out, "alice", "town-chat.format", "town", "Alpha", "badge", "", "player", "bob", "message", "hello1"), out);
        assertFalse(out.contains("eve: ") , out);
        String badge = text("town-chat.mayor-badge");
        // "c" toggles town chat like "chat"; the mayor's line carries the mayor badge.
        out = run("alice /town c", "alice chat hello2");
        assertTrue(shown(out, "bob", "town-chat.format", "town", "Alpha", "badge", badge, "player", "alice", "message", "hello2"), out);

        assertTrue(shown(run("bob /town chat"), "bob", "town-chat.disabled"));
        // After toggling off, bob's chat is public again and reaches eve.
        assertTrue(String.join("\n", seen("eve", "bob chat hello3")).contains("hello3"), "back in public chat");
        assertTrue(shown(run("eve /town chat"), "eve", "town-chat.no-town"));
    }

    @Test
    void strangerIsKeptOutWhileMemberBuildsAndUses() throws Exception {
        found();
        String out = run("eve break 1 64 1");
        // A refused break both cancels the event and tells the stranger the town's name.
        assertTrue(out.contains("cancelled") && shown(out, "eve", "protection.cannot-build", "town", "Alpha"), out);
        assertTrue(refused("eve place 5 65 5 STONE"));
        // The refused place leaves 5 65 5 as air.
        assertEquals(Material.AIR, at(5, 65, 5));
        out = run("eve use 3 64 3");
        assertTrue(out.contains("cancelled") && shown(out, "eve", "protection.cannot-interact", "town", "Alpha"), out);

        assertFalse(refused("bob break 1 64 1"));
        // The member's break goes through and the stone is gone.
        assertEquals(Material.AIR, at(1, 64, 1));
        assertFalse(refused("bob place 5 65 5 STONE"));
        // bob uses the door at 4 64 4; the chest is not tried, since containers are not a member
        // default.
        assertFalse(refused("bob use 4 64 4"));
        run("block 100 64 100 STONE");
        // The stone at 100 64 100 is in chunk 6,6, outside the claim.
        assertFalse(refused("eve break 100 64 100"), "the wilderness is free");
    }

    @Test
    void pvpAndExplosionsFollowTheSettingsMenu() throws Exception {
        found();
        // The stone at 5 64 5 and the bed at 5 64 6 are in the claim, the stone at 100 64 100
        // outside it; with explosions off by default, only the outside block is cleared.
        run("block 5 64 5 STONE", "block 100 64 100 STONE", "block 5 64 6 RED_BED", "explode 5 64 5", "explode 100 64 100",
                "explode 5 64 6");
        assertEquals(Material.STONE, at(5, 64, 5));
        assertEquals(Material.RED_BED, at(5, 64, 6), "a bed's blast spares the claim too");
        assertEquals(Material.AIR, at(100, 64, 100));
        String out = run("bob hit alice");
        // PvP is off by default, so bob's hit is cancelled with a message.
        assertTrue(out.contains("cancelled") && shown(out, "bob", "protection.cannot-pvp"), out);

        // In the settings menu at 39, slot 19 turns PvP on and 22 explosions.
        run("alice /town", "alice click 39", "alice click 19", "alice click 22");
        assertTrue(alpha().getSetting(Town.Setting.PVP) && alpha().getSetting(Town.Setting.EXPLOSIONS));
        assertFalse(refused("bob hit alice"));
        run("explode 5 64 5");
        assertEquals(Material.AIR, at(5, 64, 5));
    }

    @Test
    void protectionRules() throws Exception {
        found();
        // Members: only what they hold; containers are not among the defaults.
        assertTrue(refused("bob use 3 64 3"));
        assertTrue(refused("bob use 7 64 7 STONE"), "a lectern, a block in hand");
        // Revoking BREAK stops bob breaking; granting CONTAINER then opens the chest.
        alpha().revokePermission(id("bob"), Town.Permission.BREAK);
        assertTrue(refused("bob break 1 64 1"));
        alpha().grantPermission(id("bob"), Town.Permission.CONTAINER);
        assertFalse(refused("bob use 3 64 3"));

        // Visitors: doors by default, nothing once visitors are off, building once allowed.
        assertFalse(refused("eve use 4 64 4"));
        alpha().setSetting(Town.Setting.VISITORS, false);
        assertTrue(refused("eve use 4 64 4"));
        alpha().setSetting(Town.Setting.VISITORS, true);
        alpha().setSetting(Town.Setting.VISITOR_BUILD, true);
        assertFalse(refused("eve place 6 65 6 STONE"));

        // Hitting into a claim with PvP off from the wilderness is refused; dying in a claim keeps the inventory.
        run("eve move 40 64 8");
        assertTrue(refused("eve hit bob"));
        // The use line gives bob a diamond in his main hand; after dying in the claim he must
        // still hold it.
        run("bob use 1 63 1 DIAMOND", "eve kill bob");
        assertEquals(Material.DIAMOND, Bukkit.getPlayerExact("bob").getInventory().getItemInMainHand().getType());
    }

    @Test
    void protectionOffLeavesClaimsOpen() throws Exception {
        // With protection.enabled false, the break and hit that the default setup refuses go
        // through.
        found("protection.enabled", false);
        assertFalse(refused("eve break 1 64 1"));
        assertFalse(refused("eve hit bob"));
    }

    @Test
    void chestLockSign() throws Exception {
        found();
        run("join carol", "alice /town invite carol", "carol /town accept");
        // Both members get CONTAINER, so what refuses carol below is the lock, not a missing
        // right.
        for (String p : List.of("bob", "carol")) alpha().grantPermission(id(p), Town.Permission.CONTAINER);
        // The wall sign at 3 64 4 faces south and hangs on the chest at 3 64 3, one block north.
        run("bob place 3 64 4 OAK_WALL_SIGN facing=south");
        // Sign lines are split at "|"; "[lock]" on line one locks the chest under the key
        // world:3:64:3 and writes the owner's name on the third line, index 2.
        String out = run("bob sign 3 64 4 [lock]|||");
        assertTrue(shown(out, "bob", "chest-lock.locked", "chest", "(3, 64, 3)"), out);
        assertTrue(alpha().hasChestLock("world:3:64:3"));
        assertEquals("bob", ChatColor.stripColor(((Sign) Bukkit.getWorld("world").getBlockAt(3, 64, 4).getState()).getLine(2)));

        out = run("carol use 3 64 3");
        // carol holds CONTAINER yet is refused by the lock, and so is eve; the owner still opens
        // it.
        assertTrue(out.contains("cancelled") && shown(out, "carol", "chest-lock.no-access", "owner", "bob"), out);
        assertTrue(refused("eve use 3 64 3"));
        assertFalse(refused("bob use 3 64 3"), "the owner opens it");
        // Another member cannot break the locked chest, which stays a CHEST.
        assertTrue(shown(run("carol break 3 64 3"), "carol", "chest-lock.no-break", "owner", "bob"));
        assertEquals(Material.CHEST, at(3, 64, 3));
        // carol breaking the sign gets the break-to-remove message, and bob using his sign the
        // sign-protected one.
        assertTrue(shown(run("carol break 3 64 4"), "carol", "chest-lock.break-to-remove"));
        assertTrue(shown(run("bob use 3 64 4"), "bob", "chest-lock.sign-protected"));

        // Errors: already locked, a sign on no chest, outside the own claim, no town.
        run("block 3 64 2 OAK_WALL_SIGN facing=north", "block 6 64 6 STONE", "block 6 64 7 OAK_WALL_SIGN facing=south",
                "block 100 64 100 CHEST", "block 100 64 101 OAK_WALL_SIGN facing=south");
        // "[kilit]" is taken like "[lock]", so this second lock on the same chest is refused.
        assertTrue(shown(run("carol sign 3 64 2 [kilit]"), "carol", "chest-lock.already-locked"));
        assertTrue(shown(run("bob sign 6 64 7 [lock]"), "bob", "chest-lock.not-adjacent"));
        assertTrue(shown(run("bob sign 100 64 101 [lock]"), "bob", "chest-lock.not-in-town"));
        assertTrue(shown(run("eve sign 100 64 101 [lock]"), "eve", "chest-lock.no-town"));

        // A double chest: the lock on one half guards the other.
        run("block 3 64 3 CHEST facing=south,type=left", "block 2 64 3 CHEST facing=south,type=right", "block 2 64 2 OAK_WALL_SIGN facing=north");
        // The lock stored for 3 64 3 guards the right half too: using it, breaking it and locking
        // it again are all refused.
        assertTrue(shown(run("carol use 2 64 3"), "carol", "chest-lock.no-access", "owner", "bob"));
        assertTrue(shown(run("carol break 2 64 3"), "carol", "chest-lock.no-break", "owner", "bob"));
        assertTrue(shown(run("carol sign 2 64 2 [lock]"), "carol", "chest-lock.already-locked"));

        // The owner breaking his sign removes the lock entry, after which carol, who holds
        // CONTAINER, may open the chest.
        assertTrue(shown(run("bob break 3 64 4"), "bob", "chest-lock.unlocked"));
        assertFalse(alpha().hasChestLock("world:3:64:3"));
        assertFalse(refused("carol use 3 64 3"));
    }

    /** An entity of the type at 5 64 5, shot by the shooter if it is a projectile. */
    private <T> T entity(Class<T> type, Player shooter) {
        Location at = new Location(Bukkit.getWorld("world"), 5, 64, 5);
        // The proxy answers getLocation with 5 64 5, inside the claim, and getShooter with the
        // given player; every other call returns null, so a listener calling a method with a
        // primitive return type would get a NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (p, m, a) -> m.getName().equals("getLocation") ? at : m.getName().equals("getShooter") ? shooter : null));
    }

    @Test
    void arrowsAtAnimalsAndArmourStandsInAClaim() throws Exception {
        found();
        // The shooter is eve, a stranger, and the animal stands in the claim.
        var shot = new EntityDamageByEntityEvent(entity(Projectile.class, Bukkit.getPlayerExact("eve")), entity(Animals.class, null),
                DamageCause.ENTITY_ATTACK, 1.0);
        var stand = new PlayerInteractAtEntityEvent(Bukkit.getPlayerExact("bob"), entity(ArmorStand.class, null));
        // Events go straight through the plugin manager; the cancelled flags show the listeners'
        // decisions.
        server.getPluginManager().callEvent(shot);
        server.getPluginManager().callEvent(stand);
        assertTrue(shot.isCancelled(), "an arrow at an animal");
        assertTrue(stand.isCancelled(), "a member without ARMOR_STAND at an armour stand");
    }

    @Test
    void enterAndLeaveTitles() throws Exception {
        found();
        String enter = "[title] " + text("town-enter.title") + " | " + text("town-enter.subtitle", "town", "Alpha");
        String leave = "[title] " + text("wilderness-enter.title") + " | " + text("wilderness-enter.subtitle");
        // eve waits at x 40, chunk 2, in the wilderness; alice claims chunk 1 from x 24, so Alpha
        // spans chunks 0 and 1.
        run("eve tp 40 64 8", "alice tp 24 64 8", "alice /town claim");
        // Entering chunk 1 from outside gives the enter title and an action-bar line; sets are
        // compared so their order does not matter.
        assertEquals(Set.of("eve: " + enter, "eve: [actionbar] \u2691 Alpha"), Set.copyOf(seen("eve", "eve move 20 64 8")));
        // Moving from chunk 1 to chunk 0 stays within Alpha, so nothing is shown.
        assertEquals(List.of(), seen("eve", "eve move 8 64 8"), "another chunk of the same town");
        assertEquals(Set.of("eve: " + leave, "eve: [actionbar] \u2691 Wilderness / Do\u011fa"), Set.copyOf(seen("eve", "eve move 40 64 8")));
        // x 60 is chunk 3, so this move goes from wilderness to wilderness and shows nothing.
        assertEquals(List.of(), seen("eve", "eve move 60 64 8"));
        // A teleport into the claim shows the title alone, with no action-bar line.
        assertEquals(List.of("eve: " + enter), seen("eve", "eve tp 8 64 8"), "a teleport in");
    }
}
