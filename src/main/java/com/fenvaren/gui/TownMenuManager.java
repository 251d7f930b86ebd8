/*
 * Builds the chest-style menus a player uses to run a town and turns clicks in them into town
 * changes or player commands. The menus cover creation, members, bank, chunk map, permissions,
 * settings, trust, bounties, the farmer, diplomacy, admin listings and towns for sale. An open
 * method fills an inventory and hands it to register, which records the player's MenuType in
 * openMenus before opening it. onInventoryClick reads that type back, cancels the click and
 * dispatches to a matching handle method, which usually reopens some menu. UUID-keyed maps carry
 * state between a menu and its clicks (page, pending confirmation, permission target, search text,
 * bounty target, sort order, diplomacy action, sign-input callbacks). Buttons are mostly
 * recognised by Material, slot or a hidden "#…:" lore tag, and free text comes from the chat input
 * manager or a temporary sign.
 */
package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.BountyManager;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Manages all Town-related GUI inventories
 */
@SuppressWarnings("deprecation")
public class TownMenuManager implements Listener {

    /**
     * Pending choices for the confirm menu; openConfirmMenu stores one per player and
     * handleConfirm turns DELETE_TOWN, LEAVE_TOWN and UNCLAIM_ALL into their matching town
     * commands once the green wool is clicked.
     */
    public enum ConfirmAction { DELETE_TOWN, LEAVE_TOWN, UNCLAIM_ALL }

    /**
     * One value per kind of menu, stored in openMenus by register and switched on in
     * onInventoryClick to pick the click handler. Several screens share a value: the trust add
     * screen reuses TRUST (told apart by a page marker of -1), admin search results reuse
     * ADMIN_TOWN_LIST, and the diplomacy select list uses one of five values chosen by its action
     * string.
     */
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

    /**
     * Source of configuration, the economy, the storage, farmer, bounty and chat-input managers,
     * all read on demand through the plugin rather than cached here.
     */
    private final FenvaRen plugin;
    /**
     * These three managers are fetched once in the constructor, so the plugin must already hold
     * them when this listener is built; every menu and handler then uses the same instances.
     */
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
    // Section filter of the open diplomacy select menu, kept for its page arrows
    private final Map<UUID, String> selectFilter = new HashMap<>();
    // Pending sign text input callbacks and the block state to restore afterwards
    private final Map<UUID, Consumer<String>> pendingSignInputs = new HashMap<>();
    /**
     * Block type that stood where the temporary sign was placed; onSignChange removes it and puts
     * it back on the event's block.
     */
    private final Map<UUID, Material> pendingSignOriginal = new HashMap<>();
    /**
     * Block data of that sign position, applied after the type so orientation and other states
     * come back too.
     */
    private final Map<UUID, BlockData> pendingSignData = new HashMap<>();
    /**
     * Type of the block below the sign that was replaced by stone to hold it up.
     */
    private final Map<UUID, Material> pendingSignSupportType = new HashMap<>();
    /**
     * Block data of that support block, restored after its type.
     */
    private final Map<UUID, BlockData> pendingSignSupportData = new HashMap<>();
    /**
     * Location of the support block; the sign block is found again through the SignChangeEvent,
     * but the support has no event of its own, so its position is kept here.
     */
    private final Map<UUID, Location> pendingSignSupportLoc = new HashMap<>();

    /**
     * Returns the configured GUI title for a key, falling back to the key itself
     */
    public String getTitle(String key) {
        // Looks the title up under "gui-titles."; an empty result is treated as a missing key.
        // Example: with no "gui-titles.bank" entry the title becomes the key "bank" in dark grey
        // bold, so the gap is visible in game instead of leaving a blank title.
        String title = mm.get("gui-titles." + key, Map.of());
        return title.isEmpty() ? c("&8&l" + key) : title;
    }

    /**
     * Shorthand for a button text with no placeholders.
     */
    private String btn(String key) {
        return btn(key, Map.of());
    }

    /**
     * Resolves "gui-buttons.<key>" with placeholder substitution done by the message manager.
     */
    private String btn(String key, Map<String, String> placeholders) {
        String text = mm.get("gui-buttons." + key, placeholders);
        // A missing button text shows the key itself in red, which makes an absent message entry
        // easy to spot in the menu.
        return text.isEmpty() ? c("&c" + key) : text;
    }

    /**
     * Uncoloured lookup for fragments that callers glue between their own colour prefixes and then
     * pass through c() as a whole.
     */
    private String btnRaw(String key) {
        // Unlike btn there is no fallback text, so a missing key yields a blank line.
        return mm.getRaw("gui-buttons." + key, Map.of());
    }

    private List<String> btnLore(String key) {
        return btnLore(key, Map.of());
    }

    // Lore lines are separated by '|' in the message file
    private List<String> btnLore(String key, Map<String, String> placeholders) {
        // Reads the raw text once and cuts it into lore lines, so one message entry can fill
        // several lines.
        String raw = mm.getRaw("gui-buttons." + key, placeholders);
        List<String> lines = new ArrayList<>();
        // The pipe is escaped because split takes a regular expression in which a bare '|' means
        // alternation. Each piece is trimmed and colour-translated; "a | b" gives two lines, text
        // without a pipe gives one, and an empty text gives one empty line.
        for (String line : raw.split("\\|")) {
            lines.add(c(line.trim()));
        }
        return lines;
    }

