package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Farmer;
import com.fenvaren.models.Town;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Manages all Town-related GUI inventories
 */
public class TownMenuManager implements Listener {

    public enum ConfirmAction {
        DELETE_TOWN,
        LEAVE_TOWN,
        UNCLAIM_ALL
    }

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    private final DiplomacyManager dm;

    // Per-player open menu tracker
    private final Map<UUID, MenuType> openMenus = new HashMap<>();
    // Per-player pagination state (current page)
    private final Map<UUID, Integer> pageMap = new HashMap<>();
    // Pending confirmation state
    private final Map<UUID, ConfirmAction> confirmActions = new HashMap<>();
    // Pending permission editing state (stores target UUID)
    private final Map<UUID, UUID> permTarget = new HashMap<>();
    // Pending search query
    private final Map<UUID, String> searchQuery = new HashMap<>();
    // Pending bounty target
    private final Map<UUID, String> bountyTarget = new HashMap<>();
    // Bounty leaderboard sort order tracking
    private final Map<UUID, Boolean> bountySortHigh = new HashMap<>(); // true = high-to-low
    // Pending diplomacy search action tracking
    private final Map<UUID, String> diplomacySearchAction = new HashMap<>();
    // Pending sign text input callbacks and the block state to restore afterwards
    private final Map<UUID, Consumer<String>> pendingSignInputs = new HashMap<>();
    private final Map<UUID, Material> pendingSignOriginal = new HashMap<>();
    private final Map<UUID, BlockData> pendingSignData = new HashMap<>();
    private final Map<UUID, Material> pendingSignSupportType = new HashMap<>();
    private final Map<UUID, BlockData> pendingSignSupportData = new HashMap<>();
    private final Map<UUID, Location> pendingSignSupportLoc = new HashMap<>();

    /**
     * Returns the configured GUI title for a key, falling back to the key itself
     */
    public String getTitle(String key) {
        // An empty string from the message manager is treated as "not configured", so the raw key
        // is shown in dark bold instead of a blank title.
        String title = mm.get("gui-titles." + key, Map.of());
        return title.isEmpty() ? c("&8&l" + key) : title;
    }

    private String btn(String key) {
        return btn(key, Map.of());
    }

    private String btn(String key, Map<String, String> placeholders) {
        String text = mm.get("gui-buttons." + key, placeholders);
        // Missing button text falls back to the key in red, which makes an unconfigured button
        // easy to spot in game.
        return text.isEmpty() ? c("&c" + key) : text;
    }

    private String btnRaw(String key) {
        // An empty result stays empty; unlike btn there is no fallback text, so a missing key
        // yields a blank line.
        String text = mm.getRaw("gui-buttons." + key, Map.of());
        return text.isEmpty() ? "" : text;
    }

    private List<String> btnLore(String key) {
        return btnLore(key, Map.of());
    }

    // Lore lines are separated by '|' in the message file
    private List<String> btnLore(String key, Map<String, String> placeholders) {
        String raw = mm.getRaw("gui-buttons." + key, placeholders);
        List<String> lines = new ArrayList<>();
        // The split is on a regex, so the pipe is escaped. Text with no pipe gives a one-element
        // list, and empty raw text gives a single empty line rather than an empty list.
        for (String line : raw.split("\\|")) {
            lines.add(c(line.trim()));
        }
        return lines;
    }

    public TownMenuManager(FenvaRen plugin) {
        this.plugin = plugin;
        tm = plugin.getTownManager();
        mm = plugin.getMessageManager();
        dm = plugin.getDiplomacyManager();
    }

    /**
     * Opens the main claim/town GUI for a player
     */
    public void openMainMenu(Player player) {
        Town town = tm.getPlayerTown(player);
        if (town == null)
            openNoTownMenu(player);
        else
            openTownMenu(player, town);
    }

    // ================================================================
    // NO TOWN MENU
    // ================================================================

