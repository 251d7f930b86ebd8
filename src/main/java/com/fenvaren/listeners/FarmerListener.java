/*
 * Runs a per-town farmer that harvests ripe crops around a town's center point and banks the
 * produce in the farmer's item storage, and also collects dropped crop items lying near that
 * center. The constructor starts two repeating scheduler tasks: a harvest check every 20 ticks
 * that scans a box around each active farmer's town, and an item pass every 10 ticks over the crop
 * item entities that onItemSpawn records. The scans and onBlockBreak share the recentlyHarvested
 * set, which marks blocks harvested in the last 200 ticks so that scans skip them and town members
 * cannot break them. Every task and every handler except onInventoryClose returns early when
 * farmer.enabled is false.
 */
package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.FarmerManager;
import com.fenvaren.models.ClaimedChunk;
import com.fenvaren.models.Farmer;
import com.fenvaren.models.Town;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.type.CaveVinesPlant;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

public class FarmerListener implements Listener {
    
    private final FenvaRen plugin;
    private final FarmerManager farmerManager;
    /**
     * Block locations harvested within the last 200 ticks. Each entry is added right after a
     * successful harvest and removed by its own delayed task. The set is synchronized because the
     * scheduler tasks and the event handlers all touch it.
     */
    private final Set<Location> recentlyHarvested;
    /**
     * Crop item entities waiting to be collected. onItemSpawn adds them, and the collection task
     * removes them once they are collected, dead or invalid.
     */
    private final Set<Item> trackedItems;
    
    /**
     * Building the listener schedules both repeating tasks at once, so a second instance would run
     * both scans twice.
     */
    public FarmerListener(FenvaRen plugin) {
        this.plugin = plugin;
        // The farmer manager is read once here, so the plugin must create it before it builds this
        // listener.
        this.farmerManager = plugin.getFarmerManager();
        this.recentlyHarvested = Collections.synchronizedSet(new HashSet<>());
        this.trackedItems = Collections.synchronizedSet(new HashSet<>());
        startHarvestTask();
        startItemCollectionTask();
    }
    
