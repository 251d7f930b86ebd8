/*
 * Tracks towns in memory together with three lookup maps that all use the lowercased town name as
 * the town key: claimed chunk to town, player to town, and pending invite to town. The create,
 * load, rename, delete, claim, unclaim and membership methods change a Town and the matching index
 * entries together. Lookups turn a player id or chunk into a town key first, then read the town
 * from the main map. Claim and level limits are read from the plugin config on each call.
 */
package com.fenvaren.managers;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.ClaimedChunk;
import com.fenvaren.models.Town;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class TownManager {

    private final FenvaRen plugin;
    /**
     * Lowercased town name to town. Every other index stores these keys, so name lookups ignore
     * case: "Oakvale" and "oakvale" are the same town.
     */
    private final Map<String, Town> towns = new ConcurrentHashMap<>();
    /**
     * Chunk key, as produced by ClaimedChunk.toKey, to town key.
     */
    private final Map<String, String> chunkIndex = new ConcurrentHashMap<>();
    private final Map<UUID, String> playerTownMap = new ConcurrentHashMap<>();
    /**
     * Invited player to the town key of their single pending invite. A new invite replaces the old
     * one.
     */
    private final Map<UUID, String> pendingInvites = new ConcurrentHashMap<>();

    public TownManager(FenvaRen plugin) {
        this.plugin = plugin;
    }

    public boolean createTown(String name, Player mayor, Chunk startChunk) {
        String key = name.toLowerCase();
        // A name that differs only in case from an existing town is refused here.
        if (towns.containsKey(key)) return false;

        Town town = new Town(name, mayor.getUniqueId(), startChunk.getWorld().getName());
        town.claimChunk(startChunk.getX(), startChunk.getZ(), startChunk.getWorld().getName());
        // The spawn is cloned so that later changes to the mayor's live Location object do not
        // move the town spawn.
        town.setMemberSpawn(mayor.getLocation().clone());

        towns.put(key, town);
        playerTownMap.put(mayor.getUniqueId(), key);
        chunkIndex.put(
                new ClaimedChunk(startChunk.getX(), startChunk.getZ(), startChunk.getWorld().getName()).toKey(), key);
        return true;
    }

    public void deleteTown(Town town) {
        String key = town.getName().toLowerCase();
        // Index entries are removed before the town itself. Lookups that still find a chunk or
        // member key during this time get null from towns.get only after the final remove.
        for (ClaimedChunk cc : town.getClaimedChunks()) {
            chunkIndex.remove(cc.toKey());
        }
        for (UUID uuid : town.getMembers()) {
            playerTownMap.remove(uuid);
        }

        towns.remove(key);
    }

    public boolean renameTown(Town town, String newName) {
        String newKey = newName.toLowerCase();
        // The second condition lets a town change only the case of its name. For example, "oak" to
        // "OAK" gives the same key, so the town is removed and added back under it.
        if (towns.containsKey(newKey) && !newKey.equals(town.getName().toLowerCase())) {
            return false;
        }

        String oldKey = town.getName().toLowerCase();
        towns.remove(oldKey);
        town.setName(newName);
        towns.put(newKey, town);

        for (UUID uuid : town.getMembers()) {
            playerTownMap.put(uuid, newKey);
        }

        // Each chunk entry that points at the old key is rewritten. ConcurrentHashMap allows put
        // on existing keys while its entry set is being iterated.
        for (Map.Entry<String, String> entry : chunkIndex.entrySet()) {
            if (entry.getValue().equals(oldKey)) {
                chunkIndex.put(entry.getKey(), newKey);
            }
        }
        // Pending invites hold the town key too, so they follow the new name.
        pendingInvites.replaceAll((uuid, key) -> key.equals(oldKey) ? newKey : key);

        return true;
    }

    public Town getTown(String name) {
        return towns.get(name.toLowerCase());
    }

    public Town getPlayerTown(UUID uuid) {
        String key = playerTownMap.get(uuid);
        return key != null ? towns.get(key) : null;
    }

    public Town getPlayerTown(Player player) {
        return getPlayerTown(player.getUniqueId());
    }

    public Town getChunkTown(Chunk chunk) {
        return getChunkTown(chunk.getX(), chunk.getZ(), chunk.getWorld().getName());
    }

    public Town getChunkTown(int x, int z, String world) {
        // This key is built by hand as world:x:z. It must use the same form as ClaimedChunk.toKey,
        // or claimed chunks will read as unclaimed.
        String key = chunkIndex.get(world + ":" + x + ":" + z);
        return key != null ? towns.get(key) : null;
    }

    public boolean isClaimed(Chunk chunk) {
        return getChunkTown(chunk) != null;
    }

    public Collection<Town> getAllTowns() {
        // A read-only view of the live map, so towns added or removed later show up through it.
        return Collections.unmodifiableCollection(towns.values());
    }

    public int getTownCount() {
        return towns.size();
    }

    public boolean claimChunk(Town town, Chunk chunk) {
        // Town.claimChunk returning false, for example when the chunk is already held, leaves the
        // index untouched.
        if (!town.claimChunk(chunk.getX(), chunk.getZ(), chunk.getWorld().getName())) return false;
        chunkIndex.put(new ClaimedChunk(chunk.getX(), chunk.getZ(), chunk.getWorld().getName()).toKey(),
                town.getName().toLowerCase());
        return true;
    }

    public int unclaimChunk(Town town, Chunk chunk) {
        if (!town.unclaimChunk(chunk.getX(), chunk.getZ(), chunk.getWorld().getName())) return 0;
        chunkIndex.remove(new ClaimedChunk(chunk.getX(), chunk.getZ(), chunk.getWorld().getName()).toKey());
        // Only a chunk this town actually released has its chest locks cleared. The result is the
        // number of locks removed, and 0 means the chunk was not this town's.
        return removeChestLocksInChunk(town, chunk);
    }

    public int unclaimAll(Town town) {
        int totalRemoved = 0;
        for (ClaimedChunk cc : town.getClaimedChunks()) {
            chunkIndex.remove(cc.toKey());
            World world = Bukkit.getWorld(cc.getWorld());
            // Chunks in worlds that are not loaded still lose their index entry here, but their
            // locks are neither counted nor removed.
            if (world != null) {
                Chunk c = world.getChunkAt(cc.getX(), cc.getZ());
                totalRemoved += removeChestLocksInChunk(town, c);
            }
        }
        // The town's own claim list is cleared only after the loop, because the loop iterates over
        // that same list.
        town.unclaimAll();
        return totalRemoved;
    }

    public int removeChestLocksInChunk(Town town, Chunk chunk) {
        String world = chunk.getWorld().getName();
        int cx = chunk.getX();
        int cz = chunk.getZ();
        List<String> locksToRemove = new ArrayList<>();
        for (Map.Entry<String, Town.ChestLock> entry : town.getChestLocks().entrySet()) {
            String key = entry.getKey();
            // Lock keys have the form world:x:y:z
            String[] parts = key.split(":");
            if (parts.length != 4) continue;
            if (!parts[0].equals(world)) continue;
            int lockX = Integer.parseInt(parts[1]);
            int lockZ = Integer.parseInt(parts[3]);
            // Chunk coordinates times 16 give the first block of the chunk, which also holds for
            // negative chunks. For example, cx = -1 covers block x from -16 to -1, so a lock at x
            // = -5 falls inside.
            int chunkStartX = cx * 16;
            int chunkStartZ = cz * 16;
            if (lockX >= chunkStartX && lockX < chunkStartX + 16 && lockZ >= chunkStartZ && lockZ < chunkStartZ + 16) {
                locksToRemove.add(key);
            }
        }
        // Keys are gathered first and removed afterwards, so the lock map is not changed while it
        // is being iterated.
        for (String key : locksToRemove) {
            town.removeChestLock(key);
        }
        if (!locksToRemove.isEmpty()) {
            plugin.getLogger().info("Removed " + locksToRemove.size() + " chest lock(s) from unclaimed chunk at ("
                    + cx + ", " + cz + ") in world '" + world + "'");
        }
        return locksToRemove.size();
    }

    public void addMember(Town town, UUID uuid) {
        town.addMember(uuid);
        playerTownMap.put(uuid, town.getName().toLowerCase());
    }

    public void removeMember(Town town, UUID uuid) {
        town.removeMember(uuid);
        playerTownMap.remove(uuid);
    }

    public void sendInvite(UUID target, String townName) {
        pendingInvites.put(target, townName.toLowerCase());
    }

    public String getPendingInvite(UUID target) {
        return pendingInvites.get(target);
    }

    public void removeInvite(UUID target) {
        pendingInvites.remove(target);
    }

    public boolean hasInvite(UUID target) {
        return pendingInvites.containsKey(target);
    }

    /**
     * For example, base-chunks 4 and bonus-chunks 2 at the town's level give a limit of 6. A level
     * with no config entry adds nothing.
     */
    public int getMaxChunks(Town town) {
        int level = town.getLevel();
        int base = plugin.getConfig().getInt("town.base-chunks", 4);
        int bonusChunks = plugin.getConfig().getInt("town.levels." + level + ".bonus-chunks", 0);
        return base + bonusChunks;
    }

    public int getBonusChunks(Town town) {
        int level = town.getLevel();
        return plugin.getConfig().getInt("town.levels." + level + ".bonus-chunks", 0);
    }

    public int getMembersRequiredForLevel(int level) {
        // With no config entry, the requirement equals the level itself. For example, level 5
        // needs 5 members.
        return plugin.getConfig().getInt("town.levels." + level + ".members-required", level);
    }

    public int getNextLevelMembersRequired(Town town) {
        int currentLevel = town.getLevel();
        // At level 12 and above there is no next level, and -1 marks that.
        if (currentLevel >= 12) return -1;
        return getMembersRequiredForLevel(currentLevel + 1);
    }

    public boolean canClaim(Town town) {
        // The comparison is strict, so with a limit of 6 a town holding 6 chunks cannot claim
        // another.
        return town.getChunkCount() < getMaxChunks(town);
    }

    public int getMaxMembers() {
        return plugin.getConfig().getInt("town.max-members", 20);
    }

    /**
     * Used for towns read from storage. It registers the town and rebuilds its member and chunk
     * index entries without the checks that createTown makes.
     */
    public void loadTown(Town town) {
        String key = town.getName().toLowerCase();
        towns.put(key, town);
        for (UUID uuid : town.getMembers()) {
            playerTownMap.put(uuid, key);
        }
        for (ClaimedChunk cc : town.getClaimedChunks()) {
            chunkIndex.put(cc.toKey(), key);
        }
    }

    public Map<String, Town> getRawTownMap() {
        // The live map, not a copy. Changes made through it skip the player and chunk indexes.
        return towns;
    }
}
