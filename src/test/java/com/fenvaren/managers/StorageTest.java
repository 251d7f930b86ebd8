/*
 * Checks that a town with every kind of state, and that town's farmer, survive restarts and a
 * reload with each storage type. Each is turned into sorted text before and after, and the strings
 * are compared. startWith picks the backend and its connection settings, fullTown builds and
 * registers the town, and describe flattens a Town or a Farmer. A deletion must persist too, and
 * edits made after the last saveAll must survive reloadPlugin.
 */
package com.fenvaren.managers;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvaren.PluginTestBase;
import com.fenvaren.models.ClaimedChunk;
import com.fenvaren.models.Farmer;
import com.fenvaren.models.Town;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Issue 5: towns and farmers survive a restart and a reload, in YAML files, SQLite and MySQL.
 * The mysql case needs a MariaDB server; its settings come from system properties db.host, db.port,
 * db.name, db.user, db.password or env DB_HOST, ... (defaults 127.0.0.1, 3306, fenvaren_test, fenvaren, fenvaren).
 */
class StorageTest extends PluginTestBase {

    private static String db(String key, String def) {
        String env = System.getenv("DB_" + key.toUpperCase());
        // A system property wins, then the environment variable, then the default; with DB_PORT
        // set to 3307 and no db.port property, the port is "3307".
        return System.getProperty("db." + key, env != null ? env : def);
    }

