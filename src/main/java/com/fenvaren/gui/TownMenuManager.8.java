package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings("deprecation")
public class TownMenuManager implements Listener {

    private final Map<UUID, String> diplomacySearchAction = new HashMap<>();

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    private final DiplomacyManager dm;
    private final Map<UUID, Integer> pageMap = new HashMap<>();

    void openAllianceOptionsMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory(null, 27,
                c(btnRaw("diplomacy-alliance-options")));
        fillBorder(inv, pane());
        inv.setItem(9,  makeItem(Material.BLUE_BANNER, btn("diplomacy-alliance-allies")));
        inv.setItem(11, makeItem(Material.REPEATER, btn("diplomacy-alliance-perms"),
                btn("diplomacy-alliance-perms-lore1"),
                btn("diplomacy-alliance-perms-lore2")));
        inv.setItem(13, makeItem(Material.AMETHYST_CLUSTER, btn("diplomacy-alliance-invite")));
        inv.setItem(17, makeItem(Material.PAPER, btn("diplomacy-alliance-incoming")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        
        pageMap.put(player.getUniqueId(), 0);
        register(player, MenuType.DIPLOMACY_ALLIANCE_OPTIONS, inv);
    }

    private void handleAllianceOptions(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        if (!town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.BLUE_BANNER) {
            openDiplomacySelectMenu(player, town, "alliance", "primary", null);
        } else if (item.getType() == Material.REPEATER) {
            openAllyPermListMenu(player, town);
        } else if (item.getType() == Material.AMETHYST_CLUSTER) {
            openDiplomacySelectMenu(player, town, "alliance", "secondary", null);
        } else if (item.getType() == Material.PAPER) {
            openDiplomacySelectMenu(player, town, "alliance", "requests", null);
        }
    }


    void openAllyPermListMenu(Player player, Town town) {
        List<String> allies = town.getAlliances();
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("ally-perm-list"));
        fillBorder(inv, pane());
        inv.setItem(4, makeItem(Material.REPEATER, btn("ally-perm-list-title"),
                btn("ally-perm-list-lore1"), btn("ally-perm-list-lore2")));
        int[] slots = innerSlots(54);
        int si = 0;
        for (String allyName : allies) {
            if (si >= slots.length) break;
            Town allyTown = tm.getTown(allyName);
            if (allyTown == null) continue;
            Set<Town.Permission> perms = town.getAllyPermissions(allyName);
            int granted = perms.size();
            int total = Town.Permission.values().length;
            String allyMayor = allyTown.getMayorName();
            inv.setItem(slots[si++], makeSkullByName(allyMayor,
                    c("&b" + allyName),
                    btn("ally-perm-entry-lore1", Map.of("count", String.valueOf(granted), "total", String.valueOf(total))),
                    "",
                    btn("ally-perm-entry-lore2")));
        }
        if (allies.isEmpty()) {
            inv.setItem(22, makeItem(Material.BARRIER, btn("ally-perm-no-allies")));
        }
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.ALLIANCE_PERM_LIST, inv);
    }

 
    void openAllyPermEditMenu(Player player, Town town, String allyName) {
        Inventory inv = Bukkit.createInventory(null, 54, c(mm.getRaw("gui-titles.ally-perm-edit", Map.of("town", allyName))));
        fillBorder(inv, pane());
        inv.setItem(4, makeSkullByName(allyName, c("&6&l" + allyName),
                btn("ally-perm-edit-title-lore")));
        Town.Permission[] perms = Town.Permission.values();
        int[] validSlots = {
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        Material[] icons = {
                Material.GRASS_BLOCK, Material.DIAMOND_PICKAXE, Material.DIAMOND_SWORD, Material.BONE, Material.WATER_BUCKET, Material.STRING, Material.END_PORTAL_FRAME,
                Material.OAK_DOOR, Material.OAK_TRAPDOOR, Material.OAK_BUTTON, Material.LEVER, Material.FURNACE, Material.HOPPER, Material.DROPPER,
                Material.DISPENSER, Material.ANVIL, Material.ENCHANTING_TABLE, Material.BREWING_STAND, Material.BEACON, Material.CRAFTING_TABLE,
                Material.NOTE_BLOCK, Material.RED_BED, Material.MINECART, Material.OAK_BOAT, Material.ARMOR_STAND, Material.ITEM_FRAME,
                Material.REDSTONE, Material.LEAD, Material.NAME_TAG, Material.ZOMBIE_SPAWN_EGG, Material.BUCKET, Material.MILK_BUCKET,
                Material.SADDLE, Material.EMERALD, Material.STICK, Material.CHEST, Material.SHEARS,
                Material.POWERED_RAIL, Material.FEATHER
        };
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = validSlots.length;
        int maxPage = (int) Math.ceil((double) perms.length / perPage) - 1;
        if (page > maxPage) {
            page = maxPage;
            pageMap.put(player.getUniqueId(), page);
        } else {
            pageMap.put(player.getUniqueId(), page);
        }
        int start = page * perPage;
        int end = Math.min(start + perPage, perms.length);
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            Town.Permission perm = perms[i];
            int s = validSlots[slotIdx++];
            boolean granted = town.hasAllyPermission(allyName, perm);
            Material icon = i < icons.length ? icons[i] : Material.STONE;
            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(c((granted ? "&a" : "&c") + "● " + permDisplayName(perm)));
            List<String> lore = new ArrayList<>();
            lore.add(c("&8" + permDescription(perm)));
            lore.add("");
            lore.add(granted ? btn("settings-enabled") : btn("settings-disabled"));
            lore.add("");
            lore.add(btn("lore-click-toggle"));
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(s, item);
        }
        if (page > 0) inv.setItem(47, makeItem(Material.ARROW, btn("previous-page")));
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        if (page < maxPage) inv.setItem(51, makeItem(Material.ARROW, btn("next-page")));
        inv.setItem(48, makeItem(Material.PAPER,
                btn("page-indicator", Map.of("page", String.valueOf(page + 1), "total", String.valueOf(maxPage + 1)))));
        register(player, MenuType.ALLIANCE_PERM_EDIT, inv);
        diplomacySearchAction.put(player.getUniqueId(), allyName);
    }

    private void handleAllyPermList(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        if (item.getType() == Material.ARROW) {
            openAllianceOptionsMenu(player, town);
        } else if (item.getType() == Material.PLAYER_HEAD) {
            String display = stripColor(item).trim();
            if (display.isEmpty()) return;
            openAllyPermEditMenu(player, town, display);
        }
    }

    private void handleAllyPermEdit(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        String allyName = diplomacySearchAction.get(player.getUniqueId());
        if (allyName == null) { openAllyPermListMenu(player, town); return; }
        if (slot == 49) {
            openAllyPermListMenu(player, town);
            return;
        }
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        if (slot == 47 && page > 0) {
            pageMap.put(player.getUniqueId(), page - 1);
            openAllyPermEditMenu(player, town, allyName);
            return;
        }
        if (slot == 51) {
            pageMap.put(player.getUniqueId(), page + 1);
            openAllyPermEditMenu(player, town, allyName);
            return;
        }
        Town.Permission[] perms = Town.Permission.values();
        int[] validSlots = {
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        int start = page * validSlots.length;
        for (int i = 0; i < validSlots.length; i++) {
            int permIndex = start + i;
            if (permIndex >= perms.length) break;
            if (validSlots[i] != slot) continue;
            town.setAllyPermission(allyName, perms[permIndex],
                    !town.hasAllyPermission(allyName, perms[permIndex]));
            plugin.getStorageManager().saveAll();
            openAllyPermEditMenu(player, town, allyName);
            return;
        }
    }

    void openConqueredMenu(Player player, Town town) {
        List<Town> conquered = dm.getConqueredTowns(town);
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28;
        int start = page * perPage;
        int end = Math.min(start + perPage, conquered.size());
        int[] slots = innerSlots(54);
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("diplomacy-conquered"));
        fillBorder(inv, pane());
        int slotIdx = 0;
        for (int i = start; i < end && slotIdx < slots.length; i++) {
            Town ct = conquered.get(i);
            List<String> lore = new ArrayList<>();
            long endTime = ct.getWarLong("WAR_END_TIME", town.getName());
            if (endTime > 0) lore.add(mm.get("war-info.conquered-date", Map.of("date", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(endTime)))));
            double feePerChunk = plugin.getConfig().getDouble("war.daily-fee-per-chunk", 10.0);
            int cChunks = ct.getChunkCount();
            lore.add(mm.get("war-info.daily-tribute", Map.of("amount", String.format("%,.2f", cChunks * feePerChunk))));
            int wPoints = town.getWarInt("WAR_FINAL_POINTS", ct.getName());
            int lPoints = ct.getWarInt("WAR_FINAL_POINTS", town.getName());
            int wKills = town.getWarInt("WAR_KILLS", ct.getName());
            int lKills = ct.getWarInt("WAR_KILLS", town.getName());
            int wDeaths = town.getWarInt("WAR_DEATHS", ct.getName());
            int lDeaths = ct.getWarInt("WAR_DEATHS", town.getName());
            String part = mm.get("war-info.our-points", Map.of("points", String.valueOf(wPoints)));
            lore.add(part + " §7| " + mm.get("war-info.enemy-points", Map.of("points", String.valueOf(lPoints))));
            part = mm.get("war-info.conquered-our-kills", Map.of("kills", String.valueOf(wKills)));
            lore.add(part + " §7| " + mm.get("war-info.conquered-enemy-kills", Map.of("kills", String.valueOf(lKills))));
            part = mm.get("war-info.conquered-our-deaths", Map.of("deaths", String.valueOf(wDeaths)));
            lore.add(part + " §7| " + mm.get("war-info.conquered-enemy-deaths", Map.of("deaths", String.valueOf(lDeaths))));
            inv.setItem(slots[slotIdx++], makeSkullByName(ct.getMayorName(), c("&e" + ct.getName()), lore.toArray(new String[0])));
        }
        if (page > 0) inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        if (end < conquered.size()) inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        inv.setItem(49, makeItem(Material.ARROW, btn("diplomacy-back")));
        register(player, MenuType.DIPLOMACY_CONQUERED, inv);
    }

    private void handleConqueredMenu(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        if (!town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        if (item.getType() == Material.ARROW) openDiplomacyMenu(player, town);
    }

    private void handleDiplomacySelect(Player player, ItemStack item, String action, boolean rightClick) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        if (!town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }

        if (item.getType() == Material.ARROW) {
            switch (action) {
                case "war": openWarOptionsMenu(player, town); break;
                case "peace": openPeaceOptionsMenu(player, town); break;
                case "alliance": openAllianceOptionsMenu(player, town); break;
                case "pact": openPactOptionsMenu(player, town); break;
                default: openDiplomacyMenu(player, town); break;
            }
        } else if (item.getType() == Material.NAME_TAG) {
            player.closeInventory();
            mm.send(player, "gui.enter-town-search");
            plugin.getChatInputManager().await(player, query -> {
                Town t = tm.getPlayerTown(player);
                if (t == null) return;
                openDiplomacySearchMenu(player, t, query, action);
            });
        } else if (item.getType() == Material.PAPER) {
            String rawName = ChatColor.stripColor(item.getItemMeta().getDisplayName()).trim();
            if (rawName.startsWith("✦")) rawName = rawName.substring(1).trim();
            if (rawName.isEmpty()) return;
            
            switch (action) {
                case "peace":
                    if (rightClick) {
                        dm.removePendingRequest("PEACE", rawName, town.getName());
                        dm.removePendingRequest("PEACE", town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-peace-rejected", Map.of("town", rawName));
                    } else {
                        dm.acceptPeace(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-peace-accepted", Map.of("town", rawName));
                    }
                    openDiplomacySelectMenu(player, town, action);
                    break;
                case "alliance":
                    if (rightClick) {
                        dm.rejectAlliance(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-alliance-broken", Map.of("town", rawName));
                    } else {
                        dm.acceptAlliance(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-alliance-accepted", Map.of("town", rawName));
                    }
                    openDiplomacySelectMenu(player, town, action);
                    break;
                case "pact":
                    if (rightClick) {
                        dm.rejectNonAggressionPact(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-pact-accepted", Map.of("town", rawName, "days", "0"));
                    } else {
                        dm.acceptNonAggressionPact(town.getName(), rawName);
                    }
                    openDiplomacySelectMenu(player, town, action);
                    break;
            }
        } else if (item.getType() == Material.PLAYER_HEAD) {
            String displayName = stripColor(item).trim();
            if (displayName.isEmpty()) return;
            
            String targetTownName = displayName;
            Town target = tm.getTown(targetTownName);
            if (target == null) return;

            switch (action) {
                case "war":
                    if (dm.isAtWar(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-war-already"); return;
                    }
                    if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-pact-exists"); return;
                    }
                    if (dm.isAllied(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-war-ally"); return;
                    }
                    player.closeInventory();
                    dm.sendWarDeclaration(town.getName(), targetTownName);
                    break;
                case "peace":
                    player.closeInventory();
                    dm.sendPeaceRequest(town.getName(), targetTownName);
                    break;
                case "alliance":
                    if (dm.isAllied(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-alliance-already", Map.of("town", targetTownName)); return;
                    }
                    player.closeInventory();
                    dm.sendAllianceInvite(town.getName(), targetTownName);
                    break;
                case "pact":
                    if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-pact-exists"); return;
                    }
                    player.closeInventory();
                    mm.send(player, "gui.enter-pact-amount");
                    plugin.getChatInputManager().await(player, amountStr -> {
                        if (amountStr.equalsIgnoreCase("iptal") || amountStr.equalsIgnoreCase("cancel")) {
                            mm.send(player, "gui.input-cancelled"); return;
                        }
                        try {
                            double amount = Double.parseDouble(amountStr.replace(",", ""));
                            if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                            if (town.getBank() < amount) {
                                mm.send(player, "town-bank.not-enough-in-bank", Map.of("balance", fmt(town.getBank())));
                                return;
                            }
                            // The pact amount is held back from the bank and refunded if the days input fails
                            town.withdraw(amount);
                            mm.send(player, "gui.enter-pact-days");
                            plugin.getChatInputManager().await(player, daysStr -> {
                                if (daysStr.equalsIgnoreCase("iptal") || daysStr.equalsIgnoreCase("cancel")) {
                                    town.deposit(amount);
                                    mm.send(player, "gui.input-cancelled"); return;
                                }
                                try {
                                    int days = Integer.parseInt(daysStr);
                                    if (days < 1) { 
                                        town.deposit(amount);
                                        mm.send(player, "town-bank.invalid-amount"); return; 
                                    }
                                    dm.sendNonAggressionPact(town.getName(), targetTownName, days, amount);
                                } catch (NumberFormatException e) {
                                    town.deposit(amount);
                                    mm.send(player, "town-bank.invalid-amount");
                                }
                            });
                        } catch (NumberFormatException ignored) {
                            mm.send(player, "town-bank.invalid-amount");
                        }
                    });
                    break;
                case "money":
                    player.closeInventory();
                    mm.send(player, "gui.enter-money-amount");
                    plugin.getChatInputManager().await(player, amountStr -> {
                        if (amountStr.equalsIgnoreCase("iptal") || amountStr.equalsIgnoreCase("cancel")) {
                            mm.send(player, "gui.input-cancelled"); return;
                        }
                        try {
                            double amount = Double.parseDouble(amountStr.replace(",", ""));
                            if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                            if (town.getBank() < amount) {
                                mm.send(player, "town-bank.not-enough-in-bank", Map.of("balance", fmt(town.getBank())));
                                return;
                            }
                            dm.sendMoney(town.getName(), targetTownName, amount, plugin.getEconomy());
                        } catch (NumberFormatException ignored) {
                            mm.send(player, "town-bank.invalid-amount");
                        }
                    });
                    break;
            }
        }
    }
}
