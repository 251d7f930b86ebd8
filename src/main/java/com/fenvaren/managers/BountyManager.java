/*
 * Keeps bounties in memory, grouped by target UUID, together with a running count of bounties
 * placed, and mirrors them to bounties.yml in the plugin's data folder. load() replaces the map
 * from the file. addBounty, removeAllBountiesForTarget and updatePlayerName each rewrite the whole
 * file through save() right after changing the map. Because save writes only what is in memory,
 * load must run before any mutator or stored bounties are overwritten. Read methods wrap each
 * target's list in a TargetBounty snapshot that copies the list and sums its amounts once.
 */
package com.fenvaren.managers;

import com.fenvaren.FenvaRen;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class BountyManager {

    private final FenvaRen plugin;
    private final File bountyFile;

    // uuid -> list of bounties on that player
    private final Map<UUID, List<Bounty>> bountiesByTarget = new HashMap<>();
    /**
     * Incremented on every added bounty and never decremented on removal; persisted under
     * stats.total-bounties.
     */
    private int totalBounties = 0;

    public BountyManager(FenvaRen plugin) {
        this.plugin = plugin;
        this.bountyFile = new File(plugin.getDataFolder(), "bounties.yml");
    }

    // ── Load ──────────────────────────────────────────────────────
    public void load() {
        // A missing file leaves the map and counter untouched, so they stay empty and 0 on first
        // start.
        if (!bountyFile.exists()) return;
        FileConfiguration config = YamlConfiguration.loadConfiguration(bountyFile);
        // Clearing makes load a replacement rather than a merge with whatever is already in
        // memory.
        bountiesByTarget.clear();

        if (config.isConfigurationSection("bounties")) {
            for (String targetUuidStr : config.getConfigurationSection("bounties").getKeys(false)) {
                try {
                    // A key that is not a UUID throws here; the catch below logs it and skips only
                    // this target.
                    UUID targetUuid = UUID.fromString(targetUuidStr);
                    String targetName = config.getString("bounties." + targetUuidStr + ".target-name", "Unknown");

                    List<Bounty> bounties = new ArrayList<>();
                    if (config.isConfigurationSection("bounties." + targetUuidStr + ".bounties")) {
                        for (String setterUuidStr : config.getConfigurationSection("bounties." + targetUuidStr + ".bounties").getKeys(false)) {
                            try {
                                UUID setterUuid = UUID.fromString(setterUuidStr);
                                String setterName = config.getString("bounties." + targetUuidStr + ".bounties." + setterUuidStr + ".setter-name", "Unknown");
                                // A missing amount loads as 0, even though addBounty never stores
                                // one that low.
                                double amount = config.getDouble("bounties." + targetUuidStr + ".bounties." + setterUuidStr + ".amount", 0);

                                // Each setter key becomes one Bounty, so after a reload a setter
                                // has at most one bounty per target. Its createdAt becomes the
                                // load time, since the constructor sets it.
                                bounties.add(new Bounty(targetUuid, targetName, setterUuid, setterName, amount));
                            } catch (Exception ex) {
                                plugin.getLogger().warning("Failed to load bounty setter: " + setterUuidStr);
                            }
                        }
                    }
                    // Targets with no readable setter entries are left out, so the map never holds
                    // an empty list from loading.
                    if (!bounties.isEmpty()) {
                        bountiesByTarget.put(targetUuid, bounties);
                    }
                } catch (Exception e) {
                    plugin.getLogger().warning("Failed to load bounty for UUID: " + targetUuidStr);
                }
            }
        }
        totalBounties = config.getInt("stats.total-bounties", 0);
        plugin.getLogger().info("Loaded " + bountiesByTarget.size() + " targets with bounties.");
    }

    // ── Save ──────────────────────────────────────────────────────
    public void save() {
        // Starting from an empty configuration means removed targets vanish from the file instead
        // of lingering.
        FileConfiguration config = new YamlConfiguration();

        for (Map.Entry<UUID, List<Bounty>> entry : bountiesByTarget.entrySet()) {
            String targetUuidStr = entry.getKey().toString();
            List<Bounty> bounties = entry.getValue();
            if (bounties.isEmpty()) continue;

            // The name is taken from the first bounty; updatePlayerName keeps all of a target's
            // bounties on the same name.
            config.set("bounties." + targetUuidStr + ".target-name", bounties.get(0).getTargetName());
            // Several bounties from the same setter on one target use the same keys, so their
            // amounts are added up into one entry on disk.
            for (Bounty bounty : bounties) {
                String setterUuidStr = bounty.getSetter().toString();
                String amountPath = "bounties." + targetUuidStr + ".bounties." + setterUuidStr + ".amount";
                config.set("bounties." + targetUuidStr + ".bounties." + setterUuidStr + ".setter-name", bounty.getSetterName());
                // Example: setter A places 50 and then 25 on target T; the path reads 0+50, then
                // 50+25, so 75 is written and reloads as a single Bounty of 75.
                config.set(amountPath, config.getDouble(amountPath, 0) + bounty.getAmount());
            }
        }
        config.set("stats.total-bounties", totalBounties);

        try {
            // On failure the error is only logged; the in-memory map stays as it was.
            config.save(bountyFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save bounties: " + e.getMessage());
        }
    }

    // ── Queries ───────────────────────────────────────────────────
    public boolean hasBounty(UUID player) {
        // Lists are never stored empty (addBounty rejects an amount of 0 or less, and load skips
        // empty targets), so a present key means at least one bounty.
        return bountiesByTarget.containsKey(player);
    }

    public TargetBounty getTargetBounty(UUID player) {
        List<Bounty> bounties = bountiesByTarget.get(player);
        if (bounties == null || bounties.isEmpty()) return null;
        // Returns null, not an empty snapshot, when the player has no bounties.
        return new TargetBounty(player, bounties.get(0).getTargetName(), bounties);
    }

    public List<TargetBounty> getAllTargetBounties() {
        List<TargetBounty> result = new ArrayList<>();
        for (Map.Entry<UUID, List<Bounty>> entry : bountiesByTarget.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                result.add(new TargetBounty(entry.getKey(), entry.getValue().get(0).getTargetName(), entry.getValue()));
            }
        }
        return result;
    }

    /**
     * The match is a case-insensitive substring on the target name or on any setter name; a null
     * or empty filter returns every target. Example: the filter "ALE" matches a target named
     * "Alex".
     */
    public List<TargetBounty> getFilteredBounties(String filter, UUID requester, boolean isMayor) {
        List<TargetBounty> result = new ArrayList<>();
        for (Map.Entry<UUID, List<Bounty>> entry : bountiesByTarget.entrySet()) {
            List<Bounty> bounties = entry.getValue();
            if (bounties.isEmpty()) continue;

            TargetBounty targetBounty = new TargetBounty(entry.getKey(), bounties.get(0).getTargetName(), bounties);

            boolean matches = true;
            // Apply name filter if present
            if (filter != null && !filter.isEmpty()) {
                String lowerFilter = filter.toLowerCase();
                matches = targetBounty.getTargetName().toLowerCase().contains(lowerFilter);
                // Also check setter names
                if (!matches) {
                    for (Bounty b : bounties) {
                        if (b.getSetterName().toLowerCase().contains(lowerFilter)) {
                            matches = true;
                            break;
                        }
                    }
                }
            }

            if (matches) {
                result.add(targetBounty);
            }
        }
        return result;
    }

    // ── Mutations ─────────────────────────────────────────────────
    public boolean addBounty(UUID target, String targetName, UUID setter, String setterName, double amount) {
        // An amount of 0 or less is refused before anything is stored, counted or saved.
        if (amount <= 0) return false;

        // The first bounty on a target creates its list; later ones append.
        List<Bounty> bounties = bountiesByTarget.computeIfAbsent(target, k -> new ArrayList<>());
        bounties.add(new Bounty(target, targetName, setter, setterName, amount));
        totalBounties++;
        // Every add rewrites the entire file.
        save();
        return true;
    }

    public List<Bounty> removeAllBountiesForTarget(UUID target) {
        // The file is rewritten only when something was removed; callers always get a list back,
        // empty when the target had none.
        List<Bounty> removed = bountiesByTarget.remove(target);
        if (removed != null && !removed.isEmpty()) {
            save();
        }
        return removed != null ? removed : new ArrayList<>();
    }

    /**
     * Only target names change; setter names in other targets' bounties keep the old name. Nothing
     * is saved when the player has no bounties.
     */
    public void updatePlayerName(UUID uuid, String newName) {
        List<Bounty> bounties = bountiesByTarget.get(uuid);
        if (bounties != null) {
            for (Bounty bounty : bounties) {
                bounty.setTargetName(newName);
            }
            save();
        }
    }

    // ── Stats ─────────────────────────────────────────────────────
    public int getActiveTargetCount() {
        // Counts targets, not bounties: three bounties on one player give 1.
        return bountiesByTarget.size();
    }

    public int getTotalBounties() {
        return totalBounties;
    }

    // ── Inner Classes ────────────────────────────────────────────
    public static class Bounty {
        private final UUID target;
        private String targetName;
        private final UUID setter;
        private String setterName;
        private double amount;
        /**
         * Set at construction and not written by save, so it is not kept across a reload.
         */
        private final long createdAt;

        public Bounty(UUID target, String targetName, UUID setter, String setterName, double amount) {
            this.target = target;
            this.targetName = targetName;
            this.setter = setter;
            this.setterName = setterName;
            this.amount = amount;
            this.createdAt = System.currentTimeMillis();
        }

        public UUID getTarget() { return target; }
        public String getTargetName() { return targetName; }
        public void setTargetName(String name) { this.targetName = name; }
        public UUID getSetter() { return setter; }
        public String getSetterName() { return setterName; }
        public double getAmount() { return amount; }
        public long getCreatedAt() { return createdAt; }
    }

    public static class TargetBounty {
        private final UUID target;
        private String targetName;
        private final List<Bounty> bounties;
        private final double totalAmount;

        public TargetBounty(UUID target, String targetName, List<Bounty> bounties) {
            this.target = target;
            this.targetName = targetName;
            // The list is copied and the total is summed once here. For example, amounts 50 and 25
            // give 75, and bounties added to the manager afterwards do not change this snapshot.
            this.bounties = new ArrayList<>(bounties);
            this.totalAmount = bounties.stream().mapToDouble(Bounty::getAmount).sum();
        }

        public UUID getTarget() { return target; }
        public String getTargetName() { return targetName; }
        public List<Bounty> getBounties() { return bounties; }
        public double getTotalAmount() { return totalAmount; }
        public int getBountyCount() { return bounties.size(); }
    }
}
