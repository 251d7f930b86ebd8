/*
 * Runs the admin command: onCommand checks fenvaren.admin, lowercases the first argument and
 * dispatches on it, and cmdSession takes the session actions. Town arguments go through findTown,
 * which already reports an unknown name, so callers just stop on null. Every reply goes through
 * send. The bypass set is written only by the bypass subcommand and read through hasBypass.
 * onTabComplete suggests town names at the same argument positions that onCommand reads.
 */
package com.fenvaren.commands;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /fenvaren: reload, bypass toggle, admin town menus, forced diplomacy and war sessions.
 * Every subcommand needs fenvaren.admin; the console may use those that need no player.
 */
public class FenvaRenAdminCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion; the switch in onCommand lists the same names on its own, so a
     * new subcommand must be added in both places.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "bypass", "towns", "town", "forcepeace",
            "forcepact", "cancelpact", "session", "diplomacy", "conquered");

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    /** Players who turned bypass on; kept in memory only. */
    private final Set<UUID> bypass = new HashSet<>();

    /**
     * The town and message managers are read once here, so the plugin must have created them
     * before this command; the diplomacy manager is fetched on each command instead.
     */
    public FenvaRenAdminCommand(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
    }

    /** The per-player toggle only; ProtectionListener also checks fenvaren.admin.bypass. */
    public boolean hasBypass(UUID uuid) {
        return bypass.contains(uuid);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Checked before the argument count, so a sender without the permission never sees usage
        // text.
        if (!sender.hasPermission("fenvaren.admin")) { send(sender, "general.no-permission", Map.of()); return true; }
        if (args.length == 0) { send(sender, "admin.usage", Map.of()); return true; }

        DiplomacyManager dm = plugin.getDiplomacyManager();
        String sub = args[0].toLowerCase();
        switch (sub) {
            case "reload" -> {
                plugin.reloadPlugin();
                send(sender, "admin.reloaded", Map.of());
            }
            case "bypass" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage(mm.get("general.player-only")); return true; }
                // add() fails when the toggle was already on, so a second call turns it off.
                if (!bypass.add(player.getUniqueId())) bypass.remove(player.getUniqueId());
                // Asks hasBypass after the toggle, so the message reports the new state.
                send(sender, hasBypass(player.getUniqueId()) ? "admin.bypass-on" : "admin.bypass-off", Map.of());
            }
            case "towns" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage(mm.get("general.player-only")); return true; }
                plugin.getTownMenuManager().openAdminTownListMenu(player);
            }
            case "town" -> {
                if (!(sender instanceof Player player)) { sender.sendMessage(mm.get("general.player-only")); return true; }
                if (args.length < 2) { send(sender, "admin.usage-town", Map.of()); return true; }
                Town town = findTown(sender, args[1]);
                if (town != null) plugin.getTownMenuManager().openAdminTownDetailMenu(player, town);
            }
            case "forcepeace", "cancelpact", "conquered" -> {
                // The usage key is built from the subcommand, e.g. conquered with one town shows
                // admin.usage-conquered.
                if (args.length < 3) { send(sender, "admin.usage-" + sub, Map.of()); return true; }
                Town t1 = findTown(sender, args[1]);
                // The second town is looked up only when the first exists, so at most one
                // not-found message is sent, and t2 is null whenever either lookup failed.
                Town t2 = t1 == null ? null : findTown(sender, args[2]);
                if (t2 == null) return true;
                Map<String, String> names = Map.of("town1", t1.getName(), "town2", t2.getName());
                if (sub.equals("forcepeace")) {
                    dm.forcePeace(t1.getName(), t2.getName());
                    send(sender, "admin.peace-forced", names);
                } else if (sub.equals("cancelpact")) {
                    dm.cancelPact(t1.getName(), t2.getName());
                    send(sender, "admin.pact-cancelled", names);
                } else {
                    sender.sendMessage(dm.getConqueredInfo(t1, t2));
                }
            }
            case "forcepact" -> {
                if (args.length < 4) { send(sender, "admin.usage-forcepact", Map.of()); return true; }
                Town t1 = findTown(sender, args[1]);
                Town t2 = t1 == null ? null : findTown(sender, args[2]);
                if (t2 == null) return true;
                int days;
                // Text that is not a whole number becomes 0 and is rejected together with zero and
                // negative values; e.g. "abc" and "-3" both give admin.invalid-number, while "7"
                // passes 7 as days.
                try { days = Integer.parseInt(args[3]); } catch (NumberFormatException e) { days = 0; }
                if (days <= 0) { send(sender, "admin.invalid-number", Map.of("value", args[3])); return true; }
                dm.forcePact(t1.getName(), t2.getName(), days);
                send(sender, "admin.pact-forced", Map.of("town1", t1.getName(), "town2", t2.getName(), "days", String.valueOf(days)));
            }
            case "session" -> cmdSession(sender, args, dm);
            case "diplomacy" -> {
                if (args.length < 2) { send(sender, "admin.usage-diplomacy", Map.of()); return true; }
                Town town = findTown(sender, args[1]);
                if (town != null) sender.sendMessage(dm.getDiplomacyInfoString(town));
            }
            default -> send(sender, "admin.usage", Map.of());
        }
        // Always true, so Bukkit never falls back to the usage line from plugin.yml; each branch
        // sends its own usage message.
        return true;
    }

    private void cmdSession(CommandSender sender, String[] args, DiplomacyManager dm) {
        // A missing action becomes an empty string and reaches the usage message in the default
        // branch.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        switch (action) {
            case "startall" -> send(sender, "admin.session-started-all", Map.of("count", String.valueOf(dm.forceSessionStartAll())));
            case "endall" -> send(sender, "admin.session-ended-all", Map.of("count", String.valueOf(dm.forceSessionEndAll())));
            case "start", "end" -> {
                if (args.length < 4) { send(sender, "admin.usage-session", Map.of()); return; }
                Town t1 = findTown(sender, args[2]);
                Town t2 = t1 == null ? null : findTown(sender, args[3]);
                if (t2 == null) return;
                // The war's session count is kept on the declaring town's side, so that town goes first.
                if (t1.getWarInt("WAR_TOTAL_SESSIONS", t2.getName()) <= 0) { Town d = t1; t1 = t2; t2 = d; }
                Map<String, String> names = Map.of("town1", t1.getName(), "town2", t2.getName());
                if (!dm.isAtWar(t1.getName(), t2.getName())) { send(sender, "admin.not-at-war", names); return; }
                if (action.equals("start")) dm.forceSessionStart(t1.getName(), t2.getName());
                else dm.forceSessionEnd(t1.getName(), t2.getName());
                send(sender, action.equals("start") ? "admin.session-started" : "admin.session-ended", names);
            }
            default -> send(sender, "admin.usage-session", Map.of());
        }
    }

    /** Looks the town up and tells the sender when it does not exist. */
    private Town findTown(CommandSender sender, String name) {
        Town town = tm.getTown(name);
        if (town == null) send(sender, "admin.town-not-found", Map.of("town", name));
        return town;
    }

    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Players get MessageManager.send; the console gets the same prefix and coloured text
        // through sendMessage.
        if (sender instanceof Player player) mm.send(player, key, placeholders);
        else sender.sendMessage(mm.getPrefix() + mm.get(key, placeholders));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("fenvaren.admin")) return List.of();
        List<String> result = new ArrayList<>();
        if (args.length == 1) {
            result.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && args[0].equalsIgnoreCase("session")) {
            result.addAll(List.of("start", "end", "startall", "endall"));
        } else {
            String sub = args[0].toLowerCase();
            // Position of the first town argument: after the action word for "session".
            int first = sub.equals("session") ? 3 : 2;
            // count is how many town arguments the subcommand takes. Towns are offered while the
            // word being typed falls among them: for forcepact that is args.length 2 or 3, but not
            // 4, the days. For session start it is lengths 3 and 4.
            int count = switch (sub) {
                case "town", "diplomacy" -> 1;
                case "forcepeace", "forcepact", "cancelpact", "conquered" -> 2;
                // Only start and end take towns; startall, endall or an unknown action get no town
                // suggestions.
                case "session" -> args.length > 1 && List.of("start", "end").contains(args[1].toLowerCase()) ? 2 : 0;
                default -> 0;
            };
            if (args.length >= first && args.length < first + count) tm.getAllTowns().forEach(t -> result.add(t.getName()));
        }
        // Filters by the last word typed, ignoring case; with no arguments the empty prefix keeps
        // every suggestion.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        result.removeIf(s -> !s.toLowerCase().startsWith(typed));
        return result;
    }
}
