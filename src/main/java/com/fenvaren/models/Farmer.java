/*
 * Holds the state of a town's automated farmer: its level, stored crops per item name, which crop
 * types are enabled, and running totals of items produced and money earned. The daily, weekly and
 * monthly totals are cleared by checkAndResetStats once their time window has passed since the
 * last reset. The Level enum supplies each level's capacity and upgrade cost. HarvestableItem
 * lists the crop types, and its constant names are what enabledItems stores.
 */
package com.fenvaren.models;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Farmer {

    private final String townName;
    private int level;
    /**
     * A cached copy of the sum of itemCounts. Each method that changes itemCounts here recomputes
     * or zeroes it.
     */
    private int currentStock;
    /**
     * Item name to the amount stored. The sum of all amounts is what is compared against the
     * level's capacity.
     */
    private final Map<String, Integer> itemCounts;
    private final Set<String> enabledItems;
    private boolean isActive;
    private final long createdAt;
    /**
     * Time of the last harvest in epoch milliseconds. Neither constructor reads it from saved
     * data: both start it at the current time.
     */
    private long lastHarvest;

    /**
     * Counters for the current day, week and month windows. addProduced and addEarned raise them
     * together with the lifetime totals, and the reset methods clear them.
     */
    private int dailyProduced;
    private int weeklyProduced;
    private int monthlyProduced;
    private double dailyEarned;
    private double weeklyEarned;
    private double monthlyEarned;
    private long lastDailyReset;
    private long lastWeeklyReset;
    private long lastMonthlyReset;

    private int totalProduced;
    private double totalEarned;

    public Farmer(String townName) {
        this.townName = townName;
        this.level = 1;
        this.currentStock = 0;
        this.itemCounts = new HashMap<>();
        this.enabledItems = new HashSet<>();
        this.isActive = true;
        this.createdAt = System.currentTimeMillis();
        this.lastHarvest = System.currentTimeMillis();
        this.lastDailyReset = System.currentTimeMillis();
        this.lastWeeklyReset = System.currentTimeMillis();
        this.lastMonthlyReset = System.currentTimeMillis();

        // A new farmer starts with every HarvestableItem enabled, using the constant names such as
        // "WHEAT" and "MELON" as keys.
        for (HarvestableItem item : HarvestableItem.values()) {
            enabledItems.add(item.name());
        }
    }

    public Farmer(String townName, int level, int currentStock, Map<String, Integer> itemCounts, Set<String> enabledItems,
                  boolean isActive, long createdAt, int dailyProduced, int weeklyProduced, int monthlyProduced,
                  int totalProduced, double dailyEarned, double weeklyEarned, double monthlyEarned, double totalEarned,
                  long lastDailyReset, long lastWeeklyReset, long lastMonthlyReset) {
        this.townName = townName;
        this.level = level;
        this.currentStock = currentStock;
        // The map and set passed in are copied, so the farmer and the caller do not share them.
        // Null gives an empty collection, which for enabledItems means no crop is enabled.
        this.itemCounts = itemCounts != null ? new HashMap<>(itemCounts) : new HashMap<>();
        this.enabledItems = enabledItems != null ? new HashSet<>(enabledItems) : new HashSet<>();
        this.isActive = isActive;
        this.createdAt = createdAt;
        this.lastHarvest = System.currentTimeMillis();
        this.dailyProduced = dailyProduced;
        this.weeklyProduced = weeklyProduced;
        this.monthlyProduced = monthlyProduced;
        this.totalProduced = totalProduced;
        this.dailyEarned = dailyEarned;
        this.weeklyEarned = weeklyEarned;
        this.monthlyEarned = monthlyEarned;
        this.totalEarned = totalEarned;
        this.lastDailyReset = lastDailyReset;
        this.lastWeeklyReset = lastWeeklyReset;
        this.lastMonthlyReset = lastMonthlyReset;
    }

    public String getTownName() { return townName; }
    public int getLevel() { return level; }
    public int getCurrentStock() { return currentStock; }
    /**
     * Returns the live map, so changes made through it skip the currentStock update that addItem
     * and removeItem perform.
     */
    public Map<String, Integer> getItemCounts() { return itemCounts; }
    public Set<String> getEnabledItems() { return enabledItems; }
    public boolean isActive() { return isActive; }
    public long getCreatedAt() { return createdAt; }
    public long getLastHarvest() { return lastHarvest; }
    public int getDailyProduced() { return dailyProduced; }
    public int getWeeklyProduced() { return weeklyProduced; }
    public int getMonthlyProduced() { return monthlyProduced; }
    public int getTotalProduced() { return totalProduced; }
    public double getDailyEarned() { return dailyEarned; }
    public double getWeeklyEarned() { return weeklyEarned; }
    public double getMonthlyEarned() { return monthlyEarned; }
    public double getTotalEarned() { return totalEarned; }
    public long getLastDailyReset() { return lastDailyReset; }
    public long getLastWeeklyReset() { return lastWeeklyReset; }
    public long getLastMonthlyReset() { return lastMonthlyReset; }

    /**
     * One amount is added to all four produced counters, so the lifetime total is never behind any
     * window total.
     */
    public void addProduced(int amount) {
        this.dailyProduced += amount;
        this.weeklyProduced += amount;
        this.monthlyProduced += amount;
        this.totalProduced += amount;
    }

    public void addEarned(double amount) {
        this.dailyEarned += amount;
        this.weeklyEarned += amount;
        this.monthlyEarned += amount;
        this.totalEarned += amount;
    }

    public void resetDaily() {
        this.dailyProduced = 0;
        this.dailyEarned = 0;
        this.lastDailyReset = System.currentTimeMillis();
    }

    public void resetWeekly() {
        this.weeklyProduced = 0;
        this.weeklyEarned = 0;
        this.lastWeeklyReset = System.currentTimeMillis();
    }

    public void resetMonthly() {
        this.monthlyProduced = 0;
        this.monthlyEarned = 0;
        this.lastMonthlyReset = System.currentTimeMillis();
    }

    public void checkAndResetStats() {
        long now = System.currentTimeMillis();
        // 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int. The week and month values are
        // then computed as longs from it.
        long dayMs = 24 * 60 * 60 * 1000;
        long weekMs = 7 * dayMs;
        // A month is a fixed 30 days, not a calendar month.
        long monthMs = 30 * dayMs;

        // Each window is checked on its own from its own last reset. For example, 8 days after
        // creation the daily and weekly totals are cleared but the monthly total is not. Because
        // each reset records the current time rather than the window's end, a late check pushes
        // the next window later.
        if (now - lastDailyReset >= dayMs) {
            resetDaily();
        }
        if (now - lastWeeklyReset >= weekMs) {
            resetWeekly();
        }
        if (now - lastMonthlyReset >= monthMs) {
            resetMonthly();
        }
    }

    public void setLevel(int level) { this.level = level; }
    public void setActive(boolean active) { this.isActive = active; }
    public void setLastHarvest(long time) { this.lastHarvest = time; }

    public Level getLevelData() {
        // A level missing from the table falls back to level 1, so an out-of-range saved level
        // reports level 1's capacity.
        return Level.getByLevel(level);
    }

    public int getCapacity() {
        return getLevelData().getCapacity();
    }

    public int getTotalItems() {
        return itemCounts.values().stream().mapToInt(Integer::intValue).sum();
    }

    public boolean canHold(int amount) {
        // For example, at level 1 with a capacity of 500 and 490 items stored, adding 10 fits and
        // adding 11 does not.
        return getTotalItems() + amount <= getCapacity();
    }

    public void addItem(String itemName, int amount) {
        // merge adds to an existing count or creates one. It does not check capacity, so callers
        // use canHold first.
        itemCounts.merge(itemName, amount, Integer::sum);
        this.currentStock = getTotalItems();
    }

    public int removeItem(String itemName, int amount) {
        int current = itemCounts.getOrDefault(itemName, 0);
        // The amount taken is capped at what is stored. For example, removing 20 when 12 are
        // stored takes 12 and returns 12.
        int toRemove = Math.min(current, amount);
        if (toRemove > 0) {
            // A count that drops to zero stays in the map with a value of 0 rather than being
            // removed.
            itemCounts.put(itemName, current - toRemove);
            this.currentStock = getTotalItems();
        }
        return toRemove;
    }

    public void clearItems() {
        itemCounts.clear();
        this.currentStock = 0;
    }

    public void toggleItem(String itemName) {
        if (enabledItems.contains(itemName)) {
            enabledItems.remove(itemName);
        } else {
            enabledItems.add(itemName);
        }
    }

    public boolean isItemEnabled(String itemName) {
        return enabledItems.contains(itemName);
    }

    public double getFullnessPercent() {
        if (getCapacity() == 0) return 0;
        // For example, 250 items with a capacity of 500 gives 50.0.
        return (getTotalItems() * 100.0) / getCapacity();
    }

    public boolean canUpgrade() {
        return !getLevelData().isMaxLevel();
    }

    public int getUpgradeCost() {
        if (!canUpgrade()) return 0;
        // The cost is the unlock cost of the next level's entry. For example, a level 1 farmer
        // pays LVL_2's 2000.
        return Level.getNextLevel(level).getUnlockCost();
    }

    public void upgrade() {
        if (canUpgrade()) {
            // The level only goes up by one. Whatever payment is involved is handled outside this
            // class.
            this.level++;
        }
    }

    @Override
    public Farmer clone() {
        // The copy goes through the full constructor, so its map and set are new copies.
        // lastHarvest is not carried over and is set to the time of cloning.
        return new Farmer(townName, level, currentStock, itemCounts, enabledItems, isActive, createdAt,
                dailyProduced, weeklyProduced, monthlyProduced, totalProduced,
                dailyEarned, weeklyEarned, monthlyEarned, totalEarned,
                lastDailyReset, lastWeeklyReset, lastMonthlyReset);
    }

    /**
     * Each entry holds, in order: level number, required money, capacity, unlock cost, stack
     * limit, harvest interval and range. getByLevel finds an entry by its level number, not by its
     * position in the list.
     */
    public enum Level {
        LVL_1(1, 0, 500, 1000, 64, 5.0, 10),
        LVL_2(2, 2000, 750, 2000, 128, 4.5, 12),
        LVL_3(3, 5000, 1000, 3500, 192, 4.0, 15),
        LVL_4(4, 10000, 1500, 5500, 256, 3.5, 18),
        LVL_5(5, 20000, 2000, 8000, 384, 3.0, 22),
        LVL_6(6, 40000, 3000, 12000, 512, 2.5, 26),
        LVL_7(7, 75000, 4000, 18000, 768, 2.0, 32),
        LVL_8(8, 125000, 5000, 25000, 1024, 1.5, 40),
        LVL_9(9, 200000, 7000, 35000, 1536, 1.2, 50),
        LVL_10(10, 300000, 10000, 50000, 2048, 1.0, 60);

        private final int level;
        private final int requiredMoney;
        private final int capacity;
        private final int unlockCost;
        private final int stackLimit;
        private final double harvestInterval;
        private final int range;

        Level(int level, int requiredMoney, int capacity, int unlockCost, int stackLimit, double harvestInterval, int range) {
            this.level = level;
            this.requiredMoney = requiredMoney;
            this.capacity = capacity;
            this.unlockCost = unlockCost;
            this.stackLimit = stackLimit;
            this.harvestInterval = harvestInterval;
            this.range = range;
        }

        public int getLevel() { return level; }
        public int getRequiredMoney() { return requiredMoney; }
        public int getCapacity() { return capacity; }
        public int getUnlockCost() { return unlockCost; }
        public int getStackLimit() { return stackLimit; }
        public double getHarvestInterval() { return harvestInterval; }
        public int getRange() { return range; }

        public static Level getByLevel(int level) {
            for (Level l : values()) {
                if (l.level == level) return l;
            }
            // Any level with no entry, such as 0 or 11, maps to LVL_1 rather than null.
            return LVL_1;
        }

        public static Level getNextLevel(int currentLevel) {
            Level next = getByLevel(currentLevel + 1);
            return next != null ? next : values()[values().length - 1];
        }

        public boolean isMaxLevel() {
            // Level 10 is the top entry. canUpgrade and getUpgradeCost rely on this check to stop
            // further upgrades.
            return level == 10;
        }
    }

    /**
     * Each crop keeps its material name, display name, config key, replant flag and drop material
     * as plain strings. The material name can differ from the constant name, as with MELON and
     * MELON_STEM.
     */
    public enum HarvestableItem {
        WHEAT("WHEAT", "Wheat", "wheat", true, "WHEAT"),
        CARROTS("CARROTS", "Carrot", "carrot", true, "CARROT"),
        POTATOES("POTATOES", "Potato", "potato", true, "POTATO"),
        BEETROOTS("BEETROOTS", "Beetroot", "beetroot", true, "BEETROOT"),
        NETHER_WART("NETHER_WART", "Nether Wart", "nether_wart", true, "NETHER_WART"),
        COCOA("COCOA", "Cocoa Beans", "cocoa", true, "COCOA_BEANS"),
        MELON("MELON_STEM", "Melon", "melon", false, "MELON"),
        PUMPKIN("PUMPKIN_STEM", "Pumpkin", "pumpkin", false, "PUMPKIN"),
        SWEET_BERRY_BUSH("SWEET_BERRY_BUSH", "Sweet Berries", "sweet_berry", false, "SWEET_BERRIES"),
        CACTUS("CACTUS", "Cactus", "cactus", false, "CACTUS"),
        SUGAR_CANE("SUGAR_CANE", "Sugar Cane", "sugar_cane", false, "SUGAR_CANE"),
        BAMBOO("BAMBOO", "Bamboo", "bamboo", false, "BAMBOO"),
        KELP("KELP", "Kelp", "kelp", false, "KELP"),
        GLOW_BERRIES("GLOW_BERRIES", "Glow Berries", "glow_berry", false, "GLOW_BERRIES");

        private final String material;
        private final String displayName;
        private final String configKey;
        private final boolean needsReplant;
        private final String dropMaterial;

        HarvestableItem(String material, String displayName, String configKey, boolean needsReplant, String dropMaterial) {
            this.material = material;
            this.displayName = displayName;
            this.configKey = configKey;
            this.needsReplant = needsReplant;
            this.dropMaterial = dropMaterial;
        }

        public String getMaterial() { return material; }
        public String getDisplayName() { return displayName; }
        public String getConfigKey() { return configKey; }
        public boolean needsReplant() { return needsReplant; }
        public String getDropMaterial() { return dropMaterial; }
    }
}
