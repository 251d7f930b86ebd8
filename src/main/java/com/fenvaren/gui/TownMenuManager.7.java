package com.fenvaren.gui;
import com.fenvaren.managers.DiplomacyManager;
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
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class TownMenuManager implements Listener {

    private final TownManager tm;
    private final MessageManager mm;
    private final DiplomacyManager dm;

    private final Map<UUID, Integer> pageMap = new HashMap<>();

    // ========== DIPLOMASİ ==========

    void openDiplomacyMenu(Player player, Town town) {
        // A holder-less 27-slot inventory; slots 10 to 15 hold the six diplomacy buttons and 22
        // the back arrow, which the click handler tells apart by material.
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, getTitle("diplomacy"));
        fillBorder(inv, pane());

        int warCount = town.getWars().size();
        int allyCount = town.getAlliances().size();
        int pactCount = town.getNonAggressionPacts().size();
        // Request lookups use the type names "PEACE", "ALLIANCE" and "NON_AGGRESSION", the same
        // keys the select menu uses for its requests section.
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
        inv.setItem(15, makeItem(Material.TOTEM_OF_UNDYING,
                btn("diplomacy-conquered"),
                btn("diplomacy-conquered-lore1"),
                "",
                btn("diplomacy-conquered-count", Map.of("count", String.valueOf(conqueredCount)))));

        // Geri
        inv.setItem(22, makeItem(Material.ARROW, btn("back")));

        register(player, MenuType.DIPLOMACY, inv);
    }
    void openDiplomacySelectMenu(Player player, Town town, String action) {
        openDiplomacySelectMenu(player, town, action, null, null);
    }

    void openDiplomacySelectMenu(Player player, Town town, String action, String sectionFilter, String titleKeyOverride) {
        String titleKey = titleKeyOverride != null ? titleKeyOverride :
                switch (action) {
                    case "war" -> "diplomacy-war-select";
                    case "peace" -> "diplomacy-peace-select";
                    case "alliance" -> "diplomacy-alliance-select";
                    case "pact" -> "diplomacy-pact-select";
                    case "money" -> "diplomacy-money-select";
                    default -> "diplomacy-select";
                };

        List<Town> otherTowns = new ArrayList<>(tm.getAllTowns());
        // The player's own town is removed by name ignoring case, so a differently cased copy of
        // the name is also dropped.
        otherTowns.removeIf(t -> t.getName().equalsIgnoreCase(town.getName()));
        // Sorting by name is case-sensitive, so uppercase names come before lowercase ones.
        otherTowns.sort(Comparator.comparing(Town::getName));

        // Gelen istekleri grupla
        List<String> incomingRequests = new ArrayList<>();
        // Only alliance, pact and peace collect incoming requests; war and money never show a
        // requests section.
        if ("alliance".equals(action)) {
            incomingRequests.addAll(dm.getPendingRequestsFor("ALLIANCE", town.getName()));
        } else if ("pact".equals(action)) {
            incomingRequests.addAll(dm.getPendingRequestsFor("NON_AGGRESSION", town.getName()));
        } else if ("peace".equals(action)) {
            incomingRequests.addAll(dm.getPendingRequestsFor("PEACE", town.getName()));
        }

        // Filtreleme ve gruplama
        List<Town> primaryTowns = new ArrayList<>();
        List<Town> secondaryTowns = new ArrayList<>();

        for (Town t : otherTowns) {
            // Towns in a conquest relation with this town, in either direction, are hidden from
            // every list except alliance and money.
            if (!"alliance".equals(action) && !"money".equals(action)) {
                if (dm.isConquered(town.getName(), t.getName()) || dm.isConquered(t.getName(), town.getName()))
                    continue;
            }
            // For both war and peace, towns at war form the primary group; everything else is
            // secondary.
            boolean isPrimary = switch (action) {
                case "war" -> dm.isAtWar(town.getName(), t.getName());
                case "peace" -> dm.isAtWar(town.getName(), t.getName());
                case "alliance" -> town.isAlliedWith(t.getName());
                case "pact" -> dm.hasNonAggressionPact(town.getName(), t.getName());
                default -> false;
            };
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
        boolean showPrimary = showAll || "primary".equals(sectionFilter);
        boolean showSecondary = showAll || "secondary".equals(sectionFilter);
        boolean showRequests = showAll || "requests".equals(sectionFilter);

        if (!incomingRequests.isEmpty() && showRequests) {
            orderedEntries.add("SECTION:diplomacy-section-requests");
            orderedEntries.addAll(incomingRequests.stream().map(r -> "REQ:" + r).toList());
        }

        if (!primaryTowns.isEmpty() && showPrimary) {
            // Actions without a primary header, such as money, still add their primary towns, only
            // with no header pane in front.
            String sectionKey = switch (action) {
                case "war" -> "diplomacy-section-atwar";
                case "peace" -> "diplomacy-section-atwar";
                case "alliance" -> "diplomacy-section-allies";
                case "pact" -> "diplomacy-section-pacts";
                default -> null;
            };
            if (sectionKey != null) orderedEntries.add("SECTION:" + sectionKey);
            orderedEntries.addAll(primaryTowns);
        }

        if (!secondaryTowns.isEmpty() && showSecondary) {
            orderedEntries.add("SECTION:diplomacy-section-others");
            orderedEntries.addAll(secondaryTowns);
        }

        // Entries are paged in fixed blocks of 28, including section header panes, so a header can
        // land at the end of one page and its towns on the next. Page 1 shows entries 28 to 55;
        // end is clamped to the list size.
        int totalItems = orderedEntries.size();
        // The page index is kept per player and defaults to 0; every entry point from the options
        // menus resets it to 0 before opening, so a stale page from another list is never reused
        // there.
        int page = pageMap.getOrDefault(player.getUniqueId(), 0);
        int perPage = 28;
        int start = page * perPage;
        int end = Math.min(start + perPage, totalItems);

        int[] slots = innerSlots(54);
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 54, getTitle(titleKey));
        fillBorder(inv, pane());

        int entryIdx = 0;
        int slotIdx = 0;
        // Entries before start are skipped one by one rather than sliced, so the loop walks the
        // whole list up to end on every open.
        for (Object entry : orderedEntries) {
            if (entryIdx < start) {
                entryIdx++;
                continue;
            }
            if (entryIdx >= end) break;
            // Guards against innerSlots returning fewer than 28 slots; without it a shorter slot
            // array would throw on slots[slotIdx++].
            if (slotIdx >= slots.length) break;

            if (entry instanceof String s) {
                if (s.startsWith("SECTION:")) {
                    // 8 is the length of "SECTION:", leaving only the message key.
                    String sectionKey = s.substring(8);
                    String sectionTitle = c(btnRaw(sectionKey));
                    // When the key has no text, a gray placeholder line with the raw key is shown
                    // so the section header is never blank.
                    if (sectionTitle.isEmpty()) sectionTitle = c("&8--- " + sectionKey + " ---");
                    inv.setItem(slots[slotIdx++], makeItem(Material.GRAY_STAINED_GLASS_PANE, sectionTitle));
                } else if (s.startsWith("REQ:")) {
                    // 4 is the length of "REQ:", leaving the requesting town's name.
                    String reqTownName = s.substring(4);
                    Town reqTown = tm.getTown(reqTownName);
                    List<String> lore = new ArrayList<>();
                    // A request whose town no longer exists still gets a slot, but only with its
                    // name and the accept hint.
                    if (reqTown != null) {
                        String mayorLabel = btnRaw("lore-mayor");
                        lore.add(c("&7" + mayorLabel + ": &e" + reqTown.getMayorName()));
                        if ("pact".equals(action)) {
                            String amountStr = town.getDiplomacyValue("NON_AGGRESSION_REQUEST", reqTownName);
                            // Days are read even when no amount is stored, so the days line is
                            // always added for pact requests.
                            int days = dm.getPactRequestDays(reqTownName, town.getName());
                            if (amountStr != null) {
                                try {
                                    // An amount that does not parse drops only the cost line; the
                                    // rest of the lore is still built.
                                    double amount = Double.parseDouble(amountStr);
                                    lore.add(btn("diplomacy-pact-cost",
                                            Map.of("cost", String.format("%,.2f", amount))));
                                } catch (NumberFormatException ignored) {}
                            }
                            lore.add(btn("diplomacy-pact-days", Map.of("days", String.valueOf(days))));
                        }
                        lore.add("");
                    }
                    // The accept hint key is built from the action, so each action needs its own
                    // "diplomacy-click-accept-" entry in the messages.
                    lore.add(c(btnRaw("diplomacy-click-accept-" + action)));
                    inv.setItem(slots[slotIdx++], makeItem(Material.PAPER, c(reqTownName), lore.toArray(new String[0])));
                }
            } else if (entry instanceof Town t) {
                List<String> lore = new ArrayList<>();
                String label = btnRaw("lore-members");
                lore.add(c("&7" + label + ": &e" + t.getMemberCount()));
                label = btnRaw("lore-chunks");
                lore.add(c("&7" + label + ": &e" + t.getChunkCount()));
                lore.add("");
                label = btnRaw("lore-mayor");
                lore.add(c("&7" + label + ": &e" + t.getMayorName()));
                lore.add("");

                boolean atWar = dm.isAtWar(town.getName(), t.getName());
                boolean allied = town.isAlliedWith(t.getName());
                boolean pact = dm.hasNonAggressionPact(town.getName(), t.getName());

                if ("war".equals(action)) {
                    if (atWar) {
                        lore.add(btn("diplomacy-status-war"));
                        lore.add("");
                        // War state is read from the other town's record keyed by this town, while
                        // kills, deaths and our points come from this town's record keyed by the
                        // other town.
                        String status = t.getWarStatus(town.getName());
                        int session = t.getWarInt("WAR_SESSION", town.getName());
                        int totalSessions = t.getWarInt("WAR_TOTAL_SESSIONS", town.getName());
                        int points = t.getWarInt("WAR_POINTS", town.getName());
                        int kills = town.getWarInt("WAR_KILLS", t.getName());
                        int deaths = town.getWarInt("WAR_DEATHS", t.getName());
                        int myPoints = town.getWarInt("WAR_POINTS", t.getName());
                        long nextEvent = t.getWarLong("WAR_NEXT_EVENT", town.getName());
                        // Clamped to 0 so a past event time shows as "planning" or hides the
                        // remaining line instead of a negative time.
                        long remaining = Math.max(0, nextEvent - System.currentTimeMillis());
                        if ("SESSION_ACTIVE".equals(status)) {
                            lore.add(mm.get("war-info.session-active"));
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
                        // The session counter is shown only once a total is known.
                        if (totalSessions > 0)
                            lore.add(mm.get("war-info.session-count", Map.of("session", String.valueOf(session), "total", String.valueOf(totalSessions))));
                        lore.add("");
                        lore.add(mm.get("war-info.our-points", Map.of("points", String.valueOf(myPoints))));
                        lore.add(mm.get("war-info.enemy-points", Map.of("points", String.valueOf(points))));
                        lore.add(mm.get("war-info.our-kills", Map.of("kills", String.valueOf(kills))));
                        lore.add(mm.get("war-info.our-deaths", Map.of("deaths", String.valueOf(deaths))));
                        String winner = town.getDiplomacyValue("WAR_WINNER", t.getName());
                        if (winner != null) {
                            lore.add("");
                            // Any stored winner other than this town's exact name counts as a
                            // loss.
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
                    // The peace list shows the send hint for every town, even ones not at war.
                    if (atWar) lore.add(btn("diplomacy-status-war"));
                    lore.add("");
                    lore.add(btn("diplomacy-click-send-peace"));
                } else if ("alliance".equals(action)) {
                    if (allied) {
                        lore.add(btn("diplomacy-status-allied"));
                    } else {
                        lore.add(btn("diplomacy-status-neutral"));
                        lore.add("");
                        lore.add(btn("diplomacy-click-send-alliance"));
                    }
                } else if ("pact".equals(action)) {
                    if (pact) {
                        lore.add(btn("diplomacy-status-pact"));
                        String expiryStr = town.getDiplomacyValue("NON_AGGRESSION", t.getName());
                        if (expiryStr != null) {
                            try {
                                long expiry = Long.parseLong(expiryStr);
                                long remaining = expiry - System.currentTimeMillis();
                                // 86400000 ms is one day and the division truncates, so 1.9 days
                                // left shows as 1; an expired pact shows 0 instead of a negative
                                // count.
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
                    lore.add(btn("diplomacy-click-send-money"));
                }
                inv.setItem(slots[slotIdx++], makeSkullByName(t.getMayorName(), c("&e" + t.getName()), lore.toArray(new String[0])));
            }
            entryIdx++;
        }

        // The previous arrow shows on any page after the first, and the next arrow only while
        // entries remain beyond end.
        if (page > 0) inv.setItem(45, makeItem(Material.ARROW, btn("previous")));
        if (end < totalItems) inv.setItem(53, makeItem(Material.ARROW, btn("next")));
        inv.setItem(49, makeItem(Material.ARROW, btn("diplomacy-back")));
        inv.setItem(51, makeItem(Material.NAME_TAG, btn("search-town"), btn("search-town-lore")));

        // The menu type follows the action, so clicks route by action while the section filter is
        // not recorded in the type.
        MenuType type = switch (action) {
            case "war" -> MenuType.DIPLOMACY_WAR;
            case "peace" -> MenuType.DIPLOMACY_PEACE;
            case "alliance" -> MenuType.DIPLOMACY_ALLIANCE;
            case "pact" -> MenuType.DIPLOMACY_PACT;
            case "money" -> MenuType.DIPLOMACY_MONEY;
            default -> MenuType.DIPLOMACY;
        };
        register(player, type, inv);
    }

    /**
     * Diplomacy clicks are dispatched by item material alone, so each button in the diplomacy menu
     * must keep a distinct material. Only the mayor of the player's town may use it; anyone else
     * has the inventory closed.
     */
    private void handleDiplomacy(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }

        switch (item.getType()) {
            case IRON_SWORD -> {
                // Each submenu starts from page 0 so a page index left by an earlier list does not
                // carry over.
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
                openDiplomacySelectMenu(player, town, "money");
            }
            case TOTEM_OF_UNDYING -> {
                pageMap.put(player.getUniqueId(), 0);
                openConqueredMenu(player, town);
            }
            // The back arrow is the only ARROW in the diplomacy menu, so any arrow click returns
            // to the town menu.
            case ARROW -> openTownMenu(player, town);
            default -> {}
        }
    }

    // ===== SAVAŞ SEÇENEKLERİ MENÜSÜ =====
    void openWarOptionsMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, c(btnRaw("diplomacy-war-options")));
        fillBorder(inv, pane());
        inv.setItem(11, makeItem(Material.IRON_SWORD, btn("diplomacy-war-atwar")));
        inv.setItem(15, makeItem(Material.DIAMOND_SWORD, btn("diplomacy-war-declare")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        pageMap.put(player.getUniqueId(), 0);
        register(player, MenuType.DIPLOMACY_WAR_OPTIONS, inv);
    }

    // ===== BARIŞ SEÇENEKLERİ MENÜSÜ =====
    void openPeaceOptionsMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, c(btnRaw("diplomacy-peace-options")));
        fillBorder(inv, pane());
        inv.setItem(9, makeItem(Material.IRON_SWORD, btn("diplomacy-peace-atwar")));
        inv.setItem(13, makeItem(Material.WHITE_TULIP, btn("diplomacy-peace-send")));
        inv.setItem(17, makeItem(Material.PAPER, btn("diplomacy-peace-incoming")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        pageMap.put(player.getUniqueId(), 0);
        register(player, MenuType.DIPLOMACY_PEACE_OPTIONS, inv);
    }

    // ===== SALDIRMAZLIK SEÇENEKLERİ MENÜSÜ =====
    void openPactOptionsMenu(Player player, Town town) {
        Inventory inv = Bukkit.createInventory((InventoryHolder) null, 27, c(btnRaw("diplomacy-pact-options")));
        fillBorder(inv, pane());
        inv.setItem(9, makeItem(Material.BOOK, btn("diplomacy-pact-current")));
        inv.setItem(13, makeItem(Material.SHIELD, btn("diplomacy-pact-send")));
        inv.setItem(17, makeItem(Material.PAPER, btn("diplomacy-pact-incoming")));
        inv.setItem(22, makeItem(Material.ARROW, btn("diplomacy-back")));
        pageMap.put(player.getUniqueId(), 0);
        register(player, MenuType.DIPLOMACY_PACT_OPTIONS, inv);
    }

    // ===== HANDLE METOTLARI =====
    private void handleWarOptions(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.IRON_SWORD) {
            openDiplomacySelectMenu(player, town, "war", "primary", null);
        } else if (item.getType() == Material.DIAMOND_SWORD) {
            openDiplomacySelectMenu(player, town, "war", "secondary", null);
        }
    }

    private void handlePeaceOptions(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.IRON_SWORD) {
            // The sword here opens the war list of towns at war, not a peace list.
            openDiplomacySelectMenu(player, town, "war", "primary", null);
        } else if (item.getType() == Material.WHITE_TULIP) {
            openDiplomacySelectMenu(player, town, "peace", "primary", null);
        } else if (item.getType() == Material.PAPER) {
            openDiplomacySelectMenu(player, town, "peace", "requests", null);
        }
    }

    /**
     * Book, shield and paper map to current pacts, other towns and incoming requests, matching the
     * pact options layout.
     */
    private void handlePactOptions(Player player, ItemStack item) {
        Town town = tm.getPlayerTown(player);
        if (town == null) {
            player.closeInventory();
            return;
        }
        if (!town.isMayor(player.getUniqueId())) {
            player.closeInventory();
            return;
        }
        if (item.getType() == Material.ARROW) {
            openDiplomacyMenu(player, town);
        } else if (item.getType() == Material.BOOK) {
            openDiplomacySelectMenu(player, town, "pact", "primary", null);
        } else if (item.getType() == Material.SHIELD) {
            openDiplomacySelectMenu(player, town, "pact", "secondary", null);
        } else if (item.getType() == Material.PAPER) {
            openDiplomacySelectMenu(player, town, "pact", "requests", null);
        }
    }
}