    private void openNoTownMenu(Player player) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, getTitle("no-town"));
        fillBorder(inv, pane());

        // Creation cost defaults to 0 when unset, and the create button still shows it as a
        // formatted price.
        double cost = plugin.getConfig().getDouble("town.creation-cost", 0);

        // Create town
        inv.setItem(11, makeItem(Material.OAK_SAPLING,
                btn("create-town"),
                btn("create-town-lore1"),
                btn("create-town-lore2"),
                "",
                btn("create-town-lore3", Map.of("cost", fmt(cost)))));

        // List towns
        inv.setItem(13, makeItem(Material.FILLED_MAP,
                btn("list-towns"),
                btn("list-towns-lore")));

        // Town for sale
        inv.setItem(15, makeItem(Material.GOLD_BLOCK,
                btn("town-for-sale"),
                btn("town-for-sale-lore1"),
                btn("town-for-sale-lore2")));

        // Registration happens after every item is placed, so the tracked menu type always refers
        // to a fully built inventory.
        register(player, MenuType.NO_TOWN_MAIN, inv);
    }

    // ================================================================
    // TOWN MAIN MENU
    // ================================================================

    private void openTownMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("main"));
        fillBorder(inv, pane());

        boolean isMayor = town.isMayor(player.getUniqueId());

        String pvpStr = town.getSetting(Town.Setting.PVP) ? btn("settings-enabled") : btn("settings-disabled");
        // This is built exactly like pvpStr, and only this copy is used, in the settings button.
        String pvpStrShort = town.getSetting(Town.Setting.PVP) ? btn("settings-enabled") : btn("settings-disabled");
        String visitorsStr = town.getSetting(Town.Setting.VISITORS) ? btn("settings-enabled") : btn("settings-disabled");
        String mayorName = town.getMayorName();

        // Town info
        inv.setItem(4, makeSkullByName(mayorName,
                c("&6&l" + town.getName()),
                c("&7" + btnRaw("lore-level") + ": &e" + town.getLevel() + "&7/&e12"),
                c("&7" + btnRaw("lore-mayor") + ": &e" + town.getMayorName()),
                c("&7" + btnRaw("lore-members") + ": &e" + town.getMemberCount() + "&7/&e" + tm.getMaxMembers()),
                c("&7" + btnRaw("lore-chunks") + ": &e" + town.getChunkCount() + "&7/&e" + tm.getMaxChunks(town)),
                c("&7" + btnRaw("lore-bank") + ": &e" + fmt(town.getBank()))));

        // Claim chunk
        inv.setItem(19, makeItem(Material.GRASS_BLOCK,
                btn("claim-chunk"),
                btn("claim-chunk-lore1"),
                btn("claim-chunk-lore2", Map.of("current", String.valueOf(town.getChunkCount()), "max", String.valueOf(tm.getMaxChunks(town)))),
                btn("claim-chunk-lore3", Map.of("level", String.valueOf(town.getLevel()), "bonus", String.valueOf(tm.getBonusChunks(town)))),
                "",
                c(claimCostLine())));

        // Unclaim chunk
        inv.setItem(20, makeItem(Material.TNT,
                btn("unclaim-chunk"),
                btn("unclaim-chunk-lore")));

        // Unclaim all
        if (isMayor) {
            // Unclaim-all and diplomacy appear only for the mayor; for other members those slots
            // keep whatever fillBorder placed there.
            inv.setItem(21, makeItem(Material.LAVA_BUCKET,
                    btn("unclaim-all"),
                    btn("unclaim-all-lore1"),
                    btn("unclaim-all-lore2")));

            // Diplomacy
            inv.setItem(22, makeItem(Material.CROSSBOW,
                    btn("diplomacy"),
                    btn("diplomacy-lore1"),
                    btn("diplomacy-lore2")));
        }

        // Map
        inv.setItem(23, makeItem(Material.MAP,
                btn("chunk-map"),
                btn("chunk-map-lore")));

        // Members (click to view)
        inv.setItem(24, makeItem(Material.PLAYER_HEAD,
                btn("members"),
                btn("members-lore1"),
                btn("members-lore2", Map.of("current", String.valueOf(town.getMemberCount()), "max", String.valueOf(tm.getMaxMembers())))));

        // Bank
        inv.setItem(25, makeItem(Material.GOLD_INGOT,
                btn("bank"),
                btn("bank-lore1"),
                btn("bank-lore2", Map.of("balance", fmt(town.getBank())))));

        // Level info
        inv.setItem(13, makeItem(Material.EXPERIENCE_BOTTLE,
                btn("level-info"),
                btn("level-info-lore1", Map.of("level", String.valueOf(town.getLevel()), "members", String.valueOf(town.getMemberCount()))),
                btn("level-info-lore2", Map.of("difference", String.valueOf(Math.max(0, tm.getMembersRequiredForLevel(town.getLevel() + 1) - town.getMemberCount()))))));

        // Member permissions / settings / trust (bottom row)
        if (isMayor) {
            inv.setItem(37, makeItem(Material.COMMAND_BLOCK,
                    btn("member-perms"),
                    btn("member-perms-lore1"),
                    btn("member-perms-lore2"),
                    "",
                    btn("member-perms-lore4", Map.of("count", String.valueOf(town.getMemberCount()))),
                    btn("member-perms-lore5")));

            inv.setItem(39, makeItem(Material.COMPARATOR,
                    btn("town-settings"),
                    btn("town-settings-lore1"),
                    btn("town-settings-lore2"),
                    "",
                    btn("town-settings-lore4", Map.of("pvp_status", pvpStrShort)),
                    btn("town-settings-lore5", Map.of("visitor_status", visitorsStr))));

            inv.setItem(41, makeItem(Material.SHIELD,
                    btn("trust-list"),
                    btn("trust-list-lore1"),
                    btn("trust-list-lore2"),
                    "",
                    btn("trust-list-lore4", Map.of("count", String.valueOf(town.getTrustedPlayers().size())))));
        }

        // Teleport to town
        inv.setItem(43, makeItem(Material.ENDER_PEARL,
                btn("teleport-to-town"),
                btn("teleport-to-town-lore")));

        // Farmer NPC menu
        boolean hasFarmer = plugin.getFarmerManager().hasFarmer(town.getName());
        // Farmer is non-null exactly when hasFarmer is true. Every dereference below is guarded by
        // the same ternary, so keep new uses guarded too.
        Farmer farmer = hasFarmer 
                ? plugin.getFarmerManager().getFarmer(town.getName()) 
                : null;
        double farmerBuyCost = plugin.getConfig().getDouble("farmer.buy-cost", 10000.0);
        inv.setItem(40, makeItem(hasFarmer ? Material.GOLDEN_HOE : Material.WHEAT,
                hasFarmer ? btn("farmer-menu") : btn("farmer-buy"),
                hasFarmer ? btn("farmer-menu-lore1", Map.of("level", String.valueOf(farmer.getLevel()))) : btn("farmer-buy-lore1"),
                hasFarmer ? btn("farmer-menu-lore2", Map.of("stock", String.valueOf(farmer.getTotalItems()), "capacity", String.valueOf(farmer.getCapacity()))) : btn("farmer-buy-lore2", Map.of("price", fmt(farmerBuyCost))),
                hasFarmer ? btn("farmer-menu-lore3", Map.of("percent", String.valueOf((int)farmer.getFullnessPercent()))) : ""));

        // Bounty Board
        int bountyCount = plugin.getBountyManager().getActiveTargetCount();
        inv.setItem(31, makeItem(Material.EMERALD,
                btn("bounty-menu"),
                btn("bounty-menu-lore1"),
                btn("bounty-menu-lore2", Map.of("count", String.valueOf(bountyCount)))));

        // Town for sale
        inv.setItem(30, makeItem(Material.GOLD_BLOCK,
                btn("town-for-sale"),
                btn("town-for-sale-lore1"),
                btn("town-for-sale-lore2")));

        // Delete / leave town
        if (isMayor)
            inv.setItem(49, makeItem(Material.BARRIER,
                    btn("delete-town"),
                    btn("delete-town-lore1"),
                    btn("delete-town-lore2")));
        else
            inv.setItem(49, makeItem(Material.DARK_OAK_DOOR,
                    btn("leave-town"),
                    btn("leave-town-lore")));

        register(player, MenuType.TOWN_MAIN, inv);
    }

    // ================================================================
    // MEMBERS MENU
    // ================================================================

    void openMembersMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("members"));
        fillBorder(inv, pane());

        boolean isMayor = town.isMayor(player.getUniqueId());
        List<UUID> members = new ArrayList<>(town.getMembers());
        // Sort: mayor first
        members.sort((a, b) -> Boolean.compare(!town.isMayor(a), !town.isMayor(b)));

        // Use inner slots for player heads
        int[] slots = innerSlots(54);
        int si = 0;
        for (UUID uuid : members) {
            // Members beyond the inner slots of a 54-slot inventory are silently left out; this
            // menu has no pagination.
            if (si >= slots.length) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            // An offline player never seen by the server can have a null name, so the UUID string
            // is shown instead.
            String name = Optional.ofNullable(op.getName()).orElse(uuid.toString());
            boolean mayor = town.isMayor(uuid);
            boolean self = uuid.equals(player.getUniqueId());

            List<String> lore = new ArrayList<>();
            if (mayor) lore.add(btn("mayor-badge"));
            if (self)  lore.add(btn("self-badge"));
            // Management actions are only offered to the mayor, and never on the mayor's own head
            // or on the viewer's own head.
            if (isMayor && !mayor && !self) {
                lore.add("");
                lore.add(btn("click-edit-perms"));
                lore.add(btn("right-click-kick"));
                lore.add(btn("middle-click-transfer"));
            }

            inv.setItem(slots[si++], makeSkullByUUID(uuid, c("&f" + name), lore));
        }

        // Invite new member
        if (isMayor && town.getMemberCount() < tm.getMaxMembers()) {
            inv.setItem(46, makeItem(Material.PAPER,
                    btn("invite-player"),
                    btn("invite-player-lore")));

            inv.setItem(52, makeItem(Material.NAME_TAG,
                    btn("search-player"),
                    btn("search-player-lore")));
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.MEMBERS, inv);
    }

    // ================================================================
    // INVITE MENU (list of online players not in a town)
    // ================================================================

    /** Opens the invite menu. */
    void openInviteMenu(Player player, Town town) {
        List<Player> candidates = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A candidate must be outside this town and also in no town at all; the second check
            // alone already excludes this town's members.
            if (!town.isMember(p.getUniqueId()) && tm.getPlayerTown(p) == null) {
                candidates.add(p);
            }
        }

        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("invite"));
        fillBorder(inv, pane());

        // Pagination: 28 player heads per page
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28;
        int total = candidates.size();
        // Example: page 2 with 28 per page starts at index 56 and ends at min(84, total). A stale
        // page number past the list makes start exceed total, so the loop draws no heads but the
        // previous button still shows.
        int start = page * perPage;
        int end = Math.min(start + perPage, total);

        int[] slots = innerSlots(54);
        // The second bound keeps the index inside the slot array even if perPage ever exceeds the
        // number of inner slots.
        for (int i = start; i < end && (i - start) < slots.length; i++) {
            Player t = candidates.get(i);
            inv.setItem(slots[i - start], makeSkullByUUID(t.getUniqueId(),
                    c("&a" + t.getName()),
                    List.of(btn("click-invite"))));
        }

        if (page > 0) inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        // A next button only shows while candidates remain past this page; with exactly 28
        // candidates on page 0, end equals total and no next button appears.
        if (end < total) inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        inv.setItem(49, makeItem(Material.DARK_OAK_DOOR, btn("back")));

        register(player, MenuType.INVITE, inv);
    }

    // ================================================================
    // BANK MENU
    // ================================================================

    void openBankMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle("bank"));
        fillBorder(inv, pane());

        boolean isMayor = town.isMayor(player.getUniqueId());
        boolean hasEcon = plugin.getConfig().getBoolean("economy.enabled", false)
                && plugin.getEconomy() != null;

        // Calculate daily upkeep
        double upkeepPerChunk = plugin.getConfig().getDouble("town.upkeep-per-chunk", 10.0);
        // Example: 12 chunks at the default upkeep of 10 gives a daily upkeep of 120.
        double dailyUpkeep = town.getChunkCount() * upkeepPerChunk;

        // Calculate war tribute (daily fees)
        double warFeePerChunk = plugin.getConfig().getDouble("war.daily-fee-per-chunk", 10.0);

        double warTributePaid = 0;
        double warTributeReceived = 0;

        // Check all war enemies for tribute obligations
        for (String enemyName : town.getCompletedWarEnemies()) {
            String winner = town.getDiplomacyValue("WAR_WINNER", enemyName);
            String loser = town.getDiplomacyValue("WAR_LOSER", enemyName);
            // A completed war without both a recorded winner and loser adds no tribute either way.
            if (winner == null || loser == null) continue;

            Town enemy = tm.getTown(enemyName);
            // If the enemy town no longer exists its chunk count is unknown, so that war is
            // skipped.
            if (enemy == null) continue;

            // Tribute scales with the enemy's chunk count, not this town's. Example: an enemy with
            // 15 chunks at a fee of 10 gives 150 per day.
            double dailyFee = enemy.getChunkCount() * warFeePerChunk;

            // If we're the loser, we owe tribute
            if (loser.equals(town.getName())) {
                warTributePaid += dailyFee;
            }
            // If we're the winner, we receive tribute
            else if (winner.equals(town.getName())) {
                warTributeReceived += dailyFee;
            }
        }

        // Calculate tax income
        double taxAmount = town.getTaxAmount();
        double estimatedTaxIncome = 0;

        // Only count tax income if the configured max tax and the town tax are positive
        double maxTax = plugin.getConfig().getDouble("town.tax-max-amount", 500.0);
        // The configured maximum only gates the estimate here; the town's tax amount is not
        // clamped to it.
        if (maxTax > 0 && taxAmount > 0) {
            // Estimate based on member count (who pays tax)
            int payingMembers = town.getMembers().size() - 1; // All members except mayor
            if (payingMembers > 0) {
                estimatedTaxIncome = taxAmount * payingMembers;
            }
        }

        // Build bank info lore
        List<String> bankLore = new ArrayList<>();
        bankLore.add(btn("bank-info-lore1", Map.of("town", town.getName())));
        bankLore.add(btn("bank-info-lore2", Map.of("balance", fmt(town.getBank()))));
        // getEconomy() is only called when hasEcon is true, which already checked that it is
        // non-null.
        bankLore.add(hasEcon ? btn("bank-info-lore3", Map.of("player_balance", fmt(plugin.getEconomy().getBalance(player)))) : btn("economy-disabled"));
        bankLore.add("");
        bankLore.add(btn("bank-info-lore5", Map.of("cost", fmt(plugin.getConfig().getDouble("town.claim-cost", 0)))));
        bankLore.add("");

        // Upkeep and war tribute paid
        bankLore.add(btn("bank-info-lore6", Map.of("amount", fmt(dailyUpkeep))));
        if (warTributePaid > 0)
            bankLore.add(btn("bank-info-lore7", Map.of("amount", fmt(warTributePaid))));

        // War tribute received
        if (warTributeReceived > 0)
            bankLore.add(btn("bank-info-lore8", Map.of("amount", fmt(warTributeReceived))));

        // Tax income
        if (estimatedTaxIncome > 0)
            bankLore.add(btn("bank-info-lore9", Map.of("amount", fmt(estimatedTaxIncome))));

        // Bank info
        inv.setItem(4, makeItem(Material.GOLD_BLOCK,
                btn("bank-info"),
                bankLore.toArray(new String[0])));

        // Deposit buttons (all players)
        inv.setItem(19, bankBtn(Material.GOLD_NUGGET, btn("deposit", Map.of("amount", "100")), 100));
        inv.setItem(20, bankBtn(Material.GOLD_NUGGET, btn("deposit", Map.of("amount", "500")), 500));
        inv.setItem(21, bankBtn(Material.GOLD_INGOT,  btn("deposit", Map.of("amount", "1,000")), 1000));
        inv.setItem(28, bankBtn(Material.GOLD_INGOT,  btn("deposit", Map.of("amount", "5,000")), 5000));
        inv.setItem(29, bankBtn(Material.GOLD_BLOCK,  btn("deposit", Map.of("amount", "10,000")), 10000));
        inv.setItem(30, makeItem(Material.WRITABLE_BOOK, btn("custom-amount-deposit"), btn("custom-amount-deposit-lore")));

        // Withdraw buttons (mayor only)
        if (isMayor) {
            // Negative amounts mark withdrawals, and these buttons are only placed for the mayor.
            inv.setItem(23, bankBtn(Material.IRON_NUGGET, btn("withdraw", Map.of("amount", "100")), -100));
            inv.setItem(24, bankBtn(Material.IRON_NUGGET, btn("withdraw", Map.of("amount", "500")), -500));
            inv.setItem(25, bankBtn(Material.IRON_INGOT,  btn("withdraw", Map.of("amount", "1,000")), -1000));
            inv.setItem(32, bankBtn(Material.IRON_INGOT,  btn("withdraw", Map.of("amount", "5,000")), -5000));
            inv.setItem(33, bankBtn(Material.IRON_BLOCK,  btn("withdraw", Map.of("amount", "10,000")), -10000));
            inv.setItem(34, makeItem(Material.WRITABLE_BOOK, btn("custom-amount-withdraw"), btn("custom-amount-withdraw-lore")));
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.BANK, inv);
    }

}
