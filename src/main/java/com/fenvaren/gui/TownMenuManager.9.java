package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Farmer;
import com.fenvaren.models.Town;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TownMenuManager implements Listener {

    private final FenvaRen         plugin;
    private final TownManager    tm;
    private final MessageManager mm;
    private final DiplomacyManager dm;

    /** Track which diplomacy action is pending a town name selection. */
    private final Map<UUID, String>  diplomacySearchAction = new HashMap<>();

    /** Per-player current page map (0-indexed). */
    private final Map<UUID, Integer> pageMap = new HashMap<>();

    /** Per-player last search query. */
    private final Map<UUID, String>  searchQuery = new HashMap<>();

    /* ------------------------------------------------------------------ */
    /*  DİPLOMASİ: ARA MENÜSÜ                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Diplomacy search menu – shows towns whose name contains the query,
     * excluding the player's own town, to pick from.
     */
    private void openDiplomacySearchMenu(Player player, Town town, String query, String action) {
        diplomacySearchAction.put(player.getUniqueId(), action);
        searchQuery.put(player.getUniqueId(), query);

        // The player's own town is excluded by name, ignoring case, so it never appears as a
        // diplomacy target.
        List<Town> results = new ArrayList<>();
        String lowerQuery = query.toLowerCase();
        for (Town t : tm.getAllTowns()) {
            if (t.getName().toLowerCase().contains(lowerQuery)
                    && !t.getName().equalsIgnoreCase(town.getName())) {
                results.add(t);
            }
        }
        // This sort is case sensitive, unlike the admin lists, so names starting with uppercase
        // letters come first.
        results.sort(Comparator.comparing(Town::getName));

        Inventory inv = Bukkit.createInventory(null, 54,
                c("&8🔍 &6Town Search &8- &e" + query));
        fillBorder(inv, pane());

        if (results.isEmpty()) {
            inv.setItem(22, makeItem(Material.BARRIER,
                    btn("search-no-results"),
                    btn("search-no-results-lore1")));
        } else {
            int[] slots = innerSlots(54);
            // Matches beyond the inner slot count are dropped without paging.
            for (int i = 0; i < results.size() && i < slots.length; i++) {
                Town t = results.get(i);
                List<String> lore = new ArrayList<>();
                String label = btnRaw("lore-mayor");
                lore.add(c("&7" + label + ": &e" + t.getMayorName()));
                label = btnRaw("lore-members");
                lore.add(c("&7" + label + ": &e" + t.getMemberCount()));
                label = btnRaw("lore-chunks");
                lore.add(c("&7" + label + ": &e" + t.getChunkCount()));
                lore.add("");
                // Show diplomatic status
                if (dm.isAtWar(town.getName(), t.getName())) {
                    lore.add(btn("diplomacy-status-war"));
                } else if (town.isAlliedWith(t.getName())) {
                    lore.add(btn("diplomacy-status-allied"));
                } else if (dm.hasNonAggressionPact(town.getName(), t.getName())) {
                    lore.add(btn("diplomacy-status-pact"));
                } else {
                    lore.add(btn("diplomacy-status-neutral"));
                }
                lore.add("");
                lore.add(btn("search-town-click"));
                inv.setItem(slots[i], makeSkullByName(t.getMayorName(),
                        c("&e" + t.getName()), lore.toArray(new String[0])));
            }
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.DIPLOMACY_SEARCH, inv);
    }

    /**
     * Handles clicks in the diplomacy search results.
     * Clicking a town head initiates the pending diplomatic action.
     */
    private void handleDiplomacySearch(Player player, ItemStack item, boolean rightClick) {
        // Mayor status is rechecked on every click because it may have changed since the menu
        // opened; losing it drops the pending action.
        Town town = tm.getPlayerTown(player);
        if (town == null) { diplomacySearchAction.remove(player.getUniqueId()); player.closeInventory(); return; }
        if (!town.isMayor(player.getUniqueId())) {
            diplomacySearchAction.remove(player.getUniqueId());
            player.closeInventory(); return;
        }

        String action = diplomacySearchAction.get(player.getUniqueId());
        if (action == null) { player.closeInventory(); return; }

        // Back returns to the action picker with the same action, which is why the action is read
        // before this check.
        if (item.getType() == Material.ARROW) {
            diplomacySearchAction.remove(player.getUniqueId());
            searchQuery.remove(player.getUniqueId());
            openDiplomacySelectMenu(player, town, action);
            return;
        }

        if (item.getType() != Material.PLAYER_HEAD) return;

        // The head's display name is the town name with colours removed, so town names must
        // survive stripColor unchanged to be found again by getTown.
        String targetTownName = stripColor(item).trim();
        if (targetTownName.isEmpty()) return;

        Town target = tm.getTown(targetTownName);
        if (target == null) return;

        // The pending action and query are cleared before the switch, so a rejected war, alliance
        // or pact choice leaves no action; a further head click then closes the menu through the
        // null-action check above.
        diplomacySearchAction.remove(player.getUniqueId());
        searchQuery.remove(player.getUniqueId());

        switch (action) {
            case "war" -> {
                if (dm.isAtWar(town.getName(), targetTownName)) {
                    mm.send(player, "gui-buttons.diplomacy-war-already");
                    return;
                }
                if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                    mm.send(player, "gui-buttons.diplomacy-pact-exists");
                    return;
                }
                player.closeInventory();
                dm.sendWarDeclaration(town.getName(), targetTownName);
            }
            case "peace" -> {
                player.closeInventory();
                dm.sendPeaceRequest(town.getName(), targetTownName);
            }
            case "alliance" -> {
                if (dm.isAllied(town.getName(), targetTownName)) {
                    // Already allied towns get the alliance-accepted message instead of a new
                    // invite.
                    mm.send(player, "gui-buttons.diplomacy-alliance-accepted",
                            Map.of("town", targetTownName));
                    return;
                }
                player.closeInventory();
                dm.sendAllianceInvite(town.getName(), targetTownName);
            }
            case "pact" -> {
                if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                    mm.send(player, "gui-buttons.diplomacy-pact-exists");
                    return;
                }
                player.closeInventory();
                mm.send(player, "gui.enter-pact-amount");
                // The pact amount is withdrawn before the day count is asked, so every exit of the
                // inner prompt that does not send the pact (cancel, days below 1, unparsable days)
                // deposits it back; a new early return there must refund too.
                plugin.getChatInputManager().await(player, input -> {
                    if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                        mm.send(player, "gui.input-cancelled"); return;
                    }
                    try {
                        // Commas are stripped rather than treated as decimal separators, so
                        // "1,500" parses as 1500 and "1,5" as 15.
                        double pactAmount = Double.parseDouble(input.replace(",", ""));
                        if (pactAmount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                        if (town.getBank() < pactAmount) {
                            mm.send(player, "town-bank.not-enough-in-bank",
                                    Map.of("balance", fmt(town.getBank()))); return;
                        }
                        town.withdraw(pactAmount);
                        mm.send(player, "gui.enter-pact-days");
                        // This nested prompt captures pactAmount and town from the outer prompt;
                        // the refund goes to the same Town object even if the player's town
                        // membership changed meanwhile.
                        plugin.getChatInputManager().await(player, daysInput -> {
                            if (daysInput.equalsIgnoreCase("iptal") || daysInput.equalsIgnoreCase("cancel")) {
                                town.deposit(pactAmount);
                                mm.send(player, "gui.input-cancelled"); return;
                            }
                            try {
                                int days = Integer.parseInt(daysInput);
                                if (days < 1) {
                                    town.deposit(pactAmount);
                                    mm.send(player, "town-bank.invalid-amount"); return;
                                }
                                dm.sendNonAggressionPact(town.getName(), targetTownName, days, pactAmount);
                            } catch (NumberFormatException ex) {
                                town.deposit(pactAmount);
                                mm.send(player, "town-bank.invalid-amount");
                            }
                        });
                    } catch (NumberFormatException e) {
                        mm.send(player, "town-bank.invalid-amount");
                    }
                });
            }
            case "money" -> {
                player.closeInventory();
                mm.send(player, "gui.enter-money-amount");
                // Unlike the pact branch, nothing is withdrawn here; the bank check only gates the
                // call and the transfer itself is left to sendMoney.
                plugin.getChatInputManager().await(player, input -> {
                    if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                        mm.send(player, "gui.input-cancelled"); return;
                    }
                    try {
                        double amount = Double.parseDouble(input.replace(",", ""));
                        if (amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                        if (town.getBank() < amount) {
                            mm.send(player, "town-bank.not-enough-in-bank",
                                    Map.of("balance", fmt(town.getBank()))); return;
                        }
                        dm.sendMoney(town.getName(), targetTownName, amount, plugin.getEconomy());
                    } catch (NumberFormatException e) {
                        mm.send(player, "town-bank.invalid-amount");
                    }
                });
            }
            default -> {}
        }
    }

    /* ------------------------------------------------------------------ */
    /*                      ADMIN: ŞEHİR LİSTESİ                          */
    /* ------------------------------------------------------------------ */

    public void openAdminTownListMenu(Player player) {
        List<Town> towns = new ArrayList<>(tm.getAllTowns());
        towns.sort(Comparator.comparing(Town::getName, String.CASE_INSENSITIVE_ORDER));

        int page  = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28;
        int total   = towns.size();
        // Ceiling division: 29 towns at 28 per page gives (29 + 27) / 28 = 2 pages; 28 towns gives
        // exactly 1.
        int pages   = Math.max(1, (total + perPage - 1) / perPage);
        // Clamps a stored page that is now past the end, e.g. after towns were deleted; with 0
        // towns pages is still 1 so page 0 shows an empty grid.
        if (page >= pages) page = pages - 1;

        int start = page * perPage;
        int end   = Math.min(start + perPage, total);

        int[]     slots = innerSlots(54);
        Inventory inv   = Bukkit.createInventory(null, 54, getTitle("admin-town-list"));
        fillBorder(inv, pane());

        // The second bound stops overflow if innerSlots(54) yields fewer than perPage slots.
        for (int i = start; i < end && (i - start) < slots.length; i++) {
            Town   t        = towns.get(i);
            String mayorName = t.getMayorName();
            boolean online  = Bukkit.getOnlinePlayers().stream()
                    .anyMatch(p -> p.getUniqueId().equals(t.getMayor()));
            String color   = online ? "&a" : "&7";
            // A missing mayor name shows as "?" both on the skull owner and in the lore.
            inv.setItem(slots[i - start],
                    makeSkullByName(mayorName != null ? mayorName : "?",
                    c(color + t.getName()),
                    btn("admin-town-list-lore1", Map.of("mayor", mayorName != null ? mayorName : "?")),
                    btn("admin-town-list-lore2", Map.of("members", String.valueOf(t.getMemberCount()))),
                    btn("admin-town-list-lore3", Map.of("chunks", String.valueOf(t.getChunkCount()))),
                    btn("admin-town-list-lore4", Map.of("bank", fmt(t.getBank())))));
        }

        // Previous / Next
        if (page > 0)
            inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        String pageLabel = btnRaw("page");
        inv.setItem(49, makeItem(Material.PAPER,
                c("&7" + pageLabel + " &e" + (page + 1) + "&7/&e" + pages)));
        // Next is shown only while towns remain after this page, so page + 1 from the click
        // handler never passes the last page by more than the clamp above handles.
        if (end < total)
            inv.setItem(53, makeItem(Material.ARROW, btn("next")));

        // Search
        inv.setItem(47, makeItem(Material.COMPASS,
                btn("admin-town-search"),
                btn("admin-town-search-lore")));
        register(player, MenuType.ADMIN_TOWN_LIST, inv);
    }

    /* ------------------------------------------------------------------ */
    /*                    ADMIN: ŞEHİR DETAYI                             */
    /* ------------------------------------------------------------------ */

    public void openAdminTownDetailMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("admin-town-detail"));
        fillBorder(inv, pane());

        // Town info
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // The founding time is formatted in the server's default time zone.
        inv.setItem(4, makeItem(Material.BOOK,
                c("&6" + town.getName()),
                btn("admin-town-detail-mayor", Map.of("name", town.getMayorName() != null ? town.getMayorName() : "?")),
                btn("admin-town-detail-members", Map.of("count", String.valueOf(town.getMemberCount()))),
                btn("admin-town-detail-chunks", Map.of("count", String.valueOf(town.getChunkCount()))),
                btn("admin-town-detail-bank", Map.of("amount", fmt(town.getBank()))),
                btn("admin-town-detail-world", Map.of("world", town.getWorldName() != null ? town.getWorldName() : "?")),
                btn("admin-town-detail-founded", Map.of("date", sdf.format(new Date(town.getFoundedAt()))))));

        // Members (online first, then offline, each by name)
        List<UUID> members = new ArrayList<>(town.getMembers());
        // Online members sort before offline ones, then by name ignoring case; unknown names sort
        // as the empty string, so they come first within their group.
        members.sort((a, b) -> {
            boolean aOnline = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(a));
            boolean bOnline = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(b));
            if (aOnline != bOnline) return aOnline ? -1 : 1;
            String an = Optional.ofNullable(Bukkit.getOfflinePlayer(a).getName()).orElse("");
            String bn = Optional.ofNullable(Bukkit.getOfflinePlayer(b).getName()).orElse("");
            return an.compareToIgnoreCase(bn);
        });

        int[] slots = innerSlots(54);
        // Members beyond the inner slot count are not shown; there is no paging in this menu.
        for (int i = 0; i < members.size() && i < slots.length; i++) {
            UUID    uuid     = members.get(i);
            boolean online   = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(uuid));
            boolean isMayor  = town.isMayor(uuid);
            // Players whose name is not known to the server are shown by their UUID.
            String  name     = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName())
                               .orElse(uuid.toString());
            String color     = online ? "&a" : "&7";
            List<String> lore = new ArrayList<>();
            if (online) lore.add(btn("admin-town-detail-online"));
            else        lore.add(btn("admin-town-detail-offline"));
            if (isMayor) lore.add(btn("mayor-badge"));
            inv.setItem(slots[i], makeSkullByUUID(uuid, c(color + name), lore));
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.ADMIN_TOWN_DETAIL, inv);
    }

    /* ================================================================== */
    /*                         CLICK HANDLERS                             */
    /* ================================================================== */

    private void handleAdminTownList(Player player, ItemStack item) {
        switch (item.getType()) {
            case PLAYER_HEAD -> {
                String townName = stripColor(item);
                if (townName.isEmpty()) return;
                Town town = tm.getTown(townName);
                if (town == null) return;
                openAdminTownDetailMenu(player, town);
            }
            case ARROW -> {
                int page = pageMap.getOrDefault(player.getUniqueId(), 0);
                String display = stripColor(item);
                // Direction is taken from the arrow's stripped display text: a name containing
                // "nceki" pages back, anything else pages forward. Renaming the previous button's
                // message must keep that fragment or both arrows page forward.
                pageMap.put(player.getUniqueId(), display.contains("nceki") ? Math.max(0, page - 1) : page + 1);
                openAdminTownListMenu(player);
            }
            case COMPASS -> {
                // Ask for the search text in chat
                player.closeInventory();
                mm.send(player, "gui.enter-town-search");
                plugin.getChatInputManager().await(player, input -> openAdminTownListSearchMenu(player, input));
            }
            default -> {}
        }
    }

    private void handleAdminTownDetail(Player player, ItemStack item) {
        if (item.getType() == Material.ARROW) openAdminTownListMenu(player);
    }

    /* -- Search results for admin town list ---------------------------------- */

    private void openAdminTownListSearchMenu(Player player, String query) {
        // The search results reuse MenuType.ADMIN_TOWN_LIST, so clicks here go through
        // handleAdminTownList: heads open details, the compass searches again and the back arrow
        // pages forward through the stored pageMap.
        searchQuery.put(player.getUniqueId(), query);

        List<Town> results = new ArrayList<>();
        String lowerQuery = query.toLowerCase();
        for (Town t : tm.getAllTowns()) {
            // An empty query matches every town because every name contains the empty string.
            if (t.getName().toLowerCase().contains(lowerQuery)) results.add(t);
        }
        results.sort(Comparator.comparing(Town::getName, String.CASE_INSENSITIVE_ORDER));

        Inventory inv = Bukkit.createInventory(null, 54, getTitle("admin-town-list"));
        fillBorder(inv, pane());
        int[] slots = innerSlots(54);
        // Results are capped at the inner slot count with no paging.
        for (int i = 0; i < results.size() && i < slots.length; i++) {
            Town   t        = results.get(i);
            String mayorName = t.getMayorName();
            boolean online  = Bukkit.getOnlinePlayers().stream()
                    .anyMatch(p -> p.getUniqueId().equals(t.getMayor()));
            String color = online ? "&a" : "&7";
            inv.setItem(slots[i], makeSkullByName(
                    mayorName != null ? mayorName : "?",
                    c(color + t.getName()),
                    btn("admin-town-list-lore1", Map.of("mayor", mayorName != null ? mayorName : "?")),
                    btn("admin-town-list-lore2", Map.of("members", String.valueOf(t.getMemberCount()))),
                    btn("admin-town-list-lore3", Map.of("chunks", String.valueOf(t.getChunkCount()))),
                    btn("admin-town-list-lore4", Map.of("bank", fmt(t.getBank())))));
        }
        inv.setItem(47, makeItem(Material.COMPASS,
                btn("admin-town-search"),
                btn("admin-town-search-searching"),
                c("&7" + query)));
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.ADMIN_TOWN_LIST, inv);
    }

    /* ------------------------------------------------------------------ */
    /*                     CIFTCI — İSTATİSTİK MENÜSÜ                    */
    /* ------------------------------------------------------------------ */

    void openFarmerStatsMenu(Player player, Town town) {
        // Non-mayors and towns without a farmer get no menu and no message.
        if (!town.isMayor(player.getUniqueId()) || !plugin.getFarmerManager().hasFarmer(town.getName())) return;
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // Resets stats whose period has passed before reading them, so the daily, weekly and
        // monthly figures shown are for the current period.
        farmer.checkAndResetStats();
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("farmer-stats-menu"));
        fillBorder(inv, pane());
        inv.setItem(4, makeItem(Material.BOOK, btn("farmer-stats-title")));
        inv.setItem(20, makeItem(Material.WHEAT,         btn("stats-daily-produced"),   btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getDailyProduced())))));
        inv.setItem(21, makeItem(Material.GOLD_INGOT,    btn("stats-daily-earned"),     btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getDailyEarned())))));
        inv.setItem(23, makeItem(Material.WHEAT,         btn("stats-weekly-produced"),  btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getWeeklyProduced())))));
        inv.setItem(24, makeItem(Material.GOLD_INGOT,    btn("stats-weekly-earned"),    btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getWeeklyEarned())))));
        inv.setItem(29, makeItem(Material.WHEAT,         btn("stats-monthly-produced"), btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getMonthlyProduced())))));
        inv.setItem(30, makeItem(Material.GOLD_INGOT,    btn("stats-monthly-earned"),   btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getMonthlyEarned())))));
        inv.setItem(32, makeItem(Material.DIAMOND,       btn("stats-total-produced"),   btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getTotalProduced())))));
        inv.setItem(33, makeItem(Material.DIAMOND_BLOCK, btn("stats-total-earned"),     btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getTotalEarned())))));
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.FARMER_STATS, inv);
    }

    private void handleFarmerStats(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        // Mayor status is checked again on click since it may have changed after the menu was
        // opened.
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        if (item.getType() == Material.ARROW) openFarmerMenu(player, town);
    }

}
