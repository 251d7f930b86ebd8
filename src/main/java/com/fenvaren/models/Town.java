/*
 * Holds the full state of one town in a Bukkit plugin: mayor, members, trusted players, claimed
 * chunks, bank, settings, spawns, chest locks, sale and tax fields, and diplomacy. Permission
 * checks go first to the mayor, then to trusted players, then to each member's stored permission
 * set. Permissions for allies are kept apart, keyed by the ally town's name in lower case. All
 * diplomacy lives in one map of "TYPE:TownName" keys with string values, and the helper methods
 * read those values as "ACTIVE", "COMPLETED", ints, longs or expiry timestamps. The town level
 * comes from the member count unless a custom level is set.
 */
package com.fenvaren.models;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public class Town {

    private String name;
    private UUID mayor;
    /**
     * Filled by the first constructor with the mayor. The loading constructor stores the given set
     * reference as is, so it must be non-null and mutable for addMember and removeMember to work.
     */
    private final Set<UUID> members;
    /**
     * Trusted players pass every hasPermission check even if they are not members.
     */
    private final Set<UUID> trustedPlayers;
    /**
     * Holds the town's chunks. claimChunk returns false when an equal chunk is already in the set.
     */
    private final Set<ClaimedChunk> claimedChunks;
    /**
     * Nothing here checks the sign of the amount in deposit or setBank. Only withdraw refuses to
     * go below zero.
     */
    private double bank;
    /**
     * Epoch milliseconds. It is set once in the constructor and read by getFoundedDate.
     */
    private final long foundedAt;
    private String worldName;

    /**
     * Stored per-player permission sets. The mayor and trusted players bypass them in
     * hasPermission and getPermissions.
     */
    private final Map<UUID, Set<Permission>> memberPermissions;
    /**
     * A setting with no key reads as false through getSetting.
     */
    private final Map<Setting, Boolean> settings;
    private Location memberSpawn;
    private Location visitorSpawn;

    /**
     * When null, getLevel derives the level from the member count. When set, it overrides that
     * count.
     */
    private Integer customLevel;

    /**
     * Keyed by the same location string that each ChestLock also stores.
     */
    private final Map<String, ChestLock> chestLocks;

    // ── Diplomacja ─────────────────────────────────────────────────────────
    // Kluczowane jako prefix:targetTown, np.:
    //   "ALLIANCE:SilnaTown"  -> "ACTIVE"
    //   "WAR:WrogieLand"      -> "ACTIVE"
    //   "NON_AGGRESSION:Kraina" -> "<unixTimestampExpiry>"
    private final Map<String, String> diplomacy = new HashMap<>();

    // Uprawnienia dla sojusznikow - klucz: nazwa miasta sojusznika malymi literami
    private final Map<String, Set<Permission>> allyPermissions = new HashMap<>();

    // ── Sprzedaz miasta ─────────────────────────────────────────────────────
    private boolean forSale;
    /**
     * These sale fields are only stored here. No method in this class links them to the bank or to
     * ownership.
     */
    private double  forSalePrice;
    private String  sellerName;

    // ── Podatki ─────────────────────────────────────────────────────────────
    private double taxAmount;             // kwota podatku do zaplaty
    /**
     * Both constructors start this at 0.
     */
    private long   lastTaxCollection;     // timestamp ostatniego poboru podatku

    /**
     * grantAll and getPermissions use values(), so any new constant is granted to the mayor and
     * trusted players at once.
     */
    public enum Permission {
        BUILD, BREAK, PVP,
        MOB_KILL, ITEM_DROP, ITEM_PICKUP, USE_PORTAL,
        DOOR, TRAPDOOR, BUTTON, LEVER,
        FURNACE, HOPPER, DROPPER, DISPENSER,
        ANVIL, ENCHANT_TABLE, BREWING_STAND,
        BEACON, CRAFTING_TABLE, NOTE_BLOCK,
        BED, MINECART, BOAT,
        ARMOR_STAND, ITEM_FRAME,
        REDSTONE, LEASH,
        NAME_TAG, SPAWN_EGG, BUCKET, MILK_BUCKET,
        HORSE, VILLAGER,
        INTERACT, CONTAINER,
        SHEAR, VEHICLE, FLY
    }

    /**
     * Each constant gets its starting value in defaultSettings.
     */
    public enum Setting {
        PVP, MOB_SPAWNING, FIRE_SPREAD, EXPLOSIONS,
        VISITORS, VISITOR_BUILD, VISITOR_BREAK,
        VISITOR_INTERACT, VISITOR_CONTAINER
    }

    /**
     * Creates a brand-new town founded now. The mayor is added straight to members and given every
     * permission, not the smaller default set that addMember grants.
     */
    public Town(String name, UUID mayor, String worldName) {
        this.name = name;
        this.mayor = mayor;
        this.members = new HashSet<>();
        this.trustedPlayers = new HashSet<>();
        this.claimedChunks = new HashSet<>();
        this.bank = 0;
        this.foundedAt = System.currentTimeMillis();
        this.worldName = worldName;
        this.memberPermissions = new HashMap<>();
        this.settings = defaultSettings();
        this.memberSpawn = null;
        this.visitorSpawn = null;
        this.customLevel = null;
        this.chestLocks = new HashMap<>();
        this.forSale = false;
        this.forSalePrice = 0;
        this.sellerName = null;
        this.taxAmount = 0;
        this.lastTaxCollection = 0;
        this.members.add(mayor);
        grantAll(mayor);
    }

    /**
     * Rebuilds a town from stored data. Null trusted players, permissions or settings are replaced
     * with empty sets or the default settings. The mayor is not re-added or re-granted here. Chest
     * locks, custom level, sale, tax, diplomacy and ally permissions start empty or zero, so the
     * caller must set them again after construction.
     */
    public Town(String name, UUID mayor, Set<UUID> members, Set<UUID> trustedPlayers,
                Set<ClaimedChunk> chunks, double bank, long foundedAt, String worldName,
                Map<UUID, Set<Permission>> memberPermissions, Map<Setting, Boolean> settings, Location memberSpawn, Location visitorSpawn) {
        this.name = name;
        this.mayor = mayor;
        this.members = members;
        this.trustedPlayers = trustedPlayers != null ? trustedPlayers : new HashSet<>();
        this.claimedChunks = chunks;
        this.bank = bank;
        this.foundedAt = foundedAt;
        this.worldName = worldName;
        this.memberPermissions = memberPermissions != null ? memberPermissions : new HashMap<>();
        this.settings = settings != null ? settings : defaultSettings();
        this.memberSpawn = memberSpawn;
        this.visitorSpawn = visitorSpawn;
        this.customLevel = null;
        this.chestLocks = new HashMap<>();
        this.forSale = false;
        this.forSalePrice = 0;
        this.sellerName = null;
        this.taxAmount = 0;
        this.lastTaxCollection = 0;
    }

    /**
     * Builds a new map on each call, so towns never share one settings instance. By default
     * visitors may enter and interact but may not build, break or open containers.
     */
    private static Map<Setting, Boolean> defaultSettings() {
        Map<Setting, Boolean> s = new HashMap<>();
        s.put(Setting.PVP, false);
        s.put(Setting.MOB_SPAWNING, true);
        s.put(Setting.FIRE_SPREAD, false);
        s.put(Setting.EXPLOSIONS, false);
        s.put(Setting.VISITORS, true);
        s.put(Setting.VISITOR_BUILD, false);
        s.put(Setting.VISITOR_BREAK, false);
        s.put(Setting.VISITOR_INTERACT, true);
        s.put(Setting.VISITOR_CONTAINER, false);
        return s;
    }

    // ─── TRUST ───────────────────────────────────────────────────────────────
    public boolean isTrusted(UUID uuid)               { return trustedPlayers.contains(uuid); }
    public void addTrust(UUID uuid)                   { trustedPlayers.add(uuid); }
    public void removeTrust(UUID uuid)                { trustedPlayers.remove(uuid); }
    public Set<UUID> getTrustedPlayers()              { return Collections.unmodifiableSet(trustedPlayers); }

    // ─── SETTINGS ────────────────────────────────────────────────────────────
    public boolean getSetting(Setting s)              { return settings.getOrDefault(s, false); }
    public void setSetting(Setting s, boolean v)      { settings.put(s, v); }
    /**
     * A missing key is taken as false, so the first toggle stores true.
     */
    public void toggleSetting(Setting s)              { settings.put(s, !getSetting(s)); }
    /**
     * Read-only view of the live map, so later setSetting calls show through it.
     */
    public Map<Setting, Boolean> getAllSettings()     { return Collections.unmodifiableMap(settings); }

    // ─── SPAWNS ──────────────────────────────────────────────────────────────
    public Location getMemberSpawn()                  { return memberSpawn; }
    public void setMemberSpawn(Location loc)          { this.memberSpawn = loc; }
    public Location getVisitorSpawn()                 { return visitorSpawn; }
    public void setVisitorSpawn(Location loc)         { this.visitorSpawn = loc; }

    // ─── SPRZEDAZ MIASTA ─────────────────────────────────────────────────────
    public boolean isForSale()                        { return forSale; }
    public void setForSale(boolean forSale)           { this.forSale = forSale; }
    public double getForSalePrice()                   { return forSalePrice; }
    public void setForSalePrice(double price)         { this.forSalePrice = price; }
    public String getSellerName()                     { return sellerName; }
    public void setSellerName(String name)            { this.sellerName = name; }

    // ─── TAX ─────────────────────────────────────────────────────────────────
    public double getTaxAmount()                      { return taxAmount; }
    public void setTaxAmount(double amount)           { this.taxAmount = amount; }
    public long getLastTaxCollection()                { return lastTaxCollection; }
    public void setLastTaxCollection(long timestamp)  { this.lastTaxCollection = timestamp; }

    // ─── PERMISSIONS ─────────────────────────────────────────────────────────
    public boolean hasPermission(UUID uuid, Permission perm) {
        if (mayor.equals(uuid)) return true;
        if (trustedPlayers.contains(uuid)) return true;
        Set<Permission> perms = memberPermissions.get(uuid);
        return perms != null && perms.contains(perm);
    }
    public void grantPermission(UUID uuid, Permission perm) {
        memberPermissions.computeIfAbsent(uuid, k -> new HashSet<>()).add(perm);
    }
    public void revokePermission(UUID uuid, Permission perm) {
        Set<Permission> perms = memberPermissions.get(uuid);
        if (perms != null) perms.remove(perm);
    }
    /**
     * For the mayor or a trusted player hasPermission is always true, so this always revokes from
     * their stored set while their checks keep passing.
     */
    public void togglePermission(UUID uuid, Permission perm) {
        if (hasPermission(uuid, perm)) revokePermission(uuid, perm);
        else grantPermission(uuid, perm);
    }
    /**
     * Replaces any earlier set with a new set of every Permission, discarding custom choices.
     */
    public void grantAll(UUID uuid) {
        memberPermissions.put(uuid, new HashSet<>(Arrays.asList(Permission.values())));
    }
    /**
     * Stores an empty set instead of removing the entry, so a later addMember (putIfAbsent) keeps
     * it empty rather than restoring the defaults.
     */
    public void revokeAll(UUID uuid)                  { memberPermissions.put(uuid, new HashSet<>()); }
    /**
     * The mayor and trusted players get a new mutable set of all permissions. Other players get a
     * read-only view of their stored set, or of a throwaway empty set.
     */
    public Set<Permission> getPermissions(UUID uuid) {
        if (mayor.equals(uuid) || trustedPlayers.contains(uuid))
            return new HashSet<>(Arrays.asList(Permission.values()));
        return Collections.unmodifiableSet(memberPermissions.getOrDefault(uuid, new HashSet<>()));
    }
    public Map<UUID, Set<Permission>> getAllPermissions() {
        return Collections.unmodifiableMap(memberPermissions);
    }

    // ─── GETTERS / SETTERS ───────────────────────────────────────────────────
    public String getName()                           { return name; }
    public void setName(String name)                  { this.name = name; }
    public UUID getMayor()                            { return mayor; }
    /**
     * Grants the new mayor everything, but does not add them to members. The previous mayor keeps
     * their membership and stored permissions.
     */
    public void setMayor(UUID mayor)                  { this.mayor = mayor; grantAll(mayor); }
    public Set<UUID> getMembers()                     { return Collections.unmodifiableSet(members); }
    public Set<ClaimedChunk> getClaimedChunks()       { return Collections.unmodifiableSet(claimedChunks); }
    public double getBank()                           { return bank; }
    public long getFoundedAt()                        { return foundedAt; }
    public String getWorldName()                      { return worldName; }

    /**
     * Gives a new member seven default permissions. putIfAbsent keeps any set already stored for
     * this player, such as one loaded from data or emptied by revokeAll.
     */
    public void addMember(UUID uuid) {
        members.add(uuid);
        Set<Permission> defaults = new HashSet<>();
        defaults.add(Permission.BUILD);
        defaults.add(Permission.BREAK);
        defaults.add(Permission.DOOR);
        defaults.add(Permission.TRAPDOOR);
        defaults.add(Permission.BUTTON);
        defaults.add(Permission.LEVER);
        defaults.add(Permission.ITEM_DROP);
        memberPermissions.putIfAbsent(uuid, defaults);
    }
    /**
     * Removes only membership and stored permissions. Trust is separate, so a trusted ex-member
     * still passes hasPermission.
     */
    public void removeMember(UUID uuid) {
        members.remove(uuid);
        memberPermissions.remove(uuid);
    }

    public boolean isMember(UUID uuid)                { return members.contains(uuid); }
    public boolean isMayor(UUID uuid)                 { return mayor.equals(uuid); }
    public int getMemberCount()                       { return members.size(); }
    public int getChunkCount()                        { return claimedChunks.size(); }

    public void deposit(double amount)                { this.bank += amount; }
    public void setBank(double amount)                { this.bank = amount; }
    /**
     * An amount equal to the balance is allowed. With bank 100, withdraw(100) leaves 0 and returns
     * true, while withdraw(100.01) returns false and changes nothing.
     */
    public boolean withdraw(double amount) {
        if (bank < amount) return false;
        bank -= amount;
        return true;
    }

    /**
     * Returns the result of Set.add, which is false when an equal chunk is already claimed.
     */
    public boolean claimChunk(int x, int z, String world) {
        return claimedChunks.add(new ClaimedChunk(x, z, world));
    }
    /**
     * Matches on x, z and world name field by field. Returns true if at least one chunk was
     * removed.
     */
    public boolean unclaimChunk(int x, int z, String world) {
        return claimedChunks.removeIf(c -> c.getX() == x && c.getZ() == z && c.getWorld().equals(world));
    }
    public boolean hasChunk(int x, int z, String world) {
        return claimedChunks.stream().anyMatch(c -> c.getX() == x && c.getZ() == z && c.getWorld().equals(world));
    }
    /**
     * Matches a Bukkit chunk by its coordinates and its world's name.
     */
    public boolean hasChunk(Chunk chunk) {
        return hasChunk(chunk.getX(), chunk.getZ(), chunk.getWorld().getName());
    }
    public void unclaimAll() {
        claimedChunks.clear();
    }

    /**
     * Falls back to the UUID string when the server knows no name for the mayor.
     */
    public String getMayorName() {
        OfflinePlayer op = Bukkit.getOfflinePlayer(mayor);
        return op.getName() != null ? op.getName() : mayor.toString();
    }
    /**
     * Builds a new formatter on each call and formats in the JVM's default time zone as
     * day/month/year.
     */
    public String getFoundedDate() {
        return new SimpleDateFormat("dd/MM/yyyy").format(new Date(foundedAt));
    }

    // ─── POZIOM ──────────────────────────────────────────────────────────────
    public int getLevel() {
        if (customLevel != null) return customLevel;
        int count = getMemberCount();
        if (count >= 20) return 12;
        if (count >= 18) return 11;
        if (count >= 16) return 10;
        if (count >= 14) return 9;
        if (count >= 12) return 8;
        if (count >= 10) return 7;
        if (count >= 8) return 6;
        if (count >= 6) return 5;
        if (count >= 5) return 4;
        if (count >= 4) return 3;
        if (count >= 3) return 2;
        return 1;
    }
    public Integer getCustomLevel() { return customLevel; }
    public void setCustomLevel(Integer level) { this.customLevel = level; }
    public boolean hasCustomLevel() { return customLevel != null; }

    /**
     * Joins names with ", ", adding the separator before every name except the first. Players
     * without a known name appear as their UUID. The order is the set's iteration order.
     */
    public String getMembersString() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (UUID uuid : members) {
            if (i++ > 0) sb.append(", ");
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            sb.append(op.getName() != null ? op.getName() : uuid.toString());
        }
        return sb.toString();
    }

    // ─── CHEST LOCKS ─────────────────────────────────────────────────────────
    public static class ChestLock {
        private final UUID owner;
        private final String ownerName;
        private final long createdAt;
        private final String locationKey;

        public ChestLock(UUID owner, String ownerName, String locationKey) {
            this.owner = owner;
            this.ownerName = ownerName;
            this.createdAt = System.currentTimeMillis();
            this.locationKey = locationKey;
        }
        public UUID getOwner()          { return owner; }
        public String getOwnerName()    { return ownerName; }
        public long getCreatedAt()      { return createdAt; }
        public String getLocationKey()  { return locationKey; }
    }

    /**
     * Replaces any existing lock stored under the same location key.
     */
    public void addChestLock(String locationKey, UUID owner, String ownerName) {
        chestLocks.put(locationKey, new ChestLock(owner, ownerName, locationKey));
    }
    public void removeChestLock(String locationKey) { chestLocks.remove(locationKey); }
    public ChestLock getChestLock(String locationKey) { return chestLocks.get(locationKey); }
    public boolean hasChestLock(String locationKey) { return chestLocks.containsKey(locationKey); }
    /**
     * With no lock at the key this returns false, even for the mayor. Otherwise it returns true
     * for the lock owner or the mayor.
     */
    public boolean canUnlock(UUID uuid, String locationKey) {
        ChestLock lock = chestLocks.get(locationKey);
        if (lock == null) return false;
        return lock.getOwner().equals(uuid) || isMayor(uuid);
    }
    /**
     * Unlike the other getters, this returns the live mutable map.
     */
    public Map<String, ChestLock> getChestLocks() { return chestLocks; }

    // ─── DIPLOMACJA — ogólne ──────────────────────────────────────────────────

    /**
     * Klucze w mapie diplomacy:
     *   "ALLIANCE:NazwaTown"          -> "ACTIVE"
     *   "WAR:NazwaTown"               -> "ACTIVE"
     *   "NON_AGGRESSION:NazwaTown"    -> "<unixTimestampExpiry>"
     *   "WAR_STATUS:NazwaTown"        -> "COMPLETED" / null
     */

    public void addDiplomaticRelation(String type, String otherTownName, String value) {
        // Builds the key as type + ":" + town name, for example "WAR:Kraina". Names are
        // case-sensitive here, unlike the ally permission keys.
        diplomacy.put(type + ":" + otherTownName, value);
    }

    /**
     * Takes a key that is already built. The caller must supply the "TYPE:Town" form that the
     * readers below expect.
     */
    public void setDiplomaticRelation(String fullKey, String value) {
        diplomacy.put(fullKey, value);
    }

    public void removeDiplomaticRelation(String type, String otherTownName) {
        diplomacy.remove(type + ":" + otherTownName);
    }

    /**
     * Checks only that the key exists, whatever its value.
     */
    public boolean hasDiplomaticRelation(String type, String otherTownName) {
        return diplomacy.containsKey(type + ":" + otherTownName);
    }

    // ── Pomocnicze: sprawdz wojna / sojusz / pakt ─────────────────────────────

    public boolean isAtWarWith(String otherTownName) {
        // True only when the value is exactly "ACTIVE". A key holding any other value counts as no
        // war.
        String val = diplomacy.get("WAR:" + otherTownName);
        return "ACTIVE".equals(val);
    }

    public boolean isAlliedWith(String otherTownName) {
        String val = diplomacy.get("ALLIANCE:" + otherTownName);
        return "ACTIVE".equals(val);
    }

    /**
     * Zwraca true jesli pakt o nieagresji jest aktywny i nie wygasl.
     */
    public boolean hasNonAggressionPactWith(String otherTownName) {
        // Parses the value as a long and compares it with System.currentTimeMillis, so the expiry
        // is in milliseconds. If the stored value is now + 60000, this returns true for about one
        // minute. After that the first call removes the entry and returns false. An unparsable
        // value returns false but stays in the map.
        String val = diplomacy.get("NON_AGGRESSION:" + otherTownName);
        if (val == null) return false;
        try {
            long expiry = Long.parseLong(val);
            if (System.currentTimeMillis() > expiry) {
                diplomacy.remove("NON_AGGRESSION:" + otherTownName);
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Returns the raw string, or null when the key is absent.
     */
    public String getDiplomacyValue(String type, String otherTownName) {
        return diplomacy.get(type + ":" + otherTownName);
    }

    /**
     * Read-only view backed by the live diplomacy map.
     */
    public Map<String, String> getAllDiplomaticRelations() {
        return Collections.unmodifiableMap(diplomacy);
    }

    // ── Uprawnienia sojusznikow ───────────────────────────────────────────────

    public boolean hasAllyPermission(String allyTownName, Permission perm) {
        // Lowercases the name, so "Kraina" and "kraina" reach the same entry.
        Set<Permission> perms = allyPermissions.get(allyTownName.toLowerCase());
        return perms != null && perms.contains(perm);
    }

    public void setAllyPermission(String allyTownName, Permission perm, boolean value) {
        String key = allyTownName.toLowerCase();
        // Creates the entry even when value is false, leaving an empty set behind.
        Set<Permission> perms = allyPermissions.computeIfAbsent(key, k -> new HashSet<>());
        if (value) perms.add(perm);
        else perms.remove(perm);
    }

    public Set<Permission> getAllyPermissions(String allyTownName) {
        // For a known ally this returns the stored set itself, so changes to it persist. For an
        // unknown ally it returns a new empty set that is not stored.
        return allyPermissions.getOrDefault(allyTownName.toLowerCase(), new HashSet<>());
    }

    public Map<String, Set<Permission>> getAllAllyPermissions() {
        return Collections.unmodifiableMap(allyPermissions);
    }

    public void clearAllyPermissions(String allyTownName) {
        allyPermissions.remove(allyTownName.toLowerCase());
    }

    // ── Gettery list ─────────────────────────────────────────────────────────

    public List<String> getWars() {
        List<String> result = new ArrayList<>();
        for (String key : diplomacy.keySet()) {
            int ci = key.indexOf(':');
            if (ci > 0) {
                String type  = key.substring(0, ci);
                String other = key.substring(ci + 1);
                if (type.equals("WAR") && !key.startsWith("WAR_DECLARATION:"))
                    result.add(other);
            }
        }
        return result;
    }

    /**
     * Lists towns whose "WAR_STATUS" entry holds exactly "COMPLETED". Other statuses are ignored.
     */
    public List<String> getCompletedWarEnemies() {
        List<String> result = new ArrayList<>();
        for (String key : diplomacy.keySet()) {
            if (key.startsWith("WAR_STATUS:")) {
                String enemy = key.substring("WAR_STATUS:".length());
                if ("COMPLETED".equals(diplomacy.get(key)))
                    result.add(enemy);
            }
        }
        return result;
    }

    /**
     * Lists every "ALLIANCE" key whatever its value, so it can include alliances for which
     * isAlliedWith returns false.
     */
    public List<String> getAlliances() {
        List<String> result = new ArrayList<>();
        for (String key : diplomacy.keySet()) {
            int ci = key.indexOf(':');
            if (ci > 0) {
                String type  = key.substring(0, ci);
                String other = key.substring(ci + 1);
                if (type.equals("ALLIANCE") && !key.startsWith("ALLIANCE_INVITE:"))
                    result.add(other);
            }
        }
        return result;
    }

    /**
     * Expiry is not checked here. Pacts that have lapsed stay listed until
     * hasNonAggressionPactWith removes them.
     */
    public List<String> getNonAggressionPacts() {
        List<String> result = new ArrayList<>();
        for (String key : diplomacy.keySet()) {
            int ci = key.indexOf(':');
            if (ci > 0) {
                String type  = key.substring(0, ci);
                String other = key.substring(ci + 1);
                if (type.equals("NON_AGGRESSION") && !key.startsWith("NON_AGGRESSION_REQUEST:"))
                    result.add(other);
            }
        }
        return result;
    }

    /**
     * Any key with the "ALLIANCE_INVITE:" prefix counts, and its value is ignored. The rest of the
     * key is returned as the inviting town's name.
     */
    public List<String> getReceivedAllianceInvites() {
        List<String> result = new ArrayList<>();
        for (String key : diplomacy.keySet()) {
            if (key.startsWith("ALLIANCE_INVITE:"))
                result.add(key.substring("ALLIANCE_INVITE:".length()));
        }
        return result;
    }

    /**
     * Works like getReceivedAllianceInvites but for the "NON_AGGRESSION_REQUEST:" prefix.
     */
    public List<String> getReceivedPactRequests() {
        List<String> result = new ArrayList<>();
        for (String key : diplomacy.keySet()) {
            if (key.startsWith("NON_AGGRESSION_REQUEST:"))
                result.add(key.substring("NON_AGGRESSION_REQUEST:".length()));
        }
        return result;
    }

    // ── Dane wojenne ─────────────────────────────────────────────────────────

    public int getWarInt(String type, String otherTown) {
        String val = diplomacy.get(type + ":" + otherTown);
        if (val == null) return 0;
        try { return Integer.parseInt(val); }
        catch (NumberFormatException e) { return 0; }
    }

    /**
     * Stores the number as a decimal string and overwrites any earlier value under the same key.
     */
    public void setWarInt(String type, String otherTown, int value) {
        diplomacy.put(type + ":" + otherTown, String.valueOf(value));
    }

    /**
     * Same rules as getWarInt, but for long values. A missing or unparsable value returns 0.
     */
    public long getWarLong(String type, String otherTown) {
        String val = diplomacy.get(type + ":" + otherTown);
        if (val == null) return 0L;
        try { return Long.parseLong(val); }
        catch (NumberFormatException e) { return 0L; }
    }

    /**
     * Stores the long as a decimal string under type + ":" + town name.
     */
    public void setWarLong(String type, String otherTown, long value) {
        diplomacy.put(type + ":" + otherTown, String.valueOf(value));
    }

    /**
     * Returns null when no status was stored for that town.
     */
    public String getWarStatus(String otherTown) {
        return diplomacy.get("WAR_STATUS:" + otherTown);
    }

    /**
     * getCompletedWarEnemies lists this town only when the status is exactly "COMPLETED".
     */
    public void setWarStatus(String otherTown, String status) {
        diplomacy.put("WAR_STATUS:" + otherTown, status);
    }
}
