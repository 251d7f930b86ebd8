/*
 * Turns towns into JSON and back through the TownData record. snapshot() reads every town on the
 * calling thread and yields finished strings, so the single writer thread only hands strings to
 * SQLManager. saveAll queues that write. saveAllSync and loadAll submit to the same thread and
 * block on the result, so they run after every write queued before them. fromData rebuilds a Town
 * from its constructor arguments, then sets the remaining fields one by one.
 */
package com.fenvaren.managers;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.ClaimedChunk;
import com.fenvaren.models.Town;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.Bukkit;
import org.bukkit.Location;

/**
 * Saves and loads every town as one JSON document, in the "towns" store of SQLManager (a table or
 * towns.yml). Writes run on one background thread, in the order they were asked for.
 */
public class StorageManager {

    /**
     * Gson instances are thread-safe, so this one is also shared with FarmerManager.
     */
    static final Gson GSON = new Gson();

    private final FenvaRen plugin;
    private final SQLManager sql;
    /**
     * One thread runs the tasks in the order given; as a daemon it does not keep the JVM alive, so
     * saveAllSync is the call that waits for a write to finish.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FenvaRen-storage");
        t.setDaemon(true);
        return t;
    });

    private record ChunkData(int x, int z, String world) {}
    private record SpawnData(String world, double x, double y, double z, float yaw, float pitch) {}
    private record LockData(UUID owner, String ownerName) {}
    /**
     * Component names are the keys of the stored JSON.
     */
    private record TownData(String name, UUID mayor, Set<UUID> members, Set<UUID> trusted, List<ChunkData> chunks,
                            double bank, long foundedAt, String world, Map<UUID, Set<Town.Permission>> permissions,
                            Map<Town.Setting, Boolean> settings, SpawnData memberSpawn, SpawnData visitorSpawn,
                            Integer customLevel, Map<String, LockData> chestLocks, Map<String, String> diplomacy,
                            Map<String, Set<Town.Permission>> allyPermissions, boolean forSale, double forSalePrice,
                            String sellerName, double taxAmount, long lastTaxCollection) {}

    public StorageManager(FenvaRen plugin, SQLManager sql) {
        this.plugin = plugin;
        this.sql = sql;
    }

    /** Takes a snapshot now and writes it on the storage thread. */
    public void saveAll() {
        Map<String, String> docs = snapshot();
        writer.execute(() -> sql.save("towns", docs));
    }

    /** Writes now, after any saves still queued. */
    public void saveAllSync() {
        Map<String, String> docs = snapshot();
        await(writer.submit(() -> sql.save("towns", docs)));
    }

    /** Replaces TownManager's towns with the stored ones, after any saves still queued. */
    public void loadAll() {
        List<String> docs = await(writer.submit(() -> sql.load("towns")));
        TownManager tm = plugin.getTownManager();
        // Every current town is deleted first, working over a copy of the collection. An empty
        // store, or a read that failed and returned an empty list, leaves TownManager with no
        // towns.
        for (Town town : new ArrayList<>(tm.getAllTowns())) tm.deleteTown(town);
        for (String doc : docs) {
            try {
                // A document that fails to parse or rebuild is logged and skipped; the others
                // still load.
                tm.loadTown(fromData(GSON.fromJson(doc, TownData.class)));
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Could not load a town: " + e);
            }
        }
    }

    private Map<String, String> snapshot() {
        Map<String, String> docs = new LinkedHashMap<>();
        for (Town t : plugin.getTownManager().getAllTowns()) {
            List<ChunkData> chunks = new ArrayList<>();
            for (ClaimedChunk c : t.getClaimedChunks()) chunks.add(new ChunkData(c.getX(), c.getZ(), c.getWorld()));
            Map<String, LockData> locks = new LinkedHashMap<>();
            t.getChestLocks().forEach((k, l) -> locks.put(k, new LockData(l.getOwner(), l.getOwnerName())));
            // Keyed by lowercase name, which becomes the name column of the SQL table.
            docs.put(t.getName().toLowerCase(), GSON.toJson(new TownData(t.getName(), t.getMayor(), t.getMembers(),
                    t.getTrustedPlayers(), chunks, t.getBank(), t.getFoundedAt(), t.getWorldName(), t.getAllPermissions(),
                    t.getAllSettings(), spawn(t.getMemberSpawn()), spawn(t.getVisitorSpawn()), t.getCustomLevel(), locks,
                    t.getAllDiplomaticRelations(), t.getAllAllyPermissions(), t.isForSale(), t.getForSalePrice(),
                    t.getSellerName(), t.getTaxAmount(), t.getLastTaxCollection())));
        }
        return docs;
    }

    private static Town fromData(TownData d) {
        Set<ClaimedChunk> chunks = new HashSet<>();
        // A HashSet with ClaimedChunk's equals drops duplicate chunks from the document.
        for (ChunkData c : d.chunks()) chunks.add(new ClaimedChunk(c.x(), c.z(), c.world()));
        Town t = new Town(d.name(), d.mayor(), d.members(), d.trusted(), chunks, d.bank(), d.foundedAt(), d.world(),
                d.permissions(), d.settings(), location(d.memberSpawn()), location(d.visitorSpawn()));
        t.setCustomLevel(d.customLevel());
        d.chestLocks().forEach((k, l) -> t.addChestLock(k, l.owner(), l.ownerName()));
        d.diplomacy().forEach(t::setDiplomaticRelation);
        // Each ally gets every Permission set explicitly: true when stored, false otherwise.
        d.allyPermissions().forEach((ally, perms) -> {
            for (Town.Permission p : Town.Permission.values()) t.setAllyPermission(ally, p, perms.contains(p));
        });
        t.setForSale(d.forSale());
        t.setForSalePrice(d.forSalePrice());
        t.setSellerName(d.sellerName());
        t.setTaxAmount(d.taxAmount());
        t.setLastTaxCollection(d.lastTaxCollection());
        return t;
    }

    private static SpawnData spawn(Location l) {
        // A spawn without a world is stored with a null world name.
        return l == null ? null : new SpawnData(l.getWorld() == null ? null : l.getWorld().getName(),
                l.getX(), l.getY(), l.getZ(), l.getYaw(), l.getPitch());
    }

    private static Location location(SpawnData s) {
        // Bukkit.getWorld returns null for a world that is not loaded, so such a spawn comes back
        // with no world.
        return s == null ? null : new Location(s.world() == null ? null : Bukkit.getWorld(s.world()),
                s.x(), s.y(), s.z(), s.yaw(), s.pitch());
    }

    /**
     * Any failure or interrupt while waiting becomes an unchecked IllegalStateException with the
     * cause attached.
     */
    private static <T> T await(Future<T> future) {
        try {
            return future.get();
        } catch (Exception e) {
            throw new IllegalStateException("Storage task failed", e);
        }
    }
}
