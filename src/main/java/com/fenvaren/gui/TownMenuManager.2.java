package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class TownMenuManager implements Listener {

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;

    private final Map<UUID, MenuType> openMenus = new HashMap<>();
    private final Map<UUID, Integer> pageMap = new HashMap<>();
    private final Map<UUID, ConfirmAction> confirmActions = new HashMap<>();
    private final Map<UUID, UUID> permTarget = new HashMap<>();

    private final Map<UUID, java.util.function.Consumer<String>> pendingSignInputs = new HashMap<>();
    private final Map<UUID, org.bukkit.Material> pendingSignOriginal = new HashMap<>();
    private final Map<UUID, org.bukkit.block.data.BlockData> pendingSignData = new HashMap<>();
    private final Map<UUID, org.bukkit.Material> pendingSignSupportType = new HashMap<>();
    private final Map<UUID, org.bukkit.block.data.BlockData> pendingSignSupportData = new HashMap<>();
    private final Map<UUID, org.bukkit.Location> pendingSignSupportLoc = new HashMap<>();

    public enum ConfirmAction {
        DELETE_TOWN, LEAVE_TOWN, UNCLAIM_ALL
    }

    // ===== MAP MENU =====
    public void openMapMenu(Player player) {
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("map"));
        Chunk center = player.getLocation().getChunk();
        Town playerTown = tm.getPlayerTown(player);

        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                // The 9x5 grid is centred on the player's chunk, four columns to each side and two
                // rows above and below. For example, with the centre at chunk x=10, column 0 is
                // x=6 and column 8 is x=14.
                int cx = center.getX() + col - 4;
                int cz = center.getZ() + row - 2;
                boolean isCenter = (col == 4 && row == 2);

                Town chunkTown = tm.getChunkTown(cx, cz, center.getWorld().getName());

                String name;
                Material mat;
                // The centre tile is always drawn as "you are here", even when that chunk belongs
                // to a town.
                if (isCenter) {
                    mat = Material.LIME_STAINED_GLASS_PANE;
                    name = btn("you-here", Map.of("x", String.valueOf(cx), "z", String.valueOf(cz)));
                } else if (chunkTown == null) {
                    mat = Material.WHITE_STAINED_GLASS_PANE;
                    name = btn("unclaimed", Map.of("x", String.valueOf(cx), "z", String.valueOf(cz)));
                } else if (playerTown != null && chunkTown.getName().equalsIgnoreCase(playerTown.getName())) {
                    mat = Material.YELLOW_STAINED_GLASS_PANE;
                    name = btn("your-town", Map.of("town", chunkTown.getName(), "x", String.valueOf(cx),
                            "z", String.valueOf(cz)));
                } else {
                    mat = Material.RED_STAINED_GLASS_PANE;
                    name = btn("other-town", Map.of("town", chunkTown.getName(), "x", String.valueOf(cx),
                            "z", String.valueOf(cz)));
                }

                List<String> lore = new ArrayList<>();
                if (chunkTown != null) {
                    lore.add(c("&7Mayor: &e" + chunkTown.getMayorName()));
                    lore.add(c("&7Members: &e" + chunkTown.getMemberCount()));
                }
                lore.add(c("&8X:" + cx + " Z:" + cz));

                ItemStack paneItem = new ItemStack(mat);
                ItemMeta pm = paneItem.getItemMeta();
                pm.setDisplayName(name);
                pm.setLore(lore);
                paneItem.setItemMeta(pm);
                // Only rows 0 to 4 are filled, which covers slots 0 to 44. Row 5 holds the legend
                // and the back button.
                inv.setItem(row * 9 + col, paneItem);
            }
        }

        inv.setItem(45, makeItem(Material.LIME_STAINED_GLASS_PANE, btn("legend-you")));
        inv.setItem(46, makeItem(Material.YELLOW_STAINED_GLASS_PANE, btn("legend-your-town")));
        inv.setItem(47, makeItem(Material.RED_STAINED_GLASS_PANE, btn("legend-other")));
        inv.setItem(48, makeItem(Material.WHITE_STAINED_GLASS_PANE, btn("legend-unclaimed")));
        inv.setItem(49, pane());
        inv.setItem(50, pane());
        inv.setItem(51, pane());
        inv.setItem(52, pane());
        inv.setItem(53, makeItem(Material.ARROW, btn("back")));

        register(player, MenuType.MAP, inv);
    }

    // ===== TOWN LIST (paginated) =====
    private void openTownListMenu(Player player) {
        List<Town> towns = new ArrayList<>(tm.getAllTowns());
        // Sorting by getName is case-sensitive, so the order uses the names as stored.
        towns.sort(java.util.Comparator.comparing(Town::getName));

        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28; // inner 4 rows of 7
        int total = towns.size();
        // At least one page always exists, so an empty list still shows "1/1". For example, 30
        // towns at 28 per page gives 2 pages, and the second page lists only towns 28 and 29.
        int pages = Math.max(1, (int) Math.ceil((double) total / perPage));
        // A stored page can be out of range after towns are removed, so it is clamped to
        // 0..pages-1 and saved back.
        page = Math.max(0, Math.min(page, pages - 1));
        pageMap.put(player.getUniqueId(), page);

        Inventory inv = Bukkit.createInventory(null, 54, getTitle("towns"));
        fillBorder(inv, pane());

        int start = page * perPage;
        int end = Math.min(start + perPage, total);
        int[] slots = innerSlots(54);
        for (int i = start; i < end && (i - start) < slots.length; i++) {
            Town t = towns.get(i);
            inv.setItem(slots[i - start], makeItem(Material.FILLED_MAP,
                    btn("town-info-name", Map.of("name", t.getName())),
                    btn("town-info-lore1", Map.of("members", String.valueOf(t.getMemberCount()))),
                    btn("town-info-lore2", Map.of("chunks", String.valueOf(t.getChunkCount()))),
                    btn("town-info-lore3"),
                    btn("town-info-lore4"),
                    btn("town-info-lore5", Map.of("name", t.getName()))));
        }

        if (page > 0)
            inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        // The page number is shown starting from 1, while pageMap stores it starting from 0.
        inv.setItem(49, makeItem(Material.PAPER, c("&7" + btnRaw("page") + " &e" + (page + 1) + "&7/&e" + pages)));
        if (page < pages - 1)
            inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        inv.setItem(48, makeItem(Material.DARK_OAK_DOOR, btn("back")));

        register(player, MenuType.TOWN_LIST, inv);
    }

    // ===== PERM LIST MENU =====
    void openPermListMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("perm-list"));
        fillBorder(inv, pane());

        inv.setItem(4, makeItem(Material.COMMAND_BLOCK, btn("perm-list-title"),
                btn("perm-list-lore1"),
                btn("perm-list-lore2"),
                "",
                btn("perm-list-lore4")));

        List<UUID> members = new ArrayList<>(town.getMembers());
        // The sort key is !isMayor, so mayors sort before everyone else. The sort is stable, so
        // other members keep their set order.
        members.sort((a, b) -> Boolean.compare(!town.isMayor(a), !town.isMayor(b)));

        int[] slots = innerSlots(54);
        int si = 0;
        for (UUID uuid : members) {
            // When there are more members than inner slots, the rest are not shown, because this
            // menu has no paging.
            if (si >= slots.length)
                break;
            // The mayor has no head drawn, but the slot counter still moves forward. That leaves
            // the mayor's slot empty in the grid.
            if (town.isMayor(uuid)) {
                si++;
                continue;
            }
            String name = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse(uuid.toString());

            // Build permission summary: green = enabled, red = disabled
            Set<Town.Permission> perms = town.getPermissions(uuid);
            StringBuilder permSummary = new StringBuilder();
            for (Town.Permission p : Town.Permission.values()) {
                permSummary.append(perms.contains(p) ? c("&a● ") : c("&c○ "));
                String shortName = permShortName(p);
                permSummary.append(c("&7" + shortName + "  "));
            }

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(btn("lore-permissions"));
            lore.add(permSummary.toString().trim());
            lore.add("");
            lore.add(btn("click-edit-perms"));

            inv.setItem(slots[si++], makeSkullByUUID(uuid, c("&f" + name), lore));
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.PERM_LIST, inv);
    }

    // ===== PERMISSIONS MENU (edit one member) =====
    void openPermissionsMenu(Player player, Town town, UUID targetUUID) {
        // permTarget records whose permissions this player is editing. Clicks in the PERMISSIONS
        // menu depend on it, so it is set before anything else.
        permTarget.put(player.getUniqueId(), targetUUID);

        // Save all data before opening the editor
        plugin.getStorageManager().saveAll();

        String targetName = Optional.ofNullable(Bukkit.getOfflinePlayer(targetUUID).getName())
                .orElse(targetUUID.toString());
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("permissions"));
        fill(inv, pane());

        // ── Header: player head ──
        inv.setItem(4, makeSkullByUUID(targetUUID, c("&6&l" + targetName), List.of(
                c("&7" + mm.getRaw("gui-buttons.bank-info-lore1").replace("{town}", town.getName())),
                btn("perm-menu-subtitle"),
                "",
                c("&a✔ &7Enabled    &c✘ &7Disabled"))));

        // Back button
        inv.setItem(49, makeItem(Material.ARROW,
                btn("back"),
                btn("confirm-go-back")));

        // ── Permission items: inner slots only, no border conflict ──
        int[] validSlots = {
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        Town.Permission[] perms = Town.Permission.values();

        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = validSlots.length;
        // maxPage is one less than the number of pages: ceil(39 / 21) − 1 = 1, which gives two
        // pages. The code does not clamp a negative page here; it only lowers a page that is above
        // maxPage.
        int maxPage = (int) Math.ceil((double) perms.length / perPage) - 1;
        if (page > maxPage) {
            page = maxPage;
            pageMap.put(player.getUniqueId(), page);
        } else
            pageMap.put(player.getUniqueId(), page);
        int start = page * perPage;
        int end = Math.min(start + perPage, perms.length);

        // Material map for display icons, by permission index
        org.bukkit.Material[] icons = {
                Material.GRASS_BLOCK,
                Material.DIAMOND_PICKAXE,
                Material.DIAMOND_SWORD,
                Material.BONE,
                Material.WATER_BUCKET,
                Material.STRING,
                Material.END_PORTAL_FRAME,
                Material.OAK_DOOR,
                Material.OAK_TRAPDOOR,
                Material.OAK_BUTTON,
                Material.LEVER,
                Material.FURNACE,
                Material.HOPPER,
                Material.DROPPER,
                Material.DISPENSER,
                Material.ANVIL,
                Material.ENCHANTING_TABLE,
                Material.BREWING_STAND,
                Material.BEACON,
                Material.CRAFTING_TABLE,
                Material.NOTE_BLOCK,
                Material.RED_BED,
                Material.MINECART,
                Material.OAK_BOAT,
                Material.ARMOR_STAND,
                Material.ITEM_FRAME,
                Material.REDSTONE,
                Material.LEAD,
                Material.NAME_TAG,
                Material.ZOMBIE_SPAWN_EGG,
                Material.BUCKET,
                Material.MILK_BUCKET,
                Material.SADDLE,
                Material.EMERALD,
                Material.STICK,
                Material.CHEST,
                Material.SHEARS,
                Material.POWERED_RAIL,
                Material.FEATHER,
        };

        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            Town.Permission perm = perms[i];
            // At most perPage entries run from start to end, so slotIdx never goes past
            // validSlots.
            int s = validSlots[slotIdx++];
            boolean granted = town.hasPermission(targetUUID, perm);
            // Icons are matched to permissions by their position in Permission.values().
            // Reordering the enum changes which icon each permission shows. Any permission past
            // the end of the table gets STONE.
            Material icon = (i < icons.length) ? icons[i] : Material.STONE;

            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(c((granted ? "&a" : "&c") + "● " + permDisplayName(perm)));

            List<String> lore = new ArrayList<>();
            String description = permDescription(perm);
            lore.add(c("&8" + description));
            lore.add("");
            lore.add(granted ? btn("settings-enabled") : btn("settings-disabled"));
            lore.add("");
            lore.add(btn("lore-click-toggle"));
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(s, item);
        }

        // ── Pagination buttons at bottom ──
        if (page > 0)
            inv.setItem(45, makeItem(Material.ARROW, btn("previous-page")));
        if (page < maxPage)
            inv.setItem(53, makeItem(Material.ARROW, btn("next-page")));
        inv.setItem(48, makeItem(Material.PAPER,
                btn("page-indicator",
                        java.util.Map.of("page", String.valueOf(page + 1),
                                "total", String.valueOf(maxPage + 1)))));

        // All grant/revoke at bottom-right
        inv.setItem(52, makeItem(Material.EMERALD, btn("perms-grant-all"),
                btn("lore-all-granted"), "", btn("lore-click-change")));
        inv.setItem(51, makeItem(Material.REDSTONE, btn("perms-revoke-all"),
                btn("lore-all-revoked"), "", btn("lore-click-change")));

        register(player, MenuType.PERMISSIONS, inv);
    }

    // ===== CONFIRM MENU =====
    private void openConfirmMenu(Player player, ConfirmAction action, String desc) {
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("confirm"));
        fill(inv, redPane());
        inv.setItem(4, makeItem(Material.PAPER, btn("confirm-delete-title"), desc, "", btn("delete-town-lore1")));
        inv.setItem(11, makeItem(Material.LIME_WOOL, btn("confirm-yes"), btn("confirm-continue")));
        inv.setItem(15, makeItem(Material.RED_WOOL, btn("confirm-no"), btn("confirm-go-back")));
        // The pending action is stored per player, so the confirm click handler knows which action
        // a "yes" applies to.
        confirmActions.put(player.getUniqueId(), action);
        register(player, MenuType.CONFIRM, inv);
    }

    // ===== CLICK HANDLER =====
    @EventHandler
    public void onDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        // Drags are cancelled the same way, so no items can be spread into a menu.
        if (event.getWhoClicked() instanceof Player player) {
            if (openMenus.containsKey(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player))
            return;
        MenuType type = openMenus.get(player.getUniqueId());
        if (type == null)
            return;

        // Every click is cancelled while a menu is registered, including clicks in the player's
        // own inventory, so no items can be moved. Only clicks in the top inventory are acted on.
        event.setCancelled(true);
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory()))
            return;

        ItemStack item = event.getCurrentItem();
        // Clicks on empty slots do nothing, because every handler works from the clicked item.
        if (item == null || item.getType() == Material.AIR)
            return;
        String display = stripColor(item);

        boolean rightClick = event.isRightClick();
        boolean middleClick = event.getClick() == ClickType.MIDDLE;
        int slot = event.getSlot();

        switch (type) {
            case NO_TOWN_MAIN -> handleNoTownMain(player, item, rightClick);
            case TOWN_MAIN -> handleTownMain(player, item, slot, rightClick);
            case MEMBERS -> handleMembers(player, item, display, rightClick, middleClick);
            case INVITE -> handleInvite(player, item, display);
            case BANK -> handleBank(player, item, display);
            case TOWN_LIST -> handleTownList(player, item, display);
            case CONFIRM -> handleConfirm(player, item);
            case MAP -> handleMap(player, item);
            case PERM_LIST -> handlePermList(player, item, display);
            case PERMISSIONS -> handlePermissions(player, item, slot);
            case SETTINGS -> handleSettings(player, item, slot);
            case TRUST -> handleTrust(player, item, display);
            case PLAYER_SEARCH_INVITE -> handlePlayerSearchInvite(player, item);
            case PLAYER_SEARCH_TRUST -> handlePlayerSearchTrust(player, item);
            case BOUNTY -> handleBounty(player, item);
            case BOUNTY_LIST -> handleBountyList(player, item, slot);
            case BOUNTY_SET -> handleBountySet(player, item);
            case LEVEL_INFO -> handleLevelInfo(player, item);
            case FARMER -> handleFarmer(player, item, slot, rightClick);
            case FARMER_ITEMS -> handleFarmerItems(player, item, slot);
            case FARMER_LEVEL -> handleFarmerLevel(player, item, slot, rightClick);
            case FARMER_SELL -> handleFarmerSell(player, item, slot);
            case FARMER_STATS -> handleFarmerStats(player, item, slot);
            case DIPLOMACY -> handleDiplomacy(player, item);
            case DIPLOMACY_WAR -> handleDiplomacySelect(player, item, "war", rightClick);
            case DIPLOMACY_PEACE -> handleDiplomacySelect(player, item, "peace", rightClick);
            case DIPLOMACY_ALLIANCE -> handleDiplomacySelect(player, item, "alliance", rightClick);
            case DIPLOMACY_PACT -> handleDiplomacySelect(player, item, "pact", rightClick);
            case DIPLOMACY_MONEY -> handleDiplomacySelect(player, item, "money", rightClick);
            case DIPLOMACY_CONQUERED -> handleConqueredMenu(player, item);
            case DIPLOMACY_SEARCH -> handleDiplomacySearch(player, item, rightClick);
            case DIPLOMACY_WAR_OPTIONS -> handleWarOptions(player, item);
            case DIPLOMACY_PEACE_OPTIONS -> handlePeaceOptions(player, item);
            case DIPLOMACY_PACT_OPTIONS -> handlePactOptions(player, item);
            case DIPLOMACY_ALLIANCE_OPTIONS -> handleAllianceOptions(player, item);
            case ALLIANCE_PERM_LIST -> handleAllyPermList(player, item);
            case ALLIANCE_PERM_EDIT -> handleAllyPermEdit(player, item, slot);
            case ADMIN_TOWN_LIST -> handleAdminTownList(player, item);
            case ADMIN_TOWN_DETAIL -> handleAdminTownDetail(player, item);
            case TOWN_FOR_SALE_LIST -> handleTownForSaleList(player, item, slot);
            case TOWN_FOR_SALE_DETAIL -> handleTownForSaleDetail(player, item);
            default -> {
            }
        }
    }

    /**
     * Opens a sign-based text input on a temporary sign above the player.
     * Falls back to chat input when no sign could be placed.
     */
    private void openSignInput(Player player, java.util.function.Consumer<String> callback) {
        // Support block goes at player +5 y, the sign on top of it at player +6 y
        org.bukkit.block.Block support = player.getWorld()
                .getBlockAt(player.getLocation().add(0, 5, 0));
        // The sign goes one block above the support, at player +6 y. A standing sign needs a solid
        // block under it, so the support is placed first.
        org.bukkit.block.Block block = player.getWorld()
                .getBlockAt(player.getLocation().add(0, 6, 0));

        // Save original states for restoration
        org.bukkit.Material prevSupportType = support.getType();
        org.bukkit.block.data.BlockData prevSupportData = support.getBlockData();
        org.bukkit.Material prevType = block.getType();
        org.bukkit.block.data.BlockData prevData = block.getBlockData();

        // Place support block below the sign position
        support.setType(org.bukkit.Material.STONE, false);
        // Place the sign on top of the support block
        block.setType(org.bukkit.Material.OAK_SIGN, false);

        // If the block state is not a Sign, the sign could not be placed, and the else branch puts
        // the blocks back and falls back to chat input.
        if (block.getState() instanceof org.bukkit.block.Sign sign) {
            // Leave the first line empty and pre-fill the others as hints
            sign.setLine(0, "");
            sign.setLine(1, btnRaw("for-sale-search-sign1"));
            sign.setLine(2, btnRaw("for-sale-search-sign2"));
            sign.setLine(3, btnRaw("for-sale-search-sign3"));

            sign.setEditable(true);
            // update(false) writes the lines and editable flag to the world without forcing. If
            // the block had changed type since getState, nothing would be written.
            sign.update(false);

            // These six maps are filled together under the player's UUID. Anything that finishes
            // the sign input must read and clear all of them, or the blocks stay changed and stale
            // entries build up.
            pendingSignInputs.put(player.getUniqueId(), callback);
            pendingSignOriginal.put(player.getUniqueId(), prevType);
            pendingSignData.put(player.getUniqueId(), prevData);
            pendingSignSupportType.put(player.getUniqueId(), prevSupportType);
            pendingSignSupportData.put(player.getUniqueId(), prevSupportData);
            pendingSignSupportLoc.put(player.getUniqueId(), support.getLocation());

            // openSign only opens the editor. The typed text reaches the callback later, from
            // whatever consumes pendingSignInputs.
            player.openSign(sign);
        } else {
            // No sign could be placed: restore the blocks and fall back to chat input
            block.setType(prevType, false);
            // The sign block is put back from its saved type, and the support from its saved block
            // data. Both are written with physics off, the same way they were placed.
            support.setBlockData(prevSupportData, false);
            player.closeInventory();
            mm.send(player, "gui.enter-town-search");
            plugin.getChatInputManager().await(player, callback);
        }
    }

}