    /**
     * Starts after 20 ticks and then runs every 20 ticks. Each run hands every active farmer whose
     * harvest interval has passed to processFarmerHarvest.
     */
    private void startHarvestTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!plugin.getConfig().getBoolean("farmer.enabled", true)) {
                    return;
                }
                
                for (Farmer farmer : farmerManager.getAllFarmers()) {
                    if (!farmer.isActive()) {
                        continue;
                    }
                    
                    // The interval is in seconds and the timestamp is in milliseconds. With an
                    // interval of 30, the farmer runs once at least 30000 ms have passed since the
                    // last harvest.
                    long timeSinceLastHarvest = System.currentTimeMillis() - farmer.getLastHarvest();
                    double requiredInterval = farmer.getLevelData().getHarvestInterval() * 1000.0;
                    
                    if (timeSinceLastHarvest < requiredInterval) {
                        continue;
                    }
                    
                    // lastHarvest only moves forward when something was harvested, so a farmer
                    // with nothing ripe is tried again on the next run, one second later.
                    processFarmerHarvest(farmer);
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }
    
    /**
     * Runs every 10 ticks after a 20-tick delay. It moves each tracked crop item into the storage
     * of the first active farmer whose town center is within range and that accepts the item.
     */
    private void startItemCollectionTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!plugin.getConfig().getBoolean("farmer.enabled", true)) {
                    return;
                }
                
                if (!plugin.getConfig().getBoolean("farmer.auto-collect-items", true)) {
                    return;
                }
                
                // Uses the iterator so that dead or collected entities can be removed from the set
                // while it is being walked.
                Iterator<Item> iterator = trackedItems.iterator();
                while (iterator.hasNext()) {
                    Item item = iterator.next();
                    
                    if (item.isDead() || !item.isValid()) {
                        iterator.remove();
                        continue;
                    }
                    
                    Location loc = item.getLocation();
                    
                    // Farmers are tried in the order the manager returns them. The break after a
                    // successful collection means only one farmer gets an item.
                    for (Farmer farmer : farmerManager.getAllFarmers()) {
                        if (!farmer.isActive()) {
                            continue;
                        }
                        
                        Town town = plugin.getTownManager().getTown(farmer.getTownName());
                        // Skipping towns in other worlds keeps the later distance call between
                        // locations that share a world name.
                        if (town == null || !town.getWorldName().equals(loc.getWorld().getName())) {
                            continue;
                        }
                        
                        // Fall back to the center of the first claimed chunk when no spawn is set
                        Location townLoc = town.getMemberSpawn();
                        if (townLoc == null) {
                            Set<ClaimedChunk> chunks = town.getClaimedChunks();
                            if (chunks.isEmpty()) continue;
                            ClaimedChunk firstChunk = chunks.iterator().next();
                            townLoc = new Location(
                                Bukkit.getWorld(town.getWorldName()),
                                firstChunk.getX() * 16 + 8, 64, firstChunk.getZ() * 16 + 8
                            );
                        }
                        
                        int range = farmer.getLevelData().getRange();
                        
                        if (loc.distance(townLoc) <= range) {
                            ItemStack itemStack = item.getItemStack();
                            String itemKey = getItemKey(itemStack.getType());
                            
                            if (itemKey != null && farmer.isItemEnabled(itemKey)) {
                                int amount = itemStack.getAmount();
                                // A stack is taken whole or not at all. A stack that does not fit
                                // stays tracked and is tried again every 10 ticks until it is
                                // collected or despawns.
                                if (farmer.canHold(amount)) {
                                    farmer.addItem(itemKey, amount);
                                    farmerManager.updateFarmer(farmer);
                                    item.remove();
                                    // The entity is removed from the set here, before the break,
                                    // so the next pass does not look at a removed item.
                                    iterator.remove();
                                    
                                    if (plugin.getConfig().getBoolean("farmer.particle-effects", true)) {
                                        loc.getWorld().spawnParticle(Particle.VILLAGER_HAPPY, loc, 5, 0.2, 0.2, 0.2, 0.02);
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 10L);
    }
    
    /**
     * Maps dropped item materials to storage keys. The key can differ from the material name: a
     * CARROT item is stored as CARROTS and COCOA_BEANS as COCOA. Any material not listed gives
     * null and is neither tracked nor collected.
     */
    private String getItemKey(Material type) {
        switch (type) {
            case WHEAT: return "WHEAT";
            case CARROT: return "CARROTS";
            case POTATO: return "POTATOES";
            case BEETROOT: return "BEETROOTS";
            case NETHER_WART: return "NETHER_WART";
            case COCOA_BEANS: return "COCOA";
            case MELON: return "MELON";
            case PUMPKIN: return "PUMPKIN";
            case SWEET_BERRIES: return "SWEET_BERRY_BUSH";
            case CACTUS: return "CACTUS";
            case SUGAR_CANE: return "SUGAR_CANE";
            case BAMBOO: return "BAMBOO";
            case KELP: return "KELP";
            case GLOW_BERRIES: return "GLOW_BERRIES";
            default: return null;
        }
    }
    
    /**
     * Records newly spawned item entities so the collection task can look at them. While either
     * config switch is off, drops are not recorded at all.
     */
    @EventHandler
    public void onItemSpawn(ItemSpawnEvent event) {
        if (!plugin.getConfig().getBoolean("farmer.enabled", true)) {
            return;
        }
        
        if (!plugin.getConfig().getBoolean("farmer.auto-collect-items", true)) {
            return;
        }
        
        ItemStack itemStack = event.getEntity().getItemStack();
        String itemKey = getItemKey(itemStack.getType());
        
        if (itemKey != null) {
            // Only materials with a storage key are tracked, which keeps the set limited to crop
            // drops.
            trackedItems.add(event.getEntity());
        }
    }
    
    /**
     * Harvests at most 10 ripe blocks in a box around the town center. The box is the farmer's
     * range along X and Z and 20 blocks up and down. It makes two passes over the loaded chunks in
     * the box and saves the farmer only when at least one block was harvested.
     */
    private void processFarmerHarvest(Farmer farmer) {
        Town town = plugin.getTownManager().getTown(farmer.getTownName());
        if (town == null) {
            return;
        }
        
        // Returns at once when storage cannot take even one more item, so a full farmer does not
        // scan.
        if (!farmer.canHold(1)) {
            return;
        }
        
        // Same center as the collection task. A first claimed chunk at chunk coordinates (3, -2)
        // gives the point (56, 64, -24).
        Location spawnLoc = town.getMemberSpawn();
        if (spawnLoc == null) {
            Set<ClaimedChunk> chunks = town.getClaimedChunks();
            if (chunks.isEmpty()) return;
            ClaimedChunk firstChunk = chunks.iterator().next();
            spawnLoc = new Location(
                Bukkit.getWorld(town.getWorldName()),
                firstChunk.getX() * 16 + 8, 64, firstChunk.getZ() * 16 + 8
            );
        }
        
        World world = spawnLoc.getWorld();
        if (world == null) return;
        
        // With range 10 and a center at X 100, the box spans X 90 to 110, and the same applies to
        // Z.
        int range = farmer.getLevelData().getRange();
        int centerX = spawnLoc.getBlockX();
        int centerZ = spawnLoc.getBlockZ();
        int centerY = spawnLoc.getBlockY();
        
        int minX = centerX - range;
        int maxX = centerX + range;
        int minZ = centerZ - range;
        int maxZ = centerZ + range;
        // Only Y levels within 20 of the center are scanned, clamped to the world's heights. A
        // center at Y 64 gives 44..84; a center at Y 310 gives 290..319 in an overworld.
        int minY = Math.max(world.getMinHeight(), centerY - 20);
        int maxY = Math.min(world.getMaxHeight() - 1, centerY + 20);
        
        int harvested = 0;
        
        // First pass: tile entities in the loaded chunks of the area
        for (int cx = minX >> 4; cx <= maxX >> 4 && harvested < 10; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4 && harvested < 10; cz++) {
                Chunk chunk = world.getChunkAt(cx, cz);
                if (!chunk.isLoaded()) continue;
                
                // Only block states the chunk reports as tile entities are checked in this pass.
                // Each one is filtered by the box and by the recent-harvest set.
                for (BlockState tileEntity : chunk.getTileEntities()) {
                    Block block = tileEntity.getBlock();
                    
                    if (block.getX() < minX || block.getX() > maxX ||
                        block.getZ() < minZ || block.getZ() > maxZ ||
                        block.getY() < minY || block.getY() > maxY) {
                        continue;
                    }
                    
                    if (recentlyHarvested.contains(block.getLocation())) {
                        continue;
                    }
                    
                    if (harvestBlock(farmer, block)) {
                        harvested++;
                        recentlyHarvested.add(block.getLocation());
                        
                        // 200 ticks is about 10 seconds at the normal 20 ticks per second. During
                        // that time the block is skipped by scans and protected in onBlockBreak.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                recentlyHarvested.remove(block.getLocation());
                            }
                        }.runTaskLater(plugin, 200L);
                        
                        // This break only leaves the tile-entity loop. The `harvested < 10`
                        // conditions on the chunk loops stop the rest of the pass.
                        if (harvested >= 10) {
                            break;
                        }
                    }
                }
            }
        }
        
        // Second pass: every block in the area, up to 10 harvests per run
        for (int cx = minX >> 4; cx <= maxX >> 4 && harvested < 10; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4 && harvested < 10; cz++) {
                Chunk chunk = world.getChunkAt(cx, cz);
                if (!chunk.isLoaded()) continue;
                
                for (int bx = 0; bx < 16 && harvested < 10; bx++) {
                    for (int bz = 0; bz < 16 && harvested < 10; bz++) {
                        // The low 4 bits of cx << 4 are zero, so OR-ing in bx adds it, even for
                        // negative chunks. cx = -1 and bx = 3 give -16 | 3 = -13.
                        int worldX = (cx << 4) | bx;
                        int worldZ = (cz << 4) | bz;
                        
                        if (worldX < minX || worldX > maxX ||
                            worldZ < minZ || worldZ > maxZ) {
                            continue;
                        }
                        
                        // Y is walked upward. In a 3-tall sugar cane, the middle block is
                        // harvested and turned to air first, so the top block then fails the
                        // same-type-below check and one block is taken per scan.
                        for (int by = minY; by <= maxY && harvested < 10; by++) {
                            // getBlock on a chunk takes chunk-relative X and Z (0 to 15) and an
                            // absolute Y.
                            Block block = chunk.getBlock(bx, by, bz);
                            
                            if (recentlyHarvested.contains(block.getLocation())) {
                                continue;
                            }
                            
                            if (harvestBlock(farmer, block)) {
                                harvested++;
                                recentlyHarvested.add(block.getLocation());
                                
                                new BukkitRunnable() {
                                    @Override
                                    public void run() {
                                        recentlyHarvested.remove(block.getLocation());
                                    }
                                }.runTaskLater(plugin, 200L);
                            }
                        }
                    }
                }
            }
        }
        
        // Saving only on success is what makes the harvest task try idle farmers again every
        // second.
        if (harvested > 0) {
            farmer.setLastHarvest(System.currentTimeMillis());
            farmerManager.updateFarmer(farmer);
        }
    }
    
    /**
     * Returns true only when the block was actually harvested and credited. The checks run in this
     * order: known crop, enabled for this farmer, ripe, and room for the rolled drop amount.
     */
    private boolean harvestBlock(Farmer farmer, Block block) {
        Material type = block.getType();
        Farmer.HarvestableItem harvestable = getHarvestableItem(type);
        
        if (harvestable == null) {
            return false;
        }
        
        if (!farmer.isItemEnabled(harvestable.name())) {
            return false;
        }
        
        if (!canHarvest(type, block)) {
            return false;
        }
        
        // The amount is rolled before the capacity check, so the check uses the real amount. When
        // it fails, the block is left untouched.
        int dropAmount = getDropAmount(type);
        if (!farmer.canHold(dropAmount)) {
            return false;
        }
        
        // Berry plants are reset in place and are not broken. The name-keyed storage uses different
        // keys for them.
        if (type == Material.SWEET_BERRY_BUSH || harvestable == Farmer.HarvestableItem.GLOW_BERRIES) {
            harvestBerries(farmer, block, dropAmount, type);
            farmer.addProduced(dropAmount);
        } else if (type == Material.COCOA) {
            harvestCocoa(farmer, block, dropAmount);
            farmer.addProduced(dropAmount);
        } else {
            // The block is cleared before the drops are credited. Replanting happens later in
            // replantCrop, 2 ticks after this.
            block.setType(Material.AIR);
            farmer.addItem(harvestable.name(), dropAmount);
            farmer.addProduced(dropAmount);
            
            // needsReplant belongs to the harvestable entry. Even when it is true, replantCrop
            // only places a crop on the matching soil.
            if (harvestable.needsReplant()) {
                replantCrop(block, harvestable);
            }
        }
        
        playHarvestEffect(block);
        return true;
    }
    
    /**
     * Credits the beans under COCOA, then resets the pod to age 0 and keeps its facing. Any
     * failure while rebuilding the block data is ignored, and the beans stay credited.
     */
    private void harvestCocoa(Farmer farmer, Block block, int amount) {
        farmer.addItem("COCOA", amount);
        
        org.bukkit.block.data.BlockData oldData = block.getBlockData();
        org.bukkit.block.data.BlockData data;
        
        try {
            // South is the default facing, used when the old data has no direction.
            data = Bukkit.createBlockData("minecraft:cocoa[facing=south,age=0]");
            
            if (oldData instanceof org.bukkit.block.data.Directional) {
                org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) oldData;
                String facing = dir.getFacing().name().toLowerCase();
                data = Bukkit.createBlockData("minecraft:cocoa[facing=" + facing + ",age=0]");
            }
            
            block.setBlockData(data);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Credits the berries and then resets the plant in place instead of breaking it.
     */
    private void harvestBerries(Farmer farmer, Block block, int amount, Material type) {
        // Any type other than the sweet berry bush is stored under GLOW_BERRIES, which matches the
        // cave-vine route from harvestBlock.
        String key = type == Material.SWEET_BERRY_BUSH ? "SWEET_BERRY_BUSH" : "GLOW_BERRIES";
        farmer.addItem(key, amount);
        
        // Glow berries are picked from cave vines, which keep their age
        org.bukkit.block.data.BlockData data = block.getBlockData();
        if (data instanceof CaveVinesPlant vines) {
            vines.setBerries(false);
            block.setBlockData(data);
            return;
        }
        // Reset the growth stage via reflection; not every block data type exposes setAge
        try {
            // Reflection looks up a public setAge(int) on the runtime class of the block data.
            // When it is missing or fails, the bush is credited but keeps its age.
            java.lang.reflect.Method setAge = data.getClass().getMethod("setAge", int.class);
            setAge.invoke(data, 0);
            block.setBlockData(data);
        } catch (Exception ignored) {
        }
    }
    
    /**
     * Decides whether a block is ripe. Berries are checked first, then stacked plants, then the
     * age of any Ageable crop. Any other block counts as ripe.
     */
    private boolean canHarvest(Material type, Block block) {
        // Cave vines are ripe while they bear glow berries.
        if (block.getBlockData() instanceof CaveVinesPlant vines) {
            return vines.isBerries();
        }
        if (type == Material.SWEET_BERRY_BUSH) {
            org.bukkit.block.data.BlockData data = block.getBlockData();
            try {
                java.lang.reflect.Method getAge = data.getClass().getMethod("getAge");
                // A sweet berry bush is ripe from age 3 upward.
                int age = (int) getAge.invoke(data);
                return age >= 3;
            } catch (Exception e) {
                // If the age cannot be read, the bush is treated as ripe.
                return true;
            }
        }
        
        // Stacked plants are only harvested above their base block
        if (type == Material.CACTUS || type == Material.SUGAR_CANE || type == Material.BAMBOO) {
            Block below = block.getRelative(0, -1, 0);
            // A 2-tall cactus qualifies only through its upper block. A single block standing on
            // sand never does.
            return below.getType() == type;
        }
        
        org.bukkit.block.data.BlockData data = block.getBlockData();
        if (data instanceof Ageable) {
            Ageable ageable = (Ageable) data;
            
            if (type == Material.NETHER_WART) {
                // Nether wart qualifies from age 3.
                return ageable.getAge() >= 3;
            }
            
            // Other ageable crops must be at exactly their maximum age. For wheat, whose maximum
            // is 7, age 6 is not harvested.
            return ageable.getAge() == ageable.getMaximumAge();
        }
        
        // Blocks without an age, such as melon and pumpkin blocks, count as ripe as soon as they
        // exist.
        return true;
    }
    
    /**
     * For cactus, sugar cane and bamboo, returns true only when the block above and the block
     * below are both a different material, which means a lone single block. Every other material
     * returns true.
     */
    private boolean isTopBlock(Block block) {
        Block above = block.getRelative(0, 1, 0);
        Material aboveType = above.getType();
        
        Block below = block.getRelative(0, -1, 0);
        Material belowType = below.getType();
        
        switch (block.getType()) {
            case CACTUS:
            case SUGAR_CANE:
            case BAMBOO:
                return aboveType != block.getType() && belowType != block.getType();
            default:
                return true;
        }
    }
    
    /**
     * For the three stacked plants, true when the block below is a different material, meaning
     * this is the base of its column. Every other material returns true.
     */
    private boolean isBottomBlock(Block block) {
        Block below = block.getRelative(0, -1, 0);
        Material belowType = below.getType();
        
        switch (block.getType()) {
            case CACTUS:
            case SUGAR_CANE:
            case BAMBOO:
                return belowType != block.getType();
            default:
                return true;
        }
    }
    
    /**
     * Treats jungle logs and wood, stripped or not, and warped and crimson stems as valid support
     * when replanting cocoa.
     */
    private boolean isJungleWood(Material type) {
        return type == Material.JUNGLE_LOG || type == Material.STRIPPED_JUNGLE_LOG ||
               type == Material.JUNGLE_WOOD || type == Material.STRIPPED_JUNGLE_WOOD ||
               type == Material.WARPED_STEM || type == Material.CRIMSON_STEM;
    }
    
    /**
     * Rolls the number of items credited for one harvested block, using a new Random on each call.
     */
    private int getDropAmount(Material type) {
        Random rand = new Random();
        
        switch (type) {
            case WHEAT:
                // nextInt(3) gives 0 to 2, so wheat yields 2 to 4. The 1 + nextInt(2) cases yield
                // 1 or 2.
                return 2 + rand.nextInt(3);
            case NETHER_WART:
                return 2 + rand.nextInt(3);
            case MELON:
            case PUMPKIN:
                return 1;
            case CACTUS:
                return 1;
            case SUGAR_CANE:
                return 1 + rand.nextInt(2);
            case BAMBOO:
                return 1 + rand.nextInt(2);
            case KELP:
                return 1 + rand.nextInt(3);
            case CAVE_VINES:
            case CAVE_VINES_PLANT:
                return 1 + rand.nextInt(2);
            case CARROTS:
            case POTATOES:
            case BEETROOTS:
                return 2 + rand.nextInt(3);
            case COCOA:
                return 2 + rand.nextInt(3);
            case SWEET_BERRY_BUSH:
                return 1 + rand.nextInt(3);
            default:
                return 1;
        }
    }
    
    /**
     * Places a fresh crop on the cleared block when the block under it is the right soil. Crops
     * whose entry is not listed in the switch are left empty.
     */
    private void replantCrop(Block block, Farmer.HarvestableItem item) {
        // The 2-tick delay lets the air placed by harvestBlock take effect before the block is set
        // again.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            Block below = block.getRelative(0, -1, 0);
            Material soilType = below.getType();
            
            boolean canReplant = false;
            
            switch (item) {
                case WHEAT:
                case CARROTS:
                case POTATOES:
                case BEETROOTS:
                    // Wheat, carrots, potatoes and beetroots need farmland below.
                    if (soilType == Material.FARMLAND) canReplant = true;
                    break;
                case NETHER_WART:
                    if (soilType == Material.SOUL_SAND) canReplant = true;
                    break;
                case COCOA:
                    if (isJungleWood(soilType)) canReplant = true;
                    break;
                case MELON:
                case PUMPKIN:
                    // Melon and pumpkin blocks are replaced by a stem at their own position, but
                    // only when the fruit sat on farmland.
                    if (soilType == Material.FARMLAND) canReplant = true;
                    break;
            }
            
            if (canReplant) {
                // The cocoa branch keeps the old facing when it has one. If building the block
                // data fails, it falls back to a plain COCOA block.
                if (item.name().equals("COCOA")) {
                    try {
                        org.bukkit.block.data.BlockData oldData = block.getBlockData();
                        org.bukkit.block.data.BlockData data = Bukkit.createBlockData("minecraft:cocoa[facing=south,age=0]");
                        if (oldData instanceof org.bukkit.block.data.Directional) {
                            org.bukkit.block.data.Directional dir = (org.bukkit.block.data.Directional) oldData;
                            String facing = dir.getFacing().name().toLowerCase();
                            data = Bukkit.createBlockData("minecraft:cocoa[facing=" + facing + ",age=0]");
                        }
                        block.setBlockData(data);
                    } catch (Exception e) {
                        block.setType(Material.COCOA);
                    }
                } else {
                    Material cropType = getSeedMaterial(item);
                    if (cropType != null) {
                        block.setType(cropType);
                    }
                }
            }
        }, 2L);
    }
    
    /**
     * Gives the block to place when replanting. Melon and pumpkin map to their stems, and any
     * other entry gives null, which places nothing.
     */
    private Material getSeedMaterial(Farmer.HarvestableItem item) {
        switch (item) {
            case WHEAT: return Material.WHEAT;
            case CARROTS: return Material.CARROTS;
            case POTATOES: return Material.POTATOES;
            case BEETROOTS: return Material.BEETROOTS;
            case NETHER_WART: return Material.NETHER_WART;
            case COCOA: return Material.COCOA;
            case MELON: return Material.MELON_STEM;
            case PUMPKIN: return Material.PUMPKIN_STEM;
            default: return null;
        }
    }
    
    /**
     * Maps block materials to harvestable entries. Anything not listed gives null, and
     * harvestBlock skips it.
     */
    private Farmer.HarvestableItem getHarvestableItem(Material type) {
        switch (type) {
            case WHEAT: return Farmer.HarvestableItem.WHEAT;
            case NETHER_WART: return Farmer.HarvestableItem.NETHER_WART;
            case MELON: return Farmer.HarvestableItem.MELON;
            case PUMPKIN: return Farmer.HarvestableItem.PUMPKIN;
            case CACTUS: return Farmer.HarvestableItem.CACTUS;
            case SUGAR_CANE: return Farmer.HarvestableItem.SUGAR_CANE;
            case BAMBOO: return Farmer.HarvestableItem.BAMBOO;
            case KELP: return Farmer.HarvestableItem.KELP;
            // Both the cave vine head and its body count as glow berries.
            case CAVE_VINES:
            case CAVE_VINES_PLANT: return Farmer.HarvestableItem.GLOW_BERRIES;
            case CARROTS: return Farmer.HarvestableItem.CARROTS;
            case POTATOES: return Farmer.HarvestableItem.POTATOES;
            case BEETROOTS: return Farmer.HarvestableItem.BEETROOTS;
            case COCOA: return Farmer.HarvestableItem.COCOA;
            case SWEET_BERRY_BUSH: return Farmer.HarvestableItem.SWEET_BERRY_BUSH;
            default: return null;
        }
    }
    
    private void playHarvestEffect(Block block) {
        if (plugin.getConfig().getBoolean("farmer.particle-effects", true)) {
            // The particles appear at the middle of the block, offset by 0.5 on each axis from its
            // corner.
            block.getWorld().spawnParticle(
                Particle.VILLAGER_HAPPY,
                block.getLocation().add(0.5, 0.5, 0.5),
                5, 0.3, 0.3, 0.3, 0.02
            );
        }
    }
    
    /**
     * Cancels a town member's break of a harvestable block in a town that has a farmer, but only
     * while the block is inside its 200-tick recent-harvest window. Breaking the same block after
     * the window, or breaking it as a non-member, is not affected.
     */
    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("farmer.enabled", true)) {
            return;
        }
        
        Player player = event.getPlayer();
        Block block = event.getBlock();
        
        Town town = plugin.getTownManager().getChunkTown(block.getChunk());
        if (town != null && town.isMember(player.getUniqueId())) {
            Farmer farmer = farmerManager.getFarmer(town.getName());
            if (farmer != null) {
                Farmer.HarvestableItem harvestable = getHarvestableItem(block.getType());
                if (harvestable != null && recentlyHarvested.contains(block.getLocation())) {
                    event.setCancelled(true);
                }
            }
        }
    }
    
    /**
     * Cancels every click by a player in a view whose title contains either farmer title string,
     * so nothing can be moved in or out of those inventories here.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!plugin.getConfig().getBoolean("farmer.enabled", true)) {
            return;
        }
        
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        String title = event.getView().getTitle();
        if (title.contains("Çiftçi") || title.contains("Farmer")) {
            event.setCancelled(true);
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
    }
}
