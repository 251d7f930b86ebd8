package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class TownMenuManager implements Listener {

    private final FenvaRen    plugin;
    private final TownManager tm;
    private final MessageManager mm;

    /**
     * Per-player menu state, keyed by player UUID; openMenus tells which handler a click belongs
     * to.
     */
    private final Map<UUID, MenuType>       openMenus   = new HashMap<>();
    /**
     * Current page index for whichever paged menu the player is in; the paged menus share this one
     * slot, which is why entry points reset it to 0.
     */
    private final Map<UUID, Integer>        pageMap     = new HashMap<>();
    private final Map<UUID, ConfirmAction>  confirmActions = new HashMap<>();
    /**
     * The member whose permissions the player is editing, read by handlePermissions.
     */
    private final Map<UUID, UUID>           permTarget  = new HashMap<>();
    private final Map<UUID, String>         searchQuery = new HashMap<>();
    private final Map<UUID, String>         diplomacySearchAction = new HashMap<>();

    // Levha girişi: id → callback(satır0)
    private final Map<UUID, Consumer<String>> pendingSignInputs      = new HashMap<>();
    // Levhadan önceki malzemeler
    private final Map<UUID, Material>   pendingSignOriginal       = new HashMap<>();
    private final Map<UUID, BlockData>  pendingSignData           = new HashMap<>();
    // Levha alt malzemesi
    private final Map<UUID, Material>   pendingSignSupportType    = new HashMap<>();
    private final Map<UUID, BlockData>  pendingSignSupportData    = new HashMap<>();
    private final Map<UUID, Location>   pendingSignSupportLoc     = new HashMap<>();

    /**
     * Actions that need a second click on the confirm menu before the matching command runs.
     */
    public enum ConfirmAction { DELETE_TOWN, LEAVE_TOWN, UNCLAIM_ALL }

    // ───────────────────────────────────────
    //  Event Handlers
    // ───────────────────────────────────────

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        Player player = event.getPlayer();
        // Removing the callback first makes each sign input one-shot; a second sign edit by the
        // same player finds nothing and is left to run normally.
        Consumer<String> callback = pendingSignInputs.remove(player.getUniqueId());
        if (callback == null) return;

        // Cancelling keeps the typed text from being written to the block, which is about to be
        // restored to what stood there before the sign.
        event.setCancelled(true);
        // All five stored values are removed together so no stale block state for this player
        // lingers into the next sign prompt.
        Material prevType         = pendingSignOriginal.remove(player.getUniqueId());
        BlockData prevData        = pendingSignData.remove(player.getUniqueId());
        Location supportLoc       = pendingSignSupportLoc.remove(player.getUniqueId());
        Material prevSupportType  = pendingSignSupportType.remove(player.getUniqueId());
        BlockData prevSupportData = pendingSignSupportData.remove(player.getUniqueId());

        Block block = event.getBlock();
        if (prevType != null) {
            // The temporary sign is replaced with the saved material without physics, so
            // neighbouring blocks are not updated by the short-lived change.
            block.setType(prevType, false);
            if (prevData != null) block.setBlockData(prevData, false);
        }

        // Alt malzemeyi geri koy
        if (supportLoc != null && prevSupportType != null) {
            // The block under the sign is restored separately; it only happens when both its
            // location and its type were saved, and its block data is applied when present.
            Block sb = supportLoc.getBlock();
            sb.setType(prevSupportType, false);
            if (prevSupportData != null) sb.setBlockData(prevSupportData, false);
        }

        // Only the first sign line is passed on; an empty first line restores the blocks but never
        // runs the callback.
        String input = event.getLine(0);
        if (!input.isEmpty()) {
            // The callback runs on the next server tick, after this event has finished, so it can
            // open menus or run commands outside the event handling.
            plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(input));
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) return;
        UUID uuid = player.getUniqueId();
        // Search state is dropped on every close, so a search result menu that is reopened later
        // starts without the old query or diplomacy action.
        searchQuery.remove(uuid);
        diplomacySearchAction.remove(uuid);
        // The check waits one tick because the close event also fires when one menu replaces
        // another; only when the player is back to their own crafting view is the menu record
        // cleared.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.getOpenInventory().getTopInventory().getType() == InventoryType.CRAFTING) {
                openMenus.remove(uuid);
            }
        }, 1L);
    }

    // ───────────────────────────────────────
    //  Tıklama Yardımcıları
    // ───────────────────────────────────────

    private void handleNoTownMain(Player player, ItemStack item, boolean right) {
        switch (item.getType()) {
            case OAK_SAPLING -> {
                player.closeInventory();
                mm.send(player, "gui.enter-town-name");
                // The town name comes from chat and is appended to the command as typed, so the
                // command handler does all validation.
                plugin.getChatInputManager().await(player, inputName -> {
                    player.performCommand("town kur " + inputName);
                });
            }
            case FILLED_MAP  -> { pageMap.put(player.getUniqueId(),0); openTownListMenu(player); }
            case GOLD_BLOCK  -> openTownForSaleListMenu(player);
        }
    }

    private void handleTownMain(Player player, ItemStack item, int slot, boolean rightClick) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Mayor-only buttons do nothing for other members instead of showing an error, and leaving
        // is offered only to non-mayors.
        boolean isMayor = town.isMayor(player.getUniqueId());
        switch (item.getType()) {
            case PLAYER_HEAD    -> openMembersMenu(player, town);
            case GOLD_INGOT     -> openBankMenu(player, town);
            case MAP            -> openMapMenu(player);
            case COMMAND_BLOCK  -> { if (isMayor) openPermListMenu(player, town); }
            case COMPARATOR     -> { if (isMayor) openSettingsMenu(player, town); }
            case ENDER_PEARL    -> { player.closeInventory(); player.performCommand("town spawn"); }
            case BARRIER        -> { if (isMayor) openConfirmMenu(player, ConfirmAction.DELETE_TOWN, btn("confirm-delete-town-msg", Map.of("town", town.getName()))); }
            case DARK_OAK_DOOR  -> { if (!isMayor) openConfirmMenu(player, ConfirmAction.LEAVE_TOWN, btn("confirm-leave-town-msg", Map.of("town", town.getName()))); }
            case GRASS_BLOCK    -> { player.closeInventory(); player.performCommand("town talep"); }
            case TNT            -> { player.closeInventory(); player.performCommand("town birak"); }
            case LAVA_BUCKET    -> { if (isMayor) openConfirmMenu(player, ConfirmAction.UNCLAIM_ALL, btn("confirm-unclaim-all-msg")); }
            case SHIELD         -> { if (isMayor) openTrustMenu(player, town); }
            case GOLD_BLOCK     -> openTownForSaleListMenu(player);
            case CROSSBOW       -> { if (isMayor) openDiplomacyMenu(player, town); }
            case EXPERIENCE_BOTTLE -> openLevelInfoMenu(player, town);
            case EMERALD        -> openBountyMenu(player, town);
            case GOLDEN_HOE, WHEAT -> { if (isMayor) openFarmerMenu(player, town); }
        }
    }

    private void handleMembers(Player player, ItemStack item, String display,
                               boolean right, boolean middle) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        boolean isMayor = town.isMayor(player.getUniqueId());
        switch (item.getType()) {
            case PLAYER_HEAD -> {
                if (!isMayor) return;
                // The head's display name is used as the member name; it must match a member of
                // this town, or the click is ignored.
                String targetName = display.trim();
                if (targetName.isEmpty()) return;
                UUID uuid = findMemberUUID(town, targetName);
                if (uuid == null) return;
                // Middle click transfers the town, right click kicks, and left click opens that
                // member's permissions.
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
            case PAPER    -> { pageMap.put(player.getUniqueId(), 0); openInviteMenu(player, town); }
            case ARROW    -> openTownMenu(player, town);
            case NAME_TAG -> {
                if (!isMayor) return;
                player.closeInventory();
                mm.send(player, "gui.enter-player-search");
                plugin.getChatInputManager().await(player, input -> {
                    // The town is looked up again when the chat reply arrives, since the player
                    // may have left it while typing.
                    Town t = tm.getPlayerTown(player);
                    if (t != null) openPlayerSearchInviteMenu(player, t, input);
                });
            }
        }
    }



    private void handleInvite(Player player, ItemStack item, String display) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            case PLAYER_HEAD -> { player.closeInventory(); player.performCommand("town davet " + display.trim()); }
            case DARK_OAK_DOOR -> openMembersMenu(player, town);
            case ARROW -> {
                int p = pageMap.getOrDefault(player.getUniqueId(), 0);
                // Page direction is read from the arrow's display text; a name containing "nceki"
                // goes back and stops at 0, any other arrow goes forward with no upper bound here.
                pageMap.put(player.getUniqueId(), display.contains("nceki") ? Math.max(0, p-1) : p+1);
                openInviteMenu(player, town);
            }
        }
    }

    private void handleBank(Player player, ItemStack item, String display) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        if (item.getType() == Material.ARROW) { openTownMenu(player, town); return; }
        // Withdraw versus deposit is decided by text in the button name, so renaming these buttons
        // in messages can flip the action.
        boolean isWithdraw = display.contains("ek") || display.contains("Withdraw");
        int amount = getAmountTag(item);
        if (item.getType() == Material.WRITABLE_BOOK) {
            player.closeInventory();
            mm.send(player, isWithdraw ? "gui.enter-withdraw-amount" : "gui.enter-deposit-amount");
            plugin.getChatInputManager().await(player, inputAmount -> {
                if (isWithdraw) player.performCommand("town cek "   + inputAmount);
                else            player.performCommand("town yatir " + inputAmount);
            });
        } else if (amount != 0) {
            player.closeInventory();
            if (isWithdraw) player.performCommand("town cek "   + Math.abs(amount));
            else            player.performCommand("town yatir " + Math.abs(amount));
        }
    }

    private void handleMap(Player player, ItemStack item) {
        if (item.getType() == Material.ARROW) openMainMenu(player);
    }

    private void handleTownList(Player player, ItemStack item, String display) {
        switch (item.getType()) {
            case DARK_OAK_DOOR -> openMainMenu(player);
            case ARROW -> {
                int p = pageMap.getOrDefault(player.getUniqueId(), 0);
                pageMap.put(player.getUniqueId(), display.contains("nceki") ? Math.max(0, p-1) : p+1);
                openTownListMenu(player);
            }
        }
    }

    private void handleConfirm(Player player, ItemStack item) {
        // The pending action is removed on any click, so the confirm menu acts at most once, and a
        // missing action sends the player back to the main menu.
        ConfirmAction action = confirmActions.remove(player.getUniqueId());
        // Cancelling or a lost action both return to the main menu; only lime wool runs the
        // command.
        if (item.getType() == Material.RED_WOOL || action == null) { openMainMenu(player); return; }
        if (item.getType() == Material.LIME_WOOL) {
            player.closeInventory();
            switch (action) {
                case DELETE_TOWN -> player.performCommand("town sil onayla");
                case LEAVE_TOWN  -> player.performCommand("town ayril");
                case UNCLAIM_ALL -> player.performCommand("town birak hepsi");
            }
        }
    }

    private void handlePermList(Player player, ItemStack item, String display) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        switch (item.getType()) {
            case PLAYER_HEAD -> {
                String targetName = display.trim();
                UUID uuid = findMemberUUID(town, targetName);
                // The mayor's own permissions cannot be opened for editing from this list.
                if (uuid != null && !town.isMayor(uuid)) openPermissionsMenu(player, town, uuid);
            }
            case ARROW -> openTownMenu(player, town);
        }
    }

    private void handlePermissions(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        UUID target = permTarget.get(player.getUniqueId());
        if (target == null) { openPermListMenu(player, town); return; }
        Town.Permission[] perms = Town.Permission.values();
        // Fixed control slots: 49 back, 52 grant all, 51 revoke all, 45 previous page, 53 next
        // page. The emerald and redstone type checks keep a border pane in those slots from firing
        // the action.
        if (slot == 49) { openPermListMenu(player, town); return; }
        if (slot == 52 && item.getType() == Material.EMERALD) {
            // Each permission change saves all storage at once and reopens the menu so the icons
            // show the new state.
            town.grantAll(target); plugin.getStorageManager().saveAll(); openPermissionsMenu(player, town, target); return;
        }
        if (slot == 51 && item.getType() == Material.REDSTONE) {
            town.revokeAll(target); plugin.getStorageManager().saveAll(); openPermissionsMenu(player, town, target); return;
        }
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        if (slot == 45 && page > 0) { pageMap.put(player.getUniqueId(), page-1); openPermissionsMenu(player, town, target); return; }
        if (slot == 53) { pageMap.put(player.getUniqueId(), page+1); openPermissionsMenu(player, town, target); return; }
        // The 21 toggle positions are three rows of seven inner slots; page p shows permissions
        // p*21 through p*21+20, so on page 1 slot 19 maps to permission index 21.
        int[] validSlots = {19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43};
        int start = page * validSlots.length;
        for (int i=0; i<validSlots.length; i++) {
            int permIndex = start + i;
            // Slots past the last permission on the final page are ignored.
            if (permIndex < perms.length && validSlots[i] == slot) {
                town.togglePermission(target, perms[permIndex]);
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
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("settings"));
        fillBorder(inv, pane());

        inv.setItem(4, makeItem(Material.COMPARATOR, btn("town-settings"),
            btn("bank-info-lore1",Map.of("town",town.getName())),
            btn("lore-click-to-toggle")));

        // Durum satırları önceden hesapla
        String pvpStatus       = town.getSetting(Town.Setting.PVP)             ? btn("settings-enabled")  : btn("settings-disabled");
        String mobStatus       = town.getSetting(Town.Setting.MOB_SPAWNING)    ? btn("settings-enabled")  : btn("settings-disabled");
        String fireStatus      = town.getSetting(Town.Setting.FIRE_SPREAD)     ? btn("settings-enabled")  : btn("settings-disabled");
        String explosionStatus = town.getSetting(Town.Setting.EXPLOSIONS)      ? btn("settings-enabled")  : btn("settings-disabled");
        String visitorStatus   = town.getSetting(Town.Setting.VISITORS)        ? btn("settings-enabled")  : btn("settings-disabled");
        String visitorBuildStatus    = town.getSetting(Town.Setting.VISITOR_BUILD)     ? btn("settings-enabled") : btn("settings-disabled");
        String visitorBreakStatus    = town.getSetting(Town.Setting.VISITOR_BREAK)     ? btn("settings-enabled") : btn("settings-disabled");
        String visitorInteractStatus = town.getSetting(Town.Setting.VISITOR_INTERACT)  ? btn("settings-enabled") : btn("settings-disabled");
        String visitorContainerStatus= town.getSetting(Town.Setting.VISITOR_CONTAINER) ? btn("settings-enabled") : btn("settings-disabled");

        // Each row is slot, setting, icon when on, icon when off, title key and status text; the
        // casts below depend on this exact order.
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

        for (Object[] def : settingDefs) {
            int sl = (int) def[0]; 
            Town.Setting setting = (Town.Setting) def[1];
            boolean on = town.getSetting(setting);
            Material mat = on ? (Material)def[2] : (Material)def[3];
            String title = (String)def[4]; 
            String status = (String)def[5];
            String settingKey = setting.name();
            // The setting's enum name is hidden in the lore as "#setting:NAME" so handleSettings
            // can find which setting was clicked without relying on the slot.
            String tag = "&8#setting:" + settingKey;
            inv.setItem(sl, makeItem(mat, c((on?"&a✔ ":"&c✘ ")+title), c("&7"+status), "",
                on ? btn("settings-enabled") : btn("settings-disabled"),
                btn("lore-click-toggle"), tag));
        }

        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.SETTINGS, inv);
    }

    private void handleSettings(Player player, ItemStack item, int slot) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { player.closeInventory(); return; }
        // Non-mayors who reach this menu are sent back to the town menu without any change.
        if (!town.isMayor(player.getUniqueId())) { openTownMenu(player, town); return; }
        if (item.getType() == Material.ARROW) { openTownMenu(player, town); return; }
        if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) return;
        for (String line : item.getItemMeta().getLore()) {
            String stripped = ChatColor.stripColor(line);
            if (stripped.startsWith("#setting:")) {
                // 9 is the length of "#setting:", which leaves only the enum name.
                String settingName = stripped.substring(9);
                try {
                    // A lore line with an unknown setting name is skipped, and the loop goes on to
                    // the next line.
                    Town.Setting setting = Town.Setting.valueOf(settingName);
                    // Unlike permission changes, toggling a setting does not call saveAll here.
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
        Inventory inv = Bukkit.createInventory(null, 54, getTitle("trust"));
        fillBorder(inv, pane());
        inv.setItem(4, makeItem(Material.SHIELD, btn("trust-list"),
            btn("bank-info-lore1",Map.of("town",town.getName())),
            btn("lore-trust-players"), btn("lore-full-access"), "",
            btn("trust-list-lore4",Map.of("count",String.valueOf(town.getTrustedPlayers().size())))));
        int[] slots = innerSlots(54); int si=0;
        for (UUID uuid : town.getTrustedPlayers()) {
            // Trusted players beyond the number of inner slots are not shown, since this menu has
            // no paging.
            if (si >= slots.length) break;
            // Players the server has never seen may have no name, so the UUID text is shown in its
            // place.
            String name = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse(uuid.toString());
            inv.setItem(slots[si++], makeSkullByUUID(uuid, c("&b"+name),
                List.of(btn("trust-full-access"), "", btn("right-click-kick"))));
        }
        inv.setItem(46, makeItem(Material.PAPER,    btn("invite-player"),  btn("invite-player-lore")));
        inv.setItem(52, makeItem(Material.NAME_TAG, btn("search-player"),  btn("search-player-lore")));
        inv.setItem(49, makeItem(Material.ARROW, btn("back")));
        register(player, MenuType.TRUST, inv);
    }
}
