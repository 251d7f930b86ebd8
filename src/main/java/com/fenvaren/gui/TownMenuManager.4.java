package com.fenvaren.gui;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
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

        // Oyuncu UUID → son açılan menü tipi
        private final Map<UUID, MenuType> openMenus  = new HashMap<>();
        // Oyuncu UUID → o anki sayfa (-1: trust ekleme menüsü)
        private final Map<UUID, Integer>  pageMap    = new HashMap<>();
        // Oyuncu UUID → PLAYER_SEARCH menüsünün arama sorgusu
        private final Map<UUID, String>   searchQuery = new HashMap<>();

        /* ── Trust ───────────────────────────────────────────────────── */

        private void handleTrust(Player p, ItemStack item, String name) {
            Town town = tm.getPlayerTown(p); if (town == null) { p.closeInventory(); return; }
            if (!town.isMayor(p.getUniqueId())) { openTownMenu(p, town); return; }

            // pageMap value -1 marks the trust-add menu; any other value (default 0) means the
            // trust list, so ARROW and PLAYER_HEAD clicks branch on it.
            int     page   = pageMap.getOrDefault(p.getUniqueId(), 0);
            boolean isAdd  = page == -1;

            if (item.getType() == Material.ARROW) {
                // From the add screen the back arrow clears the -1 marker before reopening the
                // list; without the remove the list would still be treated as the add screen.
                if (isAdd) { pageMap.remove(p.getUniqueId()); openTrustMenu(p, town); }
                else openTownMenu(p, town);

            } else if (item.getType() == Material.PAPER && !isAdd) {
                openTrustAddMenu(p, town);

            } else if (item.getType() == Material.NAME_TAG && !isAdd) {
                // Ozel oyuncu ara
                p.closeInventory();
                mm.send(p, "gui.enter-player-search");
                // The callback runs after chat input, so the player's town is looked up again; the
                // player may have left the town in between, and then nothing opens.
                plugin.getChatInputManager().await(p, input -> {
                    Town t = tm.getPlayerTown(p); if (t == null) return;
                    openPlayerSearchTrustMenu(p, t, input);
                });
            } else if (item.getType() == Material.PLAYER_HEAD) {
                // The clicked name is used as given here, not colour-stripped as in the search
                // handlers, so colour codes from the skull's display name stay part of targetName.
                String targetName = name.trim();
                if (targetName.isEmpty()) return;
                if (isAdd) {
                    // Only online players can be trusted from the add screen; if the target logged
                    // off after the menu opened, the click is ignored and the menu stays as is.
                    Player target = Bukkit.getPlayer(targetName); if (target == null) return;
                    UUID uuid = target.getUniqueId();
                    // A target who is already trusted gets no message, but the marker is still
                    // cleared and the list reopened.
                    if (!town.isTrusted(uuid)) {
                        town.addTrust(uuid);
                        mm.send(p, "trust.added", Map.of("player", targetName, "town", town.getName()));
                        mm.send(target, "trust.you-trusted", Map.of("town", town.getName()));
                    }
                    pageMap.remove(p.getUniqueId());
                    openTrustMenu(p, town);
                } else {
                    // Iterates over a copy because removeTrust changes the trusted set during the
                    // loop. Matching is by the last known name, case-insensitive; UUIDs with no
                    // known name compare as "" and never match, since empty names returned early.
                    for (UUID t : new HashSet<>(town.getTrustedPlayers())) {
                        String n = Optional.ofNullable(Bukkit.getOfflinePlayer(t).getName()).orElse("");
                        if (n.equalsIgnoreCase(targetName)) {
                            town.removeTrust(t);
                            mm.send(p, "trust.removed", Map.of("player", targetName, "town", town.getName()));
                            Player online = Bukkit.getPlayer(t);
                            if (online != null)
                                mm.send(online, "trust.you-untrusted", Map.of("town", town.getName()));
                            // Returns after the first match, so at most one UUID is removed even
                            // if two trusted players share a name.
                            openTrustMenu(p, town); return;
                        }
                    }
                }
            }
        }

        private void openTrustAddMenu(Player p, Town town) {
            List<Player> candidates = new ArrayList<>();
            for (Player op : Bukkit.getOnlinePlayers())
                if (!town.isTrusted(op.getUniqueId()) && !op.equals(p)) candidates.add(op);
            Inventory inv = Bukkit.createInventory(null, 54, getTitle("trust-add"));
            fillBorder(inv, pane());
            int[] slots = innerSlots(54);
            // At most innerSlots(54).length = 4 rows x 7 = 28 candidates are shown; the rest are
            // not reachable since this menu has no paging.
            for (int i = 0; i < candidates.size() && i < slots.length; i++) {
                Player t = candidates.get(i);
                inv.setItem(slots[i], makeSkullByUUID(t.getUniqueId(), c("&a" + t.getName()),
                        List.of(btn("trust-click"))));
            }
            // Slot 49 is the middle of the bottom border row (5 * 9 + 4), placed after fillBorder
            // so the arrow replaces the pane.
            inv.setItem(49, makeItem(Material.ARROW, btn("back")));
            // Setting -1 here is what makes the shared TRUST menu type behave as the add screen in
            // handleTrust; every exit from the add screen removes the entry so later TRUST clicks
            // act on the list again.
            pageMap.put(p.getUniqueId(), -1);
            register(p, MenuType.TRUST, inv);
        }

        /* ── Oyuncu aramali menuler ──────────────────────────────────── */

        /** Davet icin oyuncu arama — skull tiklaninca direkt davet gonderir */
        private void openPlayerSearchInviteMenu(Player p, Town town, String query) {
            // The query is stored so the search can be redrawn or cleared; every exit path in the
            // handlers removes it.
            searchQuery.put(p.getUniqueId(), query);
            List<Player> results = new ArrayList<>();
            String lq = query.toLowerCase();
            for (Player op : Bukkit.getOnlinePlayers())
                if (op.getName().toLowerCase().contains(lq)
                        && !town.isMember(op.getUniqueId())
                        && tm.getPlayerTown(op) == null)
                    results.add(op);

            Inventory inv = Bukkit.createInventory(null, 54, c("&8\u2709 &6Invite Search &8- &e" + query));
            fillBorder(inv, pane());
            if (results.isEmpty()) {
                // Slot 22 is the centre of the third row (2 * 9 + 4) and is used only when nothing
                // matched.
                inv.setItem(22, makeItem(Material.BARRIER, btn("search-no-results"), btn("search-no-results-lore1")));
            } else {
                int[] slots = innerSlots(54);
                for (int i = 0; i < results.size() && i < slots.length; i++) {
                    Player t = results.get(i);
                    inv.setItem(slots[i], makeSkullByUUID(t.getUniqueId(), c("&a" + t.getName()),
                            List.of(c("&7Search: &e" + query), "", btn("search-click-invite"))));
                }
            }
            inv.setItem(49, makeItem(Material.ARROW, btn("back")));
            register(p, MenuType.PLAYER_SEARCH_INVITE, inv);
        }

        /** Trust icin oyuncu arama — skull tiklaninca direkt trust verir */
        private void openPlayerSearchTrustMenu(Player p, Town town, String query) {
            searchQuery.put(p.getUniqueId(), query);
            List<Player> results = new ArrayList<>();
            String lq = query.toLowerCase();
            for (Player op : Bukkit.getOnlinePlayers())
                if (op.getName().toLowerCase().contains(lq)
                        && !town.isTrusted(op.getUniqueId())
                        && !op.equals(p))
                    results.add(op);

            Inventory inv = Bukkit.createInventory(null, 54, c("&8\u2726 &6Trust Search &8- &e" + query));
            fillBorder(inv, pane());
            if (results.isEmpty()) {
                inv.setItem(22, makeItem(Material.BARRIER, btn("search-no-results"), btn("search-no-results-lore1")));
            } else {
                int[] slots = innerSlots(54);
                for (int i = 0; i < results.size() && i < slots.length; i++) {
                    Player t = results.get(i);
                    inv.setItem(slots[i], makeSkullByUUID(t.getUniqueId(), c("&b" + t.getName()),
                            List.of(c("&7Search: &e" + query), "", btn("search-click-grant-trust"))));
                }
            }
            inv.setItem(49, makeItem(Material.ARROW, btn("back")));
            register(p, MenuType.PLAYER_SEARCH_TRUST, inv);
        }

        /** Davet arama menusunda tiklama */
        private void handlePlayerSearchInvite(Player p, ItemStack item) {
            Town town = tm.getPlayerTown(p); if (town == null) { searchQuery.remove(p.getUniqueId()); p.closeInventory(); return; }
            if (item.getType() == Material.ARROW) {
                searchQuery.remove(p.getUniqueId());
                openInviteMenu(p, town);
            } else if (item.getType() == Material.PLAYER_HEAD) {
                // The target name is read back from the skull's display name with colour codes
                // removed, so the "&a"/"&b" prefix set when drawing must stay a pure colour code.
                String targetName = stripColor(item).trim();
                if (targetName.isEmpty()) return;
                Player target = Bukkit.getPlayer(targetName); if (target == null) return;
                p.closeInventory();
                searchQuery.remove(p.getUniqueId());
                // Inviting goes through the town command instead of calling the manager directly,
                // so the command's own checks and messages apply.
                p.performCommand("town davet " + targetName);
            }
        }

        /** Trust arama menusunda tiklama */
        private void handlePlayerSearchTrust(Player p, ItemStack item) {
            Town town = tm.getPlayerTown(p); if (town == null) { searchQuery.remove(p.getUniqueId()); p.closeInventory(); return; }
            if (item.getType() == Material.ARROW) {
                searchQuery.remove(p.getUniqueId());
                openTrustMenu(p, town);
            } else if (item.getType() == Material.PLAYER_HEAD) {
                String targetName = stripColor(item).trim();
                if (targetName.isEmpty()) return;
                Player target = Bukkit.getPlayer(targetName); if (target == null) return;
                // Clicking a player who has become trusted meanwhile does nothing and keeps the
                // search menu open.
                if (!town.isTrusted(target.getUniqueId())) {
                    town.addTrust(target.getUniqueId());
                    mm.send(p, "trust.added", Map.of("player", targetName, "town", town.getName()));
                    mm.send(target, "trust.you-trusted", Map.of("town", town.getName()));
                    searchQuery.remove(p.getUniqueId());
                    openTrustMenu(p, town);
                }
            }
        }

        /* ── Menü registry ───────────────────────────────────────────── */

        private void register(Player p, MenuType type, Inventory inv) {
            // The type is recorded before opening so the click handler can route the new
            // inventory; each register overwrites the previous type for that player.
            openMenus.put(p.getUniqueId(), type);
            p.openInventory(inv);
        }

        /* ================================================================
         *  YARDIMCI ARAÇLAR
         * ================================================================ */

        /* ---- Item oluşturucular ---- */

        private static UUID findMemberUUID(Town town, String name) {
            for (UUID uuid : town.getMembers()) {
                // Matches by last known name, case-insensitive; a member with no known name never
                // matches a non-empty name. Returns null when nothing matches.
                String n = Optional.ofNullable(Bukkit.getOfflinePlayer(uuid).getName()).orElse("");
                if (n.equalsIgnoreCase(name)) return uuid;
            }
            return null;
        }

        private static String stripColor(ItemStack item) {
            return (item.hasItemMeta() && item.getItemMeta().hasDisplayName())
                    ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "";
        }

        private static void fillBorder(Inventory inv, ItemStack filler) {
            // Assumes a size that is a multiple of 9; with 54 slots rows = 6, the top row is 0-8
            // and the bottom row 45-53.
            int rows = inv.getSize() / 9;
            for (int col = 0; col < 9; col++) {
                setIfEmpty(inv, col, filler);
                setIfEmpty(inv, (rows - 1) * 9 + col, filler);
            }
            // Side columns skip the first and last rows, which the loop above already filled.
            for (int row = 1; row < rows - 1; row++) {
                setIfEmpty(inv, row * 9, filler);
                setIfEmpty(inv, row * 9 + 8, filler);
            }
        }

        private static void setIfEmpty(Inventory inv, int slot, ItemStack item) {
            // Slots that are already filled are left as they are, so items placed before
            // fillBorder keep their places.
            if (slot >= 0 && slot < inv.getSize() && inv.getItem(slot) == null)
                inv.setItem(slot, item);
        }

        private static void fill(Inventory inv, ItemStack filler) {
            for (int i = 0; i < inv.getSize(); i++)
                if (inv.getItem(i) == null) inv.setItem(i, filler);
        }

        /**
         * Returns the slots not on the border, row by row: for 54 slots that is rows 1-4, columns
         * 1-7, giving 10-16, 19-25, 28-34, 37-43 (28 slots). Sizes under 27 give an empty array.
         */
        private static int[] innerSlots(int invSize) {
            int rows = invSize / 9;
            List<Integer> list = new ArrayList<>();
            for (int r = 1; r < rows - 1; r++)
                for (int c = 1; c <= 7; c++)
                    list.add(r * 9 + c);
            return list.stream().mapToInt(i -> i).toArray();
        }

        private static ItemStack pane() {
            ItemStack is = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
            // A single-space name hides the item name in the tooltip.
            ItemMeta m = is.getItemMeta(); m.setDisplayName(" "); is.setItemMeta(m); return is;
        }

        private static ItemStack redPane() {
            ItemStack is = new ItemStack(Material.RED_STAINED_GLASS_PANE);
            ItemMeta m = is.getItemMeta(); m.setDisplayName(" "); is.setItemMeta(m); return is;
        }

        /** Genel item oluşturucu */
        private static ItemStack makeItem(Material mat, String name, String... lore) {
            ItemStack is = new ItemStack(mat);
            ItemMeta meta = is.getItemMeta();
            meta.setDisplayName(name);
            if (lore.length > 0) {
                List<String> l = new ArrayList<>();
                // Zaten renklendirilmis string yeniden renklendirilmez
                for (String s : lore) l.add(s.isEmpty() ? s : (s.startsWith("\u00a7") ? s : c(s)));
                meta.setLore(l);
            }
            is.setItemMeta(meta);
            return is;
        }

        /** Oyuncu adından kafa itemi yapar */
        private static ItemStack makeSkullByName(String owner, String name, String... lore) {
            ItemStack is = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) is.getItemMeta();
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(owner));
            meta.setDisplayName(name);
            List<String> l = new ArrayList<>();
            for (String s : lore) l.add(s);
            meta.setLore(l);
            is.setItemMeta(meta);
            return is;
        }

        private static ItemStack makeSkullByUUID(UUID uuid, String name, List<String> lore) {
            ItemStack is = new ItemStack(Material.PLAYER_HEAD);
            SkullMeta meta = (SkullMeta) is.getItemMeta();
            meta.setOwningPlayer(Bukkit.getOfflinePlayer(uuid));
            meta.setDisplayName(name);
            meta.setLore(new ArrayList<>(lore));
            is.setItemMeta(meta);
            return is;
        }

        /** Banka butonu — lore'da #amount:X etiketi taşır */
        private static ItemStack bankBtn(Material mat, String name, int amount) {
            // The sign of amount chooses deposit or withdraw text, and the text shows its absolute
            // value; zero counts as a withdraw of 0.
            String desc = amount > 0
                    ? "&7Kasaya &e" + Math.abs(amount) + " &7yat\u0131r"
                    : "&7Kasadan &e" + Math.abs(amount) + " &7\u00e7ek";
            ItemStack is = makeItem(mat, name, c(desc));
            ItemMeta meta = is.getItemMeta();
            List<String> lore = meta.hasLore() ? new ArrayList<>(meta.getLore()) : new ArrayList<>();
            // The tag is a dark-grey lore line that getAmountTag reads back once colours are
            // stripped, e.g. amount -500 gives "#amount:-500".
            lore.add(c("&8#amount:" + amount));
            meta.setLore(lore);
            is.setItemMeta(meta);
            return is;
        }

        /** bankBtn'den amount bilgisini okur */
        private static int getAmountTag(ItemStack item) {
            // Returns 0 when there is no lore, no tag, or the tag does not parse as an int, so 0
            // also means "no amount".
            if (!item.hasItemMeta() || !item.getItemMeta().hasLore()) return 0;
            for (String line : item.getItemMeta().getLore()) {
                String s = ChatColor.stripColor(line);
                if (s.startsWith("#amount:")) {
                    // 8 is the length of "#amount:"; the first line that parses wins.
                    try { return Integer.parseInt(s.substring(8)); } catch (NumberFormatException ignored) {}
                }
            }
            return 0;
        }

        private static String c(String s) {
            return ChatColor.translateAlternateColorCodes('&', s);
        }

        private static String fmt(double v) {
            return String.format("%,.2f", v);
        }

        /** Milisaniyeyi okunabilir sure formatina cevirir (yapilandirilebilir etiketlerle) */
        private String formatTime(long millis) {
            // Rounds down to whole seconds, e.g. 90061000 ms is 1 day, 1 hour, 1 minute, 1 second,
            // shown as "1d 1h 1m" because seconds are left out once days are present.
            long totalSecs = millis / 1000;
            long days  = totalSecs / 86400;
            long hours = (totalSecs % 86400) / 3600;
            long mins  = (totalSecs % 3600) / 60;
            long secs  = totalSecs % 60;
            // Etiketleri mesajlardan yukle, yoksa defaultlari kullan
            String d = mm.getRaw("war-next-session.time-days",    Map.of());
            String h = mm.getRaw("war-next-session.time-hours",   Map.of());
            String m = mm.getRaw("war-next-session.time-minutes", Map.of());
            String s = mm.getRaw("war-next-session.time-seconds", Map.of());
            // Falls back to single letters only when the message lookup returns an empty string.
            if (d.isEmpty()) d = "d"; if (h.isEmpty()) h = "h";
            if (m.isEmpty()) m = "m"; if (s.isEmpty()) s = "s";
            if (days  > 0) return days  + d + " " + hours + h + " " + mins + m;
            if (hours > 0) return hours + h + " " + mins  + m + " " + secs + s;
            if (mins  > 0) return mins  + m + " " + secs  + s;
            return secs + s;
        }

        /** Chunk satın alma fiyat satiri */
        private String claimCostLine() {
            double cost = plugin.getConfig().getDouble("town.claim-cost", 0);
            // A cost of 0 or below is shown as free.
            return cost > 0 ? "&7Chunk ba\u015f\u0131: &e" + fmt(cost) : "&7\u00dccretsiz";
        }

        /** Bir izin türünü mesaj dosyasındaki okunabilir ada çevirir */
        private String permDisplayName(Town.Permission perm) {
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
            return mm.get(key);
        }
    }
