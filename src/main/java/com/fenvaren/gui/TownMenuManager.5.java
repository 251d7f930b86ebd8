package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.BountyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;
import java.util.ArrayList;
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
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class TownMenuManager implements Listener {

    private final FenvaRen          plugin;
    private final TownManager     tm;
    private final MessageManager  mm;

    private final Map<UUID, Integer> pageMap         = new HashMap<>();
    private final Map<UUID, String>  searchQuery     = new HashMap<>();

    private final Map<UUID, String>  bountyTarget    = new HashMap<>();
    private final Map<UUID, Boolean> bountySortHigh  = new HashMap<>();

    private String permDescription(Town.Permission perm) {
        String key = switch (perm) {
            case BUILD          -> "permissions.build-desc";
            case BREAK          -> "permissions.break-desc";
            case PVP            -> "permissions.pvp-desc";
            case MOB_KILL       -> "permissions.mob-kill-desc";
            case ITEM_DROP      -> "permissions.item-drop-desc";
            case USE_PORTAL     -> "permissions.use-portal-desc";
            case DOOR           -> "permissions.door-desc";
            case TRAPDOOR       -> "permissions.trapdoor-desc";
            case BUTTON         -> "permissions.button-desc";
            case LEVER          -> "permissions.lever-desc";
            case FURNACE        -> "permissions.furnace-desc";
            case HOPPER         -> "permissions.hopper-desc";
            case DROPPER        -> "permissions.dropper-desc";
            case DISPENSER      -> "permissions.dispenser-desc";
            case ANVIL          -> "permissions.anvil-desc";
            case ENCHANT_TABLE  -> "permissions.enchant-table-desc";
            case BREWING_STAND  -> "permissions.brewing-stand-desc";
            case BEACON         -> "permissions.beacon-desc";
            case CRAFTING_TABLE -> "permissions.crafting-table-desc";
            case NOTE_BLOCK     -> "permissions.note-block-desc";
            case BED            -> "permissions.bed-desc";
            case MINECART       -> "permissions.minecart-desc";
            case BOAT           -> "permissions.boat-desc";
            case ARMOR_STAND    -> "permissions.armor-stand-desc";
            case ITEM_FRAME     -> "permissions.item-frame-desc";
            case REDSTONE       -> "permissions.redstone-desc";
            case LEASH          -> "permissions.leash-desc";
            case NAME_TAG       -> "permissions.name-tag-desc";
            case SPAWN_EGG      -> "permissions.spawn-egg-desc";
            case BUCKET         -> "permissions.bucket-desc";
            case MILK_BUCKET    -> "permissions.milk-bucket-desc";
            case HORSE          -> "permissions.horse-desc";
            case VILLAGER       -> "permissions.villager-desc";
            case INTERACT       -> "permissions.interact-desc";
            case CONTAINER      -> "permissions.container-desc";
            case ITEM_PICKUP    -> "permissions.item-pickup-desc";
            case SHEAR          -> "permissions.shear-desc";
            case VEHICLE        -> "permissions.vehicle-desc";
            case FLY            -> "permissions.fly-desc";
        };
        return mm.get(key);
    }

    private String permShortName(Town.Permission perm) {
        String key = switch (perm) {
            case BUILD          -> "permissions.build-short";
            case BREAK          -> "permissions.break-short";
            case PVP            -> "permissions.pvp-short";
            case MOB_KILL       -> "permissions.mob-kill-short";
            case ITEM_DROP      -> "permissions.item-drop-short";
            case USE_PORTAL     -> "permissions.use-portal-short";
            case DOOR           -> "permissions.door-short";
            case TRAPDOOR       -> "permissions.trapdoor-short";
            case BUTTON         -> "permissions.button-short";
            case LEVER          -> "permissions.lever-short";
            case FURNACE        -> "permissions.furnace-short";
            case HOPPER         -> "permissions.hopper-short";
            case DROPPER        -> "permissions.dropper-short";
            case DISPENSER      -> "permissions.dispenser-short";
            case ANVIL          -> "permissions.anvil-short";
            case ENCHANT_TABLE  -> "permissions.enchant-table-short";
            case BREWING_STAND  -> "permissions.brewing-stand-short";
            case BEACON         -> "permissions.beacon-short";
            case CRAFTING_TABLE -> "permissions.crafting-table-short";
            case NOTE_BLOCK     -> "permissions.note-block-short";
            case BED            -> "permissions.bed-short";
            case MINECART       -> "permissions.minecart-short";
            case BOAT           -> "permissions.boat-short";
            case ARMOR_STAND    -> "permissions.armor-stand-short";
            case ITEM_FRAME     -> "permissions.item-frame-short";
            case REDSTONE       -> "permissions.redstone-short";
            case LEASH          -> "permissions.leash-short";
            case NAME_TAG       -> "permissions.name-tag-short";
            case SPAWN_EGG      -> "permissions.spawn-egg-short";
            case BUCKET         -> "permissions.bucket-short";
            case MILK_BUCKET    -> "permissions.milk-bucket-short";
            case HORSE          -> "permissions.horse-short";
            case VILLAGER       -> "permissions.villager-short";
            case INTERACT       -> "permissions.interact-short";
            case CONTAINER      -> "permissions.container-short";
            case ITEM_PICKUP    -> "permissions.item-pickup-short";
            case SHEAR          -> "permissions.shear-short";
            case VEHICLE        -> "permissions.vehicle-short";
            case FLY            -> "permissions.fly-short";
        };
        return mm.getRaw(key);
    }

    void openBountyMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("bounty"));
        fillBorder(inv, pane());

        // The add button in slot 15 is only placed for the mayor.
        boolean isMayor = town.isMayor(player.getUniqueId());

        // List button - shows the number of active targets
        inv.setItem(11, makeItem(Material.EMERALD, btn("bounty-list"),
                btn("bounty-list-lore1"),
                btn("bounty-list-lore2", Map.of("count", String.valueOf(
                        plugin.getBountyManager().getActiveTargetCount())))));

        // Add button - mayor only
        if (isMayor) {
            inv.setItem(15, makeItem(Material.GOLD_INGOT, btn("bounty-add"),
                    btn("bounty-add-lore1"),
                    btn("bounty-add-lore2")));
        }

        // Info
        inv.setItem(22, makeItem(Material.BOOK, btn("bounty-info"),
                btn("bounty-info-lore1"),
                btn("bounty-info-lore2")));

        inv.setItem(26, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.BOUNTY, inv);
    }

    void openBountyListMenu(Player player, Town town) {
        // An empty filter is the default when the player has not searched; the mayor flag is
        // passed along with the player's UUID.
        String filter = searchQuery.getOrDefault(player.getUniqueId(), "");
        List<BountyManager.TargetBounty> targetBounties = plugin.getBountyManager()
                .getFilteredBounties(filter, player.getUniqueId(), town.isMayor(player.getUniqueId()));

        boolean sortHigh = bountySortHigh.getOrDefault(player.getUniqueId(), true);
        // sortHigh puts the largest total first by swapping the compare arguments; otherwise the
        // smallest total comes first.
        targetBounties.sort((a, b) -> sortHigh
                ? Double.compare(b.getTotalAmount(), a.getTotalAmount())
                : Double.compare(a.getTotalAmount(), b.getTotalAmount()));

        Inventory inv = Bukkit.createInventory(null, 54, getTitle("bounty-list"));
        fillBorder(inv, pane());

        // Search
        inv.setItem(0, makeItem(Material.OAK_SIGN, btn("bounty-filter"),
                btn("bounty-filter-lore", Map.of("filter", filter.isEmpty() ? "-" : filter))));

        // Sort
        inv.setItem(2, makeItem(sortHigh ? Material.REDSTONE_BLOCK : Material.EMERALD_BLOCK,
                sortHigh ? btn("bounty-sort-high") : btn("bounty-sort-low"),
                sortHigh ? btn("bounty-sort-high-lore") : btn("bounty-sort-low-lore")));

        if (!filter.isEmpty()) {
            inv.setItem(8, makeItem(Material.BARRIER, btn("bounty-filter-clear"),
                    btn("bounty-filter-clear-lore")));
        }

        // Page p shows entries p*36 up to p*36+36; with 80 bounties page 2 shows entries 72 to 79
        // and hides the next arrow.
        int page     = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage  = 36;
        int total    = targetBounties.size();
        int start    = page * perPage;
        int end      = Math.min(start + perPage, total);

        int[] slots  = innerSlots(54);
        int   si     = 0;

        // si also stops the loop if the inner slot array holds fewer than 36 slots.
        for (int i = start; i < end && si < slots.length; i++) {
            BountyManager.TargetBounty targetBounty = targetBounties.get(i);
            List<String> lore = new ArrayList<>();
            final String amountLabel = btnRaw("bounty-amount");
            lore.add(c("&7" + amountLabel + ": &e" + fmt(targetBounty.getTotalAmount())));
            final String countLabel = btnRaw("bounty-count");
            lore.add(c("&7" + countLabel + ": &e" + targetBounty.getBountyCount()));
            lore.add("");
            lore.add(btn("bounty-list-click-lore"));

            ItemStack skull = makeSkullByName(targetBounty.getTargetName(),
                    c("&c" + targetBounty.getTargetName()));
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            meta.setLore(lore);
            skull.setItemMeta(meta);
            inv.setItem(slots[si++], skull);
        }

        // The previous arrow appears only after the first page and the next arrow only while
        // entries remain past end.
        if (page > 0)       inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        if (end < total)    inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));

        register(player, MenuType.BOUNTY_LIST, inv);
    }

    void openBountySetMenu(Player player, Town town, String targetName) {
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("bounty-set"));
        fillBorder(inv, pane());

        // Target info
        inv.setItem(4, makeSkullByName(targetName,
                c("&6&l" + targetName),
                c("&7" + btnRaw("bounty-set-target")),
                "",
                btn("bounty-set-instruction")));

        // amounts[i] goes into slots[i]; the loop bound uses the shorter array so both arrays can
        // change length without an index error.
        int[] amounts = { 100, 250, 500, 1000, 2500, 5000 };
        int[] slots   = { 11,  12,   13,  14,   15,   20 };

        for (int i = 0; i < Math.min(amounts.length, slots.length); i++) {
            inv.setItem(slots[i], makeItem(Material.GOLD_INGOT,
                    btn("bounty-amount-btn", Map.of("amount", fmt(amounts[i]))),
                    btn("bounty-amount-btn-lore", Map.of("amount", fmt(amounts[i]))),
                    c("&8#bounty-amount:" + amounts[i])));
        }

        inv.setItem(24, makeItem(Material.WRITABLE_BOOK, btn("bounty-custom-amount"),
                btn("bounty-custom-amount-lore"),
                c("&8#bounty-custom")));

        inv.setItem(26, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.BOUNTY_SET, inv);
    }

    private void handleBounty(Player player, ItemStack item) {
        Town menuTown = tm.getPlayerTown(player);
        // Every bounty handler closes the menu when the player no longer has a town, since each
        // screen needs one.
        if (menuTown == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            case GOLD_INGOT:
                player.closeInventory();
                mm.send(player, "gui.enter-player-search-bounty");
                // The typed name is stored as the bounty target before the amount menu opens, and
                // only if the player still belongs to a town when the reply arrives.
                plugin.getChatInputManager().await(player, input -> {
                    Town t = tm.getPlayerTown(player);
                    if (t != null) { bountyTarget.put(player.getUniqueId(), input); openBountySetMenu(player, t, input); }
                });
                break;
            case EMERALD:  openBountyListMenu(player, menuTown); break;
            case ARROW:    openTownMenu(player, menuTown); break;
            default: break;
        }
    }

    private void handleBountyList(Player player, ItemStack item, int slot) {
        Town menuTown = tm.getPlayerTown(player);
        if (menuTown == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            case PLAYER_HEAD:
                // The target name is recovered from the head's display name, which
                // openBountyListMenu built as "&c" plus the name; stripping colour and trimming
                // gives back the plain name.
                String targetName = item.getItemMeta().getDisplayName();
                targetName = ChatColor.stripColor(targetName);
                if (targetName != null) {
                    targetName = targetName.trim();
                    if (!targetName.isEmpty()) {
                        bountyTarget.put(player.getUniqueId(), targetName);
                        openBountySetMenu(player, menuTown, targetName);
                    }
                }
                break;
            case BARRIER:
                // Clearing the filter removes the stored query, so the list falls back to the
                // empty default filter.
                searchQuery.remove(player.getUniqueId());
                openBountyListMenu(player, menuTown);
                break;
            case ARROW:
                // Slots 45 and 53 are the previous and next arrows and only change the stored
                // page; any other arrow is the back button.
                if (slot == 45)      { int page = pageMap.getOrDefault(player.getUniqueId(), 0); pageMap.put(player.getUniqueId(), page - 1); }
                else if (slot == 53) { int page = pageMap.getOrDefault(player.getUniqueId(), 0); pageMap.put(player.getUniqueId(), page + 1); }
                else openBountyMenu(player, menuTown);
                break;
            case OAK_SIGN:
                player.closeInventory();
                mm.send(player, "gui.enter-player-search");
                plugin.getChatInputManager().await(player, input -> {
                    searchQuery.put(player.getUniqueId(), input);
                    Town t = tm.getPlayerTown(player);
                    if (t != null) openBountyListMenu(player, t);
                });
                break;
            case EMERALD_BLOCK:
            case REDSTONE_BLOCK:
                // A player with no stored choice counts as sorting high-first, so the first toggle
                // switches to low-first.
                boolean current = bountySortHigh.getOrDefault(player.getUniqueId(), true);
                bountySortHigh.put(player.getUniqueId(), !current);
                openBountyListMenu(player, menuTown);
                break;
            default: break;
        }
    }

    private void handleBountySet(Player player, ItemStack item) {
        Town menuTown = tm.getPlayerTown(player);
        if (menuTown == null) { player.closeInventory(); return; }
        // Only the mayor may place bounties; everyone else is sent back to the main bounty menu
        // whatever they clicked.
        if (!menuTown.isMayor(player.getUniqueId())) {
            openBountyMenu(player, menuTown);
            return;
        }
        if (item.getType() == Material.ARROW) {
            bountyTarget.remove(player.getUniqueId());
            openBountyMenu(player, menuTown);
            return;
        }
        // bountyTarget is filled when a head is clicked in the list or a name is typed after the
        // add button; without it the amount buttons have no target and the player is returned to
        // the bounty menu.
        String targetName = bountyTarget.get(player.getUniqueId());
        if (targetName == null) { openBountyMenu(player, menuTown); return; }
        if (!item.hasItemMeta()) { openBountyMenu(player, menuTown); return; }
        ItemMeta meta = item.getItemMeta();
        if (!meta.hasLore()) { openBountyMenu(player, menuTown); return; }
        List<String> lore = meta.getLore();
        String tag = lore.stream().map(ChatColor::stripColor)
                .filter(s -> s.startsWith("#bounty-")).findFirst().orElse(null);
        if (tag == null) { openBountyMenu(player, menuTown); return; }
        // The tag is read from the lore line with colour codes stripped, so the "&8" prefix added
        // in openBountySetMenu does not affect the prefix match; only the first line starting with
        // "#bounty-" is used.
        if (tag.startsWith("#bounty-custom")) {
            player.closeInventory();
            mm.send(player, "gui.enter-bounty-amount");
            plugin.getChatInputManager().await(player, input -> {
                try {
                    // Commas are removed before parsing, so "2,500" becomes 2500.0; any other
                    // non-numeric input falls into the NumberFormatException branch and the stored
                    // target stays in bountyTarget.
                    double parsed = Double.parseDouble(input.replace(",", ""));
                    Town t = tm.getPlayerTown(player);
                    // The target is read again inside the callback because the chat reply arrives
                    // later; it is removed before setBounty so one stored target is used for at
                    // most one custom amount.
                    String tName = bountyTarget.get(player.getUniqueId());
                    bountyTarget.remove(player.getUniqueId());
                    if (t != null && tName != null) setBounty(player, t, tName, parsed);
                } catch (NumberFormatException ex) {
                    mm.send(player, "town-bank.invalid-amount");
                }
            });
        } else if (tag.startsWith("#bounty-amount:")) {
            try {
                // The amount is taken from the hidden lore tag rather than the display name, so
                // translated button text never has to be parsed; "#bounty-amount:2500" yields
                // 2500.0.
                String amountStr = tag.substring("#bounty-amount:".length());
                double amount = Double.parseDouble(amountStr);
                setBounty(player, menuTown, targetName, amount);
            } catch (NumberFormatException ex) {
                mm.send(player, "town-bank.invalid-amount");
            }
        }
    }

    private void setBounty(Player player, Town town, String targetName, double amount) {
        // Zero and negative amounts are rejected before any balance check or withdrawal.
        if (amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }

        // The self check compares names without case, matching how a typed name may differ in case
        // from the player's own.
        if (player.getName().equalsIgnoreCase(targetName)) {
            mm.send(player, "bounty.cannot-bounty-self");
            return;
        }

        // With no economy provider the player is told they lack money and the reported balance is
        // 0.
        if (plugin.getEconomy() == null || !plugin.getEconomy().has(player, amount)) {
            double balance = plugin.getEconomy() != null ? plugin.getEconomy().getBalance(player) : 0;
            mm.send(player, "town-bank.not-enough-money", Map.of("balance", fmt(balance)));
            return;
        }

        // The target is resolved by name, so a name that never joined still gets a UUID and the
        // bounty is stored under it.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetName);
        UUID targetUuid = targetPlayer.getUniqueId();

        // The money is withdrawn before the bounty is recorded, and only after the balance check
        // above has passed.
        plugin.getEconomy().withdrawPlayer(player, amount);
        plugin.getBountyManager().addBounty(targetUuid, targetName, player.getUniqueId(),
                player.getName(), amount);

        mm.send(player, "bounty.set-success", Map.of("player", targetName, "amount", fmt(amount)));
        openBountyMenu(player, town);
    }

    void openLevelInfoMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory(null, 45, getTitle("level-info"));
        fillBorder(inv, pane());

        inv.setItem(4, makeItem(Material.EXPERIENCE_BOTTLE,
                btn("level-info-title"),
                btn("level-info-desc")));

        int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23 };
        int   levelIndex = 0;

        for (int slot : slots) {
            // Slot order is level order: the first slot shows level 1 and the twelfth shows level
            // 12.
            int level          = levelIndex + 1;
            int membersReq     = tm.getMembersRequiredForLevel(level);
            int bonusChunks    = plugin.getConfig().getInt("town.levels." + level + ".bonus-chunks", 0);
            // Total chunks are the base, default 4, plus the per-level bonus, default 0; with base
            // 4 and bonus 6 the lore shows 10.
            int baseChunks     = plugin.getConfig().getInt("town.base-chunks", 4);
            int totalChunks    = baseChunks + bonusChunks;
            int currentMembers = town.getMemberCount();
            // A level counts as unlocked once the current member count reaches that level's member
            // requirement.
            boolean unlocked   = currentMembers >= membersReq;

            Material mat = unlocked ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            String status = unlocked ? btn("level-unlocked") : btn("level-locked");

            String name = c((unlocked ? "&a" : "&c") + "&l" + level);
            ItemStack item = makeItem(mat, name,
                    btn("level-slot-lore1", Map.of("level", String.valueOf(level))),
                    btn("level-slot-lore2", Map.of("members", String.valueOf(membersReq))),
                    btn("level-slot-lore3", Map.of("bonus", String.valueOf(bonusChunks),
                            "total", String.valueOf(totalChunks))),
                    btn("level-slot-lore4", Map.of("status", status)));
            inv.setItem(slot, item);
            levelIndex++;
        }

        inv.setItem(40, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.LEVEL_INFO, inv);
    }

    private void handleLevelInfo(Player player, ItemStack item) {
        if (item.getType() == Material.ARROW) {
            Town town = tm.getPlayerTown(player);
            if (town != null) openTownMenu(player, town);
        }
    }
}
