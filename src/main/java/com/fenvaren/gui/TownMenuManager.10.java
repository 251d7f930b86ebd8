package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TownMenuManager implements Listener {

    public enum MenuType {
        NO_TOWN_MAIN, TOWN_MAIN, MEMBERS, INVITE, BANK, TOWN_LIST, CONFIRM,
        MAP, PERM_LIST, PERMISSIONS, SETTINGS, TRUST,
        PLAYER_SEARCH_INVITE, PLAYER_SEARCH_TRUST,
        BOUNTY, BOUNTY_LIST, BOUNTY_SET, LEVEL_INFO,
        FARMER, FARMER_ITEMS, FARMER_LEVEL, FARMER_SELL, FARMER_STATS,
        DIPLOMACY, DIPLOMACY_WAR, DIPLOMACY_PEACE, DIPLOMACY_ALLIANCE, DIPLOMACY_PACT,
        DIPLOMACY_MONEY, DIPLOMACY_SEARCH, DIPLOMACY_CONQUERED,
        DIPLOMACY_WAR_OPTIONS, DIPLOMACY_PEACE_OPTIONS,
        DIPLOMACY_PACT_OPTIONS, DIPLOMACY_ALLIANCE_OPTIONS,
        ALLIANCE_PERM_LIST, ALLIANCE_PERM_EDIT,
        // Admin menüleri
        ADMIN_TOWN_LIST, ADMIN_TOWN_DETAIL,
        // TownForSale menüleri
        TOWN_FOR_SALE_LIST, TOWN_FOR_SALE_DETAIL
    }

    public enum ConfirmAction {
        DELETE_TOWN, LEAVE_TOWN, UNCLAIM_ALL
    }

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    private final Map<UUID, Integer> pageMap = new HashMap<>();

    private final Map<UUID, String> searchQuery = new HashMap<>();

    // ─────────────────────────────────────────────────────────────
    // ★ SATILIK KASABALAR MENÜSÜ
    // ─────────────────────────────────────────────────────────────

    void openTownForSaleListMenu(Player player) {
        // The search filter is per player. A null or empty value means no filtering, and matching
        // is a case-insensitive substring test.
        String searchFilter = searchQuery.get(player.getUniqueId());

        // Satılık kasabaları filtrele
        Town playerTown = tm.getPlayerTown(player);
        java.util.List<Town> forSaleTowns = new ArrayList<>();
        for (Town t : tm.getAllTowns()) {
            if (t.isForSale()) {
                if (searchFilter == null || searchFilter.isEmpty() ||
                        t.getName().toLowerCase().contains(searchFilter.toLowerCase())) {
                    forSaleTowns.add(t);
                }
            }
        }
        forSaleTowns.sort(Comparator.comparing(Town::getName));

        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28;
        int total = forSaleTowns.size();
        // This rounds up and never goes below one page. For example, 0 towns gives 1 page, 28
        // gives 1, and 29 gives 2.
        int pages = Math.max(1, (int) Math.ceil((double) total / perPage));
        // The stored page is clamped and written back. This keeps the "next" handler, which
        // increments without a bound, from ever pointing past the last page.
        page = Math.max(0, Math.min(page, pages - 1));
        pageMap.put(player.getUniqueId(), page);

        Inventory inv = Bukkit.createInventory(null, 54, getTitle("town-for-sale"));
        fillBorder(inv, pane());

        String listTitle = (searchFilter != null && !searchFilter.isEmpty())
                ? btn("for-sale-list") + c(" &8- &e" + searchFilter)
                : btn("for-sale-list");

        inv.setItem(4, makeItem(Material.GOLD_BLOCK, listTitle,
                btn("for-sale-list-lore")));

        // With 28 per page, page 1 covers indexes 28 to 55, and end is cut to total when fewer
        // towns remain.
        int start = page * perPage;
        int end = Math.min(start + perPage, total);
        int[] slots = innerSlots(54);
        int si = 0;

        // The loop also stops when the inner slots run out, so the page size can never overflow
        // the grid.
        for (int i = start; i < end && si < slots.length; i++) {
            Town t = forSaleTowns.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(btn("for-sale-item-lore1", Map.of("price", fmt(t.getForSalePrice()))));
            String seller = t.getSellerName() != null ? t.getSellerName() : t.getMayorName();
            lore.add(btn("for-sale-item-lore2", Map.of("seller", seller)));
            lore.add("");
            lore.add(btn("for-sale-item-lore3"));

            // Oyuncunun kendi kasabası ise farklı başlık göster
            boolean isOwnTown = playerTown != null && playerTown.getName().equalsIgnoreCase(t.getName());
            String displayName = isOwnTown
                    ? btn("for-sale-list-your-town", Map.of("town", t.getName()))
                    : btn("for-sale-item", Map.of("town", t.getName()));

            if (isOwnTown) {
                // For the player's own town, the listing-price line is inserted at index 0, above
                // the price and seller lines.
                lore.add(0, btn("for-sale-list-your-town-lore1", Map.of("price", fmt(t.getForSalePrice()))));
            }

            inv.setItem(slots[si++], makeSkullByName(t.getMayorName(), displayName, lore.toArray(new String[0])));
        }

        // Alt barı
        // Arama
        inv.setItem(45, makeItem(Material.OAK_SIGN, btn("for-sale-search"),
                btn("for-sale-search-lore")));

        // The previous arrow appears only after page 0, and the next arrow only while more towns
        // remain past this page.
        if (page > 0) inv.setItem(46, makeItem(Material.ARROW, btn("previous")));
        if (end < total) inv.setItem(53, makeItem(Material.ARROW, btn("next")));

        // back
        inv.setItem(48, makeItem(Material.DARK_OAK_DOOR, btn("back")));

        inv.setItem(49, makeItem(Material.EMERALD, btn("for-sale-refresh"),
                btn("for-sale-refresh-lore")));

        // Mayor ise kendi kasabasını satışa çıkar
        if (playerTown != null && playerTown.isMayor(player.getUniqueId())) {
            // Slot 50 holds an emerald when the mayor's town is already listed, and green wool
            // otherwise. The click handler relies on this material split.
            if (playerTown.isForSale()) {
                inv.setItem(50, makeItem(Material.EMERALD, btn("for-sale-list-your-town",
                                Map.of("town", playerTown.getName())),
                        btn("for-sale-list-your-town-lore1", Map.of("price", fmt(playerTown.getForSalePrice()))),
                        "",
                        btn("for-sale-list-your-town-lore2")));
            } else {
                inv.setItem(50, makeItem(Material.GREEN_WOOL, btn("sell-my-town"),
                        btn("sell-my-town-lore1"),
                        btn("sell-my-town-lore2")));
            }
        }

        register(player, MenuType.TOWN_FOR_SALE_LIST, inv);
    }

    // Satılık kasaba detay menüsü
    void openTownForSaleDetailMenu(Player player, Town targetTown) {
        Inventory inv = Bukkit.createInventory(null, 54, c(mm.getRaw("gui-titles.town-for-sale-detail", Map.of("town", targetTown.getName()))));
        fillBorder(inv, pane());

        boolean isMayor = targetTown.isMayor(player.getUniqueId());
        boolean isForSale = targetTown.isForSale();

        // Upkeep hesapla
        double upkeepPerChunk = plugin.getConfig().getDouble("town.upkeep-per-chunk", 10.0);
        // Upkeep is chunks times the configured rate. For example, 12 chunks at the default of
        // 10.0 gives 120.0.
        double dailyUpkeep = targetTown.getChunkCount() * upkeepPerChunk;

        // Durum bilgileri
        String farmerStatus = plugin.getFarmerManager().hasFarmer(targetTown.getName()) ? btn("status-enabled") : btn("status-disabled");
        String pvpStatus = targetTown.getSetting(Town.Setting.PVP) ? btn("status-enabled") : btn("status-disabled");
        String visitorStatus = targetTown.getSetting(Town.Setting.VISITORS) ? btn("status-enabled") : btn("status-disabled");

        // Ana bilgi kafası (slot 4)
        List<String> infoLore = new ArrayList<>();
        // A town that is not for sale shows a price of 0 rather than its stored price.
        infoLore.add(btn("for-sale-detail-lore-price", Map.of("price", fmt(isForSale ? targetTown.getForSalePrice() : 0.0))));
        String seller = targetTown.getSellerName() != null ? targetTown.getSellerName() : targetTown.getMayorName();
        infoLore.add(btn("for-sale-detail-lore-seller", Map.of("seller", seller)));
        infoLore.add("");
        infoLore.add(btn("for-sale-detail-lore-level", Map.of("level", String.valueOf(targetTown.getLevel()))));
        infoLore.add(btn("for-sale-detail-lore-members", Map.of("count", String.valueOf(targetTown.getMemberCount()))));
        infoLore.add(btn("for-sale-detail-lore-chunks", Map.of("count", String.valueOf(targetTown.getChunkCount()))));
        infoLore.add(btn("for-sale-detail-lore-bank", Map.of("amount", fmt(targetTown.getBank()))));
        infoLore.add(btn("for-sale-detail-lore-founded", Map.of("date", targetTown.getFoundedDate())));
        infoLore.add("");
        infoLore.add(btn("for-sale-detail-lore-tax", Map.of("amount", fmt(dailyUpkeep))));

        infoLore.add(btn("for-sale-detail-lore-farmer", Map.of("status", farmerStatus)));
        infoLore.add(btn("for-sale-detail-lore-pvp", Map.of("status", pvpStatus)));
        infoLore.add(btn("for-sale-detail-lore-visitors", Map.of("status", visitorStatus)));

        // Savaş sayısı
        int warsWon = 0;
        int warsLost = 0;
        // Only wars with a recorded winner are counted. A winner equal to this town's name is a
        // win, and any other name is a loss.
        for (String enemy : targetTown.getWars()) {
            String winner = targetTown.getDiplomacyValue("WAR_WINNER", enemy);
            if (winner != null) {
                if (winner.equals(targetTown.getName())) warsWon++;
                else warsLost++;
            }
        }
        infoLore.add(btn("for-sale-detail-lore-wars", Map.of("won", String.valueOf(warsWon), "lost", String.valueOf(warsLost))));

        inv.setItem(4, makeSkullByName(targetTown.getMayorName(),
                c("&6&l" + targetTown.getName()),
                infoLore.toArray(new String[0])));

        // Satın al butonu (mayor değilse)
        if (isForSale && !isMayor) {
            // Without an economy, the balance is shown as 0.
            double balance = plugin.getEconomy() != null ? plugin.getEconomy().getBalance(player) : 0;
            inv.setItem(31, makeItem(Material.EMERALD_BLOCK, btn("for-sale-buy"),
                    btn("for-sale-buy-lore1", Map.of("town", targetTown.getName())),
                    btn("for-sale-buy-lore2", Map.of("price", fmt(targetTown.getForSalePrice()))),
                    btn("for-sale-buy-lore3", Map.of("balance", fmt(balance)))));
        }

        // Mayor ise fiyat değiştir / satışı kaldır
        if (isForSale && isMayor) {
            inv.setItem(31, makeItem(Material.GREEN_WOOL, btn("for-sale-manage-title", Map.of("town", targetTown.getName())),
                    btn("for-sale-manage-lore1", Map.of("price", fmt(targetTown.getForSalePrice())))));

            inv.setItem(33, makeItem(Material.BARRIER, btn("for-sale-cancel-sale"),
                    btn("for-sale-cancel-sale-lore1"),
                    btn("for-sale-cancel-sale-lore2")));
        }

        // Geri
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.TOWN_FOR_SALE_DETAIL, inv);
    }

    // Satılık kasabalar listesi tıklama
    private void handleTownForSaleList(Player player, ItemStack item, int slot) {
        Town playerTown = tm.getPlayerTown(player);

        switch (item.getType()) {
            case PLAYER_HEAD -> {
                // The town name is taken from the head's display text, so the lookup depends on
                // that text being the town name once colour is stripped.
                String townName = stripColor(item).trim();
                if (!townName.isEmpty()) {
                    Town target = tm.getTown(townName);
                    if (target != null) openTownForSaleDetailMenu(player, target);
                }
            }
            case EMERALD -> {
                // Slots 49 and 50 both hold emeralds, so the slot number decides which action
                // runs. Refresh drops the search and goes back to page 0.
                if (slot == 49) { // Yenile
                    searchQuery.remove(player.getUniqueId());
                    pageMap.put(player.getUniqueId(), 0);
                    openTownForSaleListMenu(player);
                } else if (slot == 50 && playerTown != null && playerTown.isMayor(player.getUniqueId()) && playerTown.isForSale()) {
                    // Kendi satışta olan kasabasını yönet
                    openTownForSaleDetailMenu(player, playerTown);
                }
            }
            case DARK_OAK_DOOR -> openMainMenu(player);
            case ARROW -> {
                if (slot == 46) {
                    // Geri
                    int page = pageMap.getOrDefault(player.getUniqueId(), 0);
                    // Going back is floored at page 0.
                    pageMap.put(player.getUniqueId(), Math.max(0, page - 1));
                    openTownForSaleListMenu(player);
                } else if (slot == 53) {
                    // İleri
                    int page = pageMap.getOrDefault(player.getUniqueId(), 0);
                    pageMap.put(player.getUniqueId(), page + 1);
                    openTownForSaleListMenu(player);
                }
            }
            case OAK_SIGN -> {
                // The old query is cleared before input opens, so the filter stays empty unless
                // new text arrives.
                searchQuery.remove(player.getUniqueId());
                openSignInput(player, input -> {
                    searchQuery.put(player.getUniqueId(), input);
                    pageMap.put(player.getUniqueId(), 0);
                    openTownForSaleListMenu(player);
                });
            }
            case GREEN_WOOL -> {
                // Kasabamı satışa çıkar
                if (playerTown != null && playerTown.isMayor(player.getUniqueId())) {
                    if (playerTown.isForSale()) {
                        mm.send(player, "town-for-sale.already-for-sale");
                        return;
                    }
                    player.closeInventory();
                    mm.send(player, "town-for-sale.enter-price");
                    plugin.getChatInputManager().await(player, input -> {
                        // Both the Turkish and the English cancel words are accepted, without
                        // regard to case.
                        if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                            mm.send(player, "town-for-sale.input-cancelled");
                            return;
                        }
                        try {
                            // Commas are removed before parsing, so "1,500" becomes 1500.0. Zero
                            // and negative values are rejected.
                            double price = Double.parseDouble(input.replace(",", ""));
                            if (price <= 0) {
                                mm.send(player, "town-for-sale.invalid-amount");
                                return;
                            }
                            // The town and mayor status are looked up again because the chat reply
                            // arrives later, and the player may have left or lost the mayor role
                            // in between.
                            Town t = tm.getPlayerTown(player);
                            if (t == null || !t.isMayor(player.getUniqueId())) return;
                            t.setForSale(true);
                            t.setForSalePrice(price);
                            t.setSellerName(player.getName());
                            plugin.getStorageManager().saveAll();
                            mm.send(player, "town-for-sale.price-set", Map.of("town", t.getName(), "price", fmt(price)));
                        } catch (NumberFormatException ex) {
                            mm.send(player, "town-for-sale.invalid-amount");
                        }
                    });
                }
            }
            default -> {}
        }
    }

    // Satılık kasaba detay tıklama
    private void handleTownForSaleDetail(Player player, ItemStack item) {
        // In the detail menu, the arrow means back to the list, while in the list the door is the
        // back button.
        if (item.getType() == Material.ARROW) {
            openTownForSaleListMenu(player);
        } else if (item.getType() == Material.BARRIER) {
            // Satışı iptal et
            Town playerTown = tm.getPlayerTown(player);
            // Cancelling resets the price to 0 and clears the seller, so the detail view falls
            // back to the mayor's name.
            if (playerTown != null && playerTown.isMayor(player.getUniqueId()) && playerTown.isForSale()) {
                playerTown.setForSale(false);
                playerTown.setForSalePrice(0);
                playerTown.setSellerName(null);
                plugin.getStorageManager().saveAll();
                mm.send(player, "town-for-sale.cancelled");
                openTownForSaleListMenu(player);
            }
        } else if (item.getType() == Material.GREEN_WOOL) {
            // Fiyatı değiştir
            Town playerTown = tm.getPlayerTown(player);
            if (playerTown != null && playerTown.isMayor(player.getUniqueId()) && playerTown.isForSale()) {
                player.closeInventory();
                mm.send(player, "town-for-sale.enter-price");
                plugin.getChatInputManager().await(player, input -> {
                    if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                        mm.send(player, "town-for-sale.input-cancelled");
                        return;
                    }
                    try {
                        double newPrice = Double.parseDouble(input.replace(",", ""));
                        if (newPrice <= 0) { mm.send(player, "town-for-sale.invalid-amount"); return; }
                        // This re-check has the same purpose as the one in the listing flow. The
                        // price is changed, but the seller name is left as it was.
                        Town t = tm.getPlayerTown(player);
                        if (t == null || !t.isMayor(player.getUniqueId())) return;
                        t.setForSalePrice(newPrice);
                        plugin.getStorageManager().saveAll();
                        mm.send(player, "town-for-sale.price-set", Map.of("town", t.getName(), "price", fmt(newPrice)));
                    } catch (NumberFormatException ex) {
                        mm.send(player, "town-for-sale.invalid-amount");
                    }
                });
            }
        } else if (item.getType() == Material.EMERALD_BLOCK) {
            // Satın al
            Town playerTown = tm.getPlayerTown(player);
            if (playerTown != null) {
                mm.send(player, "town-for-sale.cannot-buy-own");
                // Someone who already belongs to a town is refused here, so only town-less players
                // can buy.
                return;
            }
            // The detail menu holds no other reference to the town being viewed. The name is read
            // back from the slot 4 head, whose display name is the bare town name wrapped in
            // colour codes, so stripping the colour gives the lookup key.
            ItemStack skull = player.getOpenInventory().getTopInventory().getItem(4);
            if (skull == null || skull.getType() != Material.PLAYER_HEAD) return;
            String townName = ChatColor.stripColor(skull.getItemMeta().getDisplayName());
            if (townName.isEmpty()) return;

            Town target = tm.getTown(townName);
            // The sale state is checked again at click time because the menu may have been open
            // while the seller cancelled or the town changed.
            if (target == null || !target.isForSale()) {
                mm.send(player, "town-for-sale.not-for-sale");
                return;
            }

            double price = target.getForSalePrice();
            String sellerName = target.getSellerName() != null ? target.getSellerName() : target.getMayorName();

            // A missing economy is treated the same as not enough money, so no transfer is
            // attempted without one.
            if (plugin.getEconomy() == null || !plugin.getEconomy().has(player, price)) {
                double balance = plugin.getEconomy() != null ? plugin.getEconomy().getBalance(player) : 0;
                mm.send(player, "town-for-sale.not-enough-money",
                        Map.of("price", fmt(price), "balance", fmt(balance)));
                return;
            }

            // Ödeme yap
            OfflinePlayer sellerPlayer = Bukkit.getOfflinePlayer(sellerName);
            plugin.getEconomy().withdrawPlayer(player, price);
            if (sellerPlayer.isOnline() || sellerPlayer.hasPlayedBefore()) {
                plugin.getEconomy().depositPlayer(sellerPlayer, price);
            }

            // Satıcıya bildirim gönder
            Player sellerOnline = Bukkit.getPlayer(sellerName);
            if (sellerOnline != null) {
                mm.send(sellerOnline, "town-for-sale.sold", Map.of("town", target.getName(), "buyer", player.getName(), "price", fmt(price)));
            }

            mm.send(player, "town-for-sale.bought", Map.of("town", target.getName(), "price", fmt(price)));

            // Mülkiyeti aktar
            UUID oldMayor = target.getMayor();
            target.setMayor(player.getUniqueId());
            target.setForSale(false);
            target.setForSalePrice(0);
            target.setSellerName(null);
            // Removal is done on the town object and through the manager, and then the buyer is
            // added through the manager.
            target.removeMember(oldMayor);
            tm.removeMember(target, oldMayor);
            tm.addMember(target, player.getUniqueId());

            // All the ownership and sale fields above are persisted in one save, after every field
            // has changed.
            plugin.getStorageManager().saveAll();
            openTownForSaleListMenu(player);
        }
    }
}
