package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Farmer;
import com.fenvaren.models.Town;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TownMenuManager implements Listener {

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;

    /**
     * Only the mayor gets this menu. Other callers return silently, with no message and no
     * inventory opened.
     */
    void openFarmerMenu(Player player, Town town) {
        if (!town.isMayor(player.getUniqueId())) return;

        // The holder is null, so menus are told apart through register() and the MenuType, not
        // through the inventory holder.
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 45, getTitle("farmer-menu"));

        fillBorder(inv, pane());
        boolean hasFarmer = plugin.getFarmerManager().hasFarmer(town.getName());

        // Slot 22 is either the buy button or the status toggle. handleFarmer tells them apart by
        // material (GOLDEN_HOE versus the dyes), not by slot.
        if (!hasFarmer) {
            // This must use the same key and default as the purchase in handleFarmer, or the shown
            // price and the charged price can differ.
            double buyCost = plugin.getConfig().getDouble("farmer.buy-cost", 10000.0);
            inv.setItem(22, makeItem(Material.GOLDEN_HOE,
                    btn("farmer-buy-title"),
                    btn("farmer-buy-lore1"),
                    btn("farmer-buy-lore2", Map.of("price", fmt(buyCost)))));
        } else {
            Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
            Farmer.Level lvl = farmer.getLevelData();

            // Level
            inv.setItem(11, makeItem(Material.DIAMOND_HOE,
                    btn("farmer-level-title"),
                    btn("farmer-level-lore1", Map.of("level", String.valueOf(farmer.getLevel()))),
                    btn("farmer-level-lore2", Map.of("capacity", String.valueOf(lvl.getCapacity()))),
                    btn("farmer-level-lore3", Map.of("range", String.valueOf(lvl.getRange()))),
                    btn("farmer-level-lore4", Map.of("interval", String.valueOf(lvl.getHarvestInterval()))),
                    farmer.canUpgrade()
                            ? btn("farmer-level-lore5", Map.of("price", String.valueOf(farmer.getUpgradeCost())))
                            : btn("farmer-level-lore-max")));

            // Items
            inv.setItem(13, makeItem(Material.CHEST,
                    btn("farmer-items-title"),
                    btn("farmer-items-lore1", Map.of("stock", String.valueOf(farmer.getTotalItems()),
                            "capacity", String.valueOf(farmer.getCapacity()))),
                    btn("farmer-items-lore2", Map.of("percent", String.valueOf((int) farmer.getFullnessPercent())))));

            // Sell
            inv.setItem(15, makeItem(Material.EMERALD,
                    btn("farmer-sell-title"),
                    btn("farmer-sell-lore1"),
                    btn("farmer-sell-lore2")));

            // Stats
            inv.setItem(31, makeItem(Material.BOOK,
                    btn("farmer-stats-title"),
                    btn("farmer-stats-lore")));

            // Status
            inv.setItem(22, makeItem(
                    farmer.isActive() ? Material.LIME_DYE : Material.GRAY_DYE,
                    farmer.isActive() ? btn("farmer-active") : btn("farmer-inactive"),
                    farmer.isActive() ? btn("farmer-active-lore") : btn("farmer-inactive-lore")));

        }

        // The back arrow goes in slot 40, the bottom-middle of a 45-slot menu. Handlers react to
        // the ARROW material rather than to this slot.
        inv.setItem(40, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.FARMER, inv);
    }

    void openFarmerItemsMenu(Player player, Town town) {
        if (!town.isMayor(player.getUniqueId())) return;
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) return;

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("farmer-items-menu"));

        fillBorder(inv, pane());
        // The enum's declaration order decides which slot each item lands in. handleFarmerItems
        // maps a clicked slot back through the same order, so the two must stay in step.
        Farmer.HarvestableItem[] items = Farmer.HarvestableItem.values();
        int[] slots = innerSlots(54);

        // If there are more harvestable items than inner slots, the extras are not shown and
        // cannot be toggled.
        for (int i = 0; i < Math.min(items.length, slots.length); i++) {
            Farmer.HarvestableItem item = items[i];
            boolean enabled = farmer.isItemEnabled(item.name());
            // Items with no recorded count show 0.
            int count = farmer.getItemCounts().getOrDefault(item.name(), 0);

            // getDropMaterial() must name a Bukkit Material constant. Otherwise valueOf throws and
            // the whole menu fails to open.
            Material mat = Material.valueOf(item.getDropMaterial());
            ItemStack stack = new ItemStack(mat, 1);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(c((enabled ? "&a" : "&c") + item.getDisplayName()));
            List<String> lore = new ArrayList<>();

            lore.add(btn("farmer-item-lore1", Map.of("status", enabled ? mm.get("farmer.collecting-on") : mm.get("farmer.collecting-off"))));
            lore.add(btn("farmer-item-lore2", Map.of("count", String.valueOf(count))));
            lore.add("");

            lore.add(btn("farmer-item-click"));
            meta.setLore(lore);
            stack.setItemMeta(meta);
            inv.setItem(slots[i], stack);
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.FARMER_ITEMS, inv);
    }

    void openFarmerLevelMenu(Player player, Town town) {
        if (!town.isMayor(player.getUniqueId())) return;
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) return;

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("farmer-level-menu"));

        fillBorder(inv, pane());
        // There are 13 positions but only 10 levels, so the last three slots stay as border or
        // empty. handleFarmerLevel keeps the same array and the same i < 10 limit.
        int[] slots = {10, 12, 14, 16, 28, 30, 32, 34, 37, 39, 40, 41, 43};

        for (int level = 1, i = 0; level <= 10 && i < slots.length; level++, i++) {
            Farmer.Level lvl = Farmer.Level.getByLevel(level);
            // unlocked includes the current level. The ternaries below test current first, so the
            // current level gets the gold ingot, not the diamond.
            boolean unlocked = level <= farmer.getLevel();
            boolean current = level == farmer.getLevel();
            // canUp marks the current level when a higher one exists. canBuy marks only the single
            // next level, and only when upgrading is still possible.
            boolean canUp = level == farmer.getLevel() && farmer.canUpgrade();
            boolean canBuy = level == farmer.getLevel() + 1 && farmer.canUpgrade();

            Material mat = current ? Material.GOLD_INGOT :
                    canBuy ? Material.NETHER_STAR :
                            unlocked ? Material.DIAMOND : Material.BARRIER;

            List<String> lore = new ArrayList<>();
            if (current) lore.add(btn("farmer-level-lore-current"));
            else if (unlocked) lore.add(btn("farmer-level-lore-unlocked"));
            else lore.add(btn("farmer-level-lore-locked"));

            lore.add(btn("farmer-level-lore-capacity", Map.of("capacity", String.valueOf(lvl.getCapacity()))));
            lore.add(btn("farmer-level-lore-range", Map.of("range", String.valueOf(lvl.getRange()))));
            lore.add(btn("farmer-level-lore-interval", Map.of("interval", String.valueOf(lvl.getHarvestInterval()))));

            if (canBuy) {
                Farmer.Level next = Farmer.Level.getByLevel(level + 1);
                lore.add(btn("farmer-level-lore-upgrade", Map.of("price", fmt(next.getUnlockCost()))));
            } else if (canUp) {
                lore.add(btn("farmer-level-lore-next"));
            } else if (!unlocked) {
                lore.add(btn("farmer-level-lore-need-prev"));
            }

            // Each name marks its state: ★ for current, ☆ for purchasable, ✓ for unlocked, ❌ for
            // locked.
            String name = current ? "&e&l★ Seviye " + level :
                    canBuy ? "&b&l☆ Seviye " + level :
                            unlocked ? "&a&l✓ Seviye " + level : "&c&l❌ Seviye " + level;

            ItemStack stack = new ItemStack(mat, 1);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(c(name));
            meta.setLore(lore);
            stack.setItemMeta(meta);
            inv.setItem(slots[i], stack);
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.FARMER_LEVEL, inv);
    }

    void openFarmerSellMenu(Player player, Town town) {
        if (!town.isMayor(player.getUniqueId())) return;
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) return;

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("farmer-sell-menu"));

        fillBorder(inv, pane());
        int total = 0;
        int[] slots = innerSlots(54);
        int slotIdx = 0;

        // slotIdx advances only for entries that parse. A skipped key therefore leaves no gap, and
        // each visible item's position follows the map's iteration order.
        for (Map.Entry<String, Integer> entry : farmer.getItemCounts().entrySet()) {
            if (slotIdx >= slots.length) break;
            try {
                // Keys that are not HarvestableItem names, and drop materials that are not
                // Material names, throw and are skipped by the empty catch. They add nothing to
                // the total.
                Farmer.HarvestableItem item = Farmer.HarvestableItem.valueOf(entry.getKey());
                int count = entry.getValue();
                Material mat = Material.valueOf(item.getDropMaterial());
                // The icon stack is capped at 64 because one stack cannot show more. The real
                // count goes in the name and lore.
                ItemStack stack = new ItemStack(mat, Math.min(count, 64));
                double price = getItemPrice(item);
                // Each entry's value is truncated to int before summing. For example, 3 items at
                // 2.5 give 7, not 7.5. The sell-all handler sums the same way, so the shown total
                // matches the deposit.
                int value = (int) (count * price);
                total += value;

                inv.setItem(slots[slotIdx], makeItem(mat, c("&e" + item.getDisplayName() + " &7x" + count),
                        btn("farmer-sell-item-lore1", Map.of("count", String.valueOf(count), "price", String.valueOf(price))),
                        btn("farmer-sell-item-lore2", Map.of("total", String.valueOf(value)))));
                slotIdx++;
            } catch (Exception ignored) {}
        }

        inv.setItem(49, makeItem(Material.GOLD_INGOT,
                btn("farmer-sell-total"),
                btn("farmer-sell-total-lore", Map.of("value", String.valueOf(total)))));
        // Slot 48 is back, 45 is sell all, 53 is collect and 49 is the total. handleFarmerSell
        // dispatches 45, 48 and 53 by slot number.
        inv.setItem(48, makeItem(Material.ARROW, btn("back")));
        inv.setItem(45, makeItem(Material.EMERALD_BLOCK,
                btn("farmer-sell-all"),
                btn("farmer-sell-all-lore")));
        inv.setItem(53, makeItem(Material.BARRIER,
                btn("farmer-sell-collect"),
                btn("farmer-sell-collect-lore")));

        register(player, MenuType.FARMER_SELL, inv);
    }

    /**
     * Config keys do not always match the enum names, for example CARROTS reads
     * "farmer.prices.carrot". Any constant not listed here falls back to a fixed 5.0.
     */
    private double getItemPrice(Farmer.HarvestableItem item) {
        switch (item) {
            case WHEAT -> {
                return plugin.getConfig().getDouble("farmer.prices.wheat", 5.0);
            }
            case CARROTS -> {
                return plugin.getConfig().getDouble("farmer.prices.carrot", 8.0);
            }
            case POTATOES -> {
                return plugin.getConfig().getDouble("farmer.prices.potato", 7.0);
            }
            case BEETROOTS -> {
                return plugin.getConfig().getDouble("farmer.prices.beetroot", 10.0);
            }
            case NETHER_WART -> {
                return plugin.getConfig().getDouble("farmer.prices.nether-wart", 15.0);
            }
            case MELON -> {
                return plugin.getConfig().getDouble("farmer.prices.melon", 6.0);
            }
            case PUMPKIN -> {
                return plugin.getConfig().getDouble("farmer.prices.pumpkin", 12.0);
            }
            case COCOA -> {
                return plugin.getConfig().getDouble("farmer.prices.cocoa", 20.0);
            }
            case SUGAR_CANE -> {
                return plugin.getConfig().getDouble("farmer.prices.sugar-cane", 4.0);
            }
            case CACTUS -> {
                return plugin.getConfig().getDouble("farmer.prices.cactus", 3.0);
            }
            case SWEET_BERRY_BUSH -> {
                return plugin.getConfig().getDouble("farmer.prices.sweet-berry", 12.0);
            }
            case BAMBOO -> {
                return plugin.getConfig().getDouble("farmer.prices.bamboo", 3.0);
            }
            case KELP -> {
                return plugin.getConfig().getDouble("farmer.prices.kelp", 2.0);
            }
            default -> {
                return 5.0;
            }
        }
    }

    // =====================================================================
    // CLICK HANDLERS
    // =====================================================================

    private void handleFarmer(Player player, ItemStack item, int slot, boolean right) {
        // Town and mayor status are looked up again on each click rather than trusted from when
        // the menu opened. A player who is no longer mayor has the inventory closed.
        Town town = tm.getPlayerTown(player);
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }

        // The arrow is checked before the farmer lookup, so back works whether or not a farmer
        // exists.
        if (item.getType() == Material.ARROW) { openTownMenu(player, town); return; }

        if (!plugin.getFarmerManager().hasFarmer(town.getName())) {
            if (item.getType() == Material.GOLDEN_HOE) {
                double price = plugin.getConfig().getDouble("farmer.buy-cost", 10000.0);
                // The bank must cover the full price. Nothing is withdrawn or created otherwise,
                // and the player is shown both the price and the balance.
                if (town.getBank() >= price) {
                    town.withdraw(price);
                    plugin.getFarmerManager().createFarmer(town.getName());
                    // Saving right after the withdraw and creation keeps the money change and the
                    // new farmer stored together.
                    plugin.getStorageManager().saveAll();
                    mm.send(player, "farmer.bought", Map.of("price", fmt(price)));
                    // Reopening shows the owned-farmer layout, because hasFarmer is now true.
                    openFarmerMenu(player, town);
                } else {
                    mm.send(player, "farmer.not-enough-money", Map.of("price", fmt(price), "balance", fmt(town.getBank())));
                }
            }
        } else {
            Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
            switch (item.getType()) {
                case EMERALD -> openFarmerSellMenu(player, town);
                case BOOK -> openFarmerStatsMenu(player, town);
                case DIAMOND_HOE -> openFarmerLevelMenu(player, town);
                case CHEST -> openFarmerItemsMenu(player, town);
                case LIME_DYE, GRAY_DYE -> {
                    // The same case handles both dyes, since the click flips whichever state is
                    // current. The menu is then rebuilt so the dye and text match.
                    farmer.setActive(!farmer.isActive());
                    plugin.getFarmerManager().updateFarmer(farmer);
                    mm.send(player, farmer.isActive() ? "farmer.enabled-msg" : "farmer.disabled-msg");
                    openFarmerMenu(player, town);
                }
                default -> {}
            }
        }
    }

    private void handleFarmerItems(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) { player.closeInventory(); return; }

        if (item.getType() == Material.ARROW) { openFarmerMenu(player, town); return; }

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        int[] slots = innerSlots(54);

        // This maps the clicked slot back to a HarvestableItem by index in the inner-slot list,
        // mirroring openFarmerItemsMenu. Clicks on border or empty slots fall through and do
        // nothing.
        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                if (i < Farmer.HarvestableItem.values().length) {
                    Farmer.HarvestableItem hi = Farmer.HarvestableItem.values()[i];
                    farmer.toggleItem(hi.name());
                    plugin.getFarmerManager().updateFarmer(farmer);
                    openFarmerItemsMenu(player, town);
                    return;
                }
            }
        }
    }

    private void handleFarmerLevel(Player player, ItemStack item, int slot, boolean right) {
        Town town = tm.getPlayerTown(player);
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) { player.closeInventory(); return; }

        if (item.getType() == Material.ARROW) { openFarmerMenu(player, town); return; }

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        int[] slots = {10, 12, 14, 16, 28, 30, 32, 34, 37, 39, 40, 41, 43};

        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                // Indices 10 to 12 hold no level. A click there only reaches the return below.
                if (i < 10) {
                    int clicked = i + 1;
                    int current = farmer.getLevel();
                    // Only the level directly after the current one can be bought. Clicks on
                    // current, past or farther levels are ignored without a message.
                    if (clicked == current + 1 && farmer.canUpgrade()) {
                        double cost = farmer.getUpgradeCost();
                        if (town.getBank() >= cost) {
                            // The withdraw comes before upgrade(), and both are saved together.
                            // The cost is read before upgrading, so it is the price of this step.
                            town.withdraw(cost);
                            farmer.upgrade();
                            plugin.getFarmerManager().updateFarmer(farmer);
                            plugin.getStorageManager().saveAll();
                            mm.send(player, "farmer.upgraded", Map.of("level", String.valueOf(farmer.getLevel())));
                            openFarmerLevelMenu(player, town);
                        } else {
                            mm.send(player, "farmer.not-enough-money", Map.of("price", fmt(cost), "balance", fmt(town.getBank())));
                        }
                    }
                }
                return;
            }
        }
    }

    private void handleFarmerSell(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) { player.closeInventory(); return; }

        if (item.getType() == Material.ARROW) { openFarmerMenu(player, town); return; }

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());

        // The arrow sits in slot 48, so the ARROW check above normally handles this already. This
        // slot check covers a click that arrives with another item type there.
        if (slot == 48) { openFarmerMenu(player, town); return; }

        if (slot == 45) {
            int value = 0;
            // This uses the same per-entry int truncation and skipping of unknown keys as the
            // menu, so the deposit equals the displayed total.
            for (Map.Entry<String, Integer> e : farmer.getItemCounts().entrySet()) {
                try {
                    Farmer.HarvestableItem hi = Farmer.HarvestableItem.valueOf(e.getKey());
                    int count = e.getValue();
                    double price = getItemPrice(hi);
                    value += (int) (count * price);
                } catch (Exception ignored) {}
            }

            // Items are cleared only after a positive deposit. When value is 0, stock stays even
            // if it holds entries that were skipped or worth 0.
            if (value > 0) {
                town.deposit(value);
                farmer.addEarned(value);
                farmer.clearItems();
                plugin.getFarmerManager().updateFarmer(farmer);
                plugin.getStorageManager().saveAll();
                mm.send(player, "farmer.sold", Map.of("amount", fmt(value)));
                openFarmerSellMenu(player, town);
            } else {
                mm.send(player, "farmer.no-items");
            }

        } else if (slot == 53) {
            if (farmer.getTotalItems() > 0) {
                for (Map.Entry<String, Integer> e : farmer.getItemCounts().entrySet()) {
                    try {
                        Farmer.HarvestableItem hi = Farmer.HarvestableItem.valueOf(e.getKey());
                        int count = e.getValue();
                        Material mat = Material.valueOf(hi.getDropMaterial());
                        // Hand out full stacks; whatever does not fit is dropped at the player's feet
                        while (count > 0) {
                            // Items are handed out in stacks of at most 64. For example, 150
                            // becomes 64, 64 and 22.
                            int give = Math.min(count, 64);
                            ItemStack drop = new ItemStack(mat, give);
                            // addItem returns whatever did not fit. Those stacks are dropped at
                            // the player's location, so nothing is lost when the inventory is
                            // full.
                            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(drop);
                            for (ItemStack left : leftover.values())
                                player.getWorld().dropItemNaturally(player.getLocation(), left);
                            count -= give;
                        }
                    } catch (Exception ignored) {}
                }
                // All counts are cleared here, including entries skipped above because their key
                // or material did not parse.
                farmer.clearItems();
                plugin.getFarmerManager().updateFarmer(farmer);
                plugin.getStorageManager().saveAll();
                mm.send(player, "farmer.collected");
                openFarmerSellMenu(player, town);
            } else {
                mm.send(player, "farmer.no-items");
            }
        }
    }

}
