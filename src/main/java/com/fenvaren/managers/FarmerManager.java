/*
 * Keeps one farmer per town in a concurrent map keyed by lowercase town name. The constructor
 * reads every document of the farmers store, parses each with the shared Gson into FarmerData and
 * builds a Farmer from it. Changes stay in memory until save(), which turns every farmer back into
 * FarmerData JSON and replaces the whole store. Of the other methods, only createFarmer saves by
 * itself.
 */
package com.fenvaren.managers;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.Farmer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Farmers by lowercase town name, stored as JSON documents in the "farmers" store of SQLManager
 * (a table or farmers.yml). Loaded once when created.
 */
public class FarmerManager {

    private final FenvaRen plugin;
    private final SQLManager sql;
    /**
     * Lowercase keys make every lookup ignore case, while the Farmer keeps the name as typed.
     */
    private final Map<String, Farmer> farmers = new ConcurrentHashMap<>();

    /**
     * Its component names are the keys of the stored JSON, so renaming one changes the stored
     * format.
     */
    private record FarmerData(String townName, int level, int currentStock, Map<String, Integer> itemCounts,
                              Set<String> enabledItems, boolean active, long createdAt, int dailyProduced,
                              int weeklyProduced, int monthlyProduced, int totalProduced, double dailyEarned,
                              double weeklyEarned, double monthlyEarned, double totalEarned, long lastDailyReset,
                              long lastWeeklyReset, long lastMonthlyReset) {}

    public FarmerManager(FenvaRen plugin, SQLManager sql) {
        this.plugin = plugin;
        this.sql = sql;
        for (String doc : sql.load("farmers")) {
            try {
                // Catching RuntimeException covers bad JSON as well as a failing Farmer
                // constructor, so one broken document is logged and the rest still load.
                FarmerData d = StorageManager.GSON.fromJson(doc, FarmerData.class);
                // Goes through updateFarmer for the lowercase key; two documents for the same town
                // leave the later one.
                updateFarmer(new Farmer(d.townName(), d.level(), d.currentStock(), d.itemCounts(), d.enabledItems(),
                        d.active(), d.createdAt(), d.dailyProduced(), d.weeklyProduced(), d.monthlyProduced(),
                        d.totalProduced(), d.dailyEarned(), d.weeklyEarned(), d.monthlyEarned(), d.totalEarned(),
                        d.lastDailyReset(), d.lastWeeklyReset(), d.lastMonthlyReset()));
            } catch (RuntimeException e) {
                plugin.getLogger().severe("Could not load a farmer: " + e);
            }
        }
    }

    public boolean hasFarmer(String townName) {
        return farmers.containsKey(townName.toLowerCase());
    }

    /** Returns null when the town has no farmer. */
    public Farmer getFarmer(String townName) {
        return farmers.get(townName.toLowerCase());
    }

    /** Creates the town's farmer and saves the farmers at once. */
    public Farmer createFarmer(String townName) {
        Farmer farmer = new Farmer(townName);
        // An existing farmer of that town is replaced.
        updateFarmer(farmer);
        save();
        return farmer;
    }

    public void updateFarmer(Farmer farmer) {
        farmers.put(farmer.getTownName().toLowerCase(), farmer);
    }

    public Collection<Farmer> getAllFarmers() {
        // A read-only view of the live map, so it also shows farmers added later.
        return Collections.unmodifiableCollection(farmers.values());
    }

    /** Writes every farmer now, on the calling thread. */
    public synchronized void save() {
        Map<String, String> docs = new LinkedHashMap<>();
        for (Farmer f : farmers.values()) {
            // The lowercase name becomes the name column in SQL; the YAML store keeps only the
            // documents.
            docs.put(f.getTownName().toLowerCase(), StorageManager.GSON.toJson(new FarmerData(f.getTownName(),
                    f.getLevel(), f.getCurrentStock(), f.getItemCounts(), f.getEnabledItems(), f.isActive(),
                    f.getCreatedAt(), f.getDailyProduced(), f.getWeeklyProduced(), f.getMonthlyProduced(),
                    f.getTotalProduced(), f.getDailyEarned(), f.getWeeklyEarned(), f.getMonthlyEarned(),
                    f.getTotalEarned(), f.getLastDailyReset(), f.getLastWeeklyReset(), f.getLastMonthlyReset())));
        }
        sql.save("farmers", docs);
    }
}