    private void startWith(String type) throws Exception {
        String host = db("host", "127.0.0.1"), port = db("port", "3306"), name = db("name", "fenvaren_test");
        String user = db("user", "fenvaren"), password = db("password", "fenvaren");
        if (type.equals("mysql")) {
            // Start from empty tables; rows of an earlier run would be loaded too.
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + name, user, password);
                 Statement st = c.createStatement()) {
                st.executeUpdate("DROP TABLE IF EXISTS towns, farmers");
            }
        }
        // The port is parsed as an int before it goes into the config, so a non-numeric value
        // throws NumberFormatException here.
        start("database.type", type, "database.host", host, "database.port", Integer.parseInt(port),
                "database.name", name, "database.user", user, "database.password", password);
    }

    /** Every piece of a town's state, in a stable order. */
    private static String describe(Town t) {
        // TreeMap and TreeSet sort keys and members, so two towns with equal state give equal
        // strings whatever order their collections iterate in.
        Map<String, Object> m = new TreeMap<>();
        m.put("name", t.getName());
        m.put("mayor", t.getMayor());
        m.put("members", new TreeSet<>(t.getMembers()));
        m.put("trusted", new TreeSet<>(t.getTrustedPlayers()));
        m.put("chunks", new TreeSet<>(t.getClaimedChunks().stream().map(ClaimedChunk::toKey).toList()));
        m.put("bank", t.getBank());
        m.put("founded", t.getFoundedAt());
        m.put("world", t.getWorldName());
        // One entry for each player with custom permissions, keyed by UUID.
        t.getAllPermissions().forEach((u, p) -> m.put("perm " + u, new TreeSet<>(p)));
        m.put("settings", new TreeMap<>(t.getAllSettings()));
        m.put("memberSpawn", spawn(t.getMemberSpawn()));
        m.put("visitorSpawn", spawn(t.getVisitorSpawn()));
        m.put("level", t.getCustomLevel());
        // Each lock is keyed by its location string and records the owner's id and name.
        t.getChestLocks().forEach((k, l) -> m.put("lock " + k, l.getOwner() + " " + l.getOwnerName()));
        m.put("diplomacy", new TreeMap<>(t.getAllDiplomaticRelations()));
        t.getAllAllyPermissions().forEach((a, p) -> m.put("ally " + a, new TreeSet<>(p)));
        m.put("sale", t.isForSale() + " " + t.getForSalePrice() + " " + t.getSellerName());
        m.put("tax", t.getTaxAmount() + " " + t.getLastTaxCollection());
        return m.toString();
    }

    private static String spawn(Location l) {
        // Spawns compare by world name and exact coordinates and angles, so fractional values such
        // as 10.5 and -12.5 must come back unchanged.
        return l.getWorld().getName() + " " + l.getX() + " " + l.getY() + " " + l.getZ() + " " + l.getYaw() + " " + l.getPitch();
    }

    private static String describe(Farmer f) {
        // Every counter and timestamp is joined with spaces; item counts and enabled items are
        // sorted first.
        return String.join(" ", f.getTownName(), "" + f.getLevel(), "" + f.getCurrentStock(), "" + new TreeMap<>(f.getItemCounts()),
                "" + new TreeSet<>(f.getEnabledItems()), "" + f.isActive(), "" + f.getCreatedAt(), "" + f.getDailyProduced(),
                "" + f.getWeeklyProduced(), "" + f.getMonthlyProduced(), "" + f.getTotalProduced(), "" + f.getDailyEarned(),
                "" + f.getWeeklyEarned(), "" + f.getMonthlyEarned(), "" + f.getTotalEarned(), "" + f.getLastDailyReset(),
                "" + f.getLastWeeklyReset(), "" + f.getLastMonthlyReset());
    }

    /** A town with every kind of state, registered with the TownManager. */
    private Town fullTown(String name) {
        // alice joins as an operator, and her world names the town's world and chunks; bob and
        // carol are random ids with no player behind them.
        run("join alice op");
        Player alice = Bukkit.getPlayer("alice");
        World world = alice.getLocation().getWorld();
        UUID bob = UUID.randomUUID(), carol = UUID.randomUUID();
        Town t = new Town(name, alice.getUniqueId(), world.getName());
        t.claimChunk(3, -2, world.getName());
        t.claimChunk(4, -2, world.getName());
        t.addMember(bob);
        t.addMember(carol);
        t.addTrust(carol);
        // bob gets a custom permission set: BUILD revoked, FLY granted.
        t.revokePermission(bob, Town.Permission.BUILD);
        t.grantPermission(bob, Town.Permission.FLY);
        t.deposit(1234.56);
        t.setSetting(Town.Setting.PVP, true);
        t.toggleSetting(Town.Setting.VISITORS);
        t.setMemberSpawn(new Location(world, 10.5, 70, -20.25, 90.5f, -12.5f));
        t.setVisitorSpawn(new Location(world, -3, 64, 8, 180f, 0f));
        t.setCustomLevel(9);
        t.addChestLock(world.getName() + ":50:64:-30", bob, "bob");
        // A war with its own counter and a non-aggression entry with an expiry value give the
        // diplomacy map both kinds of entry.
        t.addDiplomaticRelation("WAR", "Enemy", "ACTIVE");
        t.setWarInt("WAR_KILLS", "Enemy", 7);
        t.setDiplomaticRelation("NON_AGGRESSION:Friend", "99999999999999");
        t.setAllyPermission("Allied", Town.Permission.DOOR, true);
        t.setAllyPermission("Allied", Town.Permission.CONTAINER, true);
        t.setForSale(true);
        t.setForSalePrice(5000.25);
        t.setSellerName("alice");
        t.setTaxAmount(42.5);
        t.setLastTaxCollection(1700000000123L);
        // loadTown registers the town with the manager, so it is saved with the rest.
        plugin.getTownManager().loadTown(t);
        return t;
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite", "mysql"})
    void townAndFarmerSurviveRestartAndDeletedTownStaysDeleted(String type) throws Exception {
        startWith(type);
        // Snapshot taken before any save; it must match exactly after each restart.
        String town = describe(fullTown("Oakvale"));
        // Doomed has no farmer and is deleted after the first restart, to show that a deletion is
        // stored too.
        plugin.getTownManager().loadTown(new Town("Doomed", UUID.randomUUID(), "world"));
        Farmer f = plugin.getFarmerManager().createFarmer("Oakvale");
        f.addItem("WHEAT", 40);
        f.toggleItem("KELP");
        f.setLevel(4);
        f.setActive(false);
        f.addProduced(12);
        f.addEarned(33.5);
        // resetWeekly is called after the counters grow, so its effect is part of the snapshot as
        // well.
        f.resetWeekly();
        // updateFarmer hands the edited farmer back to the manager before the restart.
        plugin.getFarmerManager().updateFarmer(f);
        String farmer = describe(f);

        restart();
        assertEquals(town, describe(plugin.getTownManager().getTown("Oakvale")));
        assertEquals(farmer, describe(plugin.getFarmerManager().getFarmer("Oakvale")));
        assertNull(plugin.getFarmerManager().getFarmer("Doomed"));
        plugin.getTownManager().deleteTown(plugin.getTownManager().getTown("Doomed"));
        // saveAll before the restart writes the deletion out.
        plugin.getStorageManager().saveAll();

        restart();
        assertNull(plugin.getTownManager().getTown("Doomed"));
        assertEquals(town, describe(plugin.getTownManager().getTown("Oakvale")));
        // Tables are used when the database connected, the YAML file otherwise.
        assertEquals(type.equals("yaml"), dataDir.resolve("towns.yml").toFile().exists());
        assertEquals(type.equals("sqlite"), dataDir.resolve("database.db").toFile().exists());
    }

    @ParameterizedTest
    @ValueSource(strings = {"yaml", "sqlite"})
    void reloadKeepsEditsMadeJustBefore(String type) throws Exception {
        startWith(type);
        Town old = fullTown("Oakvale");
        plugin.getTownManager().loadTown(new Town("Before", UUID.randomUUID(), "world"));
        // Saved here and changed afterwards: the deposit and the rename exist only in memory when
        // reloadPlugin runs.
        plugin.getStorageManager().saveAll();
        old.deposit(100);
        plugin.getTownManager().renameTown(plugin.getTownManager().getTown("Before"), "After");
        String town = describe(old);

        plugin.reloadPlugin();
        Town loaded = plugin.getTownManager().getTown("Oakvale");
        // A fresh object shows the town was loaded from storage and not kept from before.
        assertNotSame(old, loaded);
        assertEquals(town, describe(loaded));
        assertNull(plugin.getTownManager().getTown("Before"));
        assertNotNull(plugin.getTownManager().getTown("After"));
        // Only Oakvale and After exist, so Before is not left behind beside After.
        assertEquals(2, plugin.getTownManager().getTownCount());
    }
}