    /**
     * Stores the plugin and caches the town, message and diplomacy managers that almost every
     * method below uses.
     */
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
        // The player's current town decides which root menu appears: without a town only creation,
        // the list and towns for sale are offered.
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
        // Three rows (27 slots); the three buttons sit in the middle row at slots 11, 13 and 15.
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("no-town"));
        // The border is laid down first; fillBorder only fills empty slots, and setItem below
        // overwrites whatever is there, so buttons placed on border slots later still win.
        fillBorder(inv, pane());

        // The creation cost is only displayed here; the actual charge happens in the command run
        // from handleNoTownMain.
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

        // Records NO_TOWN_MAIN so that clicks are routed to handleNoTownMain.
        register(player, MenuType.NO_TOWN_MAIN, inv);
    }

    // ================================================================
    // TOWN MAIN MENU
    // ================================================================

    private void openTownMenu(Player player, Town town) {
        // Six rows (54 slots); handleTownMain identifies each button by its Material, so two
        // buttons in this menu must not share a Material unless they should act the same.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("main"));
        fillBorder(inv, pane());

        // Computed once for this render; the mayor-only buttons are simply left out for other
        // members, and handleTownMain checks the rank again on click.
        boolean isMayor = town.isMayor(player.getUniqueId());

        // Pre-rendered enabled or disabled texts, substituted into the settings button lore
        // further down.
        String pvpStr = town.getSetting(Town.Setting.PVP) ? btn("settings-enabled") : btn("settings-disabled");
        String visitorsStr = town.getSetting(Town.Setting.VISITORS) ? btn("settings-enabled") : btn("settings-disabled");
        // The mayor name is used only to pick the head texture of the info item in slot 4. The
        // level item below shows the members still missing for the next level as max(0, required −
        // current), e.g. 8 required and 5 members gives 3, and 0 once the requirement is met.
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
            // Mayor-only unclaim-all and diplomacy buttons; for other members slots 21 and 22 stay
            // empty and clicks there hit an empty slot and are ignored.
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
            // Member-permission button (COMMAND_BLOCK), which handleTownMain opens as the
            // permission list for mayors.
            inv.setItem(37, makeItem(Material.COMMAND_BLOCK,
                    btn("member-perms"),
                    btn("member-perms-lore1"),
                    btn("member-perms-lore2"),
                    "",
                    btn("member-perms-lore4", Map.of("count", String.valueOf(town.getMemberCount()))),
                    btn("member-perms-lore5")));

            // Settings button; the COMPARATOR Material is what routes a click to openSettingsMenu.
            inv.setItem(39, makeItem(Material.COMPARATOR,
                    btn("town-settings"),
                    btn("town-settings-lore1"),
                    btn("town-settings-lore2"),
                    "",
                    btn("town-settings-lore4", Map.of("pvp_status", pvpStr)),
                    btn("town-settings-lore5", Map.of("visitor_status", visitorsStr))));

            // Trust-list button; its SHIELD Material routes to openTrustMenu, and the count shown
            // is the town's trusted-player set size.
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
        // The farmer is fetched only when one exists; every use of it in the slot 40 item below
        // sits inside a hasFarmer branch, so the null value is never dereferenced.
        Farmer farmer = hasFarmer 
                ? plugin.getFarmerManager().getFarmer(town.getName()) 
                : null;
        // Same config key and default as the purchase in handleFarmer, so the advertised price
        // matches the charged price.
        double farmerBuyCost = plugin.getConfig().getDouble("farmer.buy-cost", 10000.0);
        // Both icons (GOLDEN_HOE with a farmer, WHEAT without) lead to openFarmerMenu for mayors,
        // which then shows either the management buttons or the buy button.
        inv.setItem(40, makeItem(hasFarmer ? Material.GOLDEN_HOE : Material.WHEAT,
                hasFarmer ? btn("farmer-menu") : btn("farmer-buy"),
                hasFarmer ? btn("farmer-menu-lore1", Map.of("level", String.valueOf(farmer.getLevel()))) : btn("farmer-buy-lore1"),
                hasFarmer ? btn("farmer-menu-lore2", Map.of("stock", String.valueOf(farmer.getTotalItems()), "capacity", String.valueOf(farmer.getCapacity()))) : btn("farmer-buy-lore2", Map.of("price", fmt(farmerBuyCost))),
                hasFarmer ? btn("farmer-menu-lore3", Map.of("percent", String.valueOf((int)farmer.getFullnessPercent()))) : ""));

        // Bounty Board
        int bountyCount = plugin.getBountyManager().getActiveTargetCount();
        // The bounty count is server-wide from the bounty manager, not limited to this town.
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

        // Records TOWN_MAIN; since both the info head in slot 4 and the members button are
        // PLAYER_HEAD items, a click on either opens the member list.
        register(player, MenuType.TOWN_MAIN, inv);
    }

    // ================================================================
    // MEMBERS MENU
    // ================================================================

    void openMembersMenu(Player player, Town town) {
        // Shows members as heads on the 28 inner slots, with kick, transfer and permission actions
        // for the mayor.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("members"));
        // Border panes go in before the heads and the bottom-row buttons, which overwrite them
        // where they overlap.
        fillBorder(inv, pane());

        // The viewer's rank decides which action hints go into each head's lore and whether the
        // invite buttons appear.
        boolean isMayor = town.isMayor(player.getUniqueId());
        // A copy is sorted so the town's own member collection is left untouched. The comparator
        // below orders by "not mayor", so false (the mayor) sorts first; List.sort is stable, so
        // the rest keep their collection order.
        List<UUID> members = new ArrayList<>(town.getMembers());
        // Sort: mayor first
        members.sort((a, b) -> Boolean.compare(!town.isMayor(a), !town.isMayor(b)));

        // Use inner slots for player heads
        int[] slots = innerSlots(54);
        // innerSlots(54) gives the 28 slots of rows 1–4, columns 1–7; members past the 28th are
        // not drawn.
        int si = 0;
        for (UUID uuid : members) {
            // Stops once all inner slots are used, so a town with 30 members shows the first 28
            // after sorting.
            if (si >= slots.length) break;
            OfflinePlayer op = Bukkit.getOfflinePlayer(uuid);
            // A player the server has no name for is shown by UUID string; findMemberUUID cannot
            // match that text later, so clicks on such a head do nothing.
            String name = Optional.ofNullable(op.getName()).orElse(uuid.toString());
            boolean mayor = town.isMayor(uuid);
            boolean self = uuid.equals(player.getUniqueId());

            List<String> lore = new ArrayList<>();
            if (mayor) lore.add(btn("mayor-badge"));
            if (self)  lore.add(btn("self-badge"));
            // Action hints appear only for the mayor viewing a different, non-mayor member; the
            // mayor's own head gets only badges.
            if (isMayor && !mayor && !self) {
                lore.add("");
                lore.add(btn("click-edit-perms"));
                lore.add(btn("right-click-kick"));
                lore.add(btn("middle-click-transfer"));
            }

            // The display name is the plain player name in white; handleMembers strips the colour
            // and uses it to find the member again.
            inv.setItem(slots[si++], makeSkullByUUID(uuid, c("&f" + name), lore));
        }

        // Invite new member
        if (isMayor && town.getMemberCount() < tm.getMaxMembers()) {
            // Both invite entry points are hidden once the town is at tm.getMaxMembers(), so no
            // invite starts from this menu when full.
            inv.setItem(46, makeItem(Material.PAPER,
                    btn("invite-player"),
                    btn("invite-player-lore")));

            inv.setItem(52, makeItem(Material.NAME_TAG,
                    btn("search-player"),
                    btn("search-player-lore")));
        }

        // Slot 49 back arrow; handleMembers routes ARROW back to the town main menu.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records MEMBERS so that clicks are routed to handleMembers.
        register(player, MenuType.MEMBERS, inv);
    }

    // ================================================================
    // INVITE MENU (list of online players not in a town)
    // ================================================================

    /** Opens the invite menu. */
    void openInviteMenu(Player player, Town town) {
        // Invite candidates: online players who are neither in this town nor in any other town.
        List<Player> candidates = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (!town.isMember(p.getUniqueId()) && tm.getPlayerTown(p) == null) {
                candidates.add(p);
            }
        }

        // Same 54-slot layout as the other paged lists: heads inside, arrows at 45 and 53, back in
        // 49.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("invite"));
        fillBorder(inv, pane());

        // Pagination: 28 player heads per page
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 28 heads per page, one per inner slot.
        int perPage = 28;
        int total = candidates.size();
        // The stored page is used as is. Example: 30 candidates on page 1 give start 28 and end
        // 30, so two heads show and the next arrow is hidden.
        int start = page * perPage;
        int end = Math.min(start + perPage, total);

        int[] slots = innerSlots(54);
        // The second condition keeps the slot index inside the 28-entry slot array even if perPage
        // and the slot count ever differ.
        for (int i = start; i < end && (i - start) < slots.length; i++) {
            Player t = candidates.get(i);
            // The head name is the player's name in green; handleInvite strips the colour and runs
            // the invite command with it.
            inv.setItem(slots[i - start], makeSkullByUUID(t.getUniqueId(),
                    c("&a" + t.getName()),
                    List.of(btn("click-invite"))));
        }

        // Previous arrow only after the first page; handleInvite tells the two arrows apart by
        // whether the name contains "nceki".
        if (page > 0) inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        // Next arrow only while entries remain past this page.
        if (end < total) inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        // The back button is a door, not an arrow, so it cannot be mistaken for a page arrow in
        // handleInvite.
        inv.setItem(49, makeItem(Material.DARK_OAK_DOOR, btn("back")));

        // Records INVITE so that clicks are routed to handleInvite.
        register(player, MenuType.INVITE, inv);
    }

    // ================================================================
    // BANK MENU
    // ================================================================

    void openBankMenu(Player player, Town town) {
        // Shows the bank balance with estimated daily costs and income, plus fixed and custom
        // deposit and withdraw buttons.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("bank"));
        fillBorder(inv, pane());

        // Withdraw buttons are only drawn for the mayor.
        boolean isMayor = town.isMayor(player.getUniqueId());
        // The player's own balance line needs both the config switch and a loaded economy;
        // otherwise a "disabled" line replaces it.
        boolean hasEcon = plugin.getConfig().getBoolean("economy.enabled", false)
                && plugin.getEconomy() != null;

        // Calculate daily upkeep
        double upkeepPerChunk = plugin.getConfig().getDouble("town.upkeep-per-chunk", 10.0);
        // Daily upkeep is chunks × configured rate, e.g. 12 chunks at the default 10.0 gives
        // 120.00.
        double dailyUpkeep = town.getChunkCount() * upkeepPerChunk;

        // Calculate war tribute (daily fees)
        double warFeePerChunk = plugin.getConfig().getDouble("war.daily-fee-per-chunk", 10.0);

        // Tribute totals in each direction, summed over finished wars below.
        double warTributePaid = 0;
        double warTributeReceived = 0;

        // Check all war enemies for tribute obligations
        for (String enemyName : town.getCompletedWarEnemies()) {
            // Winner and loser names are read from this town's diplomacy record for that enemy;
            // wars with either value missing contribute nothing.
            String winner = town.getDiplomacyValue("WAR_WINNER", enemyName);
            String loser = town.getDiplomacyValue("WAR_LOSER", enemyName);
            // Skips wars with no recorded outcome.
            if (winner == null || loser == null) continue;

            // Skips enemies whose town no longer exists, since the fee depends on the enemy's
            // chunk count.
            Town enemy = tm.getTown(enemyName);
            if (enemy == null) continue;

            // The daily fee is based on the enemy's chunks in both directions, e.g. an enemy with
            // 8 chunks at 10.0 per chunk gives 80.00 owed or received.
            double dailyFee = enemy.getChunkCount() * warFeePerChunk;

            // If we're the loser, we owe tribute
            if (loser.equals(town.getName())) {
                // This town lost, so the fee counts as tribute paid.
                warTributePaid += dailyFee;
            }
            // If we're the winner, we receive tribute
            else if (winner.equals(town.getName())) {
                // This town won, so the fee counts as tribute received.
                warTributeReceived += dailyFee;
            }
        }

        // Calculate tax income
        double taxAmount = town.getTaxAmount();
        // Stays 0 unless both the configured maximum and this town's tax are positive and at least
        // one member besides the mayor exists.
        double estimatedTaxIncome = 0;

        // Only count tax income if the configured max tax and the town tax are positive
        double maxTax = plugin.getConfig().getDouble("town.tax-max-amount", 500.0);
        // A non-positive configured maximum disables the tax estimate entirely.
        if (maxTax > 0 && taxAmount > 0) {
            // Estimate based on member count (who pays tax)
            int payingMembers = town.getMembers().size() - 1; // All members except mayor
            // Only members besides the mayor are counted; with tax 50.0 and 6 members the estimate
            // is 50 × 5 = 250.00.
            if (payingMembers > 0) {
                // This is an estimate from member count only; whether each member actually pays is
                // not checked here.
                estimatedTaxIncome = taxAmount * payingMembers;
            }
        }

        // Build bank info lore
        List<String> bankLore = new ArrayList<>();
        // The lore is built in a list because the optional tribute and tax lines below are only
        // added when positive.
        bankLore.add(btn("bank-info-lore1", Map.of("town", town.getName())));
        bankLore.add(btn("bank-info-lore2", Map.of("balance", fmt(town.getBank()))));
        // The player's balance is read from the economy only when hasEcon is true, which avoids
        // calling a missing economy.
        bankLore.add(hasEcon ? btn("bank-info-lore3", Map.of("player_balance", fmt(plugin.getEconomy().getBalance(player)))) : btn("economy-disabled"));
        bankLore.add("");
        // Shows the configured per-chunk claim cost, defaulting to 0.
        bankLore.add(btn("bank-info-lore5", Map.of("cost", fmt(plugin.getConfig().getDouble("town.claim-cost", 0)))));
        // Blank spacer before the daily cost and income lines.
        bankLore.add("");

        // Upkeep and war tribute paid
        bankLore.add(btn("bank-info-lore6", Map.of("amount", fmt(dailyUpkeep))));
        // The paid, received and tax lines each appear only when their amount is above 0.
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
        // bankBtn puts a signed "#amount:" tag in the lore (positive for deposit); the "amount"
        // text here is display only and must be kept in step with the number by hand.
        inv.setItem(20, bankBtn(Material.GOLD_NUGGET, btn("deposit", Map.of("amount", "500")), 500));
        inv.setItem(21, bankBtn(Material.GOLD_INGOT,  btn("deposit", Map.of("amount", "1,000")), 1000));
        inv.setItem(28, bankBtn(Material.GOLD_INGOT,  btn("deposit", Map.of("amount", "5,000")), 5000));
        inv.setItem(29, bankBtn(Material.GOLD_BLOCK,  btn("deposit", Map.of("amount", "10,000")), 10000));
        // The custom-amount book has no amount tag; handleBank sends it to a chat prompt instead.
        inv.setItem(30, makeItem(Material.WRITABLE_BOOK, btn("custom-amount-deposit"), btn("custom-amount-deposit-lore")));

        // Withdraw buttons (mayor only)
        if (isMayor) {
            // Withdraw buttons carry negative tags; handleBank sends the absolute value, so −1000
            // becomes "town cek 1000".
            inv.setItem(23, bankBtn(Material.IRON_NUGGET, btn("withdraw", Map.of("amount", "100")), -100));
            inv.setItem(24, bankBtn(Material.IRON_NUGGET, btn("withdraw", Map.of("amount", "500")), -500));
            inv.setItem(25, bankBtn(Material.IRON_INGOT,  btn("withdraw", Map.of("amount", "1,000")), -1000));
            inv.setItem(32, bankBtn(Material.IRON_INGOT,  btn("withdraw", Map.of("amount", "5,000")), -5000));
            inv.setItem(33, bankBtn(Material.IRON_BLOCK,  btn("withdraw", Map.of("amount", "10,000")), -10000));
            // Custom withdraw shares the WRITABLE_BOOK Material with custom deposit; handleBank
            // decides between them from the display text.
            inv.setItem(34, makeItem(Material.WRITABLE_BOOK, btn("custom-amount-withdraw"), btn("custom-amount-withdraw-lore")));
        }

        // Back arrow; handleBank checks ARROW before anything else.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records BANK so that clicks are routed to handleBank.
        register(player, MenuType.BANK, inv);
    }

    // ===== MAP MENU =====
    public void openMapMenu(Player player) {
        // A 9×5 chunk grid around the player, without a border, with a legend and back button on
        // the bottom row.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("map"));
        // The centre is the chunk the player stands in when the menu opens; it does not follow
        // later movement.
        Chunk center = player.getLocation().getChunk();
        // The player's own town decides which claimed chunks are coloured as "your town".
        Town playerTown = tm.getPlayerTown(player);

        // Rows 0–4 and columns 0–9 fill slots 0–44; the bottom row stays free for the legend.
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 9; col++) {
                // Column 4 and row 2 are the player's chunk. Example: standing in chunk (10, -3),
                // slot 0 shows (6, -5) and slot 44 shows (14, -1).
                int cx = center.getX() + col - 4;
                int cz = center.getZ() + row - 2;
                boolean isCenter = (col == 4 && row == 2);

                // Chunk ownership is looked up in the player's current world.
                Town chunkTown = tm.getChunkTown(cx, cz, center.getWorld().getName());

                String name;
                Material mat;
                // The centre cell is always lime, even when it is claimed, so the player's
                // position stays visible.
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

                // Claimed chunks get mayor and member count; every cell gets its coordinates.
                List<String> lore = new ArrayList<>();
                if (chunkTown != null) {
                    lore.add(c("&7Mayor: &e" + chunkTown.getMayorName()));
                    lore.add(c("&7Members: &e" + chunkTown.getMemberCount()));
                }
                lore.add(c("&8X:" + cx + " Z:" + cz));

                // Built directly rather than through makeItem because the name and lore are
                // already colour-translated.
                ItemStack paneItem = new ItemStack(mat);
                ItemMeta pm = paneItem.getItemMeta();
                pm.setDisplayName(name);
                pm.setLore(lore);
                paneItem.setItemMeta(pm);
                // Slot index from grid position, e.g. row 2 column 4 is slot 22.
                inv.setItem(row * 9 + col, paneItem);
            }
        }

        // The legend panes share the grid's Materials, but handleMap only reacts to ARROW, so
        // clicking any pane does nothing.
        inv.setItem(45, makeItem(Material.LIME_STAINED_GLASS_PANE, btn("legend-you")));
        inv.setItem(46, makeItem(Material.YELLOW_STAINED_GLASS_PANE, btn("legend-your-town")));
        inv.setItem(47, makeItem(Material.RED_STAINED_GLASS_PANE, btn("legend-other")));
        inv.setItem(48, makeItem(Material.WHITE_STAINED_GLASS_PANE, btn("legend-unclaimed")));
        // Slots 49–52 are plain grey panes filling the rest of the bottom row.
        inv.setItem(49, pane());
        inv.setItem(50, pane());
        inv.setItem(51, pane());
        inv.setItem(52, pane());
        // The only active button; handleMap sends it to openMainMenu.
        inv.setItem(53, makeItem(Material.ARROW, btn("back")));

        // Records MAP so that clicks are routed to handleMap.
        register(player, MenuType.MAP, inv);
    }

    // ===== TOWN LIST (paginated) =====
    private void openTownListMenu(Player player) {
        // All towns, copied so sorting does not reorder the manager's collection.
        List<Town> towns = new ArrayList<>(tm.getAllTowns());
        // A case-sensitive sort by name, so upper-case names come before lower-case ones.
        towns.sort(Comparator.comparing(Town::getName));

        // The page stored by the caller or by the arrow handler is clamped below.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28; // inner 4 rows of 7
        int total = towns.size();
        // At least one page even with no towns; 57 towns give ceil(57 / 28) = 3 pages.
        int pages = Math.max(1, (int) Math.ceil((double) total / perPage));
        // A page beyond the last (for example after towns were deleted) is pulled back into
        // 0…pages−1.
        page = Math.max(0, Math.min(page, pages - 1));
        // The clamped page is written back, so the next arrow click steps from a valid page.
        pageMap.put(player.getUniqueId(), page);

        Inventory inv = Bukkit.createInventory(null, 54, getTitle("towns"));
        fillBorder(inv, pane());

        // Entries start×28 up to end are drawn; on page 2 of 57 towns that is index 56 only.
        int start = page * perPage;
        int end = Math.min(start + perPage, total);
        int[] slots = innerSlots(54);
        for (int i = start; i < end && (i - start) < slots.length; i++) {
            Town t = towns.get(i);
            // Town entries are FILLED_MAP items; handleTownList reacts only to the door and the
            // arrows, so clicking a town does nothing.
            inv.setItem(slots[i - start], makeItem(Material.FILLED_MAP,
                    btn("town-info-name", Map.of("name", t.getName())),
                    btn("town-info-lore1", Map.of("members", String.valueOf(t.getMemberCount()))),
                    btn("town-info-lore2", Map.of("chunks", String.valueOf(t.getChunkCount()))),
                    btn("town-info-lore3"),
                    btn("town-info-lore4"),
                    btn("town-info-lore5", Map.of("name", t.getName()))));
        }

        // The previous arrow exists only after page 0.
        if (page > 0)
            inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        // The page indicator is a PAPER item, such as "Page 2/3".
        inv.setItem(49, makeItem(Material.PAPER, c("&7" + btnRaw("page") + " &e" + (page + 1) + "&7/&e" + pages)));
        // The next arrow exists only before the last page.
        if (page < pages - 1)
            inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        // Back is a door at 48 so that arrows can be handled purely as page steps.
        inv.setItem(48, makeItem(Material.DARK_OAK_DOOR, btn("back")));

        // Records TOWN_LIST so that clicks are routed to handleTownList.
        register(player, MenuType.TOWN_LIST, inv);
    }

    // ===== PERM LIST MENU =====
    void openPermListMenu(Player player, Town town) {
        // Lists non-mayor members with a one-line summary of their permissions; clicking a head
        // opens the per-member editor.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("perm-list"));
        // Border first; the header item in slot 4 overwrites its border pane.
        fillBorder(inv, pane());

        // Header item explaining the list; it is a COMMAND_BLOCK, which handlePermList ignores.
        inv.setItem(4, makeItem(Material.COMMAND_BLOCK, btn("perm-list-title"),
                btn("perm-list-lore1"),
                btn("perm-list-lore2"),
                "",
                btn("perm-list-lore4")));

        // Sorted copy, mayor first, as in openMembersMenu; the mayor is then skipped in the loop.
        List<UUID> members = new ArrayList<>(town.getMembers());
        members.sort((a, b) -> Boolean.compare(!town.isMayor(a), !town.isMayor(b)));

        // 28 inner slots; members beyond them are not drawn.
        int[] slots = innerSlots(54);
        int si = 0;
        for (UUID uuid : members) {
            if (si >= slots.length)
                break;
            // The mayor has no head drawn and takes no slot, so the grid starts with the first member.
            if (town.isMayor(uuid)) {
                continue;
            }
            // Falls back to the UUID text when the server has no name, like the member list.
            String name = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse(uuid.toString());

            // Build permission summary: green = enabled, red = disabled
            Set<Town.Permission> perms = town.getPermissions(uuid);
            // The summary runs over every Permission constant in declaration order: a filled green
            // dot for granted, a hollow red dot for not granted, then the short name.
            StringBuilder permSummary = new StringBuilder();
            for (Town.Permission p : Town.Permission.values()) {
                // Membership in the set returned by town.getPermissions is what counts as granted
                // here.
                permSummary.append(perms.contains(p) ? c("&a● ") : c("&c○ "));
                // Short names come from permShortName, which returns the raw text so that this c()
                // call colours it.
                permSummary.append(c("&7" + permShortName(p) + "  "));
            }

            List<String> lore = new ArrayList<>();
            lore.add("");
            lore.add(btn("lore-permissions"));
            // trim drops the two trailing spaces after the last name.
            lore.add(permSummary.toString().trim());
            lore.add("");
            lore.add(btn("click-edit-perms"));

            // The head name is "&f" plus the player name; handlePermList strips the colour to look
            // the member up.
            inv.setItem(slots[si++], makeSkullByUUID(uuid, c("&f" + name), lore));
        }

        // Back arrow; handlePermList sends ARROW back to the town main menu.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records PERM_LIST so that clicks are routed to handlePermList.
        register(player, MenuType.PERM_LIST, inv);
    }

    // ===== PERMISSIONS MENU (edit one member) =====
    void openPermissionsMenu(Player player, Town town, UUID targetUUID) {
        // The edited member is stored before anything else; handlePermissions reads this entry to
        // know whose permissions a click toggles.
        permTarget.put(player.getUniqueId(), targetUUID);

        // Save all data before opening the editor
        plugin.getStorageManager().saveAll();

        // The target's name for the header, falling back to the UUID text.
        String targetName = Optional.ofNullable(Bukkit.getOfflinePlayer(targetUUID).getName())
                .orElse(targetUUID.toString());
        // Unlike the other menus, every empty slot is filled below, not only the border.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("permissions"));
        // The fill runs before the header, permission items and buttons are set, and setItem
        // overwrites panes, so only unused slots keep a pane.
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
        // Permission items follow Permission.values() order; the icons array and handlePermissions
        // use the same index, so reordering the enum shifts icons and click targets together.
        Town.Permission[] perms = Town.Permission.values();

        // The page comes from pageMap and is clamped against maxPage below.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 21 permissions per page, one per slot in rows 2–4, columns 1–7.
        int perPage = validSlots.length;
        // maxPage is the last zero-based page. With the 39 constants listed in permDisplayName,
        // ceil(39 / 21) − 1 = 1, so page 0 shows 0–20 and page 1 shows 21–38.
        int maxPage = (int) Math.ceil((double) perms.length / perPage) - 1;
        // Only a page above the last is corrected; the value is written back in both branches so
        // later arrow clicks start from it.
        if (page > maxPage) {
            page = maxPage;
            pageMap.put(player.getUniqueId(), page);
        } else
            pageMap.put(player.getUniqueId(), page);
        // First permission index on this page, e.g. page 1 starts at 21.
        int start = page * perPage;
        // The last page may be short: 39 permissions leave 18 items on page 1.
        int end = Math.min(start + perPage, perms.length);

        // Material map for display icons, by permission index
        Material[] icons = {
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

        // Walks the permission slice while advancing through validSlots, so the n-th permission on
        // a page lands in the n-th slot.
        int slotIdx = 0;
        for (int i = start; i < end; i++) {
            Town.Permission perm = perms[i];
            // end − start never exceeds 21, so slotIdx stays inside validSlots.
            int s = validSlots[slotIdx++];
            // Reads the current state from the town for each permission, so the menu always
            // reflects what is stored.
            boolean granted = town.hasPermission(targetUUID, perm);
            // Icons are picked by absolute permission index; an index past the icon list falls
            // back to STONE.
            Material icon = (i < icons.length) ? icons[i] : Material.STONE;

            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            // Green or red name depending on the granted state.
            meta.setDisplayName(c((granted ? "&a" : "&c") + "● " + permDisplayName(perm)));

            List<String> lore = new ArrayList<>();
            lore.add(c("&8" + permDescription(perm)));
            lore.add("");
            lore.add(granted ? btn("settings-enabled") : btn("settings-disabled"));
            lore.add("");
            // Any click on the item toggles it; there is no separate left and right click
            // handling.
            lore.add(btn("lore-click-toggle"));
            meta.setLore(lore);
            item.setItemMeta(meta);
            inv.setItem(s, item);
        }

        // ── Pagination buttons at bottom ──
        if (page > 0)
            inv.setItem(45, makeItem(Material.ARROW, btn("previous-page")));
        // The next arrow appears only while a later page exists.
        if (page < maxPage)
            inv.setItem(53, makeItem(Material.ARROW, btn("next-page")));
        // The page indicator shows one-based numbers, such as "1/2".
        inv.setItem(48, makeItem(Material.PAPER,
                btn("page-indicator",
                        Map.of("page", String.valueOf(page + 1),
                                "total", String.valueOf(maxPage + 1)))));

        // All grant/revoke at bottom-right
        inv.setItem(52, makeItem(Material.EMERALD, btn("perms-grant-all"),
                btn("lore-all-granted"), "", btn("lore-click-change")));
        // Grant-all (EMERALD, 52) and revoke-all (REDSTONE, 51) are matched by slot and Material
        // together in handlePermissions, so no permission icon sharing a Material can trigger
        // them.
        inv.setItem(51, makeItem(Material.REDSTONE, btn("perms-revoke-all"),
                btn("lore-all-revoked"), "", btn("lore-click-change")));

        // Records PERMISSIONS so that clicks are routed to handlePermissions.
        register(player, MenuType.PERMISSIONS, inv);
    }

    // ===== CONFIRM MENU =====
    private void openConfirmMenu(Player player, ConfirmAction action, String desc) {
        // Three rows, every slot first filled with red panes; the text, yes and no items then
        // overwrite slots 4, 11 and 15.
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("confirm"));
        fill(inv, redPane());
        // The desc argument carries the action-specific sentence, for example the town name in the
        // delete message.
        inv.setItem(4, makeItem(Material.PAPER, btn("confirm-delete-title"), desc, "", btn("delete-town-lore1")));
        // LIME_WOOL is the only item handleConfirm treats as "yes".
        inv.setItem(11, makeItem(Material.LIME_WOOL, btn("confirm-yes"), btn("confirm-continue")));
        inv.setItem(15, makeItem(Material.RED_WOOL, btn("confirm-no"), btn("confirm-go-back")));
        // The action is stored before the menu opens; handleConfirm removes it on the first click.
        confirmActions.put(player.getUniqueId(), action);
        // Records CONFIRM so that clicks are routed to handleConfirm.
        register(player, MenuType.CONFIRM, inv);
    }

    // ===== CLICK HANDLER =====
    @EventHandler
    public void onDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        // Drags are cancelled whenever the player has a tracked menu, in either the menu or the
        // player's own inventory, so no items can be spread into a menu.
        if (event.getWhoClicked() instanceof Player player) {
            if (openMenus.containsKey(player.getUniqueId())) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players have menus registered here; other clickers are ignored.
        if (!(event.getWhoClicked() instanceof Player player))
            return;
        // A missing entry means the player is not in one of these menus, and the click is left to
        // other listeners.
        MenuType type = openMenus.get(player.getUniqueId());
        if (type == null)
            return;

        // Cancelled before the inventory check, so shift-clicks and clicks in the player's own
        // inventory also cannot move items while a menu is open.
        event.setCancelled(true);
        // Only clicks in the top inventory, the menu itself, continue to a handler.
        if (event.getClickedInventory() == null || !event.getClickedInventory().equals(event.getView().getTopInventory()))
            return;

        // Empty slots are ignored, which is how missing buttons (such as mayor-only ones for
        // members) become harmless.
        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() == Material.AIR)
            return;
        // The colour-stripped display name, passed to handlers that identify items by name, such
        // as player or town heads.
        String display = stripColor(item);

        // Right, middle and slot details are passed on only to the handlers that use them.
        boolean rightClick = event.isRightClick();
        boolean middleClick = event.getClick() == ClickType.MIDDLE;
        int slot = event.getSlot();

        // Dispatch by the recorded menu type. The five diplomacy select types share one handler,
        // which is given the matching action string.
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
            case DIPLOMACY_WAR -> handleDiplomacySelect(player, item, slot, "war", rightClick);
            case DIPLOMACY_PEACE -> handleDiplomacySelect(player, item, slot, "peace", rightClick);
            case DIPLOMACY_ALLIANCE -> handleDiplomacySelect(player, item, slot, "alliance", rightClick);
            case DIPLOMACY_PACT -> handleDiplomacySelect(player, item, slot, "pact", rightClick);
            case DIPLOMACY_MONEY -> handleDiplomacySelect(player, item, slot, "money", rightClick);
            case DIPLOMACY_CONQUERED -> handleConqueredMenu(player, item, slot);
            case DIPLOMACY_SEARCH -> handleDiplomacySearch(player, item, rightClick);
            case DIPLOMACY_WAR_OPTIONS -> handleWarOptions(player, item);
            case DIPLOMACY_PEACE_OPTIONS -> handlePeaceOptions(player, item);
            case DIPLOMACY_PACT_OPTIONS -> handlePactOptions(player, item);
            case DIPLOMACY_ALLIANCE_OPTIONS -> handleAllianceOptions(player, item);
            case ALLIANCE_PERM_LIST -> handleAllyPermList(player, item);
            case ALLIANCE_PERM_EDIT -> handleAllyPermEdit(player, item, slot);
            case ADMIN_TOWN_LIST -> handleAdminTownList(player, item, slot);
            case ADMIN_TOWN_DETAIL -> handleAdminTownDetail(player, item);
            case TOWN_FOR_SALE_LIST -> handleTownForSaleList(player, item, slot);
            case TOWN_FOR_SALE_DETAIL -> handleTownForSaleDetail(player, item);
            // Types without a case fall through here, and their clicks stay cancelled with no
            // further effect.
            default -> {
            }
        }
    }

    /**
     * Opens a sign-based text input on a temporary sign above the player.
     * Falls back to chat input when no sign could be placed.
     */
    private void openSignInput(Player player, Consumer<String> callback) {
        // Support block goes at player +5 y, the sign on top of it at player +6 y
        Block support = player.getWorld()
                .getBlockAt(player.getLocation().add(0, 5, 0));
        // The sign goes six blocks above the player and its support five above, both found from
        // the player's current location.
        Block block = player.getWorld()
                .getBlockAt(player.getLocation().add(0, 6, 0));

        // Save original states for restoration
        Material prevSupportType = support.getType();
        // Both blocks' type and data are captured before anything changes, for the restore in
        // onSignChange or just below.
        BlockData prevSupportData = support.getBlockData();
        Material prevType = block.getType();
        BlockData prevData = block.getBlockData();

        // A block that holds contents (a container, a sign) can't be put back from its type and
        // data alone, so it is left standing and the input falls back to chat.
        boolean free = !(support.getState() instanceof org.bukkit.block.TileState)
                && !(block.getState() instanceof org.bukkit.block.TileState);
        // Stone then sign are placed with physics off, so the sign does not pop off before the
        // support exists and no neighbour updates fire.
        if (free) {
            // Place support block below the sign position
            support.setType(Material.STONE, false);
            // Place the sign on top of the support block
            block.setType(Material.OAK_SIGN, false);
        }

        // Requires both a successful placement and a Sign state; otherwise the chat fallback runs.
        if (free && block.getState() instanceof org.bukkit.block.Sign sign) {
            // Leave the first line empty and pre-fill the others as hints
            sign.setLine(0, "");
            sign.setLine(1, btnRaw("for-sale-search-sign1"));
            sign.setLine(2, btnRaw("for-sale-search-sign2"));
            sign.setLine(3, btnRaw("for-sale-search-sign3"));

            // The sign is made editable and pushed with update(false), which writes the text
            // without forcing the block type.
            sign.setEditable(true);
            sign.update(false);

            // All pending state is keyed by the player and removed together in onSignChange; the
            // callback entry is the one that marks an input as pending.
            pendingSignInputs.put(player.getUniqueId(), callback);
            pendingSignOriginal.put(player.getUniqueId(), prevType);
            pendingSignData.put(player.getUniqueId(), prevData);
            pendingSignSupportType.put(player.getUniqueId(), prevSupportType);
            pendingSignSupportData.put(player.getUniqueId(), prevSupportData);
            // The support location is stored because the sign change event only reports the sign
            // block itself.
            pendingSignSupportLoc.put(player.getUniqueId(), support.getLocation());

            // Opens the sign editor; the menu is replaced by the editor, and the answer arrives as
            // a SignChangeEvent.
            player.openSign(sign);
        } else {
            // No sign could be placed: restore the blocks and fall back to chat input
            block.setBlockData(prevData, false);
            // Both blocks are put back from their saved block data, with physics off, the same way
            // they were placed.
            support.setBlockData(prevSupportData, false);
            // The menu is closed so the player can type; the same callback then receives the chat
            // text from the chat input manager.
            player.closeInventory();
            // Prompt text for the chat fallback.
            mm.send(player, "gui.enter-town-search");
            // The chat input manager delivers the next chat message to the callback.
            plugin.getChatInputManager().await(player, callback);
        }
    }

    // ───────────────────────────────────────
    //  Event Handlers
    // ───────────────────────────────────────

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        // Only sign edits started by openSignInput are handled; others pass through.
        Player player = event.getPlayer();
        // remove makes the callback one-shot: a second sign edit by the same player is ignored.
        Consumer<String> callback = pendingSignInputs.remove(player.getUniqueId());
        // Sign edits without a pending callback are not touched.
        if (callback == null) return;

        // Cancelled so the typed text is never written to the temporary sign that is about to
        // disappear.
        event.setCancelled(true);
        // All stored values are removed together, so no stale restore data remains for the next
        // input.
        Material prevType         = pendingSignOriginal.remove(player.getUniqueId());
        BlockData prevData        = pendingSignData.remove(player.getUniqueId());
        Location supportLoc       = pendingSignSupportLoc.remove(player.getUniqueId());
        Material prevSupportType  = pendingSignSupportType.remove(player.getUniqueId());
        BlockData prevSupportData = pendingSignSupportData.remove(player.getUniqueId());

        // The event block is the sign position, restored first to its original type and then its
        // data.
        Block block = event.getBlock();
        // Skips restoring when no original type was stored.
        if (prevType != null) {
            block.setType(prevType, false);
            // The data is applied after the type, so states such as orientation come back as well.
            if (prevData != null) block.setBlockData(prevData, false);
        }

        // Alt malzemeyi geri koy
        if (supportLoc != null && prevSupportType != null) {
            // The support block is found through the stored location because the event only names
            // the sign.
            Block sb = supportLoc.getBlock();
            // Type first, then data, as for the sign block.
            sb.setType(prevSupportType, false);
            if (prevSupportData != null) sb.setBlockData(prevSupportData, false);
        }

        String input = event.getLine(0);
        // An empty first line ends the prompt without calling back, so the player simply stays out
        // of the menu.
        if (!input.isEmpty()) {
            // The callback runs on the next server tick, outside the sign event, so it can open
            // menus and change state normally.
            plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(input));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only players have menu state to clean up.
        if (!(event.getPlayer() instanceof Player player)) return;
        // The UUID is captured for the delayed task below.
        UUID uuid = player.getUniqueId();
        // These two entries are cleared on every close, and a close also fires when register opens
        // a new menu over the current one. A value must therefore be stored after that register
        // call, or outside an open menu (as the chat and sign callbacks do), to survive.
        searchQuery.remove(uuid);
        diplomacySearchAction.remove(uuid);
        // The check waits one tick because the close event also fires when one menu replaces
        // another; only when the player is back to their own crafting view is the menu record
        // cleared, together with a trust-add page marker of -1.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // CRAFTING is the player's own inventory view, meaning no other menu took over within
            // the tick.
            if (player.getOpenInventory().getTopInventory().getType() == InventoryType.CRAFTING) {
                // Only then is the menu record dropped, so clicks in unrelated inventories are no
                // longer cancelled.
                openMenus.remove(uuid);
                // The two-argument remove deletes the entry only if it equals -1, leaving a real
                // page number in place.
                pageMap.remove(uuid, -1);
            }
        }, 1L);
    }

    // ───────────────────────────────────────
    //  Tıklama Yardımcıları
    // ───────────────────────────────────────

    private void handleNoTownMain(Player player, ItemStack item, boolean right) {
        // Buttons are matched by Material; the OAK_SAPLING, FILLED_MAP and GOLD_BLOCK buttons are
        // unique in this menu.
        switch (item.getType()) {
            case OAK_SAPLING -> {
                // The menu closes so the chat can be used for the name.
                player.closeInventory();
                mm.send(player, "gui.enter-town-name");
                plugin.getChatInputManager().await(player, inputName -> {
                    // The name is passed to the "town kur" command, which performs the actual
                    // creation and its checks.
                    player.performCommand("town kur " + inputName);
                });
            }
            // The town list always starts from page 0 when opened here.
            case FILLED_MAP  -> { pageMap.put(player.getUniqueId(),0); openTownListMenu(player); }
            // Opens the for-sale list with whatever search filter and page are stored.
            case GOLD_BLOCK  -> openTownForSaleListMenu(player);
        }
    }

    /**
     * Routes a click in the town main menu by the clicked item's Material; the slot is not used.
     */
    private void handleTownMain(Player player, ItemStack item, int slot, boolean rightClick) {
        // The town is looked up again on each click, since it may have been deleted or left while
        // the menu was open.
        Town town = tm.getPlayerTown(player);
        // Without a town the menu just closes.
        if (town == null) { player.closeInventory(); return; }
        // Mayor-only buttons check the rank again here, not only when drawing.
        boolean isMayor = town.isMayor(player.getUniqueId());
        switch (item.getType()) {
            // Both the slot 4 info head and the members button are PLAYER_HEAD, so either opens
            // the member list.
            case PLAYER_HEAD    -> openMembersMenu(player, town);
            case GOLD_INGOT     -> openBankMenu(player, town);
            case MAP            -> openMapMenu(player);
            // Non-mayors cannot reach the permission list, even if such an item were clicked.
            case COMMAND_BLOCK  -> { if (isMayor) openPermListMenu(player, town); }
            case COMPARATOR     -> { if (isMayor) openSettingsMenu(player, town); }
            // The menu closes before the teleport command runs.
            case ENDER_PEARL    -> { player.closeInventory(); player.performCommand("town spawn"); }
            // Delete for the mayor and leave for members both go through the confirm menu with a
            // town-specific message.
            case BARRIER        -> { if (isMayor) openConfirmMenu(player, ConfirmAction.DELETE_TOWN, btn("confirm-delete-town-msg", Map.of("town", town.getName()))); }
            case DARK_OAK_DOOR  -> { if (!isMayor) openConfirmMenu(player, ConfirmAction.LEAVE_TOWN, btn("confirm-leave-town-msg", Map.of("town", town.getName()))); }
            // Claiming and unclaiming go through the "town talep" and "town birak" commands.
            case GRASS_BLOCK    -> { player.closeInventory(); player.performCommand("town talep"); }
            case TNT            -> { player.closeInventory(); player.performCommand("town birak"); }
            // Unclaim-all uses the confirm menu with UNCLAIM_ALL.
            case LAVA_BUCKET    -> { if (isMayor) openConfirmMenu(player, ConfirmAction.UNCLAIM_ALL, btn("confirm-unclaim-all-msg")); }
            case SHIELD         -> { if (isMayor) openTrustMenu(player, town); }
            // GOLD_BLOCK is the for-sale button; GOLD_INGOT above is the bank.
            case GOLD_BLOCK     -> openTownForSaleListMenu(player);
            case CROSSBOW       -> { if (isMayor) openDiplomacyMenu(player, town); }
            case EXPERIENCE_BOTTLE -> openLevelInfoMenu(player, town);
            case EMERALD        -> openBountyMenu(player, town);
            // Both farmer icons open the farmer menu for the mayor.
            case GOLDEN_HOE, WHEAT -> { if (isMayor) openFarmerMenu(player, town); }
        }
    }

    /**
     * Handles member heads (left edit, right kick, middle transfer) and the invite, search and
     * back buttons.
     */
    private void handleMembers(Player player, ItemStack item, String display,
                               boolean right, boolean middle) {
        // Reloads the town so that clicks act on current data.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Head actions and the search button require the mayor.
        boolean isMayor = town.isMayor(player.getUniqueId());
        switch (item.getType()) {
            case PLAYER_HEAD -> {
                // Members who are not the mayor can view but not act on heads.
                if (!isMayor) return;
                // The head's stripped display name is the player name drawn by openMembersMenu.
                String targetName = display.trim();
                if (targetName.isEmpty()) return;
                // Names are matched case-insensitively among current members; a head that cannot
                // be matched, such as one showing a UUID, is ignored.
                UUID uuid = findMemberUUID(town, targetName);
                if (uuid == null) return;
                // The middle click is tested before the right click; it passes the name to "town
                // devret".
                if (middle) {
                    player.closeInventory();
                    player.performCommand("town devret " + targetName);
                } else if (right) {
                    player.closeInventory();
                    player.performCommand("town kov " + targetName);
                } else {
                    openPermissionsMenu(player, town, uuid);
                }
            }
            // The invite list starts from page 0.
            case PAPER    -> { pageMap.put(player.getUniqueId(), 0); openInviteMenu(player, town); }
            // Back to the town main menu.
            case ARROW    -> openTownMenu(player, town);
            case NAME_TAG -> {
                if (!isMayor) return;
                // Closes so chat input can be typed.
                player.closeInventory();
                mm.send(player, "gui.enter-player-search");
                plugin.getChatInputManager().await(player, input -> {
                    // The town is read again when the answer arrives, since it may have changed in
                    // the meantime.
                    Town t = tm.getPlayerTown(player);
                    if (t != null) openPlayerSearchInviteMenu(player, t, input);
                });
            }
        }
    }



    /**
     * Invite clicks: a head sends an invite, the door goes back, arrows change page.
     */
    private void handleInvite(Player player, ItemStack item, String display) {
        // Without a town the menu closes.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            // The stripped head name is passed to "town davet".
            case PLAYER_HEAD -> { player.closeInventory(); player.performCommand("town davet " + display.trim()); }
            // Back to the member list.
            case DARK_OAK_DOOR -> openMembersMenu(player, town);
            case ARROW -> {
                int p = pageMap.getOrDefault(player.getUniqueId(), 0);
                // Direction comes from the arrow's stripped name: text containing "nceki" steps
                // back (never below 0), anything else steps forward.
                pageMap.put(player.getUniqueId(), display.contains("nceki") ? Math.max(0, p-1) : p+1);
                openInviteMenu(player, town);
            }
        }
    }

    /**
     * Bank clicks: fixed amounts run commands directly, books prompt in chat for an amount.
     */
    private void handleBank(Player player, ItemStack item, String display) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // The back arrow is handled first, so it never reaches the amount logic.
        if (item.getType() == Material.ARROW) { openTownMenu(player, town); return; }
        // Deposit and withdraw are told apart by the rendered button text containing "ek" or
        // "Withdraw", so renaming the withdraw messages must keep one of those.
        boolean isWithdraw = display.contains("ek") || display.contains("Withdraw");
        // Reads the signed "#amount:" lore tag; 0 when the item has none.
        int amount = getAmountTag(item);
        // Custom-amount books skip the tag and prompt in chat.
        if (item.getType() == Material.WRITABLE_BOOK) {
            player.closeInventory();
            // The prompt text follows the same withdraw decision.
            mm.send(player, isWithdraw ? "gui.enter-withdraw-amount" : "gui.enter-deposit-amount");
            plugin.getChatInputManager().await(player, inputAmount -> {
                // The typed text is passed to the command unchanged; the command validates it.
                if (isWithdraw) player.performCommand("town cek "   + inputAmount);
                else            player.performCommand("town yatir " + inputAmount);
            });
        } else if (amount != 0) {
            player.closeInventory();
            // The absolute value is used, so −500 on a withdraw button gives "town cek 500".
            if (isWithdraw) player.performCommand("town cek "   + Math.abs(amount));
            else            player.performCommand("town yatir " + Math.abs(amount));
        }
    }

    /**
     * The map's only action is the back arrow.
     */
    private void handleMap(Player player, ItemStack item) {
        // Goes to the root menu, which picks the town or no-town view again.
        if (item.getType() == Material.ARROW) openMainMenu(player);
    }

    /**
     * Town-list clicks: the door goes back, arrows change page.
     */
    private void handleTownList(Player player, ItemStack item, String display) {
        switch (item.getType()) {
            // The door returns to the root menu.
            case DARK_OAK_DOOR -> openMainMenu(player);
            case ARROW -> {
                int p = pageMap.getOrDefault(player.getUniqueId(), 0);
                // Same direction rule as the invite list; openTownListMenu clamps a step past the
                // last page.
                pageMap.put(player.getUniqueId(), display.contains("nceki") ? Math.max(0, p-1) : p+1);
                openTownListMenu(player);
            }
        }
    }

    /**
     * Confirm clicks run the stored action once.
     */
    private void handleConfirm(Player player, ItemStack item) {
        // The action is removed on any click, even on a border pane, so a later yes click finds
        // none and returns to the main menu.
        ConfirmAction action = confirmActions.remove(player.getUniqueId());
        // No, or no stored action, goes back to the root menu.
        if (item.getType() == Material.RED_WOOL || action == null) { openMainMenu(player); return; }
        if (item.getType() == Material.LIME_WOOL) {
            // The menu closes before the command runs.
            player.closeInventory();
            switch (action) {
                // Each action maps to one command ("town sil onayla", "town ayril", "town birak
                // hepsi").
                case DELETE_TOWN -> player.performCommand("town sil onayla");
                case LEAVE_TOWN  -> player.performCommand("town ayril");
                case UNCLAIM_ALL -> player.performCommand("town birak hepsi");
            }
        }
    }

    /**
     * Permission-list clicks: a head opens that member's editor, the arrow goes back.
     */
    private void handlePermList(Player player, ItemStack item, String display) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            case PLAYER_HEAD -> {
                // The stripped head name is the member's name.
                String targetName = display.trim();
                UUID uuid = findMemberUUID(town, targetName);
                // The mayor is never opened for editing, even if a head with that name were
                // clicked.
                if (uuid != null && !town.isMayor(uuid)) openPermissionsMenu(player, town, uuid);
            }
            // Back to the town main menu.
            case ARROW -> openTownMenu(player, town);
        }
    }

    /**
     * Editor clicks: back, grant all, revoke all, page arrows, or a single permission toggle.
     */
    private void handlePermissions(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // The member being edited, set by openPermissionsMenu.
        UUID target = permTarget.get(player.getUniqueId());
        // Without a target the list is shown again.
        if (target == null) { openPermListMenu(player, town); return; }
        Town.Permission[] perms = Town.Permission.values();
        // Slot 49 is the back arrow.
        if (slot == 49) { openPermListMenu(player, town); return; }
        if (slot == 52 && item.getType() == Material.EMERALD) {
            // Every change is saved right away and the editor reopened to show the new state.
            town.grantAll(target); plugin.getStorageManager().saveAll(); openPermissionsMenu(player, town, target); return;
        }
        if (slot == 51 && item.getType() == Material.REDSTONE) {
            town.revokeAll(target); plugin.getStorageManager().saveAll(); openPermissionsMenu(player, town, target); return;
        }
        // The current page decides which permission a slot stands for.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // The previous page only applies above page 0.
        if (slot == 45 && page > 0) { pageMap.put(player.getUniqueId(), page-1); openPermissionsMenu(player, town, target); return; }
        // A step past the last page is pulled back by openPermissionsMenu's clamp.
        if (slot == 53) { pageMap.put(player.getUniqueId(), page+1); openPermissionsMenu(player, town, target); return; }
        // Must match validSlots in openPermissionsMenu exactly, or clicks toggle a different
        // permission than the one shown.
        int[] validSlots = {19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        int start = page * validSlots.length;
        for (int i=0; i<validSlots.length; i++) {
            int permIndex = start + i;
            // Slot to permission index: on page 1 slot 20 is i = 1, so permission 22 is toggled.
            if (permIndex < perms.length && validSlots[i] == slot) {
                town.togglePermission(target, perms[permIndex]);
                // Saved before reopening, matching grant-all and revoke-all.
                plugin.getStorageManager().saveAll();
                openPermissionsMenu(player, town, target);
                return;
            }
        }
    }

    // ════════════════════════════════════════
    //  AYARLAR MENÜSÜ
    // ════════════════════════════════════════

    void openSettingsMenu(Player player, Town town) {
        // Town settings as toggles; each toggle item carries a hidden "#setting:" tag that
        // handleSettings reads back.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("settings"));
        // Border first, then the header and the toggles overwrite it.
        fillBorder(inv, pane());

        // The header is a COMPARATOR; handleSettings only acts on tagged items, so clicking it
        // does nothing.
        inv.setItem(4, makeItem(Material.COMPARATOR, btn("town-settings"),
            btn("bank-info-lore1",Map.of("town",town.getName())),
            btn("lore-click-to-toggle")));

        // Durum satırları önceden hesapla
        String pvpStatus       = town.getSetting(Town.Setting.PVP)             ? btn("settings-enabled")  : btn("settings-disabled");
        // Status texts are computed before the table so each row can carry its own.
        String mobStatus       = town.getSetting(Town.Setting.MOB_SPAWNING)    ? btn("settings-enabled")  : btn("settings-disabled");
        String fireStatus      = town.getSetting(Town.Setting.FIRE_SPREAD)     ? btn("settings-enabled")  : btn("settings-disabled");
        String explosionStatus = town.getSetting(Town.Setting.EXPLOSIONS)      ? btn("settings-enabled")  : btn("settings-disabled");
        String visitorStatus   = town.getSetting(Town.Setting.VISITORS)        ? btn("settings-enabled")  : btn("settings-disabled");
        String visitorBuildStatus    = town.getSetting(Town.Setting.VISITOR_BUILD)     ? btn("settings-enabled") : btn("settings-disabled");
        String visitorBreakStatus    = town.getSetting(Town.Setting.VISITOR_BREAK)     ? btn("settings-enabled") : btn("settings-disabled");
        String visitorInteractStatus = town.getSetting(Town.Setting.VISITOR_INTERACT)  ? btn("settings-enabled") : btn("settings-disabled");
        String visitorContainerStatus= town.getSetting(Town.Setting.VISITOR_CONTAINER) ? btn("settings-enabled") : btn("settings-disabled");

        // One row per setting: slot, Setting, icon when on, icon when off, title, status text; the
        // loop below casts the columns in this fixed order.
        Object[][] settingDefs = {
            { 19, Town.Setting.PVP,              Material.DIAMOND_SWORD,      Material.WOODEN_SWORD,     btn("settings-pvp"),            pvpStatus },
            { 20, Town.Setting.MOB_SPAWNING,      Material.ZOMBIE_HEAD,        Material.CARVED_PUMPKIN,   btn("settings-mobspawn"),        mobStatus },
            { 21, Town.Setting.FIRE_SPREAD,       Material.CAMPFIRE,           Material.FIRE_CHARGE,      btn("settings-fire"),            fireStatus },
            { 22, Town.Setting.EXPLOSIONS,        Material.TNT,                Material.TNT_MINECART,     btn("settings-explosions"),      explosionStatus },
            { 24, Town.Setting.VISITORS,          Material.OAK_DOOR,           Material.IRON_DOOR,        btn("settings-visitors"),        visitorStatus },
            { 28, Town.Setting.VISITOR_BUILD,     Material.GRASS_BLOCK,        Material.BEDROCK,          btn("settings-visitor-build"),   visitorBuildStatus },
            { 29, Town.Setting.VISITOR_BREAK,     Material.IRON_PICKAXE,       Material.STICK,            btn("settings-visitor-break"),   visitorBreakStatus },
            { 30, Town.Setting.VISITOR_INTERACT,  Material.LEVER,              Material.TRIPWIRE_HOOK,    btn("settings-visitor-interact"), visitorInteractStatus },
            { 31, Town.Setting.VISITOR_CONTAINER, Material.CHEST,              Material.TRAPPED_CHEST,    btn("settings-visitor-container"), visitorContainerStatus },
        };

        // Each setting becomes one item in its slot.
        for (Object[] def : settingDefs) {
            // These casts rely on the column order above; a reordered row fails at runtime with a
            // ClassCastException.
            int sl = (int) def[0]; 
            Town.Setting setting = (Town.Setting) def[1];
            // Read live from the town, so the icon and colour match the stored value.
            boolean on = town.getSetting(setting);
            // The icon changes with the state, e.g. a diamond sword when PVP is on and a wooden
            // sword when it is off.
            Material mat = on ? (Material)def[2] : (Material)def[3];
            String title = (String)def[4]; 
            String status = (String)def[5];
            // The hidden tag names the enum constant, e.g. "&8#setting:PVP"; handleSettings parses
            // it after stripping colours.
            String tag = "&8#setting:" + setting.name();
            // The tag is passed as the last lore line and coloured dark grey by makeItem.
            inv.setItem(sl, makeItem(mat, c((on?"&a✔ ":"&c✘ ")+title), c("&7"+status), "",
                on ? btn("settings-enabled") : btn("settings-disabled"),
                btn("lore-click-toggle"), tag));
        }

        // Back arrow; handleSettings sends it to the main menu.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records SETTINGS so that clicks are routed to handleSettings.
        register(player, MenuType.SETTINGS, inv);
    }

    /**
     * Finds the clicked setting from its lore tag and toggles it.
     */
    private void handleSettings(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Only the mayor may toggle; others are sent back to the main menu.
        if (!town.isMayor(player.getUniqueId())) { openTownMenu(player, town); return; }
        if (item.getType() == Material.ARROW) { openTownMenu(player, town); return; }
        // Untagged items such as panes stop here.
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) return;
        for (String line : item.getItemMeta().getLore()) {
            // Colours are stripped before comparing, since the tag is stored with a colour code.
            String stripped = ChatColor.stripColor(line);
            if (stripped.startsWith("#setting:")) {
                // 9 is the length of "#setting:", so "#setting:PVP" yields "PVP".
                String settingName = stripped.substring(9);
                try {
                    // An unknown name throws IllegalArgumentException and is skipped; no save call
                    // follows the toggle here.
                    Town.Setting setting = Town.Setting.valueOf(settingName);
                    town.toggleSetting(setting);
                    openSettingsMenu(player, town);
                    return;
                } catch (IllegalArgumentException ignored) {}
            }
        }
    }

    // ════════════════════════════════════════
    //  GÜVEN LİSTESİ
    // ════════════════════════════════════════

    void openTrustMenu(Player player, Town town) {
        // Lists trusted players and offers adding from online players or by search.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("trust"));
        // Border first, then the header and heads.
        fillBorder(inv, pane());
        inv.setItem(4, makeItem(Material.SHIELD, btn("trust-list"),
            btn("bank-info-lore1",Map.of("town",town.getName())),
            btn("lore-trust-players"), btn("lore-full-access"), "",
            btn("trust-list-lore4",Map.of("count",String.valueOf(town.getTrustedPlayers().size())))));
        // Up to 28 trusted players are shown on the inner slots.
        int[] slots = innerSlots(54); int si=0;
        for (UUID uuid : town.getTrustedPlayers()) {
            if (si >= slots.length) break;
            // The name falls back to the UUID text when unknown.
            String name = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse(uuid.toString());
            // The head name is the player name in aqua; handleTrust strips it and matches it
            // against trusted names.
            inv.setItem(slots[si++], makeSkullByUUID(uuid, c("&b"+name),
                List.of(btn("trust-full-access"), "", btn("right-click-kick"))));
        }
        // PAPER opens the add screen and NAME_TAG opens the chat search; both are ignored while on
        // the add screen.
        inv.setItem(46, makeItem(Material.PAPER,    btn("invite-player"),  btn("invite-player-lore")));
        inv.setItem(52, makeItem(Material.NAME_TAG, btn("search-player"),  btn("search-player-lore")));
        // Back arrow; handleTrust returns it to the main menu unless the add marker is set.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records TRUST; openTrustAddMenu reuses the same type.
        register(player, MenuType.TRUST, inv);
    }

    /* ── Trust ───────────────────────────────────────────────────── */

    private void handleTrust(Player p, ItemStack item, String name) {
        // Trust clicks act on the player's current town.
        Town town = tm.getPlayerTown(p); if (town == null) { p.closeInventory(); return; }
        // Only the mayor manages trust.
        if (!town.isMayor(p.getUniqueId())) { openTownMenu(p, town); return; }

        // A page of -1 marks the add screen set by openTrustAddMenu.
        int     page   = pageMap.getOrDefault(p.getUniqueId(), 0);
        // True only on the add screen.
        boolean isAdd  = page == -1;

        if (item.getType() == Material.ARROW) {
            // Back from the add screen clears the marker before returning to the trust list.
            if (isAdd) { pageMap.remove(p.getUniqueId()); openTrustMenu(p, town); }
            else openTownMenu(p, town);

        } else if (item.getType() == Material.PAPER && !isAdd) {
            // Opens the online add screen.
            openTrustAddMenu(p, town);

        } else if (item.getType() == Material.NAME_TAG && !isAdd) {
            // Ozel oyuncu ara
            p.closeInventory();
            // Prompt for a search term, answered in chat.
            mm.send(p, "gui.enter-player-search");
            // The answer is handled with the town read again at that time.
            plugin.getChatInputManager().await(p, input -> {
                // The search is dropped if the player has left the town meanwhile.
                Town t = tm.getPlayerTown(p); if (t == null) return;
                // Opens the trust search results for the typed term.
                openPlayerSearchTrustMenu(p, t, input);
            });
        } else if (item.getType() == Material.PLAYER_HEAD) {
            // The clicked name arrives colour-stripped from the click handler, as in the search
            // handlers.
            String targetName = name.trim();
            // Heads without a name are ignored.
            if (targetName.isEmpty()) return;
            // On the add screen a head grants trust; on the list it removes trust.
            if (isAdd) {
                // Only online players can be added from this screen.
                Player target = Bukkit.getPlayer(targetName); if (target == null) return;
                UUID uuid = target.getUniqueId();
                // Trust is only added once; a repeated click just returns to the list.
                if (!town.isTrusted(uuid)) {
                    town.addTrust(uuid);
                    mm.send(p, "trust.added", Map.of("player", targetName, "town", town.getName()));
                    // The newly trusted player is told which town trusted them.
                    mm.send(target, "trust.you-trusted", Map.of("town", town.getName()));
                }
                // The add marker is removed before the list reopens.
                pageMap.remove(p.getUniqueId());
                // Back to the trust list, now including the new player.
                openTrustMenu(p, town);
            } else {
                // Iterates over a copy so removeTrust cannot disturb the loop. Any click on a
                // listed head removes that player, not only a right click.
                for (UUID t : new HashSet<>(town.getTrustedPlayers())) {
                    // An unknown name becomes "", which never matches a clicked name.
                    String n = Optional.ofNullable(Bukkit.getOfflinePlayer(t).getName()).orElse("");
                    // Names are compared without regard to case.
                    if (n.equalsIgnoreCase(targetName)) {
                        town.removeTrust(t);
                        mm.send(p, "trust.removed", Map.of("player", targetName, "town", town.getName()));
                        // The removed player is told only if online.
                        Player online = Bukkit.getPlayer(t);
                        if (online != null)
                            mm.send(online, "trust.you-untrusted", Map.of("town", town.getName()));
                        // Reopens the list and stops after the first match.
                        openTrustMenu(p, town); return;
                    }
                }
            }
        }
    }

    /**
     * Add screen: online players who are not yet trusted, excluding the mayor viewing it.
     */
    private void openTrustAddMenu(Player p, Town town) {
        // Candidates are taken from the online list at the time of opening.
        List<Player> candidates = new ArrayList<>();
        for (Player op : Bukkit.getOnlinePlayers())
            if (!town.isTrusted(op.getUniqueId()) && !op.equals(p)) candidates.add(op);
        // Shares the 54-slot layout of the trust list; there is no paging, so only the first 28
        // are shown.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("trust-add"));
        fillBorder(inv, pane());
        // Heads go on the inner slots.
        int[] slots = innerSlots(54);
        // Stops at whichever runs out first, candidates or slots.
        for (int i = 0; i < candidates.size() && i < slots.length; i++) {
            Player t = candidates.get(i);
            // The head name is the player name in green, read back by handleTrust.
            inv.setItem(slots[i], makeSkullByUUID(t.getUniqueId(), c("&a" + t.getName()),
                    List.of(btn("trust-click"))));
        }
        // Back arrow; with the marker set, handleTrust returns it to the trust list.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Setting -1 here is what makes the shared TRUST menu type behave as the add screen in
        // handleTrust; every exit from the add screen, closing it too (onInventoryClose), removes
        // the entry so later TRUST clicks and paged menus act on a real page again.
        pageMap.put(p.getUniqueId(), -1);
        // Registers as TRUST, which together with the -1 page marker routes clicks to the add
        // branch of handleTrust.
        register(p, MenuType.TRUST, inv);
    }

    /* ── Oyuncu aramali menuler ──────────────────────────────────── */

    /** Davet icin oyuncu arama — skull tiklaninca direkt davet gonderir */
    private void openPlayerSearchInviteMenu(Player p, Town town, String query) {
        // Stored before the menu opens, so the close event fired when the menu replaces another
        // clears it again.
        searchQuery.put(p.getUniqueId(), query);
        // Matches are online players whose name contains the term, ignoring case, and who are in
        // no town.
        List<Player> results = new ArrayList<>();
        // Lower-casing both sides makes the match case-insensitive, e.g. "ab" matches "xAbc".
        String lowerQuery = query.toLowerCase();
        for (Player op : Bukkit.getOnlinePlayers())
            if (op.getName().toLowerCase().contains(lowerQuery)
                    && !town.isMember(op.getUniqueId())
                    && tm.getPlayerTown(op) == null)
                results.add(op);

        // The title carries the search term and is built here rather than through getTitle.
        Inventory inv = Bukkit.createInventory(null, 54, c("&8\u2709 &6Invite Search &8- &e" + query));
        fillBorder(inv, pane());
        if (results.isEmpty()) {
            // A barrier in the middle slot marks an empty result; clicking it does nothing.
            inv.setItem(22, makeItem(Material.BARRIER, btn("search-no-results"), btn("search-no-results-lore1")));
        } else {
            int[] slots = innerSlots(54);
            // Up to 28 results, no paging.
            for (int i = 0; i < results.size() && i < slots.length; i++) {
                Player t = results.get(i);
                // The green name is stripped and used as the invite target by
                // handlePlayerSearchInvite.
                inv.setItem(slots[i], makeSkullByUUID(t.getUniqueId(), c("&a" + t.getName()),
                        List.of(c("&7Search: &e" + query), "", btn("search-click-invite"))));
            }
        }
        // Back arrow leading to the invite list.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records PLAYER_SEARCH_INVITE so that clicks are routed to handlePlayerSearchInvite.
        register(p, MenuType.PLAYER_SEARCH_INVITE, inv);
    }

    /** Trust icin oyuncu arama — skull tiklaninca direkt trust verir */
    private void openPlayerSearchTrustMenu(Player p, Town town, String query) {
        // Same search as for invites, but the candidates must not already be trusted and must not
        // be the searcher.
        searchQuery.put(p.getUniqueId(), query);
        // Matches are collected from the online players at open time.
        List<Player> results = new ArrayList<>();
        // Both sides are lower-cased for a case-insensitive match.
        String lowerQuery = query.toLowerCase();
        for (Player op : Bukkit.getOnlinePlayers())
            if (op.getName().toLowerCase().contains(lowerQuery)
                    && !town.isTrusted(op.getUniqueId())
                    && !op.equals(p))
                results.add(op);

        // The title shows the search term.
        Inventory inv = Bukkit.createInventory(null, 54, c("&8\u2726 &6Trust Search &8- &e" + query));
        fillBorder(inv, pane());
        if (results.isEmpty()) {
            // Barrier for no results, ignored on click.
            inv.setItem(22, makeItem(Material.BARRIER, btn("search-no-results"), btn("search-no-results-lore1")));
        } else {
            int[] slots = innerSlots(54);
            // Up to 28 results.
            for (int i = 0; i < results.size() && i < slots.length; i++) {
                Player t = results.get(i);
                // The aqua name is stripped and used by handlePlayerSearchTrust.
                inv.setItem(slots[i], makeSkullByUUID(t.getUniqueId(), c("&b" + t.getName()),
                        List.of(c("&7Search: &e" + query), "", btn("search-click-grant-trust"))));
            }
        }
        // Back arrow leading to the trust list.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records PLAYER_SEARCH_TRUST so that clicks are routed to handlePlayerSearchTrust.
        register(p, MenuType.PLAYER_SEARCH_TRUST, inv);
    }

    /** Davet arama menusunda tiklama */
    private void handlePlayerSearchInvite(Player p, ItemStack item) {
        // The stored search text is dropped whenever this menu is left.
        Town town = tm.getPlayerTown(p); if (town == null) { searchQuery.remove(p.getUniqueId()); p.closeInventory(); return; }
        // Back goes to the invite list at its stored page.
        if (item.getType() == Material.ARROW) {
            searchQuery.remove(p.getUniqueId());
            openInviteMenu(p, town);
        } else if (item.getType() == Material.PLAYER_HEAD) {
            // The head name is the target player's name.
            String targetName = stripColor(item).trim();
            if (targetName.isEmpty()) return;
            // The target must still be online at click time.
            Player target = Bukkit.getPlayer(targetName); if (target == null) return;
            p.closeInventory();
            searchQuery.remove(p.getUniqueId());
            // The invite itself, with its checks, is done by the "town davet" command.
            p.performCommand("town davet " + targetName);
        }
    }

    /** Trust arama menusunda tiklama */
    private void handlePlayerSearchTrust(Player p, ItemStack item) {
        // As for the invite search, the stored term is cleared on every exit.
        Town town = tm.getPlayerTown(p); if (town == null) { searchQuery.remove(p.getUniqueId()); p.closeInventory(); return; }
        // Back goes to the trust list.
        if (item.getType() == Material.ARROW) {
            searchQuery.remove(p.getUniqueId());
            openTrustMenu(p, town);
        } else if (item.getType() == Material.PLAYER_HEAD) {
            // The head name is the target player's name.
            String targetName = stripColor(item).trim();
            if (targetName.isEmpty()) return;
            // The target must still be online.
            Player target = Bukkit.getPlayer(targetName); if (target == null) return;
            // If the player was trusted in the meantime, the click does nothing and the results
            // stay open.
            if (!town.isTrusted(target.getUniqueId())) {
                town.addTrust(target.getUniqueId());
                mm.send(p, "trust.added", Map.of("player", targetName, "town", town.getName()));
                mm.send(target, "trust.you-trusted", Map.of("town", town.getName()));
                searchQuery.remove(p.getUniqueId());
                // Returns to the trust list, which now includes the new player.
                openTrustMenu(p, town);
            }
        }
    }

    /* ── Menü registry ───────────────────────────────────────────── */

    private void register(Player p, MenuType type, Inventory inv) {
        // The type is recorded before openInventory. Opening fires a close event for the previous
        // menu, whose check waits a tick and finds the new menu open, so this entry survives.
        openMenus.put(p.getUniqueId(), type);
        // Opening the inventory shows the menu; its clicks now route by the type just stored.
        p.openInventory(inv);
    }

    /* ================================================================
     *  YARDIMCI ARAÇLAR
     * ================================================================ */

    /* ---- Item oluşturucular ---- */

    private static UUID findMemberUUID(Town town, String name) {
        // Returns the first member whose known name equals the given name, ignoring case, or null.
        for (UUID uuid : town.getMembers()) {
            // Members without a known name compare as "", which matches no clicked name.
            String n = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse("");
            if (n.equalsIgnoreCase(name)) return uuid;
        }
        // No member matched.
        return null;
    }

    /**
     * Display name without colour codes, or "" for items without one.
     */
    private static String stripColor(ItemStack item) {
        // Items without meta or name, such as plain slots, give "" so callers can test isEmpty.
        return (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
                ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "";
    }

    /**
     * Fills the outer ring of any chest-sized inventory with the filler, skipping slots already
     * set.
     */
    private static void fillBorder(Inventory inv, ItemStack filler) {
        // Row count from size; 27 gives 3 rows.
        int rows = inv.getSize() / 9;
        // Top and bottom rows, e.g. for 27 slots: 0–8 and 18–26.
        for (int col = 0; col < 9; col++) {
            setIfEmpty(inv, col, filler);
            setIfEmpty(inv, (rows - 1) * 9 + col, filler);
        }
        // Left and right columns of the middle rows, e.g. slots 9 and 17 for 27 slots.
        for (int row = 1; row < rows - 1; row++) {
            setIfEmpty(inv, row * 9, filler);
            setIfEmpty(inv, row * 9 + 8, filler);
        }
    }

    /**
     * Sets the slot only when it is in range and empty.
     */
    private static void setIfEmpty(Inventory inv, int slot, ItemStack item) {
        // Both the range check and the emptiness check guard the write.
        if (slot >= 0 && slot < inv.getSize() && inv.getItem(slot) == null)
            inv.setItem(slot, item);
    }

    /**
     * Fills every empty slot, used for menus without a free interior.
     */
    private static void fill(Inventory inv, ItemStack filler) {
        // Slots already holding items keep them.
        for (int i = 0; i < inv.getSize(); i++)
            if (inv.getItem(i) == null) inv.setItem(i, filler);
    }

    /**
     * Slot numbers of the interior, excluding the border ring, read row by row.
     */
    private static int[] innerSlots(int invSize) {
        // For 54 slots this yields rows 1–4, columns 1–7: 10–16, 19–25, 28–34, 37–43 (28 slots);
        // for 27 slots only 10–16.
        int rows = invSize / 9;
        List<Integer> list = new ArrayList<>();
        for (int r = 1; r < rows - 1; r++)
            for (int c = 1; c <= 7; c++)
                list.add(r * 9 + c);
        // Converted to an int array for indexed access by the menu loops.
        return list.stream().mapToInt(i -> i).toArray();
    }

    /**
     * Grey filler pane.
     */
    private static ItemStack pane() {
        ItemStack is = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        // The name is a single space so hovering the pane shows no item name.
        ItemMeta m = is.getItemMeta(); m.setDisplayName(" "); is.setItemMeta(m); return is;
    }

    /**
     * Red filler pane for the confirm menu.
     */
    private static ItemStack redPane() {
        ItemStack is = new ItemStack(Material.RED_STAINED_GLASS_PANE);
        // The same one-space name hides the tooltip.
        ItemMeta m = is.getItemMeta(); m.setDisplayName(" "); is.setItemMeta(m); return is;
    }

    /** Genel item oluşturucu */
    private static ItemStack makeItem(Material mat, String name, String... lore) {
        // Builds an item with a display name and optional lore lines.
        ItemStack is = new ItemStack(mat);
        // The name is used as given; callers colour it through btn or c.
        ItemMeta meta = is.getItemMeta();
        meta.setDisplayName(name);
        // Without lore arguments no lore is set at all.
        if (lore.length > 0) {
            List<String> l = new ArrayList<>();
            // Zaten renklendirilmis string yeniden renklendirilmez
            for (String s : lore) l.add(s.isEmpty() ? s : (s.startsWith("\u00a7") ? s : c(s)));
            meta.setLore(l);
        }
        is.setItemMeta(meta);
        // The finished item carries the name and the coloured lore.
        return is;
    }

    /** Oyuncu adından kafa itemi yapar */
    private static ItemStack makeSkullByName(String owner, String name, String... lore) {
        // A player head textured by an owner name, with lore used as given.
        ItemStack is = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) is.getItemMeta();
        // The owner is looked up by name, which uses the name-based getOfflinePlayer; this is the
        // deprecated Bukkit call the class-level SuppressWarnings covers.
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
        meta.setDisplayName(name);
        // Lore lines are copied without colour translation, unlike makeItem, so callers pass
        // already coloured text.
        List<String> l = new ArrayList<>();
        for (String s : lore) l.add(s);
        // Lore is always set, even when empty.
        meta.setLore(l);
        is.setItemMeta(meta);
        return is;
    }

    /**
     * A player head textured by UUID.
     */
    private static ItemStack makeSkullByUUID(UUID uuid, String name, List<String> lore) {
        ItemStack is = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) is.getItemMeta();
        // The owner is looked up by UUID.
        meta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));
        meta.setDisplayName(name);
        // The given list is copied into a new list before being set.
        meta.setLore(new ArrayList<>(lore));
        is.setItemMeta(meta);
        // The finished head carries the name and lore.
        return is;
    }

    /** Banka butonu — lore'da #amount:X etiketi taşır */
    private static ItemStack bankBtn(Material mat, String name, int amount) {
        // A short description line depends on the sign of amount; both texts show the absolute
        // value.
        String desc = amount > 0
                ? "&7Kasaya &e" + Math.abs(amount) + " &7yat\u0131r"
                : "&7Kasadan &e" + Math.abs(amount) + " &7\u00e7ek";
        // The name and description go through makeItem first, then the tag is appended.
        ItemStack is = makeItem(mat, name, c(desc));
        ItemMeta meta = is.getItemMeta();
        // The existing lore is copied, so the tag becomes the last line.
        List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
        // Hidden tag with the signed value, e.g. "&8#amount:-500", read by getAmountTag.
        lore.add(c("&8#amount:" + amount));
        meta.setLore(lore);
        is.setItemMeta(meta);
        // The finished button holds name, description and tag.
        return is;
    }

    /** bankBtn'den amount bilgisini okur */
    private static int getAmountTag(ItemStack item) {
        // Items without lore carry no amount and give 0.
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) return 0;
        // The first matching tag line wins.
        for (String line : item.getItemMeta().getLore()) {
            // Colours are stripped, so "§8#amount:-500" becomes "#amount:-500".
            String s = ChatColor.stripColor(line);
            // 8 is the length of "#amount:", so the remainder "-500" parses to −500.
            if (s.startsWith("#amount:")) {
                // Unparseable text is skipped and the search goes on.
                try { return Integer.parseInt(s.substring(8)); } catch (NumberFormatException ignored) {}
            }
        }
        // 0 means "no amount" to handleBank.
        return 0;
    }

    /**
     * Turns '&' colour codes into section-sign codes.
     */
    private static String c(String s) {
        // Codes such as "&e" become the formatting that the client renders.
        return ChatColor.translateAlternateColorCodes('&', s);
    }

    /**
     * Money formatting with grouping and two decimals.
     */
    private static String fmt(double v) {
        // Uses the JVM's default locale, so 1234.5 is "1,234.50" in an English locale and may use
        // other separators elsewhere.
        return String.format("%,.2f", v);
    }

    /** Milisaniyeyi okunabilir sure formatina cevirir (yapilandirilebilir etiketlerle) */
    private String formatTime(long millis) {
        // Splits milliseconds into days, hours, minutes and seconds; partial seconds are dropped.
        long totalSecs = millis / 1000;
        // Example: 90,061,000 ms is 90,061 s, giving 1 day, 1 hour, 1 minute and 1 second.
        long days  = totalSecs / 86400;
        long hours = (totalSecs % 86400) / 3600;
        // Minutes take the remainder within the hour; hours take the remainder within the day.
        long mins  = (totalSecs % 3600) / 60;
        long secs  = totalSecs % 60;
        // Etiketleri mesajlardan yukle, yoksa defaultlari kullan
        String d = mm.getRaw("war-next-session.time-days",    Map.of());
        String h = mm.getRaw("war-next-session.time-hours",   Map.of());
        String m = mm.getRaw("war-next-session.time-minutes", Map.of());
        String s = mm.getRaw("war-next-session.time-seconds", Map.of());
        // Empty labels fall back to single letters.
        if (d.isEmpty()) d = "d"; if (h.isEmpty()) h = "h";
        if (m.isEmpty()) m = "m"; if (s.isEmpty()) s = "s";
        // At least a day: seconds are left out, so the example above gives "1d 1h 1m".
        if (days  > 0) return days  + d + " " + hours + h + " " + mins + m;
        // Hours without days: hours, minutes and seconds.
        if (hours > 0) return hours + h + " " + mins  + m + " " + secs + s;
        // Minutes only: minutes and seconds.
        if (mins  > 0) return mins  + m + " " + secs  + s;
        // Less than a minute: seconds only, including "0s" for a zero or negative input below one
        // second.
        return secs + s;
    }

    /** Chunk satın alma fiyat satiri */
    private String claimCostLine() {
        // Returns the claim-price line with '&' codes still in it; openTownMenu wraps the result
        // in c().
        double cost = plugin.getConfig().getDouble("town.claim-cost", 0);
        // A cost of 0 or less selects the "free" text instead of a price.
        return cost > 0 ? "&7Chunk ba\u015f\u0131: &e" + fmt(cost) : "&7\u00dccretsiz";
    }

    /** Bir izin türünü mesaj dosyasındaki okunabilir ada çevirir */
    private String permDisplayName(Town.Permission perm) {
        // Maps each permission to its message key. Being an exhaustive switch expression, adding a
        // Permission constant fails to compile until it has a case here, in permDescription and in
        // permShortName.
        String key = switch (perm) {
            case BUILD           -> "permissions.build";
            case BREAK           -> "permissions.break";
            case PVP             -> "permissions.pvp";
            case MOB_KILL        -> "permissions.mob-kill";
            case ITEM_DROP       -> "permissions.item-drop";
            case USE_PORTAL      -> "permissions.use-portal";
            case DOOR            -> "permissions.door";
            case TRAPDOOR        -> "permissions.trapdoor";
            case BUTTON          -> "permissions.button";
            case LEVER           -> "permissions.lever";
            case FURNACE         -> "permissions.furnace";
            case HOPPER          -> "permissions.hopper";
            case DROPPER         -> "permissions.dropper";
            case DISPENSER       -> "permissions.dispenser";
            case ANVIL           -> "permissions.anvil";
            case ENCHANT_TABLE   -> "permissions.enchant-table";
            case BREWING_STAND   -> "permissions.brewing-stand";
            case BEACON          -> "permissions.beacon";
            case CRAFTING_TABLE  -> "permissions.crafting-table";
            case NOTE_BLOCK      -> "permissions.note-block";
            case BED             -> "permissions.bed";
            case MINECART        -> "permissions.minecart";
            case BOAT            -> "permissions.boat";
            case ARMOR_STAND     -> "permissions.armor-stand";
            case ITEM_FRAME      -> "permissions.item-frame";
            case REDSTONE        -> "permissions.redstone";
            case LEASH           -> "permissions.leash";
            case NAME_TAG        -> "permissions.name-tag";
            case SPAWN_EGG       -> "permissions.spawn-egg";
            case BUCKET          -> "permissions.bucket";
            case MILK_BUCKET     -> "permissions.milk-bucket";
            case HORSE           -> "permissions.horse";
            case VILLAGER        -> "permissions.villager";
            case INTERACT        -> "permissions.interact";
            case CONTAINER       -> "permissions.container";
            case ITEM_PICKUP     -> "permissions.item-pickup";
            case SHEAR           -> "permissions.shear";
            case VEHICLE         -> "permissions.vehicle";
            case FLY             -> "permissions.fly";
        };
        // mm.get is used because the result becomes an item name that the caller then colours.
        return mm.get(key);
    }

    private String permDescription(Town.Permission perm) {
        // Same mapping pattern with "-desc" keys, shown as the first lore line of each permission
        // item.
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
        // The description is looked up through mm.get, like the display name.
        return mm.get(key);
    }

    private String permShortName(Town.Permission perm) {
        // Same mapping with "-short" keys, used in the permission list summary.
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
        // The raw text is returned because openPermListMenu colours each short name with its own
        // prefix.
        return mm.getRaw(key);
    }

    /**
     * Three-row bounty hub: list, add (mayor only) and info.
     */
    void openBountyMenu(Player player, Town town) {
        // 27 slots; the buttons sit at 11, 15 and 22 and the back arrow at 26.
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("bounty"));
        fillBorder(inv, pane());

        // Only the mayor sees the add button.
        boolean isMayor = town.isMayor(player.getUniqueId());

        // List button - shows the number of active targets
        inv.setItem(11, makeItem(Material.EMERALD, btn("bounty-list"),
                btn("bounty-list-lore1"),
                btn("bounty-list-lore2", Map.of("count", String.valueOf(
                        plugin.getBountyManager().getActiveTargetCount())))));

        // Add button - mayor only
        if (isMayor) {
            // The add button is GOLD_INGOT, which handleBounty answers with a chat prompt for a
            // target name.
            inv.setItem(15, makeItem(Material.GOLD_INGOT, btn("bounty-add"),
                    btn("bounty-add-lore1"),
                    btn("bounty-add-lore2")));
        }

        // Info
        inv.setItem(22, makeItem(Material.BOOK, btn("bounty-info"),
                btn("bounty-info-lore1"),
                btn("bounty-info-lore2")));

        // Back arrow on a corner slot; it overwrites the border pane there.
        inv.setItem(26, makeItem(Material.ARROW, btn("back")));
        // Records BOUNTY so that clicks are routed to handleBounty.
        register(player, MenuType.BOUNTY, inv);
    }

    /**
     * Paged bounty list with a filter, a sort toggle and, when filtered, a clear button.
     */
    void openBountyListMenu(Player player, Town town) {
        // The filter text set by the chat search in handleBountyList; "" means no filter.
        String filter = searchQuery.getOrDefault(player.getUniqueId(), "");
        // The bounty manager filters by text, viewer and rank, and the returned list is sorted in
        // place below.
        List<BountyManager.TargetBounty> targetBounties = plugin.getBountyManager()
                .getFilteredBounties(filter, player.getUniqueId(), town.isMayor(player.getUniqueId()));

        // Defaults to highest amount first.
        boolean sortHigh = bountySortHigh.getOrDefault(player.getUniqueId(), true);
        // Example totals 300, 1200, 50: high-to-low gives 1200, 300, 50, and low-to-high reverses
        // that.
        targetBounties.sort((a, b) -> sortHigh
                ? Double.compare(b.getTotalAmount(), a.getTotalAmount())
                : Double.compare(a.getTotalAmount(), b.getTotalAmount()));

        // 54 slots; the filter, sort and clear controls replace top-row border panes.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("bounty-list"));
        // Border first, so the controls in slots 0, 2 and 8 overwrite panes.
        fillBorder(inv, pane());

        // Search
        inv.setItem(0, makeItem(Material.OAK_SIGN, btn("bounty-filter"),
                btn("bounty-filter-lore", Map.of("filter", filter.isEmpty() ? "-" : filter))));

        // Sort
        inv.setItem(2, makeItem(sortHigh ? Material.REDSTONE_BLOCK : Material.EMERALD_BLOCK,
                sortHigh ? btn("bounty-sort-high") : btn("bounty-sort-low"),
                sortHigh ? btn("bounty-sort-high-lore") : btn("bounty-sort-low-lore")));

        // The clear button appears only while a filter is active.
        if (!filter.isEmpty()) {
            inv.setItem(8, makeItem(Material.BARRIER, btn("bounty-filter-clear"),
                    btn("bounty-filter-clear-lore")));
        }

        // Page p shows entries p*28 up to p*28+28, one per inner slot; with 80 bounties page 2
        // shows entries 56 to 79 and hides the next arrow.
        int page     = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 28 bounties per page, one per inner slot.
        int perPage  = 28;
        int total    = targetBounties.size();
        // The page is not clamped here; the arrows below only appear when a further page exists.
        int start    = page * perPage;
        int end      = Math.min(start + perPage, total);

        int[] slots  = innerSlots(54);
        int   si     = 0;

        // si also stops the loop if the inner slot array holds fewer than 28 slots.
        for (int i = start; i < end && si < slots.length; i++) {
            // Each entry is one target with its summed amount and count.
            BountyManager.TargetBounty targetBounty = targetBounties.get(i);
            List<String> lore = new ArrayList<>();
            lore.add(c("&7" + btnRaw("bounty-amount") + ": &e" + fmt(targetBounty.getTotalAmount())));
            lore.add(c("&7" + btnRaw("bounty-count") + ": &e" + targetBounty.getBountyCount()));
            lore.add("");
            lore.add(btn("bounty-list-click-lore"));

            // The head's name is the target's name in red; handleBountyList strips it to open the
            // amount menu for that target.
            ItemStack skull = makeSkullByName(targetBounty.getTargetName(),
                    c("&c" + targetBounty.getTargetName()));
            SkullMeta meta = (SkullMeta) skull.getItemMeta();
            // The lore is set here because makeSkullByName was called with none.
            meta.setLore(lore);
            skull.setItemMeta(meta);
            // The slot index advances only when a head is placed.
            inv.setItem(slots[si++], skull);
        }

        // Slots 45, 53 and 49 all hold arrows; handleBountyList tells them apart by slot.
        if (page > 0)       inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        if (end < total)    inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));

        // Records BOUNTY_LIST so that clicks are routed to handleBountyList.
        register(player, MenuType.BOUNTY_LIST, inv);
    }

    /**
     * Amount picker for one target; the target name itself is kept in bountyTarget by the caller.
     */
    void openBountySetMenu(Player player, Town town, String targetName) {
        // 27 slots with fixed amounts, a custom button and back.
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("bounty-set"));
        fillBorder(inv, pane());

        // Target info
        inv.setItem(4, makeSkullByName(targetName,
                c("&6&l" + targetName),
                c("&7" + btnRaw("bounty-set-target")),
                "",
                btn("bounty-set-instruction")));

        // Amounts and slots are paired by index.
        int[] amounts = { 100, 250, 500, 1000, 2500, 5000 };
        // Five amounts sit in the middle row and the sixth in slot 20.
        int[] slots   = { 11,  12,   13,  14,   15,   20 };

        // The minimum guards against the two arrays having different lengths.
        for (int i = 0; i < Math.min(amounts.length, slots.length); i++) {
            // Each amount button carries a hidden "#bounty-amount:N" tag that handleBountySet
            // parses.
            inv.setItem(slots[i], makeItem(Material.GOLD_INGOT,
                    btn("bounty-amount-btn", Map.of("amount", fmt(amounts[i]))),
                    btn("bounty-amount-btn-lore", Map.of("amount", fmt(amounts[i]))),
                    c("&8#bounty-amount:" + amounts[i])));
        }

        // The custom button's "#bounty-custom" tag leads to a chat prompt.
        inv.setItem(24, makeItem(Material.WRITABLE_BOOK, btn("bounty-custom-amount"),
                btn("bounty-custom-amount-lore"),
                c("&8#bounty-custom")));

        // Back arrow, cleared by handleBountySet together with the stored target.
        inv.setItem(26, makeItem(Material.ARROW, btn("back")));
        // Records BOUNTY_SET so that clicks are routed to handleBountySet.
        register(player, MenuType.BOUNTY_SET, inv);
    }

    /**
     * Bounty hub clicks.
     */
    private void handleBounty(Player player, ItemStack item) {
        // The town is re-read on each click.
        Town menuTown = tm.getPlayerTown(player);
        if (menuTown == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            // Add: the mayor check happens later in handleBountySet, before any money is taken.
            case GOLD_INGOT:
                // Closes so the target name can be typed.
                player.closeInventory();
                mm.send(player, "gui.enter-player-search-bounty");
                // The typed name is stored as the target and the amount menu opens.
                plugin.getChatInputManager().await(player, input -> {
                    Town t = tm.getPlayerTown(player);
                    // The target is set only if the player still has a town.
                    if (t != null) { bountyTarget.put(player.getUniqueId(), input); openBountySetMenu(player, t, input); }
                });
                break;
            // The list always starts on page 0 from here.
            case EMERALD:  pageMap.put(player.getUniqueId(), 0); openBountyListMenu(player, menuTown); break;
            // Back to the town main menu.
            case ARROW:    openTownMenu(player, menuTown); break;
            default: break;
        }
    }

    /**
     * Bounty list clicks, partly told apart by slot.
     */
    private void handleBountyList(Player player, ItemStack item, int slot) {
        // The town is re-read on each click.
        Town menuTown = tm.getPlayerTown(player);
        if (menuTown == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            case PLAYER_HEAD:
                // The head's display name is the target's name.
                String targetName = item.getItemMeta().getDisplayName();
                targetName = ChatColor.stripColor(targetName);
                // Stripping colours returns null only for a null input, which is guarded here.
                if (targetName != null) {
                    targetName = targetName.trim();
                    if (!targetName.isEmpty()) {
                        // The target is remembered for handleBountySet before the amount menu
                        // opens.
                        bountyTarget.put(player.getUniqueId(), targetName);
                        openBountySetMenu(player, menuTown, targetName);
                    }
                }
                break;
            // The barrier clears the filter and redraws.
            case BARRIER:
                searchQuery.remove(player.getUniqueId());
                openBountyListMenu(player, menuTown);
                break;
            // Arrow handling depends on the slot, see below.
            case ARROW:
                // Slots 45 and 53 are the previous and next arrows and re-open the list on the
                // new page; any other arrow is the back button.
                if (slot == 45)      { int page = pageMap.getOrDefault(player.getUniqueId(), 0); pageMap.put(player.getUniqueId(), page - 1); openBountyListMenu(player, menuTown); }
                else if (slot == 53) { int page = pageMap.getOrDefault(player.getUniqueId(), 0); pageMap.put(player.getUniqueId(), page + 1); openBountyListMenu(player, menuTown); }
                else openBountyMenu(player, menuTown);
                // The previous arrow only exists above page 0, so the decrement cannot go below 0
                // through the menu.
                break;
            // The sign starts a chat search for a filter.
            case OAK_SIGN:
                // Closing fires the close event that clears searchQuery before the new term is
                // stored.
                player.closeInventory();
                mm.send(player, "gui.enter-player-search");
                plugin.getChatInputManager().await(player, input -> {
                    // Stored in the chat callback, after the close, so it survives until
                    // openBountyListMenu reads it.
                    searchQuery.put(player.getUniqueId(), input);
                    Town t = tm.getPlayerTown(player);
                    // The list reopens with the new filter, on the stored page.
                    if (t != null) openBountyListMenu(player, t);
                });
                break;
            // Either sort block flips the order.
            case EMERALD_BLOCK:
            case REDSTONE_BLOCK:
                // The current value defaults to high-to-low, as in the list.
                boolean current = bountySortHigh.getOrDefault(player.getUniqueId(), true);
                bountySortHigh.put(player.getUniqueId(), !current);
                // Redrawn with the new order.
                openBountyListMenu(player, menuTown);
                break;
            default: break;
        }
    }

    /**
     * Bounty amount clicks: fixed amounts pay at once, custom asks in chat.
     */
    private void handleBountySet(Player player, ItemStack item) {
        // The town is re-read on each click.
        Town menuTown = tm.getPlayerTown(player);
        if (menuTown == null) { player.closeInventory(); return; }
        // Only the mayor can place bounties here.
        if (!menuTown.isMayor(player.getUniqueId())) {
            openBountyMenu(player, menuTown);
            return;
        }
        // Back clears the stored target.
        if (item.getType() == Material.ARROW) {
            bountyTarget.remove(player.getUniqueId());
            openBountyMenu(player, menuTown);
            return;
        }
        // The target set by handleBounty or handleBountyList.
        String targetName = bountyTarget.get(player.getUniqueId());
        // Without a stored target, fall back to the hub.
        if (targetName == null) { openBountyMenu(player, menuTown); return; }
        if (!item.hasItemMeta()) { openBountyMenu(player, menuTown); return; }
        ItemMeta meta = item.getItemMeta();
        // Items without lore (such as panes) cannot carry a tag.
        if (!meta.hasLore()) { openBountyMenu(player, menuTown); return; }
        List<String> lore = meta.getLore();
        // First lore line starting with "#bounty-", after stripping colours.
        String tag = lore.stream().map(ChatColor::stripColor)
                .filter(s -> s.startsWith("#bounty-")).findFirst().orElse(null);
        // Untagged items lead back to the hub.
        if (tag == null) { openBountyMenu(player, menuTown); return; }
        // Custom: closes and waits for a typed amount.
        if (tag.startsWith("#bounty-custom")) {
            player.closeInventory();
            mm.send(player, "gui.enter-bounty-amount");
            plugin.getChatInputManager().await(player, input -> {
                try {
                    // Commas are removed before parsing, so "1,500" becomes 1500.0.
                    double parsed = Double.parseDouble(input.replace(",", ""));
                    Town t = tm.getPlayerTown(player);
                    // The target is read again inside the callback, then removed.
                    String tName = bountyTarget.get(player.getUniqueId());
                    bountyTarget.remove(player.getUniqueId());
                    // Placed only if the player still has a town and a target.
                    if (t != null && tName != null) setBounty(player, t, tName, parsed);
                } catch (NumberFormatException ex) {
                    // Text that is not a number gets the invalid-amount message.
                    mm.send(player, "town-bank.invalid-amount");
                }
            });
        } else if (tag.startsWith("#bounty-amount:")) {
            try {
                String amountStr = tag.substring("#bounty-amount:".length());
                double amount = Double.parseDouble(amountStr);
                // Pays through setBounty, which validates and charges.
                setBounty(player, menuTown, targetName, amount);
            } catch (NumberFormatException ex) {
                mm.send(player, "town-bank.invalid-amount");
            }
        }
    }

    /**
     * Charges the player and records a bounty against the named target.
     */
    private void setBounty(Player player, Town town, String targetName, double amount) {
        // Zero, negative and non-finite amounts are rejected before any balance check or withdrawal.
        if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }

        // A player cannot place a bounty on their own name, compared ignoring case.
        if (player.getName().equalsIgnoreCase(targetName)) {
            mm.send(player, "bounty.cannot-bounty-self");
            return;
        }

        // Both a missing economy and a short balance give the not-enough-money message.
        if (plugin.getEconomy() == null || !plugin.getEconomy().has(player, amount)) {
            // With no economy the balance is shown as 0.
            double balance = plugin.getEconomy() != null ? plugin.getEconomy().getBalance(player) : 0;
            mm.send(player, "town-bank.not-enough-money", Map.of("balance", fmt(balance)));
            return;
        }

        // The target is resolved by name, so the bounty is keyed by the UUID that lookup returns.
        OfflinePlayer targetPlayer = Bukkit.getOfflinePlayer(targetName);
        UUID targetUuid = targetPlayer.getUniqueId();

        // The money is taken before the bounty is recorded.
        plugin.getEconomy().withdrawPlayer(player, amount);
        // The bounty manager records target, placer and amount.
        plugin.getBountyManager().addBounty(targetUuid, targetName, player.getUniqueId(),
                player.getName(), amount);

        // The success message shows the target and amount.
        mm.send(player, "bounty.set-success", Map.of("player", targetName, "amount", fmt(amount)));
        // Returns to the bounty hub.
        openBountyMenu(player, town);
    }

    /**
     * Shows levels 1–12 with member requirement, chunk bonus and whether the town already meets
     * it.
     */
    void openLevelInfoMenu(Player player, Town town) {
        // Five rows (45 slots); the back arrow is in slot 40.
        Inventory inv = Bukkit.createInventory(null, 45, getTitle("level-info"));
        // Border first, then the header and level panes.
        fillBorder(inv, pane());

        inv.setItem(4, makeItem(Material.EXPERIENCE_BOTTLE,
                btn("level-info-title"),
                btn("level-info-desc")));

        // Twelve slots, one per level in order, matching the "/12" shown in the main menu.
        int[] slots = { 10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23 };
        int   levelIndex = 0;

        for (int slot : slots) {
            // Levels start at 1 for the first slot.
            int level          = levelIndex + 1;
            // The member requirement comes from the town manager.
            int membersReq     = tm.getMembersRequiredForLevel(level);
            // The bonus chunks per level come from "town.levels.<n>.bonus-chunks", defaulting to
            // 0.
            int bonusChunks    = plugin.getConfig().getInt("town.levels." + level + ".bonus-chunks", 0);
            int baseChunks     = plugin.getConfig().getInt("town.base-chunks", 4);
            // Shown total: base (default 4) plus the bonus, e.g. 4 + 6 = 10.
            int totalChunks    = baseChunks + bonusChunks;
            int currentMembers = town.getMemberCount();
            // "Unlocked" compares only the current member count with the requirement.
            boolean unlocked   = currentMembers >= membersReq;

            // Lime when reached, red when not.
            Material mat = unlocked ? Material.LIME_STAINED_GLASS_PANE : Material.RED_STAINED_GLASS_PANE;
            String status = unlocked ? btn("level-unlocked") : btn("level-locked");

            // The item name is just the level number in green or red.
            String name = c((unlocked ? "&a" : "&c") + "&l" + level);
            ItemStack item = makeItem(mat, name,
                    btn("level-slot-lore1", Map.of("level", String.valueOf(level))),
                    btn("level-slot-lore2", Map.of("members", String.valueOf(membersReq))),
                    btn("level-slot-lore3", Map.of("bonus", String.valueOf(bonusChunks),
                            "total", String.valueOf(totalChunks))),
                    btn("level-slot-lore4", Map.of("status", status)));
            // The level pane goes into its fixed slot.
            inv.setItem(slot, item);
            levelIndex++;
        }

        // Back arrow; handleLevelInfo reacts to nothing else.
        inv.setItem(40, makeItem(Material.ARROW, btn("back")));
        // Records LEVEL_INFO so that clicks are routed to handleLevelInfo.
        register(player, MenuType.LEVEL_INFO, inv);
    }

    /**
     * Only the back arrow acts.
     */
    private void handleLevelInfo(Player player, ItemStack item) {
        if (item.getType() == Material.ARROW) {
            // The town is re-read, and nothing happens if the player has none.
            Town town = tm.getPlayerTown(player);
            if (town != null) openTownMenu(player, town);
        }
    }

    void openFarmerMenu(Player player, Town town) {
        // Non-mayors get no menu at all; the current view stays open.
        if (!town.isMayor(player.getUniqueId())) return;

        // Five rows; the layout depends on whether a farmer exists.
        Inventory inv = Bukkit.createInventory(null, 45, getTitle("farmer-menu"));

        fillBorder(inv, pane());
        boolean hasFarmer = plugin.getFarmerManager().hasFarmer(town.getName());

        // Without a farmer, one GOLDEN_HOE buy button sits in the centre.
        if (!hasFarmer) {
            // Same price key and default as the purchase in handleFarmer.
            double buyCost = plugin.getConfig().getDouble("farmer.buy-cost", 10000.0);
            inv.setItem(22, makeItem(Material.GOLDEN_HOE,
                    btn("farmer-buy-title"),
                    btn("farmer-buy-lore1"),
                    btn("farmer-buy-lore2", Map.of("price", fmt(buyCost)))));
        } else {
            // The farmer and its level data feed the buttons below.
            Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
            // Capacity, range and harvest interval of the current level.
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

        // Back arrow in slot 40.
        inv.setItem(40, makeItem(Material.ARROW, btn("back")));
        // Records FARMER so that clicks are routed to handleFarmer.
        register(player, MenuType.FARMER, inv);
    }

    void openFarmerItemsMenu(Player player, Town town) {
        // Mayor only, and only when a farmer exists; otherwise nothing opens.
        if (!town.isMayor(player.getUniqueId())) return;
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) return;

        // The farmer whose items are listed.
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // 54 slots with crops on the inner slots.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("farmer-items-menu"));

        fillBorder(inv, pane());
        // Crop i is drawn in inner slot i; handleFarmerItems maps clicks back by the same index,
        // so both depend on HarvestableItem order.
        Farmer.HarvestableItem[] items = Farmer.HarvestableItem.values();
        int[] slots = innerSlots(54);

        // Crops past the 28 inner slots are not shown.
        for (int i = 0; i < Math.min(items.length, slots.length); i++) {
            Farmer.HarvestableItem item = items[i];
            // The enabled flag decides the name colour and the status text.
            boolean enabled = farmer.isItemEnabled(item.name());
            // Crops with no stored count show 0.
            int count = farmer.getItemCounts().getOrDefault(item.name(), 0);

            // getDropMaterial must name a Bukkit Material constant; otherwise Material.valueOf
            // throws.
            Material mat = Material.valueOf(item.getDropMaterial());
            ItemStack stack = new ItemStack(mat, 1);
            ItemMeta meta = stack.getItemMeta();
            // Green name when collecting, red when not.
            meta.setDisplayName(c((enabled ? "&a" : "&c") + item.getDisplayName()));
            List<String> lore = new ArrayList<>();

            // The status text comes from the farmer message section.
            lore.add(btn("farmer-item-lore1", Map.of("status", enabled ? mm.get("farmer.collecting-on") : mm.get("farmer.collecting-off"))));
            lore.add(btn("farmer-item-lore2", Map.of("count", String.valueOf(count))));
            lore.add("");

            lore.add(btn("farmer-item-click"));
            meta.setLore(lore);
            stack.setItemMeta(meta);
            // The crop item goes into its inner slot.
            inv.setItem(slots[i], stack);
        }

        // Back arrow; handleFarmerItems sends it to the farmer menu.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records FARMER_ITEMS so that clicks are routed to handleFarmerItems.
        register(player, MenuType.FARMER_ITEMS, inv);
    }

    void openFarmerLevelMenu(Player player, Town town) {
        // Mayor only, and only when a farmer exists.
        if (!town.isMayor(player.getUniqueId())) return;
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) return;

        // The farmer whose levels are shown.
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // 54 slots.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("farmer-level-menu"));

        fillBorder(inv, pane());
        // Thirteen slots are listed, but the loop stops at level 10, so slots 40, 41 and 43 stay
        // unused.
        int[] slots = {10, 12, 14, 16, 28, 30, 32, 34, 37, 39, 40, 41, 43};

        // Levels 1–10 in slot order.
        for (int level = 1, i = 0; level <= 10 && i < slots.length; level++, i++) {
            // Level data is looked up by number.
            Farmer.Level lvl = Farmer.Level.getByLevel(level);
            // Levels up to the current one count as unlocked.
            boolean unlocked = level <= farmer.getLevel();
            boolean current = level == farmer.getLevel();
            // Only set on the current level, and only while an upgrade exists.
            boolean canUp = level == farmer.getLevel() && farmer.canUpgrade();
            // Only the next level is purchasable. Example at level 3: levels 1–2 diamond, 3 gold,
            // 4 nether star, 5–10 barrier.
            boolean canBuy = level == farmer.getLevel() + 1 && farmer.canUpgrade();

            // Icon priority: current, then purchasable, then unlocked, else locked.
            Material mat = current ? Material.GOLD_INGOT :
                    canBuy ? Material.NETHER_STAR :
                            unlocked ? Material.DIAMOND : Material.BARRIER;

            // The first lore line states current, unlocked or locked.
            List<String> lore = new ArrayList<>();
            if (current) lore.add(btn("farmer-level-lore-current"));
            else if (unlocked) lore.add(btn("farmer-level-lore-unlocked"));
            else lore.add(btn("farmer-level-lore-locked"));

            lore.add(btn("farmer-level-lore-capacity", Map.of("capacity", String.valueOf(lvl.getCapacity()))));
            lore.add(btn("farmer-level-lore-range", Map.of("range", String.valueOf(lvl.getRange()))));
            lore.add(btn("farmer-level-lore-interval", Map.of("interval", String.valueOf(lvl.getHarvestInterval()))));

            // The price appears on the purchasable level.
            if (canBuy) {
                // The price is formatted with fmt here, unlike String.valueOf in the farmer menu.
                lore.add(btn("farmer-level-lore-upgrade", Map.of("price", fmt(farmer.getUpgradeCost()))));
            } else if (canUp) {
                lore.add(btn("farmer-level-lore-next"));
            } else if (!unlocked) {
                lore.add(btn("farmer-level-lore-need-prev"));
            }

            // The name uses the same priority as the icon.
            String name = current ? "&e&l★ Seviye " + level :
                    canBuy ? "&b&l☆ Seviye " + level :
                            unlocked ? "&a&l✓ Seviye " + level : "&c&l❌ Seviye " + level;

            ItemStack stack = new ItemStack(mat, 1);
            ItemMeta meta = stack.getItemMeta();
            meta.setDisplayName(c(name));
            meta.setLore(lore);
            stack.setItemMeta(meta);
            // The level item goes into its slot.
            inv.setItem(slots[i], stack);
        }

        // Back arrow; handleFarmerLevel sends it to the farmer menu.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records FARMER_LEVEL so that clicks are routed to handleFarmerLevel.
        register(player, MenuType.FARMER_LEVEL, inv);
    }

    void openFarmerSellMenu(Player player, Town town) {
        // Mayor only, and only when a farmer exists.
        if (!town.isMayor(player.getUniqueId())) return;
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) return;

        // The farmer whose stock is shown.
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // 54 slots; the bottom row holds the sell, back, total and collect buttons.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("farmer-sell-menu"));

        fillBorder(inv, pane());
        // Sum of the per-crop values shown.
        int total = 0;
        int[] slots = innerSlots(54);
        // Advances only for entries that could be drawn.
        int slotIdx = 0;

        // Walks the stored crop counts in map order.
        for (Map.Entry<String, Integer> entry : farmer.getItemCounts().entrySet()) {
            // Stops when the inner slots are full.
            if (slotIdx >= slots.length) break;
            try {
                // An unknown crop key or Material throws, and that entry is skipped silently by
                // the catch below.
                Farmer.HarvestableItem item = Farmer.HarvestableItem.valueOf(entry.getKey());
                int count = entry.getValue();
                Material mat = Material.valueOf(item.getDropMaterial());
                // The icon stack is capped at 64, while the name shows the full count.
                ItemStack stack = new ItemStack(mat, Math.min(count, 64));
                // Unit price from the configuration.
                double price = getItemPrice(item);
                // The value per crop is truncated to an int, e.g. 7 at 2.5 gives 17.
                int value = (int) (count * price);
                // Total over all drawn crops, in the same way handleFarmerSell computes the sale.
                total += value;

                inv.setItem(slots[slotIdx], makeItem(mat, c("&e" + item.getDisplayName() + " &7x" + count),
                        btn("farmer-sell-item-lore1", Map.of("count", String.valueOf(count), "price", String.valueOf(price))),
                        btn("farmer-sell-item-lore2", Map.of("total", String.valueOf(value)))));
                slotIdx++;
            } catch (Exception ignored) {}
        }

        // Total value in slot 49 as a GOLD_INGOT, which handleFarmerSell does not act on.
        inv.setItem(49, makeItem(Material.GOLD_INGOT,
                btn("farmer-sell-total"),
                btn("farmer-sell-total-lore", Map.of("value", String.valueOf(total)))));
        // Back arrow at 48.
        inv.setItem(48, makeItem(Material.ARROW, btn("back")));
        // Sell all in slot 45; handleFarmerSell acts on that slot.
        inv.setItem(45, makeItem(Material.EMERALD_BLOCK,
                btn("farmer-sell-all"),
                btn("farmer-sell-all-lore")));
        // Collect in slot 53; handleFarmerSell acts on that slot.
        inv.setItem(53, makeItem(Material.BARRIER,
                btn("farmer-sell-collect"),
                btn("farmer-sell-collect-lore")));

        // Records FARMER_SELL so that clicks are routed to handleFarmerSell.
        register(player, MenuType.FARMER_SELL, inv);
    }

    private double getItemPrice(Farmer.HarvestableItem item) {
        // Unit price per crop from "farmer.prices.*", each with its own default.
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
            // Crops without a case here are priced at a flat 5.0.
            default -> {
                return 5.0;
            }
        }
    }

    // =====================================================================
    // CLICK HANDLERS
    // =====================================================================

    private void handleFarmer(Player player, ItemStack item, int slot, boolean right) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        // Non-mayors, and players without a town, have the menu closed.
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }

        // Back to the town main menu.
        if (item.getType() == Material.ARROW) { openTownMenu(player, town); return; }

        // Without a farmer only the buy button acts.
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) {
            if (item.getType() == Material.GOLDEN_HOE) {
                // Paid from the town bank, not the player.
                double price = plugin.getConfig().getDouble("farmer.buy-cost", 10000.0);
                // The bank must hold at least the price.
                if (town.getBank() >= price) {
                    // The price is withdrawn before the farmer is created.
                    town.withdraw(price);
                    plugin.getFarmerManager().createFarmer(town.getName());
                    // Saved right after the purchase.
                    plugin.getStorageManager().saveAll();
                    mm.send(player, "farmer.bought", Map.of("price", fmt(price)));
                    // Reopens to show the new farmer's buttons.
                    openFarmerMenu(player, town);
                } else {
                    // The message shows both the price and the bank balance.
                    mm.send(player, "farmer.not-enough-money", Map.of("price", fmt(price), "balance", fmt(town.getBank())));
                }
            }
        } else {
            // The farmer for the actions below.
            Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
            switch (item.getType()) {
                case EMERALD -> openFarmerSellMenu(player, town);
                case BOOK -> openFarmerStatsMenu(player, town);
                case DIAMOND_HOE -> openFarmerLevelMenu(player, town);
                case CHEST -> openFarmerItemsMenu(player, town);
                // Either dye flips the active flag.
                case LIME_DYE, GRAY_DYE -> {
                    // Toggled in place on the farmer object.
                    farmer.setActive(!farmer.isActive());
                    // The updated farmer is handed back to the farmer manager.
                    plugin.getFarmerManager().updateFarmer(farmer);
                    // The message key is chosen after the toggle, so it states the new state.
                    mm.send(player, farmer.isActive() ? "farmer.enabled-msg" : "farmer.disabled-msg");
                    // Reopens to show the new dye.
                    openFarmerMenu(player, town);
                }
                default -> {}
            }
        }
    }

    /**
     * Clicking a crop toggles whether the farmer collects it.
     */
    private void handleFarmerItems(Player player, ItemStack item, int slot) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        // Mayor only.
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        // Closes if the farmer no longer exists.
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) { player.closeInventory(); return; }

        // Back to the farmer menu.
        if (item.getType() == Material.ARROW) { openFarmerMenu(player, town); return; }

        // The farmer whose crops are toggled.
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // Same slot order as openFarmerItemsMenu.
        int[] slots = innerSlots(54);

        for (int i = 0; i < slots.length; i++) {
            // The slot's position in the inner slots is the crop index.
            if (slot == slots[i]) {
                // Slots beyond the crop count are ignored.
                if (i < Farmer.HarvestableItem.values().length) {
                    Farmer.HarvestableItem hi = Farmer.HarvestableItem.values()[i];
                    // Toggled by enum name, the same key used for counts.
                    farmer.toggleItem(hi.name());
                    plugin.getFarmerManager().updateFarmer(farmer);
                    // Reopens to show the new colour.
                    openFarmerItemsMenu(player, town);
                    return;
                }
            }
        }
    }

    /**
     * Only a click on the next level buys an upgrade.
     */
    private void handleFarmerLevel(Player player, ItemStack item, int slot, boolean right) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        // Mayor only.
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        // Closes if the farmer no longer exists.
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) { player.closeInventory(); return; }

        // Back to the farmer menu.
        if (item.getType() == Material.ARROW) { openFarmerMenu(player, town); return; }

        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // Must match the slot list in openFarmerLevelMenu.
        int[] slots = {10, 12, 14, 16, 28, 30, 32, 34, 37, 39, 40, 41, 43};

        for (int i = 0; i < slots.length; i++) {
            if (slot == slots[i]) {
                // Only the first ten slots stand for levels.
                if (i < 10) {
                    // Slot index to level: index 3 (slot 16) is level 4.
                    int clicked = i + 1;
                    int current = farmer.getLevel();
                    // Only current + 1 is purchasable; any other level click does nothing.
                    if (clicked == current + 1 && farmer.canUpgrade()) {
                        // The upgrade cost is read from the farmer.
                        double cost = farmer.getUpgradeCost();
                        // Paid from the town bank.
                        if (town.getBank() >= cost) {
                            // The cost is withdrawn before the upgrade.
                            town.withdraw(cost);
                            farmer.upgrade();
                            plugin.getFarmerManager().updateFarmer(farmer);
                            // Saved after the upgrade.
                            plugin.getStorageManager().saveAll();
                            mm.send(player, "farmer.upgraded", Map.of("level", String.valueOf(farmer.getLevel())));
                            // Reopens to show the new level.
                            openFarmerLevelMenu(player, town);
                        } else {
                            // The message shows price and balance.
                            mm.send(player, "farmer.not-enough-money", Map.of("price", fmt(cost), "balance", fmt(town.getBank())));
                        }
                    }
                }
                // Returns after a matched slot whether or not anything happened.
                return;
            }
        }
    }

    /**
     * Sell-all pays the town bank; collect hands the crops to the player.
     */
    private void handleFarmerSell(Player player, ItemStack item, int slot) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        // Mayor only.
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        // Closes if the farmer no longer exists.
        if (!plugin.getFarmerManager().hasFarmer(town.getName())) { player.closeInventory(); return; }

        // The back arrow at 48 is caught here.
        if (item.getType() == Material.ARROW) { openFarmerMenu(player, town); return; }

        // The farmer whose stock is sold or collected.
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());

        if (slot == 48) { openFarmerMenu(player, town); return; }

        // Sell all: the value is recomputed from current counts, the same way the menu computed
        // it.
        if (slot == 45) {
            // An int sum of truncated per-crop values.
            int value = 0;
            for (Map.Entry<String, Integer> e : farmer.getItemCounts().entrySet()) {
                try {
                    // Unknown crop keys are skipped by the catch below.
                    Farmer.HarvestableItem hi = Farmer.HarvestableItem.valueOf(e.getKey());
                    int count = e.getValue();
                    double price = getItemPrice(hi);
                    // Truncated per crop, e.g. 13 carrots at 8.0 add 104.
                    value += (int) (count * price);
                } catch (Exception ignored) {}
            }

            // Nothing is sold when the total is 0.
            if (value > 0) {
                // The money goes into the town bank, not to the player.
                town.deposit(value);
                // Added to the farmer's earnings statistics.
                farmer.addEarned(value);
                // Counts are cleared only after the deposit.
                farmer.clearItems();
                plugin.getFarmerManager().updateFarmer(farmer);
                // Saved after the sale.
                plugin.getStorageManager().saveAll();
                mm.send(player, "farmer.sold", Map.of("amount", fmt(value)));
                // Reopens, now empty.
                openFarmerSellMenu(player, town);
            } else {
                // Shown when the stock is worth nothing.
                mm.send(player, "farmer.no-items");
            }

        } else if (slot == 53) {
            // Collect only runs when there is stock.
            if (farmer.getTotalItems() > 0) {
                // Each crop is handed out in turn.
                for (Map.Entry<String, Integer> e : farmer.getItemCounts().entrySet()) {
                    try {
                        Farmer.HarvestableItem hi = Farmer.HarvestableItem.valueOf(e.getKey());
                        int count = e.getValue();
                        // An unknown Material skips that crop, and its count is still cleared
                        // below.
                        Material mat = Material.valueOf(hi.getDropMaterial());
                        // Hand out full stacks; whatever does not fit is dropped at the player's feet
                        while (count > 0) {
                            // At most one full stack per round.
                            int give = Math.min(count, 64);
                            ItemStack drop = new ItemStack(mat, give);
                            // addItem returns whatever did not fit, keyed by argument index.
                            HashMap<Integer, ItemStack> leftover = player.getInventory().addItem(drop);
                            for (ItemStack left : leftover.values())
                                player.getWorld().dropItemNaturally(player.getLocation(), left);
                            // Repeats until the whole count is handed out.
                            count -= give;
                        }
                    } catch (Exception ignored) {}
                }
                // Cleared after everything has been handed out or dropped.
                farmer.clearItems();
                plugin.getFarmerManager().updateFarmer(farmer);
                // Saved after collecting.
                plugin.getStorageManager().saveAll();
                mm.send(player, "farmer.collected");
                // Reopens, now empty.
                openFarmerSellMenu(player, town);
            } else {
                // Shown when there is nothing to collect.
                mm.send(player, "farmer.no-items");
            }
        }
    }

    // ========== DIPLOMASİ ==========

    void openDiplomacyMenu(Player player, Town town) {
        // Diplomacy hub showing counts; each button opens an options menu or a select list.
        Inventory inv = Bukkit.createInventory(null, 27, getTitle("diplomacy"));
        // 27 slots; the buttons sit at 10–15 and back at 22.
        fillBorder(inv, pane());

        // Counts are taken from the town and the diplomacy manager at open time.
        int warCount = town.getWars().size();
        int allyCount = town.getAlliances().size();
        int pactCount = town.getNonAggressionPacts().size();
        // Request kinds are named by the strings "PEACE", "ALLIANCE" and "NON_AGGRESSION", which
        // openDiplomacySelectMenu uses too.
        int peaceRequests = dm.getPendingRequestsFor("PEACE",town.getName()).size();
        int allianceInvites = dm.getPendingRequestsFor("ALLIANCE", town.getName()).size();
        int pactRequests = dm.getPendingRequestsFor("NON_AGGRESSION", town.getName()).size();

        // Savaş
        inv.setItem(10, makeItem(Material.IRON_SWORD,
                btn("diplomacy-war"),
                btn("diplomacy-war-lore1"), btn("diplomacy-war-lore2"),
                "",
                btn("diplomacy-wars-count", Map.of("count", String.valueOf(warCount)))));

        // Barış
        inv.setItem(11, makeItem(Material.WHITE_TULIP,
                btn("diplomacy-peace"),
                btn("diplomacy-peace-lore1"),
                "",
                btn("diplomacy-requests-count", Map.of("count", String.valueOf(peaceRequests)))));

        // İttifak
        inv.setItem(12, makeItem(Material.AMETHYST_CLUSTER,
                btn("diplomacy-alliance"),
                btn("diplomacy-alliance-lore1"),
                "",
                btn("diplomacy-allies-count", Map.of("count", String.valueOf(allyCount))),
                btn("diplomacy-requests-count", Map.of("count", String.valueOf(allianceInvites)))));

        // Saldırmazlık
        inv.setItem(13, makeItem(Material.SHIELD,
                btn("diplomacy-pact"),
                btn("diplomacy-pact-lore1"),
                btn("diplomacy-pact-lore2"),
                "",
                btn("diplomacy-pacts-count", Map.of("count", String.valueOf(pactCount))),
                btn("diplomacy-requests-count", Map.of("count", String.valueOf(pactRequests)))));
        // Para Gönder
        inv.setItem(14, makeItem(Material.GOLD_INGOT,
                btn("diplomacy-send-money"),
                btn("diplomacy-send-money-lore1")));
        // Ele Geçirilen
        int conqueredCount = dm.getConqueredTowns(town).size();
        // The conquered count is shown on the TOTEM_OF_UNDYING button.
        inv.setItem(15, makeItem(Material.TOTEM_OF_UNDYING,
                btn("diplomacy-conquered"),
                btn("diplomacy-conquered-lore1"),
                "",
                btn("diplomacy-conquered-count", Map.of("count", String.valueOf(conqueredCount)))));

        // Geri
        inv.setItem(22, makeItem(Material.ARROW, btn("back")));

        // Records DIPLOMACY so that clicks are routed to handleDiplomacy.
        register(player, MenuType.DIPLOMACY, inv);
    }
    /**
     * Shorthand with no section filter (all sections) and the default title.
     */
    void openDiplomacySelectMenu(Player player, Town town, String action) {
        openDiplomacySelectMenu(player, town, action, null, null);
    }

    /**
     * Builds the paged town list for one diplomatic action, grouped as incoming requests, towns
     * already in that relation, then the others.
     */
    void openDiplomacySelectMenu(Player player, Town town, String action, String sectionFilter, String titleKeyOverride) {
        // An override title key wins; otherwise the key follows the action.
        String titleKey = titleKeyOverride != null ? titleKeyOverride :
                switch (action) {
                    case "war" -> "diplomacy-war-select";
                    case "peace" -> "diplomacy-peace-select";
                    case "alliance" -> "diplomacy-alliance-select";
                    case "pact" -> "diplomacy-pact-select";
                    case "money" -> "diplomacy-money-select";
                    default -> "diplomacy-select";
                };

        // All towns except the player's own, sorted by name.
        List<Town> otherTowns = new ArrayList<>(tm.getAllTowns());
        // The player's own town is removed by a case-insensitive name match.
        otherTowns.removeIf(t -> t.getName().equalsIgnoreCase(town.getName()));
        otherTowns.sort(Comparator.comparing(Town::getName));

        // Gelen istekleri grupla
        List<String> incomingRequests = new ArrayList<>();
        // Incoming requests exist only for alliance, pact and peace.
        if ("alliance".equals(action)) {
            incomingRequests.addAll(dm.getPendingRequestsFor("ALLIANCE", town.getName()));
        } else if ("pact".equals(action)) {
            incomingRequests.addAll(dm.getPendingRequestsFor("NON_AGGRESSION", town.getName()));
        } else if ("peace".equals(action)) {
            incomingRequests.addAll(dm.getPendingRequestsFor("PEACE", town.getName()));
        }

        // Filtreleme ve gruplama
        List<Town> primaryTowns = new ArrayList<>();
        // The primary list holds towns already in the relation; the secondary list holds the rest.
        List<Town> secondaryTowns = new ArrayList<>();

        // Each other town is sorted into one group.
        for (Town t : otherTowns) {
            // Towns in a conquered relation with this one, in either direction, are left out
            // except for alliance and money.
            if (!"alliance".equals(action) && !"money".equals(action)) {
                if (dm.isConquered(town.getName(), t.getName()) || dm.isConquered(t.getName(), town.getName()))
                    continue;
            }
            // For both war and peace "primary" means currently at war; money has no primary group.
            boolean isPrimary = switch (action) {
                case "war" -> dm.isAtWar(town.getName(), t.getName());
                case "peace" -> dm.isAtWar(town.getName(), t.getName());
                case "alliance" -> town.isAlliedWith(t.getName());
                case "pact" -> dm.hasNonAggressionPact(town.getName(), t.getName());
                default -> false;
            };
            // Primary towns appear before secondary ones.
            if (isPrimary) {
                primaryTowns.add(t);
            } else {
                secondaryTowns.add(t);
            }
        }

        // SAYFALAMA
        List<Object> orderedEntries = new ArrayList<>();

        // Sabit sıralama: istekler, primary (filtreye göre), secondary
        boolean showAll = sectionFilter == null || "all".equals(sectionFilter);
        // Each flag is true with no filter or "all"; otherwise only its named section shows.
        boolean showPrimary = showAll || "primary".equals(sectionFilter);
        boolean showSecondary = showAll || "secondary".equals(sectionFilter);
        boolean showRequests = showAll || "requests".equals(sectionFilter);

        // Each shown section starts with a header entry that takes a slot and counts toward
        // paging.
        if (!incomingRequests.isEmpty() && showRequests) {
            // The header is stored as "SECTION:<message key>".
            orderedEntries.add("SECTION:diplomacy-section-requests");
            // Requests are stored as "REQ:<town name>".
            orderedEntries.addAll(incomingRequests.stream().map(r -> "REQ:" + r).toList());
        }

        // The primary header key depends on the action.
        if (!primaryTowns.isEmpty() && showPrimary) {
            String sectionKey = switch (action) {
                case "war" -> "diplomacy-section-atwar";
                case "peace" -> "diplomacy-section-atwar";
                case "alliance" -> "diplomacy-section-allies";
                case "pact" -> "diplomacy-section-pacts";
                default -> null;
            };
            // No header when the action has no primary key.
            if (sectionKey != null) orderedEntries.add("SECTION:" + sectionKey);
            // Town objects are stored directly.
            orderedEntries.addAll(primaryTowns);
        }

        // Others follow with their own header.
        if (!secondaryTowns.isEmpty() && showSecondary) {
            orderedEntries.add("SECTION:diplomacy-section-others");
            orderedEntries.addAll(secondaryTowns);
        }

        // Total entries, headers included. Example: 2 requests, 3 allies and 30 others give
        // 1+2+1+3+1+30 = 38, so page 0 shows 28 and page 1 shows 10.
        int totalItems = orderedEntries.size();
        // The page is not clamped here; arrows only appear when a further page exists.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 28 entries per page.
        int perPage = 28;
        int start = page * perPage;
        int end = Math.min(start + perPage, totalItems);

        // Entries fill the 28 inner slots in order.
        int[] slots = innerSlots(54);
        // The title comes from the chosen key.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle(titleKey));
        // Border first, then the entries and controls.
        fillBorder(inv, pane());

        // entryIdx counts every entry; slotIdx counts drawn slots.
        int entryIdx = 0;
        int slotIdx = 0;
        for (Object entry : orderedEntries) {
            // Entries before this page's start are skipped.
            if (entryIdx < start) {
                entryIdx++;
                continue;
            }
            // Stops at the page end or when the slots run out.
            if (entryIdx >= end) break;
            if (slotIdx >= slots.length) break;

            // Strings are headers or requests; Towns are towns.
            if (entry instanceof String s) {
                if (s.startsWith("SECTION:")) {
                    // 8 is the length of "SECTION:".
                    String sectionKey = s.substring(8);
                    String sectionTitle = c(btnRaw(sectionKey));
                    // A missing header text falls back to the key between dashes.
                    if (sectionTitle.isEmpty()) sectionTitle = c("&8--- " + sectionKey + " ---");
                    // The header is a grey pane, which handleDiplomacySelect ignores.
                    inv.setItem(slots[slotIdx++], makeItem(Material.GRAY_STAINED_GLASS_PANE, sectionTitle));
                } else if (s.startsWith("REQ:")) {
                    // 4 is the length of "REQ:".
                    String reqTownName = s.substring(4);
                    // The requesting town may have been deleted; then only the click hint is
                    // shown.
                    Town reqTown = tm.getTown(reqTownName);
                    List<String> lore = new ArrayList<>();
                    if (reqTown != null) {
                        lore.add(c("&7" + btnRaw("lore-mayor") + ": &e" + reqTown.getMayorName()));
                        if ("pact".equals(action)) {
                            // For pacts, the offered amount is stored on this town's record under
                            // the request key, and the days come from the diplomacy manager.
                            String amountStr = town.getDiplomacyValue("NON_AGGRESSION_REQUEST", reqTownName);
                            int days = dm.getPactRequestDays(reqTownName, town.getName());
                            // An unparseable amount simply omits the cost line.
                            if (amountStr != null) {
                                try {
                                    double amount = Double.parseDouble(amountStr);
                                    lore.add(btn("diplomacy-pact-cost",
                                            Map.of("cost", String.format("%,.2f", amount))));
                                } catch (NumberFormatException ignored) {}
                            }
                            lore.add(btn("diplomacy-pact-days", Map.of("days", String.valueOf(days))));
                        }
                        lore.add("");
                    }
                    // The click hint key is per action, e.g. "diplomacy-click-accept-pact".
                    lore.add(c(btnRaw("diplomacy-click-accept-" + action)));
                    // Requests are PAPER items named by the town; handleDiplomacySelect strips the
                    // colour to find the town.
                    inv.setItem(slots[slotIdx++], makeItem(Material.PAPER, c(reqTownName), lore.toArray(new String[0])));
                }
            } else if (entry instanceof Town t) {
                // Town entry lore: members, chunks and mayor.
                List<String> lore = new ArrayList<>();
                lore.add(c("&7" + btnRaw("lore-members") + ": &e" + t.getMemberCount()));
                lore.add(c("&7" + btnRaw("lore-chunks") + ": &e" + t.getChunkCount()));
                lore.add("");
                lore.add(c("&7" + btnRaw("lore-mayor") + ": &e" + t.getMayorName()));
                lore.add("");

                // Relations are read fresh for each entry.
                boolean atWar = dm.isAtWar(town.getName(), t.getName());
                boolean allied = town.isAlliedWith(t.getName());
                boolean pact = dm.hasNonAggressionPact(town.getName(), t.getName());

                // The war list shows full war details for towns at war.
                if ("war".equals(action)) {
                    if (atWar) {
                        lore.add(btn("diplomacy-status-war"));
                        lore.add("");
                        // Status, session and enemy points come from the other town's record keyed
                        // by this town; kills, deaths and own points from this town's record.
                        String status = t.getWarStatus(town.getName());
                        int session = t.getWarInt("WAR_SESSION", town.getName());
                        int totalSessions = t.getWarInt("WAR_TOTAL_SESSIONS", town.getName());
                        int points = t.getWarInt("WAR_POINTS", town.getName());
                        int kills = town.getWarInt("WAR_KILLS", t.getName());
                        int deaths = town.getWarInt("WAR_DEATHS", t.getName());
                        int myPoints = town.getWarInt("WAR_POINTS", t.getName());
                        long nextEvent = t.getWarLong("WAR_NEXT_EVENT", town.getName());
                        // Time to the next war event, never negative.
                        long remaining = Math.max(0, nextEvent - System.currentTimeMillis());
                        // SESSION_ACTIVE, WAITING and COMPLETED each get their own lines.
                        if ("SESSION_ACTIVE".equals(status)) {
                            lore.add(mm.get("war-info.session-active"));
                            // The remaining time appears only while positive.
                            if (remaining > 0)
                                lore.add(mm.get("war-info.session-remaining", Map.of("time", formatTime(remaining))));
                        } else if ("WAITING".equals(status)) {
                            lore.add(mm.get("war-info.waiting-status"));
                            if (remaining > 0)
                                lore.add(mm.get("war-info.next-session-in", Map.of("time", formatTime(remaining))));
                            else
                                lore.add(mm.get("war-info.next-session-planning"));
                        } else if ("COMPLETED".equals(status)) {
                            lore.add(mm.get("war-info.war-ended"));
                        }
                        // The session counter appears only when a total is known.
                        if (totalSessions > 0)
                            lore.add(mm.get("war-info.session-count", Map.of("session", String.valueOf(session), "total", String.valueOf(totalSessions))));
                        lore.add("");
                        lore.add(mm.get("war-info.our-points", Map.of("points", String.valueOf(myPoints))));
                        lore.add(mm.get("war-info.enemy-points", Map.of("points", String.valueOf(points))));
                        lore.add(mm.get("war-info.our-kills", Map.of("kills", String.valueOf(kills))));
                        lore.add(mm.get("war-info.our-deaths", Map.of("deaths", String.valueOf(deaths))));
                        // A recorded winner adds a winner or loser line.
                        String winner = town.getDiplomacyValue("WAR_WINNER", t.getName());
                        if (winner != null) {
                            lore.add("");
                            // Winner and loser are told apart by comparing with this town's name.
                            lore.add(winner.equals(town.getName()) ? mm.get("war-info.winner") : mm.get("war-info.loser"));
                        }
                    } else if (pact) {
                        lore.add(btn("diplomacy-status-pact"));
                    } else {
                        lore.add(btn("diplomacy-status-neutral"));
                        lore.add("");
                        lore.add(btn("diplomacy-click-declare-war"));
                    }
                } else if ("peace".equals(action)) {
                    // The peace list marks towns at war, then always shows the send hint.
                    if (atWar) lore.add(btn("diplomacy-status-war"));
                    lore.add("");
                    lore.add(btn("diplomacy-click-send-peace"));
                } else if ("alliance".equals(action)) {
                    // Allied towns show only their status.
                    if (allied) {
                        lore.add(btn("diplomacy-status-allied"));
                    } else {
                        lore.add(btn("diplomacy-status-neutral"));
                        lore.add("");
                        lore.add(btn("diplomacy-click-send-alliance"));
                    }
                } else if ("pact".equals(action)) {
                    // Pact towns show the days remaining.
                    if (pact) {
                        lore.add(btn("diplomacy-status-pact"));
                        // The expiry is stored as epoch milliseconds.
                        String expiryStr = town.getDiplomacyValue("NON_AGGRESSION", t.getName());
                        if (expiryStr != null) {
                            try {
                                long expiry = Long.parseLong(expiryStr);
                                long remaining = expiry - System.currentTimeMillis();
                                // Whole days, rounded down and never negative, e.g. 2.5 days left
                                // shows 2.
                                int remDays = Math.max(0, (int) (remaining / 86400000L));
                                lore.add(btn("diplomacy-pact-remaining-days", Map.of("days", String.valueOf(remDays))));
                            } catch (NumberFormatException ignored) {}
                        }
                    } else {
                        lore.add(btn("diplomacy-status-neutral"));
                        lore.add("");
                        lore.add(btn("diplomacy-click-send-pact"));
                    }
                } else if ("money".equals(action)) {
                    // The money list only shows the send hint.
                    lore.add(btn("diplomacy-click-send-money"));
                }
                // A town is a head of its mayor named "&e" plus the town name;
                // handleDiplomacySelect strips it to find the target.
                inv.setItem(slots[slotIdx++], makeSkullByName(t.getMayorName(), c("&e" + t.getName()), lore.toArray(new String[0])));
            }
            entryIdx++;
        }

        // Page arrows at 45 and 53.
        if (page > 0) inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        if (end < totalItems) inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        // Back arrow at 49.
        inv.setItem(49, makeItem(Material.ARROW, btn("diplomacy-back")));
        // Search via NAME_TAG at 51.
        inv.setItem(51, makeItem(Material.NAME_TAG, btn("search-town"), btn("search-town-lore")));

        // The menu type follows the action, so clicks route by action; the section filter is
        // kept aside for the page arrows.
        selectFilter.put(player.getUniqueId(), sectionFilter);
        // The menu type encodes the action, so the click switch can pass it back to
        // handleDiplomacySelect.
        MenuType type = switch (action) {
            case "war" -> MenuType.DIPLOMACY_WAR;
            case "peace" -> MenuType.DIPLOMACY_PEACE;
            case "alliance" -> MenuType.DIPLOMACY_ALLIANCE;
            case "pact" -> MenuType.DIPLOMACY_PACT;
            case "money" -> MenuType.DIPLOMACY_MONEY;
            default -> MenuType.DIPLOMACY;
        };
        // Registers with the action-specific type.
        register(player, type, inv);
    }

    /**
     * Hub clicks open the per-topic menus, each starting at page 0.
     */
    private void handleDiplomacy(Player player, ItemStack item) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        // Only the mayor may use diplomacy.
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }

        switch (item.getType()) {
            case IRON_SWORD -> {
                // Page 0 is set before opening, so a new list never starts on an old page.
                pageMap.put(player.getUniqueId(), 0);
                openWarOptionsMenu(player, town);
            }
            case WHITE_TULIP -> {
                pageMap.put(player.getUniqueId(), 0);
                openPeaceOptionsMenu(player, town);
            }
            case AMETHYST_CLUSTER -> {
                pageMap.put(player.getUniqueId(), 0);
                openAllianceOptionsMenu(player, town);
            }
            case SHIELD -> {
                pageMap.put(player.getUniqueId(), 0);
                openPactOptionsMenu(player, town);
            }
            case GOLD_INGOT -> {
                pageMap.put(player.getUniqueId(), 0);
                // Money goes straight to the select list without an options menu.
                openDiplomacySelectMenu(player, town, "money");
            }
            case TOTEM_OF_UNDYING -> {
                pageMap.put(player.getUniqueId(), 0);
                openConqueredMenu(player, town);
            }
            // Back to the town main menu.
            case ARROW -> openTownMenu(player, town);
            default -> {}
        }
    }

    // ===== SAVAŞ SEÇENEKLERİ MENÜSÜ =====
    void openWarOptionsMenu(Player player, Town town) {
        // War options: at-war list or declare list; the title comes from a button text.
        Inventory inv = Bukkit.createInventory(null, 27, c(btnRaw("diplomacy-war-options")));
        // Border first, then the two choices.
        fillBorder(inv, pane());
        // IRON_SWORD opens the "war" list filtered to towns already at war.
        inv.setItem(11, makeItem(Material.IRON_SWORD, btn("diplomacy-war-atwar")));
        // DIAMOND_SWORD opens the "war" list filtered to other towns.
        inv.setItem(15, makeItem(Material.DIAMOND_SWORD, btn("diplomacy-war-declare")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        // Page reset so the next list starts at page 0.
        pageMap.put(player.getUniqueId(), 0);
        // Records DIPLOMACY_WAR_OPTIONS so that clicks are routed to handleWarOptions.
        register(player, MenuType.DIPLOMACY_WAR_OPTIONS, inv);
    }

    // ===== BARIŞ SEÇENEKLERİ MENÜSÜ =====
    void openPeaceOptionsMenu(Player player, Town town) {
        // Peace options: at-war list, send list, incoming requests.
        Inventory inv = Bukkit.createInventory(null, 27, c(btnRaw("diplomacy-peace-options")));
        // Border first, then the choices.
        fillBorder(inv, pane());
        // IRON_SWORD opens the "war" list, not the peace list.
        inv.setItem(9, makeItem(Material.IRON_SWORD, btn("diplomacy-peace-atwar")));
        // WHITE_TULIP opens the peace list of towns at war.
        inv.setItem(13, makeItem(Material.WHITE_TULIP, btn("diplomacy-peace-send")));
        // PAPER opens only incoming peace requests.
        inv.setItem(17, makeItem(Material.PAPER, btn("diplomacy-peace-incoming")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        // Page reset.
        pageMap.put(player.getUniqueId(), 0);
        // Records DIPLOMACY_PEACE_OPTIONS so that clicks are routed to handlePeaceOptions.
        register(player, MenuType.DIPLOMACY_PEACE_OPTIONS, inv);
    }

    // ===== SALDIRMAZLIK SEÇENEKLERİ MENÜSÜ =====
    void openPactOptionsMenu(Player player, Town town) {
        // Pact options: current pacts, new pact, incoming requests.
        Inventory inv = Bukkit.createInventory(null, 27, c(btnRaw("diplomacy-pact-options")));
        // Border first, then the choices.
        fillBorder(inv, pane());
        // BOOK opens current pacts.
        inv.setItem(9, makeItem(Material.BOOK, btn("diplomacy-pact-current")));
        // SHIELD opens towns without a pact.
        inv.setItem(13, makeItem(Material.SHIELD, btn("diplomacy-pact-send")));
        // PAPER opens incoming pact requests.
        inv.setItem(17, makeItem(Material.PAPER, btn("diplomacy-pact-incoming")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        // Page reset.
        pageMap.put(player.getUniqueId(), 0);
        // Records DIPLOMACY_PACT_OPTIONS so that clicks are routed to handlePactOptions.
        register(player, MenuType.DIPLOMACY_PACT_OPTIONS, inv);
    }

    // ===== HANDLE METOTLARI =====
    private void handleWarOptions(Player player, ItemStack item) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        // Mayor only.
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        // Back to the diplomacy hub.
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.IRON_SWORD) {
            // Primary for "war" means towns already at war.
            openDiplomacySelectMenu(player, town, "war", "primary", null);
        } else if (item.getType() == Material.DIAMOND_SWORD) {
            // Secondary: towns that can be targeted.
            openDiplomacySelectMenu(player, town, "war", "secondary", null);
        }
    }

    /**
     * The town is re-read on each click.
     */
    private void handlePeaceOptions(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        // Mayor only.
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        // Back to the diplomacy hub.
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.IRON_SWORD) {
            // Opens the war list, so clicks there are handled as war actions.
            openDiplomacySelectMenu(player, town, "war", "primary", null);
        } else if (item.getType() == Material.WHITE_TULIP) {
            // Peace list filtered to towns at war.
            openDiplomacySelectMenu(player, town, "peace", "primary", null);
        } else if (item.getType() == Material.PAPER) {
            // Only incoming peace requests.
            openDiplomacySelectMenu(player, town, "peace", "requests", null);
        }
    }

    /**
     * The town is re-read on each click.
     */
    private void handlePactOptions(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        // Mayor only.
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        // Back to the diplomacy hub.
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.BOOK) {
            // Current pacts.
            openDiplomacySelectMenu(player, town, "pact", "primary", null);
        } else if (item.getType() == Material.SHIELD) {
            // Towns without a pact.
            openDiplomacySelectMenu(player, town, "pact", "secondary", null);
        } else if (item.getType() == Material.PAPER) {
            // Incoming pact requests.
            openDiplomacySelectMenu(player, town, "pact", "requests", null);
        }
    }

    /**
     * Alliance options: allies, ally permissions, invite, incoming requests.
     */
    void openAllianceOptionsMenu(Player player, Town town) {
        // The title comes from a button text.
        Inventory inv = Bukkit.createInventory(null, 27,
                c(btnRaw("diplomacy-alliance-options")));
        // Border first, then the choices.
        fillBorder(inv, pane());
        // BLUE_BANNER opens current allies.
        inv.setItem(9,  makeItem(Material.BLUE_BANNER, btn("diplomacy-alliance-allies")));
        // REPEATER opens the ally permission list.
        inv.setItem(11, makeItem(Material.REPEATER, btn("diplomacy-alliance-perms"),
                btn("diplomacy-alliance-perms-lore1"),
                btn("diplomacy-alliance-perms-lore2")));
        // AMETHYST_CLUSTER opens towns to invite.
        inv.setItem(13, makeItem(Material.AMETHYST_CLUSTER, btn("diplomacy-alliance-invite")));
        // PAPER opens incoming alliance requests.
        inv.setItem(17, makeItem(Material.PAPER, btn("diplomacy-alliance-incoming")));
        // Back arrow to the hub.
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        
        // Page reset.
        pageMap.put(player.getUniqueId(), 0);
        // Records DIPLOMACY_ALLIANCE_OPTIONS so that clicks are routed to handleAllianceOptions.
        register(player, MenuType.DIPLOMACY_ALLIANCE_OPTIONS, inv);
    }

    /**
     * Alliance options clicks.
     */
    private void handleAllianceOptions(Player player, ItemStack item) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Mayor only.
        if (!town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        // Back to the diplomacy hub.
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.BLUE_BANNER) {
            // Allies list.
            openDiplomacySelectMenu(player, town, "alliance", "primary", null);
        } else if (item.getType() == Material.REPEATER) {
            // Ally permission list.
            openAllyPermListMenu(player, town);
        } else if (item.getType() == Material.AMETHYST_CLUSTER) {
            // Towns to invite.
            openDiplomacySelectMenu(player, town, "alliance", "secondary", null);
        } else if (item.getType() == Material.PAPER) {
            // Incoming alliance requests.
            openDiplomacySelectMenu(player, town, "alliance", "requests", null);
        }
    }


    /**
     * Lists allied towns with how many permissions each has here; a head opens that ally's editor.
     */
    void openAllyPermListMenu(Player player, Town town) {
        // Ally town names from this town's alliance list.
        List<String> allies = town.getAlliances();
        // 54 slots.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("ally-perm-list"));
        // Border first, then the header and allies.
        fillBorder(inv, pane());
        // Header in slot 4.
        inv.setItem(4, makeItem(Material.REPEATER, btn("ally-perm-list-title"),
                btn("ally-perm-list-lore1"), btn("ally-perm-list-lore2")));
        // Up to 28 allies on the inner slots.
        int[] slots = innerSlots(54);
        int si = 0;
        // Each ally in list order.
        for (String allyName : allies) {
            if (si >= slots.length) break;
            Town allyTown = tm.getTown(allyName);
            // An ally whose town no longer exists is skipped without using a slot.
            if (allyTown == null) continue;
            // Permissions granted to that ally.
            Set<Town.Permission> perms = town.getAllyPermissions(allyName);
            int granted = perms.size();
            // Shown as "granted/total", where the total is all Permission constants.
            int total = Town.Permission.values().length;
            String allyMayor = allyTown.getMayorName();
            // The head name is "&b" plus the ally name; handleAllyPermList strips it to open the
            // editor.
            inv.setItem(slots[si++], makeSkullByName(allyMayor,
                    c("&b" + allyName),
                    btn("ally-perm-entry-lore1", Map.of("count", String.valueOf(granted), "total", String.valueOf(total))),
                    "",
                    btn("ally-perm-entry-lore2")));
        }
        // The barrier depends on the alliance list being empty, not on how many heads were drawn.
        if (allies.isEmpty()) {
            inv.setItem(22, makeItem(Material.BARRIER, btn("ally-perm-no-allies")));
        }
        // Back arrow; handleAllyPermList returns it to the alliance options.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records ALLIANCE_PERM_LIST so that clicks are routed to handleAllyPermList.
        register(player, MenuType.ALLIANCE_PERM_LIST, inv);
    }

 
    /**
     * Per-ally permission editor with the same grid, icons and paging as the member editor.
     */
    void openAllyPermEditMenu(Player player, Town town, String allyName) {
        // The title carries the ally's name.
        Inventory inv = Bukkit.createInventory(null, 54, c(mm.getRaw("gui-titles.ally-perm-edit", Map.of("town", allyName))));
        // Border first.
        fillBorder(inv, pane());
        // The header head is looked up with the ally name as owner.
        inv.setItem(4, makeSkullByName(allyName, c("&6&l" + allyName),
                btn("ally-perm-edit-title-lore")));
        // Permissions in declaration order.
        Town.Permission[] perms = Town.Permission.values();
        int[] validSlots = {
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        // The same icon order as in openPermissionsMenu; past the end, STONE is used.
        Material[] icons = {
                Material.GRASS_BLOCK, Material.DIAMOND_PICKAXE, Material.DIAMOND_SWORD, Material.BONE, Material.WATER_BUCKET, Material.STRING, Material.END_PORTAL_FRAME,
                Material.OAK_DOOR, Material.OAK_TRAPDOOR, Material.OAK_BUTTON, Material.LEVER, Material.FURNACE, Material.HOPPER, Material.DROPPER,
                Material.DISPENSER, Material.ANVIL, Material.ENCHANTING_TABLE, Material.BREWING_STAND, Material.BEACON, Material.CRAFTING_TABLE,
                Material.NOTE_BLOCK, Material.RED_BED, Material.MINECART, Material.OAK_BOAT, Material.ARMOR_STAND, Material.ITEM_FRAME,
                Material.REDSTONE, Material.LEAD, Material.NAME_TAG, Material.ZOMBIE_SPAWN_EGG, Material.BUCKET, Material.MILK_BUCKET,
                Material.SADDLE, Material.EMERALD, Material.STICK, Material.CHEST, Material.SHEARS,
                Material.POWERED_RAIL, Material.FEATHER
        };
        // The page comes from pageMap and is clamped below.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 21 per page.
        int perPage = validSlots.length;
        // With 39 permissions: ceil(39 / 21) − 1 = 1.
        int maxPage = (int) Math.ceil((double) perms.length / perPage) - 1;
        // Only too high a page is corrected; the value is written back in both branches.
        if (page > maxPage) {
            page = maxPage;
            pageMap.put(player.getUniqueId(), page);
        } else {
            pageMap.put(player.getUniqueId(), page);
        }
        // First permission index on this page.
        int start = page * perPage;
        // The last page may hold fewer.
        int end = Math.min(start + perPage, perms.length);
        // Slots advance with the permissions.
        int slotIdx = 0;
        // One item per permission on this page.
        for (int i = start; i < end; i++) {
            Town.Permission perm = perms[i];
            // At most 21 per page, so the index stays within validSlots.
            int s = validSlots[slotIdx++];
            // Read live from this town's ally settings.
            boolean granted = town.hasAllyPermission(allyName, perm);
            // Icon by absolute permission index.
            Material icon = i < icons.length ? icons[i] : Material.STONE;
            ItemStack item = new ItemStack(icon);
            ItemMeta meta = item.getItemMeta();
            // Green or red name by state.
            meta.setDisplayName(c((granted ? "&a" : "&c") + "● " + permDisplayName(perm)));
            List<String> lore = new ArrayList<>();
            lore.add(c("&8" + permDescription(perm)));
            lore.add("");
            lore.add(granted ? btn("settings-enabled") : btn("settings-disabled"));
            lore.add("");
            lore.add(btn("lore-click-toggle"));
            meta.setLore(lore);
            item.setItemMeta(meta);
            // The permission item goes into its slot.
            inv.setItem(s, item);
        }
        // Arrows at 47 and 51 here, unlike 45 and 53 in the member editor; handleAllyPermEdit uses
        // these slots.
        if (page > 0) inv.setItem(47, makeItem(Material.ARROW, btn("previous-page")));
        // Back arrow at 49.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        if (page < maxPage) inv.setItem(51, makeItem(Material.ARROW, btn("next-page")));
        // Page indicator at 48.
        inv.setItem(48, makeItem(Material.PAPER,
                btn("page-indicator", Map.of("page", String.valueOf(page + 1), "total", String.valueOf(maxPage + 1)))));
        // Records ALLIANCE_PERM_EDIT so that clicks are routed to handleAllyPermEdit.
        register(player, MenuType.ALLIANCE_PERM_EDIT, inv);
        // The ally name is kept in diplomacySearchAction, which handleAllyPermEdit reads. It is
        // stored after register, because the close event fired while the menu opens clears that
        // map.
        diplomacySearchAction.put(player.getUniqueId(), allyName);
    }

    /**
     * Ally list clicks.
     */
    private void handleAllyPermList(Player player, ItemStack item) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Back to the alliance options.
        if (item.getType() == Material.ARROW) {
            openAllianceOptionsMenu(player, town);
        } else if (item.getType() == Material.PLAYER_HEAD) {
            // The stripped head name is the ally town's name.
            String display = stripColor(item).trim();
            // Heads without a name are ignored.
            if (display.isEmpty()) return;
            // Opens the editor for that ally.
            openAllyPermEditMenu(player, town, display);
        }
    }

    /**
     * Editor clicks: back, page arrows or a single toggle.
     */
    private void handleAllyPermEdit(Player player, ItemStack item, int slot) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // The ally being edited, stored after register in openAllyPermEditMenu.
        String allyName = diplomacySearchAction.get(player.getUniqueId());
        // Without one, the list is shown again.
        if (allyName == null) { openAllyPermListMenu(player, town); return; }
        // Back to the ally list.
        if (slot == 49) {
            openAllyPermListMenu(player, town);
            return;
        }
        // Current page.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // Previous only above page 0.
        if (slot == 47 && page > 0) {
            pageMap.put(player.getUniqueId(), page - 1);
            openAllyPermEditMenu(player, town, allyName);
            return;
        }
        // Next; openAllyPermEditMenu clamps a step too far.
        if (slot == 51) {
            pageMap.put(player.getUniqueId(), page + 1);
            openAllyPermEditMenu(player, town, allyName);
            return;
        }
        // Permissions in declaration order.
        Town.Permission[] perms = Town.Permission.values();
        int[] validSlots = {
                19, 20, 21, 22, 23, 24, 25,
                28, 29, 30, 31, 32, 33, 34,
                37, 38, 39, 40, 41, 42, 43
        };
        // First permission index on this page.
        int start = page * validSlots.length;
        // Searches the page's slot list for the clicked slot.
        for (int i = 0; i < validSlots.length; i++) {
            int permIndex = start + i;
            // Slots past the last permission are ignored.
            if (permIndex >= perms.length) break;
            // Non-matching slots are skipped.
            if (validSlots[i] != slot) continue;
            // The stored state is flipped.
            town.setAllyPermission(allyName, perms[permIndex],
                    !town.hasAllyPermission(allyName, perms[permIndex]));
            // Saved right away.
            plugin.getStorageManager().saveAll();
            // Reopens to show the new state.
            openAllyPermEditMenu(player, town, allyName);
            return;
        }
    }

    /**
     * Paged list of towns this town conquered, with war results and the daily tribute.
     */
    void openConqueredMenu(Player player, Town town) {
        // The diplomacy manager supplies the conquered towns.
        List<Town> conquered = dm.getConqueredTowns(town);
        // The page is not clamped; the arrows only appear when valid.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 28 per page.
        int perPage = 28;
        int start = page * perPage;
        // End of this page's slice.
        int end = Math.min(start + perPage, conquered.size());
        // Inner slots for the heads.
        int[] slots = innerSlots(54);
        // The title comes from getTitle.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("diplomacy-conquered"));
        // Border first.
        fillBorder(inv, pane());
        int slotIdx = 0;
        // Each conquered town on this page.
        for (int i = start; i < end && slotIdx < slots.length; i++) {
            Town ct = conquered.get(i);
            List<String> lore = new ArrayList<>();
            // The end time comes from the conquered town's record keyed by this town.
            long endTime = ct.getWarLong("WAR_END_TIME", town.getName());
            // A date in "dd.MM.yyyy HH:mm", formatted in the JVM's default time zone; it is only
            // shown when positive.
            if (endTime > 0) lore.add(mm.get("war-info.conquered-date", Map.of("date", new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(endTime)))));
            // Same fee key and default as the bank menu.
            double feePerChunk = plugin.getConfig().getDouble("war.daily-fee-per-chunk", 10.0);
            int cChunks = ct.getChunkCount();
            // The tribute is the conquered town's chunks × fee, e.g. 15 × 10.0 = 150.00.
            lore.add(mm.get("war-info.daily-tribute", Map.of("amount", String.format("%,.2f", cChunks * feePerChunk))));
            // Own values come from this town's record and enemy values from the conquered town's.
            int wPoints = town.getWarInt("WAR_FINAL_POINTS", ct.getName());
            int lPoints = ct.getWarInt("WAR_FINAL_POINTS", town.getName());
            int wKills = town.getWarInt("WAR_KILLS", ct.getName());
            int lKills = ct.getWarInt("WAR_KILLS", town.getName());
            int wDeaths = town.getWarInt("WAR_DEATHS", ct.getName());
            int lDeaths = ct.getWarInt("WAR_DEATHS", town.getName());
            // Paired values on one line, joined with a grey bar.
            lore.add(mm.get("war-info.our-points", Map.of("points", String.valueOf(wPoints)))
                    + " §7| " + mm.get("war-info.enemy-points", Map.of("points", String.valueOf(lPoints))));
            lore.add(mm.get("war-info.conquered-our-kills", Map.of("kills", String.valueOf(wKills)))
                    + " §7| " + mm.get("war-info.conquered-enemy-kills", Map.of("kills", String.valueOf(lKills))));
            lore.add(mm.get("war-info.conquered-our-deaths", Map.of("deaths", String.valueOf(wDeaths)))
                    + " §7| " + mm.get("war-info.conquered-enemy-deaths", Map.of("deaths", String.valueOf(lDeaths))));
            // A head of the conquered town's mayor, named after the town.
            inv.setItem(slots[slotIdx++], makeSkullByName(ct.getMayorName(), c("&e" + ct.getName()), lore.toArray(new String[0])));
        }
        // Page arrows.
        if (page > 0) inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        if (end < conquered.size()) inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        // Back arrow in 49.
        inv.setItem(49, makeItem(Material.ARROW, btn("diplomacy-back")));
        // Records DIPLOMACY_CONQUERED so that clicks are routed to handleConqueredMenu.
        register(player, MenuType.DIPLOMACY_CONQUERED, inv);
    }

    /**
     * Arrows at 45 and 53 change page; any other arrow goes back.
     */
    private void handleConqueredMenu(Player player, ItemStack item, int slot) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Mayor only.
        if (!town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        // Page arrows by slot.
        if (item.getType() == Material.ARROW && (slot == 45 || slot == 53)) {
            // merge adds −1 or +1 to the stored page, starting from the added value if there is
            // none.
            pageMap.merge(player.getUniqueId(), slot == 45 ? -1 : 1, Integer::sum); openConqueredMenu(player, town);
        } else if (item.getType() == Material.ARROW) openDiplomacyMenu(player, town);
    }

    /**
     * Clicks in any of the five diplomacy select lists; action says which.
     */
    private void handleDiplomacySelect(Player player, ItemStack item, int slot, String action, boolean rightClick) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Mayor only.
        if (!town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }

        // Slots 45 and 53 are the previous and next arrows; the arrow in 49 is back.
        if (item.getType() == Material.ARROW && (slot == 45 || slot == 53)) {
            // Step the page, as in the conquered menu.
            pageMap.merge(player.getUniqueId(), slot == 45 ? -1 : 1, Integer::sum);
            // Reopens with the filter that openDiplomacySelectMenu stored for this player.
            openDiplomacySelectMenu(player, town, action, selectFilter.get(player.getUniqueId()), null);
        } else if (item.getType() == Material.ARROW) {
            // Back goes to the options menu of the action; money goes to the hub.
            switch (action) {
                case "war": openWarOptionsMenu(player, town); break;
                case "peace": openPeaceOptionsMenu(player, town); break;
                case "alliance": openAllianceOptionsMenu(player, town); break;
                case "pact": openPactOptionsMenu(player, town); break;
                default: openDiplomacyMenu(player, town); break;
            }
        } else if (item.getType() == Material.NAME_TAG) {
            // Search by town name, answered in chat.
            player.closeInventory();
            mm.send(player, "gui.enter-town-search");
            // The callback opens the search results for the same action.
            plugin.getChatInputManager().await(player, query -> {
                Town t = tm.getPlayerTown(player);
                // Nothing happens if the player has lost the town meanwhile.
                if (t == null) return;
                openDiplomacySearchMenu(player, t, query, action);
            });
        } else if (item.getType() == Material.PAPER) {
            // Paper items are incoming requests named by the requesting town.
            String rawName = ChatColor.stripColor(item.getItemMeta().getDisplayName()).trim();
            // A leading "✦" is dropped if the message formatting adds one.
            if (rawName.startsWith("✦")) rawName = rawName.substring(1).trim();
            // Empty names are ignored.
            if (rawName.isEmpty()) return;
            
            switch (action) {
                case "peace":
                    // A right click rejects: the pending peace request is removed in both
                    // directions.
                    if (rightClick) {
                        dm.removePendingRequest("PEACE", rawName, town.getName());
                        dm.removePendingRequest("PEACE", town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-peace-rejected", Map.of("town", rawName));
                    } else {
                        // A left click accepts.
                        dm.acceptPeace(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-peace-accepted", Map.of("town", rawName));
                    }
                    // Reopens with the two-argument overload, so the section filter resets to all
                    // sections.
                    openDiplomacySelectMenu(player, town, action);
                    break;
                case "alliance":
                    // A right click rejects the alliance.
                    if (rightClick) {
                        dm.rejectAlliance(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-alliance-broken", Map.of("town", rawName));
                    } else {
                        // A left click accepts it.
                        dm.acceptAlliance(town.getName(), rawName);
                        mm.send(player, "gui-buttons.diplomacy-alliance-accepted", Map.of("town", rawName));
                    }
                    openDiplomacySelectMenu(player, town, action);
                    break;
                case "pact":
                    // A right click rejects the pact.
                    if (rightClick) {
                        dm.rejectNonAggressionPact(town.getName(), rawName);
                        mm.send(player, "general.invite-declined");
                    } else {
                        // A left click accepts; the acceptance message is left to the diplomacy
                        // manager.
                        dm.acceptNonAggressionPact(town.getName(), rawName);
                    }
                    openDiplomacySelectMenu(player, town, action);
                    break;
            }
        } else if (item.getType() == Material.PLAYER_HEAD) {
            // Heads are towns; the stripped name is the town name.
            String targetTownName = stripColor(item).trim();
            if (targetTownName.isEmpty()) return;
            
            Town target = tm.getTown(targetTownName);
            // Unknown towns are ignored.
            if (target == null) return;

            switch (action) {
                case "war":
                    // No war on a town already at war.
                    if (dm.isAtWar(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-war-already"); return;
                    }
                    // Nor on a town with a pact.
                    if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-pact-exists"); return;
                    }
                    // Nor on an ally.
                    if (dm.isAllied(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-war-ally"); return;
                    }
                    player.closeInventory();
                    // Sends the declaration through the diplomacy manager.
                    dm.sendWarDeclaration(town.getName(), targetTownName);
                    break;
                case "peace":
                    player.closeInventory();
                    // Peace requests are sent without further checks here.
                    dm.sendPeaceRequest(town.getName(), targetTownName);
                    break;
                case "alliance":
                    // Inviting an existing ally gives a message instead.
                    if (dm.isAllied(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-alliance-already", Map.of("town", targetTownName)); return;
                    }
                    player.closeInventory();
                    // Sends the alliance invite.
                    dm.sendAllianceInvite(town.getName(), targetTownName);
                    break;
                case "pact":
                    // No second pact with the same town.
                    if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                        mm.send(player, "gui-buttons.diplomacy-pact-exists"); return;
                    }
                    player.closeInventory();
                    mm.send(player, "gui.enter-pact-amount");
                    // Two prompts in a row: amount, then days. The Town object from the click is
                    // captured for both checks.
                    plugin.getChatInputManager().await(player, amountStr -> {
                        // "iptal" or "cancel" ends the prompt.
                        if (amountStr.equalsIgnoreCase("iptal") || amountStr.equalsIgnoreCase("cancel")) {
                            mm.send(player, "gui.input-cancelled"); return;
                        }
                        try {
                            // Commas are removed, so "2,000" parses as 2000.0.
                            double amount = Double.parseDouble(amountStr.replace(",", ""));
                            // Zero, negative and non-finite amounts are rejected.
                            if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                            // The bank must hold the amount when it is typed; the diplomacy
                            // manager handles the money after that.
                            if (town.getBank() < amount) {
                                mm.send(player, "town-bank.not-enough-in-bank", Map.of("balance", fmt(town.getBank())));
                                return;
                            }
                            mm.send(player, "gui.enter-pact-days");
                            // The second prompt asks for the number of days.
                            plugin.getChatInputManager().await(player, daysStr -> {
                                if (daysStr.equalsIgnoreCase("iptal") || daysStr.equalsIgnoreCase("cancel")) {
                                    mm.send(player, "gui.input-cancelled"); return;
                                }
                                try {
                                    // Whole days only, at least 1.
                                    int days = Integer.parseInt(daysStr);
                                    if (days < 1) { 
                                        mm.send(player, "town-bank.invalid-amount"); return; 
                                    }
                                    // The offer is sent with the days and the amount.
                                    dm.sendNonAggressionPact(town.getName(), targetTownName, days, amount);
                                } catch (NumberFormatException e) {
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
                    // A single prompt for the amount to send.
                    plugin.getChatInputManager().await(player, amountStr -> {
                        if (amountStr.equalsIgnoreCase("iptal") || amountStr.equalsIgnoreCase("cancel")) {
                            mm.send(player, "gui.input-cancelled"); return;
                        }
                        try {
                            double amount = Double.parseDouble(amountStr.replace(",", ""));
                            // Same validation as for pacts.
                            if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                            if (town.getBank() < amount) {
                                mm.send(player, "town-bank.not-enough-in-bank", Map.of("balance", fmt(town.getBank())));
                                return;
                            }
                            // The transfer itself is done by the diplomacy manager.
                            dm.sendMoney(town.getName(), targetTownName, amount, plugin.getEconomy());
                        } catch (NumberFormatException ignored) {
                            mm.send(player, "town-bank.invalid-amount");
                        }
                    });
                    break;
            }
        }
    }

    /* ------------------------------------------------------------------ */
    /*  DİPLOMASİ: ARA MENÜSÜ                                              */
    /* ------------------------------------------------------------------ */

    /**
     * Diplomacy search menu – shows towns whose name contains the query,
     * excluding the player's own town, to pick from.
     */
    private void openDiplomacySearchMenu(Player player, Town town, String query, String action) {
        // The action and term are stored for handleDiplomacySearch; this runs from a chat callback
        // after the menu was closed, so no close event clears them right away.
        diplomacySearchAction.put(player.getUniqueId(), action);
        searchQuery.put(player.getUniqueId(), query);

        // Results are towns whose name contains the term, excluding the player's own, sorted by
        // name.
        List<Town> results = new ArrayList<>();
        // Case-insensitive match.
        String lowerQuery = query.toLowerCase();
        for (Town t : tm.getAllTowns()) {
            if (t.getName().toLowerCase().contains(lowerQuery)
                    && !t.getName().equalsIgnoreCase(town.getName())) {
                results.add(t);
            }
        }
        // Sorted by name, case-sensitive.
        results.sort(Comparator.comparing(Town::getName));

        // The title shows the term.
        Inventory inv = Bukkit.createInventory(null, 54,
                c("&8🔍 &6Town Search &8- &e" + query));
        // Border first.
        fillBorder(inv, pane());

        // A barrier marks no results.
        if (results.isEmpty()) {
            inv.setItem(22, makeItem(Material.BARRIER,
                    btn("search-no-results"),
                    btn("search-no-results-lore1")));
        } else {
            // Up to 28 results, no paging.
            int[] slots = innerSlots(54);
            for (int i = 0; i < results.size() && i < slots.length; i++) {
                Town t = results.get(i);
                List<String> lore = new ArrayList<>();
                // Mayor, members and chunks.
                lore.add(c("&7" + btnRaw("lore-mayor") + ": &e" + t.getMayorName()));
                lore.add(c("&7" + btnRaw("lore-members") + ": &e" + t.getMemberCount()));
                lore.add(c("&7" + btnRaw("lore-chunks") + ": &e" + t.getChunkCount()));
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
                // The head is named after the town, read back by handleDiplomacySearch.
                inv.setItem(slots[i], makeSkullByName(t.getMayorName(),
                        c("&e" + t.getName()), lore.toArray(new String[0])));
            }
        }

        // Back arrow.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records DIPLOMACY_SEARCH so that clicks are routed to handleDiplomacySearch.
        register(player, MenuType.DIPLOMACY_SEARCH, inv);
    }

    /**
     * Handles clicks in the diplomacy search results.
     * Clicking a town head initiates the pending diplomatic action.
     */
    private void handleDiplomacySearch(Player player, ItemStack item, boolean rightClick) {
        // The town is re-read; the stored action is dropped on failure.
        Town town = tm.getPlayerTown(player);
        if (town == null) { diplomacySearchAction.remove(player.getUniqueId()); player.closeInventory(); return; }
        // Mayor only; the stored action is dropped.
        if (!town.isMayor(player.getUniqueId())) {
            diplomacySearchAction.remove(player.getUniqueId());
            player.closeInventory(); return;
        }

        // The pending action from openDiplomacySearchMenu.
        String action = diplomacySearchAction.get(player.getUniqueId());
        // Without one, the menu closes.
        if (action == null) { player.closeInventory(); return; }

        // Back clears the search state and opens the full select list for the action.
        if (item.getType() == Material.ARROW) {
            diplomacySearchAction.remove(player.getUniqueId());
            searchQuery.remove(player.getUniqueId());
            openDiplomacySelectMenu(player, town, action);
            return;
        }

        // Only heads act beyond this point.
        if (item.getType() != Material.PLAYER_HEAD) return;

        // The stripped head name is the town name.
        String targetTownName = stripColor(item).trim();
        if (targetTownName.isEmpty()) return;

        Town target = tm.getTown(targetTownName);
        // Unknown towns are ignored.
        if (target == null) return;

        // The search state is cleared before the action runs.
        diplomacySearchAction.remove(player.getUniqueId());
        searchQuery.remove(player.getUniqueId());

        switch (action) {
            case "war" -> {
                // War checks here cover an existing war and a pact.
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
                // Peace is sent without checks.
                dm.sendPeaceRequest(town.getName(), targetTownName);
            }
            case "alliance" -> {
                // An existing ally gets a message instead of an invite.
                if (dm.isAllied(town.getName(), targetTownName)) {
                    mm.send(player, "gui-buttons.diplomacy-alliance-accepted",
                            Map.of("town", targetTownName));
                    return;
                }
                player.closeInventory();
                // Sends the alliance invite.
                dm.sendAllianceInvite(town.getName(), targetTownName);
            }
            case "pact" -> {
                // No second pact with the same town.
                if (dm.hasNonAggressionPact(town.getName(), targetTownName)) {
                    mm.send(player, "gui-buttons.diplomacy-pact-exists");
                    return;
                }
                player.closeInventory();
                // Prompt for the pact amount; the days follow in a nested prompt.
                mm.send(player, "gui.enter-pact-amount");
                // The bank is only checked here; sendNonAggressionPact takes the amount once.
                plugin.getChatInputManager().await(player, input -> {
                    // "iptal" or "cancel" ends the prompt.
                    if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                        mm.send(player, "gui.input-cancelled"); return;
                    }
                    try {
                        // Commas are removed before parsing.
                        double pactAmount = Double.parseDouble(input.replace(",", ""));
                        // Zero, negative and non-finite amounts are rejected.
                        if (!Double.isFinite(pactAmount) || pactAmount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                        // The bank check uses the Town object captured at click time.
                        if (town.getBank() < pactAmount) {
                            mm.send(player, "town-bank.not-enough-in-bank",
                                    Map.of("balance", fmt(town.getBank()))); return;
                        }
                        // Asks for the number of days next.
                        mm.send(player, "gui.enter-pact-days");
                        // This nested prompt captures pactAmount and town from the outer prompt.
                        plugin.getChatInputManager().await(player, daysInput -> {
                            if (daysInput.equalsIgnoreCase("iptal") || daysInput.equalsIgnoreCase("cancel")) {
                                mm.send(player, "gui.input-cancelled"); return;
                            }
                            try {
                                // At least one whole day.
                                int days = Integer.parseInt(daysInput);
                                if (days < 1) {
                                    mm.send(player, "town-bank.invalid-amount"); return;
                                }
                                // Sends the pact offer.
                                dm.sendNonAggressionPact(town.getName(), targetTownName, days, pactAmount);
                            } catch (NumberFormatException ex) {
                                mm.send(player, "town-bank.invalid-amount");
                            }
                        });
                    } catch (NumberFormatException e) {
                        mm.send(player, "town-bank.invalid-amount");
                    }
                });
            }
            case "money" -> {
                // Money is sent after a single amount prompt.
                player.closeInventory();
                mm.send(player, "gui.enter-money-amount");
                plugin.getChatInputManager().await(player, input -> {
                    if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                        mm.send(player, "gui.input-cancelled"); return;
                    }
                    try {
                        // Commas are removed before parsing.
                        double amount = Double.parseDouble(input.replace(",", ""));
                        // Zero, negative and non-finite amounts are rejected.
                        if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
                        // The bank must cover the amount.
                        if (town.getBank() < amount) {
                            mm.send(player, "town-bank.not-enough-in-bank",
                                    Map.of("balance", fmt(town.getBank()))); return;
                        }
                        // The transfer is done by the diplomacy manager.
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
        // Admin list of all towns with mayor, members, chunks and bank; mayor online status
        // colours the name.
        List<Town> towns = new ArrayList<>(tm.getAllTowns());
        // Sorted by name, ignoring case.
        towns.sort(Comparator.comparing(Town::getName, String.CASE_INSENSITIVE_ORDER));

        // The stored page is clamped only at the top, below.
        int page  = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 28 per page.
        int perPage = 28;
        // Total towns.
        int total   = towns.size();
        // Integer ceiling division: 57 towns give (57 + 27) / 28 = 3; at least 1.
        int pages   = Math.max(1, (total + perPage - 1) / perPage);
        // Too high a page is pulled back but not written to pageMap.
        if (page >= pages) page = pages - 1;

        // First index of this page.
        int start = page * perPage;
        // End of this page's slice.
        int end   = Math.min(start + perPage, total);

        // Inner slots for the heads.
        int[]     slots = innerSlots(54);
        // The title comes from getTitle.
        Inventory inv   = Bukkit.createInventory(null, 54, getTitle("admin-town-list"));
        // Border first.
        fillBorder(inv, pane());

        // Each town on this page.
        for (int i = start; i < end && (i - start) < slots.length; i++) {
            Town   t        = towns.get(i);
            // The mayor name may be null; "?" is shown instead.
            String mayorName = t.getMayorName();
            // Online if any online player has the mayor's UUID.
            boolean online  = Bukkit.getOnlinePlayers().stream()
                    .anyMatch(p -> p.getUniqueId().equals(t.getMayor()));
            // Green when the mayor is online, grey otherwise.
            String color   = online ? "&a" : "&7";
            // Named after the town; handleAdminTownList strips the colour to find the town.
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
        // Page indicator in slot 49.
        inv.setItem(49, makeItem(Material.PAPER,
                c("&7" + btnRaw("page") + " &e" + (page + 1) + "&7/&e" + pages)));
        // Next arrow while more towns follow.
        if (end < total)
            inv.setItem(53, makeItem(Material.ARROW, btn("next")));

        // Search
        inv.setItem(47, makeItem(Material.COMPASS,
                btn("admin-town-search"),
                btn("admin-town-search-lore")));
        // Records ADMIN_TOWN_LIST so that clicks are routed to handleAdminTownList.
        register(player, MenuType.ADMIN_TOWN_LIST, inv);
    }

    /* ------------------------------------------------------------------ */
    /*                    ADMIN: ŞEHİR DETAYI                             */
    /* ------------------------------------------------------------------ */

    public void openAdminTownDetailMenu(Player player, Town town) {
        // Admin detail of one town: info book and member heads.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("admin-town-detail"));
        // Border first.
        fillBorder(inv, pane());

        // Town info
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        // Info book in slot 4.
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
        // Online members first, then by name ignoring case. The online check runs inside the
        // comparator, scanning online players for each comparison.
        members.sort((a, b) -> {
            boolean aOnline = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(a));
            boolean bOnline = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(b));
            // Online before offline.
            if (aOnline != bOnline) return aOnline ? -1 : 1;
            String an = Optional.ofNullable(Bukkit.getOfflinePlayer(a).getName()).orElse("");
            String bn = Optional.ofNullable(Bukkit.getOfflinePlayer(b).getName()).orElse("");
            // Same status: by name.
            return an.compareToIgnoreCase(bn);
        });

        // Up to 28 member heads.
        int[] slots = innerSlots(54);
        // Members past the inner slots are not shown.
        for (int i = 0; i < members.size() && i < slots.length; i++) {
            UUID    uuid     = members.get(i);
            // Online status for the colour and badge.
            boolean online   = Bukkit.getOnlinePlayers().stream().anyMatch(p -> p.getUniqueId().equals(uuid));
            boolean isMayor  = town.isMayor(uuid);
            // The name falls back to the UUID text.
            String  name     = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName())
                               .orElse(uuid.toString());
            String color     = online ? "&a" : "&7";
            List<String> lore = new ArrayList<>();
            // Online or offline badge.
            if (online) lore.add(btn("admin-town-detail-online"));
            else        lore.add(btn("admin-town-detail-offline"));
            // The mayor gets an extra badge.
            if (isMayor) lore.add(btn("mayor-badge"));
            // The member head goes into its slot.
            inv.setItem(slots[i], makeSkullByUUID(uuid, c(color + name), lore));
        }

        // Back arrow to the admin list.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records ADMIN_TOWN_DETAIL so that clicks are routed to handleAdminTownDetail.
        register(player, MenuType.ADMIN_TOWN_DETAIL, inv);
    }

    /* ================================================================== */
    /*                         CLICK HANDLERS                             */
    /* ================================================================== */

    private void handleAdminTownList(Player player, ItemStack item, int slot) {
        // Admin list and admin search clicks.
        switch (item.getType()) {
            case PLAYER_HEAD -> {
                // The stripped head name is the town name; it is not trimmed before the lookup.
                String townName = stripColor(item);
                // Empty names are ignored.
                if (townName.isEmpty()) return;
                Town town = tm.getTown(townName);
                // Unknown towns are ignored.
                if (town == null) return;
                // Opens the detail view.
                openAdminTownDetailMenu(player, town);
            }
            case ARROW -> {
                // Current page.
                int page = pageMap.getOrDefault(player.getUniqueId(), 0);
                // The display text decides the direction.
                String display = stripColor(item);
                // Direction is taken from the arrow's stripped display text: a name containing
                // "nceki" pages back, anything else pages forward. Renaming the previous button's
                // message must keep that fragment or both arrows page forward. The arrow in slot 49
                // is the search results' back arrow; it reopens the list on its stored page.
                if (slot != 49) pageMap.put(player.getUniqueId(), display.contains("nceki") ? Math.max(0, page - 1) : page + 1);
                // Reopens the list.
                openAdminTownListMenu(player);
            }
            case COMPASS -> {
                // Ask for the search text in chat
                player.closeInventory();
                // Prompt for a search term.
                mm.send(player, "gui.enter-town-search");
                // The typed text opens the search results.
                plugin.getChatInputManager().await(player, input -> openAdminTownListSearchMenu(player, input));
            }
            default -> {}
        }
    }

    /**
     * Detail view: only the back arrow acts.
     */
    private void handleAdminTownDetail(Player player, ItemStack item) {
        // Back to the admin list at its stored page.
        if (item.getType() == Material.ARROW) openAdminTownListMenu(player);
    }

    /* -- Search results for admin town list ---------------------------------- */

    private void openAdminTownListSearchMenu(Player player, String query) {
        // The search results reuse MenuType.ADMIN_TOWN_LIST, so clicks here go through
        // handleAdminTownList: heads open details, the compass searches again and the back arrow
        // reopens the list on the page stored in pageMap.
        searchQuery.put(player.getUniqueId(), query);

        // Every town whose name contains the term, ignoring case.
        List<Town> results = new ArrayList<>();
        // Lower-cased term.
        String lowerQuery = query.toLowerCase();
        for (Town t : tm.getAllTowns()) {
            // Case-insensitive substring match.
            if (t.getName().toLowerCase().contains(lowerQuery)) results.add(t);
        }
        // Sorted by name, ignoring case.
        results.sort(Comparator.comparing(Town::getName, String.CASE_INSENSITIVE_ORDER));

        // Same title as the list, since it is registered as the same type.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("admin-town-list"));
        // Border first.
        fillBorder(inv, pane());
        // Up to 28 results, no paging.
        int[] slots = innerSlots(54);
        // Each result gets a head.
        for (int i = 0; i < results.size() && i < slots.length; i++) {
            Town   t        = results.get(i);
            // The mayor name may be null; "?" is shown.
            String mayorName = t.getMayorName();
            // Online check for the colour.
            boolean online  = Bukkit.getOnlinePlayers().stream()
                    .anyMatch(p -> p.getUniqueId().equals(t.getMayor()));
            String color = online ? "&a" : "&7";
            // Same head layout as the list.
            inv.setItem(slots[i], makeSkullByName(
                    mayorName != null ? mayorName : "?",
                    c(color + t.getName()),
                    btn("admin-town-list-lore1", Map.of("mayor", mayorName != null ? mayorName : "?")),
                    btn("admin-town-list-lore2", Map.of("members", String.valueOf(t.getMemberCount()))),
                    btn("admin-town-list-lore3", Map.of("chunks", String.valueOf(t.getChunkCount()))),
                    btn("admin-town-list-lore4", Map.of("bank", fmt(t.getBank())))));
        }
        // The compass shows the current term and searches again when clicked.
        inv.setItem(47, makeItem(Material.COMPASS,
                btn("admin-town-search"),
                btn("admin-town-search-searching"),
                c("&7" + query)));
        // The back arrow in 49 tells handleAdminTownList to reopen the list without changing the
        // page.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Registered as ADMIN_TOWN_LIST.
        register(player, MenuType.ADMIN_TOWN_LIST, inv);
    }

    /* ------------------------------------------------------------------ */
    /*                     CIFTCI — İSTATİSTİK MENÜSÜ                    */
    /* ------------------------------------------------------------------ */

    void openFarmerStatsMenu(Player player, Town town) {
        // Mayor only, and only when a farmer exists.
        if (!town.isMayor(player.getUniqueId()) || !plugin.getFarmerManager().hasFarmer(town.getName())) return;
        // The farmer whose statistics are shown.
        Farmer farmer = plugin.getFarmerManager().getFarmer(town.getName());
        // Periodic counters are reset if due before being read.
        farmer.checkAndResetStats();
        // 54 slots.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("farmer-stats-menu"));
        // Border first.
        fillBorder(inv, pane());
        // Header book in slot 4.
        inv.setItem(4, makeItem(Material.BOOK, btn("farmer-stats-title")));
        // Daily, weekly, monthly and total pairs of produced and earned values; produced counts as
        // plain numbers, earnings through fmt.
        inv.setItem(20, makeItem(Material.WHEAT,         btn("stats-daily-produced"),   btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getDailyProduced())))));
        inv.setItem(21, makeItem(Material.GOLD_INGOT,    btn("stats-daily-earned"),     btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getDailyEarned())))));
        inv.setItem(23, makeItem(Material.WHEAT,         btn("stats-weekly-produced"),  btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getWeeklyProduced())))));
        inv.setItem(24, makeItem(Material.GOLD_INGOT,    btn("stats-weekly-earned"),    btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getWeeklyEarned())))));
        inv.setItem(29, makeItem(Material.WHEAT,         btn("stats-monthly-produced"), btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getMonthlyProduced())))));
        inv.setItem(30, makeItem(Material.GOLD_INGOT,    btn("stats-monthly-earned"),   btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getMonthlyEarned())))));
        inv.setItem(32, makeItem(Material.DIAMOND,       btn("stats-total-produced"),   btn("stats-produced-lore",  Map.of("amount", String.valueOf(farmer.getTotalProduced())))));
        inv.setItem(33, makeItem(Material.DIAMOND_BLOCK, btn("stats-total-earned"),     btn("stats-earned-lore",    Map.of("amount", fmt(farmer.getTotalEarned())))));
        // Back arrow; handleFarmerStats sends it to the farmer menu.
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records FARMER_STATS so that clicks are routed to handleFarmerStats.
        register(player, MenuType.FARMER_STATS, inv);
    }

    /**
     * Only the back arrow acts.
     */
    private void handleFarmerStats(Player player, ItemStack item, int slot) {
        // The town is re-read on each click.
        Town town = tm.getPlayerTown(player);
        // Mayor only.
        if (town == null || !town.isMayor(player.getUniqueId())) { player.closeInventory(); return; }
        // Back to the farmer menu.
        if (item.getType() == Material.ARROW) openFarmerMenu(player, town);
    }

    // ─────────────────────────────────────────────────────────────
    // ★ SATILIK KASABALAR MENÜSÜ
    // ─────────────────────────────────────────────────────────────

    void openTownForSaleListMenu(Player player) {
        // The filter set by the sign or chat callback; null or empty means none.
        String searchFilter = searchQuery.get(player.getUniqueId());

        // Satılık kasabaları filtrele
        Town playerTown = tm.getPlayerTown(player);
        // Only towns marked for sale, narrowed by a case-insensitive name match when filtered.
        List<Town> forSaleTowns = new ArrayList<>();
        for (Town t : tm.getAllTowns()) {
            if (t.isForSale()) {
                // With no filter every for-sale town is kept.
                if (searchFilter == null || searchFilter.isEmpty() ||
                        t.getName().toLowerCase().contains(searchFilter.toLowerCase())) {
                    forSaleTowns.add(t);
                }
            }
        }
        // Sorted by name, case-sensitive.
        forSaleTowns.sort(Comparator.comparing(Town::getName));

        // The page is clamped and written back below.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        // 28 per page.
        int perPage = 28;
        // Total listed towns.
        int total = forSaleTowns.size();
        // At least one page.
        int pages = Math.max(1, (int) Math.ceil((double) total / perPage));
        // Clamped into range, e.g. after the filter shrank the list.
        page = Math.max(0, Math.min(page, pages - 1));
        // Written back, so the arrows step from a valid page.
        pageMap.put(player.getUniqueId(), page);

        // The title comes from getTitle.
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("town-for-sale"));
        // Border first.
        fillBorder(inv, pane());

        // With a filter, the header name also shows the filter text.
        String listTitle = (searchFilter != null && !searchFilter.isEmpty())
                ? btn("for-sale-list") + c(" &8- &e" + searchFilter)
                : btn("for-sale-list");

        // Header in slot 4.
        inv.setItem(4, makeItem(Material.GOLD_BLOCK, listTitle,
                btn("for-sale-list-lore")));

        // First index of this page.
        int start = page * perPage;
        // End of this page's slice.
        int end = Math.min(start + perPage, total);
        // Inner slots for the heads.
        int[] slots = innerSlots(54);
        // Slot counter.
        int si = 0;

        // Each town on this page.
        for (int i = start; i < end && si < slots.length; i++) {
            Town t = forSaleTowns.get(i);
            List<String> lore = new ArrayList<>();
            // Price, seller and a click hint.
            lore.add(btn("for-sale-item-lore1", Map.of("price", fmt(t.getForSalePrice()))));
            // Seller name, falling back to the mayor.
            String seller = t.getSellerName() != null ? t.getSellerName() : t.getMayorName();
            lore.add(btn("for-sale-item-lore2", Map.of("seller", seller)));
            lore.add("");
            lore.add(btn("for-sale-item-lore3"));

            // Oyuncunun kendi kasabası ise farklı başlık göster
            boolean isOwnTown = playerTown != null && playerTown.getName().equalsIgnoreCase(t.getName());
            // handleTownForSaleList looks the town up by this stripped name, so both messages must
            // render as the bare town name for the click to resolve.
            String displayName = isOwnTown
                    ? btn("for-sale-list-your-town", Map.of("town", t.getName()))
                    : btn("for-sale-item", Map.of("town", t.getName()));

            if (isOwnTown) {
                // Inserted at the top of the lore.
                lore.add(0, btn("for-sale-list-your-town-lore1", Map.of("price", fmt(t.getForSalePrice()))));
            }

            // A head of the mayor, with the chosen name.
            inv.setItem(slots[si++], makeSkullByName(t.getMayorName(), displayName, lore.toArray(new String[0])));
        }

        // Alt barı
        // Arama
        inv.setItem(45, makeItem(Material.OAK_SIGN, btn("for-sale-search"),
                btn("for-sale-search-lore")));

        // The previous arrow is in 46 here, since the search sign takes 45.
        if (page > 0) inv.setItem(46, makeItem(Material.ARROW, btn("previous")));
        // Next arrow in 53.
        if (end < total) inv.setItem(53, makeItem(Material.ARROW, btn("next")));

        // back
        inv.setItem(48, makeItem(Material.DARK_OAK_DOOR, btn("back")));

        // Refresh in slot 49 as an EMERALD; handleTownForSaleList tells it apart from the emerald
        // in 50 by slot.
        inv.setItem(49, makeItem(Material.EMERALD, btn("for-sale-refresh"),
                btn("for-sale-refresh-lore")));

        // Mayor ise kendi kasabasını satışa çıkar
        if (playerTown != null && playerTown.isMayor(player.getUniqueId())) {
            // For the mayor: manage their listing when already for sale, otherwise offer to sell.
            if (playerTown.isForSale()) {
                // EMERALD in slot 50 opens the detail view of the mayor's own listing.
                inv.setItem(50, makeItem(Material.EMERALD, btn("for-sale-list-your-town",
                                Map.of("town", playerTown.getName())),
                        btn("for-sale-list-your-town-lore1", Map.of("price", fmt(playerTown.getForSalePrice()))),
                        "",
                        btn("for-sale-list-your-town-lore2")));
            } else {
                // GREEN_WOOL starts the listing prompt.
                inv.setItem(50, makeItem(Material.GREEN_WOOL, btn("sell-my-town"),
                        btn("sell-my-town-lore1"),
                        btn("sell-my-town-lore2")));
            }
        }

        // Records TOWN_FOR_SALE_LIST so that clicks are routed to handleTownForSaleList.
        register(player, MenuType.TOWN_FOR_SALE_LIST, inv);
    }

    // Satılık kasaba detay menüsü
    void openTownForSaleDetailMenu(Player player, Town targetTown) {
        // The title carries the town's name.
        Inventory inv = Bukkit.createInventory(null, 54, c(mm.getRaw("gui-titles.town-for-sale-detail", Map.of("town", targetTown.getName()))));
        // Border first.
        fillBorder(inv, pane());

        // The viewer's rank in the target town decides between buy and manage buttons.
        boolean isMayor = targetTown.isMayor(player.getUniqueId());
        // Buttons appear only while the town is for sale.
        boolean isForSale = targetTown.isForSale();

        // Upkeep hesapla
        double upkeepPerChunk = plugin.getConfig().getDouble("town.upkeep-per-chunk", 10.0);
        // Upkeep as chunks × rate, shown on the tax line below.
        double dailyUpkeep = targetTown.getChunkCount() * upkeepPerChunk;

        // Durum bilgileri
        String farmerStatus = plugin.getFarmerManager().hasFarmer(targetTown.getName()) ? btn("status-enabled") : btn("status-disabled");
        // Status texts for PVP and visitors.
        String pvpStatus = targetTown.getSetting(Town.Setting.PVP) ? btn("status-enabled") : btn("status-disabled");
        // Visitor status text.
        String visitorStatus = targetTown.getSetting(Town.Setting.VISITORS) ? btn("status-enabled") : btn("status-disabled");

        // Ana bilgi kafası (slot 4)
        List<String> infoLore = new ArrayList<>();
        // The price shows 0 when the town is not for sale.
        infoLore.add(btn("for-sale-detail-lore-price", Map.of("price", fmt(isForSale ? targetTown.getForSalePrice() : 0.0))));
        // Seller, falling back to the mayor.
        String seller = targetTown.getSellerName() != null ? targetTown.getSellerName() : targetTown.getMayorName();
        // Seller line.
        infoLore.add(btn("for-sale-detail-lore-seller", Map.of("seller", seller)));
        infoLore.add("");
        // Town facts follow.
        infoLore.add(btn("for-sale-detail-lore-level", Map.of("level", String.valueOf(targetTown.getLevel()))));
        infoLore.add(btn("for-sale-detail-lore-members", Map.of("count", String.valueOf(targetTown.getMemberCount()))));
        infoLore.add(btn("for-sale-detail-lore-chunks", Map.of("count", String.valueOf(targetTown.getChunkCount()))));
        infoLore.add(btn("for-sale-detail-lore-bank", Map.of("amount", fmt(targetTown.getBank()))));
        infoLore.add(btn("for-sale-detail-lore-founded", Map.of("date", targetTown.getFoundedDate())));
        infoLore.add("");
        // Upkeep shown as the tax line.
        infoLore.add(btn("for-sale-detail-lore-tax", Map.of("amount", fmt(dailyUpkeep))));

        // Farmer, PVP and visitor status.
        infoLore.add(btn("for-sale-detail-lore-farmer", Map.of("status", farmerStatus)));
        infoLore.add(btn("for-sale-detail-lore-pvp", Map.of("status", pvpStatus)));
        infoLore.add(btn("for-sale-detail-lore-visitors", Map.of("status", visitorStatus)));

        // Savaş sayısı
        int warsWon = 0;
        // Wars are counted won or lost only when a winner is recorded.
        int warsLost = 0;
        // Over every town in the target's war list.
        for (String enemy : targetTown.getWars()) {
            String winner = targetTown.getDiplomacyValue("WAR_WINNER", enemy);
            // No winner yet: not counted.
            if (winner != null) {
                // Winner equals the target's name: won; otherwise lost.
                if (winner.equals(targetTown.getName())) warsWon++;
                else warsLost++;
            }
        }
        // Won and lost counts line.
        infoLore.add(btn("for-sale-detail-lore-wars", Map.of("won", String.valueOf(warsWon), "lost", String.valueOf(warsLost))));

        // The slot 4 head is named "&6&l" plus the town name; the buy handler reads this slot back
        // to find the town.
        inv.setItem(4, makeSkullByName(targetTown.getMayorName(),
                c("&6&l" + targetTown.getName()),
                infoLore.toArray(new String[0])));

        // Satın al butonu (mayor değilse)
        if (isForSale && !isMayor) {
            // Non-mayor buyers see their own balance; 0 without an economy.
            double balance = plugin.getEconomy() != null ? plugin.getEconomy().getBalance(player) : 0;
            // EMERALD_BLOCK buy button in slot 31.
            inv.setItem(31, makeItem(Material.EMERALD_BLOCK, btn("for-sale-buy"),
                    btn("for-sale-buy-lore1", Map.of("town", targetTown.getName())),
                    btn("for-sale-buy-lore2", Map.of("price", fmt(targetTown.getForSalePrice()))),
                    btn("for-sale-buy-lore3", Map.of("balance", fmt(balance)))));
        }

        // Mayor ise fiyat değiştir / satışı kaldır
        if (isForSale && isMayor) {
            // The mayor gets a GREEN_WOOL price change button in slot 31 instead.
            inv.setItem(31, makeItem(Material.GREEN_WOOL, btn("for-sale-manage-title", Map.of("town", targetTown.getName())),
                    btn("for-sale-manage-lore1", Map.of("price", fmt(targetTown.getForSalePrice())))));

            // BARRIER in slot 33 cancels the sale.
            inv.setItem(33, makeItem(Material.BARRIER, btn("for-sale-cancel-sale"),
                    btn("for-sale-cancel-sale-lore1"),
                    btn("for-sale-cancel-sale-lore2")));
        }

        // Geri
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        // Records TOWN_FOR_SALE_DETAIL so that clicks are routed to handleTownForSaleDetail.
        register(player, MenuType.TOWN_FOR_SALE_DETAIL, inv);
    }

    // Satılık kasabalar listesi tıklama
    private void handleTownForSaleList(Player player, ItemStack item, int slot) {
        // May be null; the buttons below check it before use.
        Town playerTown = tm.getPlayerTown(player);

        // Dispatch by Material, with slots telling the emeralds and arrows apart.
        switch (item.getType()) {
            // A head opens the detail view of that town.
            case PLAYER_HEAD -> {
                // The stripped head name is the town name.
                String townName = stripColor(item).trim();
                if (!townName.isEmpty()) {
                    // Unknown towns are ignored.
                    Town target = tm.getTown(townName);
                    if (target != null) openTownForSaleDetailMenu(player, target);
                }
            }
            // Two EMERALD buttons: refresh at 49, manage own listing at 50.
            case EMERALD -> {
                // Refresh clears the filter and returns to page 0.
                if (slot == 49) { // Yenile
                    searchQuery.remove(player.getUniqueId());
                    pageMap.put(player.getUniqueId(), 0);
                    // Reopens the unfiltered list.
                    openTownForSaleListMenu(player);
                } else if (slot == 50 && playerTown != null && playerTown.isMayor(player.getUniqueId()) && playerTown.isForSale()) {
                    // Kendi satışta olan kasabasını yönet
                    openTownForSaleDetailMenu(player, playerTown);
                }
            }
            // The door goes to the root menu.
            case DARK_OAK_DOOR -> openMainMenu(player);
            // Arrows only by slot.
            case ARROW -> {
                // Slot 46 is the previous arrow.
                if (slot == 46) {
                    // Geri
                    int page = pageMap.getOrDefault(player.getUniqueId(), 0);
                    // Never below 0.
                    pageMap.put(player.getUniqueId(), Math.max(0, page - 1));
                    // Reopens on the new page.
                    openTownForSaleListMenu(player);
                } else if (slot == 53) {
                    // İleri
                    int page = pageMap.getOrDefault(player.getUniqueId(), 0);
                    // Forward; the list clamps a step too far.
                    pageMap.put(player.getUniqueId(), page + 1);
                    // Reopens on the new page.
                    openTownForSaleListMenu(player);
                }
            }
            // The sign starts a sign-based search.
            case OAK_SIGN -> {
                // The old filter is cleared first.
                searchQuery.remove(player.getUniqueId());
                // The typed text becomes the filter and the list reopens at page 0.
                openSignInput(player, input -> {
                    searchQuery.put(player.getUniqueId(), input);
                    pageMap.put(player.getUniqueId(), 0);
                    openTownForSaleListMenu(player);
                });
            }
            // GREEN_WOOL lists the mayor's own town.
            case GREEN_WOOL -> {
                // Kasabamı satışa çıkar
                if (playerTown != null && playerTown.isMayor(player.getUniqueId())) {
                    // Already listed: message only.
                    if (playerTown.isForSale()) {
                        mm.send(player, "town-for-sale.already-for-sale");
                        return;
                    }
                    // Closes so the price can be typed.
                    player.closeInventory();
                    mm.send(player, "town-for-sale.enter-price");
                    // The price arrives through chat.
                    plugin.getChatInputManager().await(player, input -> {
                        // "iptal" or "cancel" ends the prompt.
                        if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                            mm.send(player, "town-for-sale.input-cancelled");
                            return;
                        }
                        try {
                            // Commas are removed before parsing, so "1,500" becomes 1500.0. Zero
                            // and negative values, and NaN or Infinity, are rejected.
                            double price = Double.parseDouble(input.replace(",", ""));
                            // Zero, negative and non-finite prices are rejected.
                            if (!Double.isFinite(price) || price <= 0) {
                                mm.send(player, "town-for-sale.invalid-amount");
                                return;
                            }
                            // Rank and town are re-checked when the answer arrives.
                            Town t = tm.getPlayerTown(player);
                            if (t == null || !t.isMayor(player.getUniqueId())) return;
                            // Sale flag, price and seller are set together.
                            t.setForSale(true);
                            t.setForSalePrice(price);
                            t.setSellerName(player.getName());
                            // Saved right away.
                            plugin.getStorageManager().saveAll();
                            // Confirmation with town and price.
                            mm.send(player, "town-for-sale.price-set", Map.of("town", t.getName(), "price", fmt(price)));
                        } catch (NumberFormatException ex) {
                            // Text that is not a number is rejected.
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
        // Back to the list.
        if (item.getType() == Material.ARROW) {
            openTownForSaleListMenu(player);
        } else if (item.getType() == Material.BARRIER) {
            // Satışı iptal et
            Town playerTown = tm.getPlayerTown(player);
            // Only the mayor of a town that is for sale can cancel, and only for the player's own
            // town.
            if (playerTown != null && playerTown.isMayor(player.getUniqueId()) && playerTown.isForSale()) {
                // The flag, price and seller are reset together.
                playerTown.setForSale(false);
                playerTown.setForSalePrice(0);
                playerTown.setSellerName(null);
                // Saved right away.
                plugin.getStorageManager().saveAll();
                mm.send(player, "town-for-sale.cancelled");
                // Back to the list.
                openTownForSaleListMenu(player);
            }
        } else if (item.getType() == Material.GREEN_WOOL) {
            // Fiyatı değiştir
            Town playerTown = tm.getPlayerTown(player);
            // A price change requires the mayor of a town that is for sale.
            if (playerTown != null && playerTown.isMayor(player.getUniqueId()) && playerTown.isForSale()) {
                // Closes so the price can be typed.
                player.closeInventory();
                mm.send(player, "town-for-sale.enter-price");
                // The new price arrives through chat.
                plugin.getChatInputManager().await(player, input -> {
                    // "iptal" or "cancel" ends the prompt.
                    if (input.equalsIgnoreCase("iptal") || input.equalsIgnoreCase("cancel")) {
                        mm.send(player, "town-for-sale.input-cancelled");
                        return;
                    }
                    try {
                        // Commas are removed before parsing.
                        double newPrice = Double.parseDouble(input.replace(",", ""));
                        // Zero, negative and non-finite prices are rejected.
                        if (!Double.isFinite(newPrice) || newPrice <= 0) { mm.send(player, "town-for-sale.invalid-amount"); return; }
                        Town t = tm.getPlayerTown(player);
                        // Rank is re-checked when the answer arrives.
                        if (t == null || !t.isMayor(player.getUniqueId())) return;
                        // Only the price changes.
                        t.setForSalePrice(newPrice);
                        // Saved right away.
                        plugin.getStorageManager().saveAll();
                        // Confirmation with the new price.
                        mm.send(player, "town-for-sale.price-set", Map.of("town", t.getName(), "price", fmt(newPrice)));
                    } catch (NumberFormatException ex) {
                        // Text that is not a number is rejected.
                        mm.send(player, "town-for-sale.invalid-amount");
                    }
                });
            }
        } else if (item.getType() == Material.EMERALD_BLOCK) {
            // Satın al
            Town playerTown = tm.getPlayerTown(player);
            // A buyer must not belong to any town.
            if (playerTown != null) {
                mm.send(player, "town-for-sale.cannot-buy-own");
                return;
            }
            // The town is found from the slot 4 head of the menu still open.
            ItemStack skull = player.getOpenInventory().getTopInventory().getItem(4);
            // Without that head nothing happens.
            if (skull == null || skull.getType() != Material.PLAYER_HEAD) return;
            // Stripping "&6&l" leaves the town name.
            String townName = ChatColor.stripColor(skull.getItemMeta().getDisplayName());
            // Empty names are ignored.
            if (townName.isEmpty()) return;

            Town target = tm.getTown(townName);
            // The sale status is checked again at click time.
            if (target == null || !target.isForSale()) {
                mm.send(player, "town-for-sale.not-for-sale");
                return;
            }

            // The price and seller are read before ownership changes.
            double price = target.getForSalePrice();
            // The seller falls back to the mayor's name.
            String sellerName = target.getSellerName() != null ? target.getSellerName() : target.getMayorName();

            // A missing economy counts as not enough money.
            if (plugin.getEconomy() == null || !plugin.getEconomy().has(player, price)) {
                // The balance shows 0 without an economy.
                double balance = plugin.getEconomy() != null ? plugin.getEconomy().getBalance(player) : 0;
                mm.send(player, "town-for-sale.not-enough-money",
                        Map.of("price", fmt(price), "balance", fmt(balance)));
                return;
            }

            // Ödeme yap
            OfflinePlayer sellerPlayer = Bukkit.getOfflinePlayer(sellerName);
            // The buyer is charged before anything else changes.
            plugin.getEconomy().withdrawPlayer(player, price);
            // The seller is paid only when the server knows that player, online now or joined
            // before.
            if (sellerPlayer.isOnline() || sellerPlayer.hasPlayedBefore()) {
                plugin.getEconomy().depositPlayer(sellerPlayer, price);
            }

            // Satıcıya bildirim gönder
            Player sellerOnline = Bukkit.getPlayer(sellerName);
            // The seller is notified only if online.
            if (sellerOnline != null) {
                mm.send(sellerOnline, "town-for-sale.sold", Map.of("town", target.getName(), "buyer", player.getName(), "price", fmt(price)));
            }

            // Confirmation to the buyer.
            mm.send(player, "town-for-sale.bought", Map.of("town", target.getName(), "price", fmt(price)));

            // Mülkiyeti aktar
            UUID oldMayor = target.getMayor();
            // The buyer becomes mayor first, then the sale fields are cleared.
            target.setMayor(player.getUniqueId());
            target.setForSale(false);
            target.setForSalePrice(0);
            target.setSellerName(null);
            // The old mayor is removed through the town and again through the town manager, then
            // the buyer is added as a member through the manager.
            target.removeMember(oldMayor);
            tm.removeMember(target, oldMayor);
            tm.addMember(target, player.getUniqueId());

            // Saved once after the whole transfer.
            plugin.getStorageManager().saveAll();
            // Reopens the for-sale list for the buyer.
            openTownForSaleListMenu(player);
        }
    }

}
