/*
 * Handles the player-only /town command. onCommand lowercases the first argument and sends each
 * Turkish or English alias to one private handler, and onTabComplete suggests those aliases plus
 * second and third arguments that depend on the subcommand. Most handlers run the same steps: a
 * permission check, an argument count, a lookup of the sender's town through the town manager, a
 * mayor check, then the change, a saveAll and a reply built from message keys. Three in-memory
 * UUID sets track pending deletions, fly toggles and town-chat toggles, and a map keeps each
 * invited player's latest expiry task. Delayed scheduler tasks clear delete confirmations after
 * 600 ticks and invites after 1200 ticks.
 */
package com.fenvaren.commands;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * One instance serves as both executor and tab completer. Its sets and map are held in fields
 * only, and nothing in this class writes them to storage.
 */
public class TownCommand implements CommandExecutor, TabCompleter {

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    /**
     * Holds mayors who ran delete without a confirm that counted. An entry lets the next confirm
     * actually delete, and a scheduled task drops it after 600 ticks.
     */
    private final Set<UUID> pendingDelete = new HashSet<>();
    /**
     * Holds players whose flight was switched on by cmdFly. disableFly only strips flight from
     * players found here.
     */
    private final Set<UUID> flyEnabled = new HashSet<>();
    /**
     * Holds players in town-only chat mode. This class only toggles the set; isTownChatEnabled and
     * disableTownChat expose it.
     */
    private final Set<UUID> townChatEnabled = new HashSet<>();
    /** The expiry timer of each player's latest invite, so an earlier one cannot end a newer invite. */
    private final Map<UUID, BukkitTask> inviteExpiry = new HashMap<>();

    /**
     * The town and message managers are read once here, so the plugin must have built them before
     * this command object is created.
     */
    public TownCommand(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage text.
     * Bad input is answered with a message key instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Console and command blocks get only the player-only message, since the handlers need a
        // location, a UUID or an economy account.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(mm.get("general.player-only"));
            return true;
        }

        // A bare /town opens the main menu instead of the help text.
        if (args.length == 0) {
            plugin.getTownMenuManager().openMainMenu(player);
            return true;
        }

        // The first argument is lowercased with the default locale, so alias matching ignores
        // case. Aliases spelled with Turkish letters such as ı and ç are listed as separate cases.
        switch (args[0].toLowerCase()) {
            case "kur", "create", "olustur" -> cmdCreate(player, args);
            case "sil", "delete", "kaldir" -> cmdDelete(player, args);
            case "talep", "claim" -> cmdClaim(player);
            // A second argument of hepsi or all releases every chunk of the town. Any other second
            // argument, or none, releases only the chunk the player stands in.
            case "birak", "bırak", "unclaim", "release" -> {
                if (args.length > 1 && (args[1].equalsIgnoreCase("hepsi") || args[1].equalsIgnoreCase("all")))
                    cmdUnclaimAll(player);
                else
                    cmdUnclaim(player);
            }
            case "bilgi", "info" -> cmdInfo(player, args);
            case "liste", "list" -> cmdList(player, args);
            case "davet", "invite" -> cmdInvite(player, args);
            case "kabul", "accept" -> cmdAccept(player);
            case "red", "reddet", "decline", "deny" -> cmdDecline(player);
            case "kov", "kick" -> cmdKick(player, args);
            case "ayril", "ayrıl", "leave" -> cmdLeave(player);
            case "devret", "transfer" -> cmdTransfer(player, args);
            case "harita", "map" -> plugin.getTownMenuManager().openMapMenu(player);
            case "yatir", "yatır", "deposit" -> cmdDeposit(player, args);
            case "cek", "çek", "withdraw" -> cmdWithdraw(player, args);
            case "set" -> cmdSet(player, args);
            case "spawn" -> cmdSpawn(player, args);
            case "trust" -> cmdTrust(player, args);
            case "uc", "ucak", "fly" -> cmdFly(player);
            case "sohbet", "chat", "c" -> cmdTownChat(player);
            case "yardim", "yardım", "help", "?" -> sendHelp(player);
            case "ittifak-kabul", "alliance-accept" -> cmdAllianceAccept(player, args);
            case "ittifak-red", "alliance-reject" -> cmdAllianceReject(player, args);
            case "pakt-kabul", "pact-accept" -> cmdPactAccept(player, args);
            case "pakt-red", "pact-reject" -> cmdPactReject(player, args);
            case "war", "savaş", "savas" -> cmdWar(player, args);
            case "tax", "vergi" -> cmdTax(player, args);
            // Unknown subcommands fall through to the invalid-arguments message.
            default -> mm.send(player, "general.invalid-args");
        }
        return true;
    }

    // ── Create ──────────────────────────────────────────

    private void cmdCreate(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.create")) { mm.send(player, "general.no-permission"); return; }
        if (args.length < 2) { mm.send(player, "help.create"); return; }

        // A player may belong to one town only. The town manager is queried twice, once for the
        // test and once for the name in the message.
        if (tm.getPlayerTown(player) != null) {
            mm.send(player, "town-create.already-in-town", Map.of("town", tm.getPlayerTown(player).getName()));
            return;
        }

        String name = args[1];
        // Name limits come from config and default to 3 to 16 characters of letters, digits,
        // underscore and hyphen. With the defaults, "ab" is too short and "my town" fails the
        // pattern because of the space.
        int minLen = plugin.getConfig().getInt("town.min-name-length", 3);
        int maxLen = plugin.getConfig().getInt("town.max-name-length", 16);
        String regex = plugin.getConfig().getString("town.name-regex", "[a-zA-Z0-9_\\-]+");

        if (name.length() < minLen) { mm.send(player, "town-create.name-too-short", Map.of("min", String.valueOf(minLen))); return; }
        if (name.length() > maxLen) { mm.send(player, "town-create.name-too-long", Map.of("max", String.valueOf(maxLen))); return; }
        // String.matches must cover the whole name, so one bad character anywhere makes the name
        // invalid.
        if (!name.matches(regex)) { mm.send(player, "town-create.name-invalid"); return; }
        if (tm.getTown(name) != null) { mm.send(player, "town-create.name-taken"); return; }

        // The player's current world is compared by exact name against town.blocked-worlds.
        String worldName = player.getLocation().getWorld().getName();
        List<String> blockedWorlds = plugin.getConfig().getStringList("town.blocked-worlds");
        if (!blockedWorlds.isEmpty() && blockedWorlds.contains(worldName)) {
            mm.send(player, "town-create.blocked-world"); return;
        }

        Chunk chunk = player.getLocation().getChunk();
        // The founding chunk is the one the player stands in, and no town may own it already.
        if (tm.isClaimed(chunk)) { mm.send(player, "town-create.chunk-already-claimed"); return; }

        // Check minimum distance from other towns
        int minDist = plugin.getConfig().getInt("town.min-distance-between-towns", 3);
        // A value of 0 or less turns the spacing rule off. ownTown is null here, so a chunk of any
        // existing town within range blocks founding.
        if (minDist > 0) {
            String nearbyTown = findNearbyTown(chunk, null, minDist);
            if (nearbyTown != null) {
                mm.send(player, "town-claim.too-close", Map.of("town", nearbyTown, "distance", String.valueOf(minDist)));
                return;
            }
        }

        // The fee applies only when economy.enabled is true and an economy provider exists;
        // otherwise founding is free. The money is taken before createTown runs.
        if (plugin.getConfig().getBoolean("economy.enabled", false) && plugin.getEconomy() != null) {
            double cost = plugin.getConfig().getDouble("town.creation-cost", 500);
            if (plugin.getEconomy().getBalance(player) < cost) {
                mm.send(player, "town-create.not-enough-money", Map.of("cost", fmt(cost), "balance", fmt(plugin.getEconomy().getBalance(player))));
                return;
            }
            plugin.getEconomy().withdrawPlayer(player, cost);
        }

        // Creation is followed at once by saveAll, as are most changes in this class.
        tm.createTown(name, player, chunk);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-create.success", Map.of("town", name));

        // Claim effects for first chunk
        spawnClaimEffects(player, chunk);
    }

    // ── Delete ──────────────────────────────────────────

    private void cmdDelete(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.delete")) { mm.send(player, "general.no-permission"); return; }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        // Only onayla or confirm counts as the second argument. Any other word is treated like a
        // first request.
        boolean confirm = args.length >= 2 && (args[1].equalsIgnoreCase("onayla") || args[1].equalsIgnoreCase("confirm"));

        // Deletion needs two calls within 600 ticks, which is 30 seconds at the normal 20 ticks
        // per second. The first call adds the mayor to pendingDelete, and a later call with
        // confirm removes the entry and deletes. A confirm with no pending entry only starts the
        // wait again.
        if (confirm && pendingDelete.contains(player.getUniqueId())) {
            pendingDelete.remove(player.getUniqueId());
            // The name is read before deleteTown, so the success message can still show it.
            String townName = town.getName();
            tm.deleteTown(town);
            plugin.getStorageManager().saveAll();
            mm.send(player, "town-delete.success", Map.of("town", townName));
        } else {
            pendingDelete.add(player.getUniqueId());
            mm.send(player, "town-delete.confirm");
            // The timer removes the entry whether or not the deletion happened. Removing a UUID
            // that is not in the set does nothing.
            Bukkit.getScheduler().runTaskLater(plugin, () -> pendingDelete.remove(player.getUniqueId()), 600L);
        }
    }

    // ── Claim ───────────────────────────────────────────

    private void cmdClaim(Player player) {
        if (!player.hasPermission("fenvaren.town.claim")) { mm.send(player, "general.no-permission"); return; }

        // Unlike create, the blocked-world check runs before the town lookup. A player with no
        // town standing in a blocked world therefore gets the blocked-world message.
        String worldName = player.getLocation().getWorld().getName();
        List<String> blockedWorlds = plugin.getConfig().getStringList("town.blocked-worlds");
        if (!blockedWorlds.isEmpty() && blockedWorlds.contains(worldName)) {
            mm.send(player, "town-claim.blocked-world"); return;
        }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-claim.no-town"); return; }
        // Only the mayor may claim. canClaim then decides whether the town is under its chunk
        // limit, and getMaxChunks reports that limit for this town.
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-claim.no-permission"); return; }
        if (!tm.canClaim(town)) { mm.send(player, "town-claim.max-chunks", Map.of("max", String.valueOf(tm.getMaxChunks(town)))); return; }

        Chunk chunk = player.getLocation().getChunk();
        Town existing = tm.getChunkTown(chunk);
        // Town names are compared ignoring case, to tell a repeated claim of the town's own chunk
        // from a chunk held by another town.
        if (existing != null) {
            if (existing.getName().equalsIgnoreCase(town.getName()))
                mm.send(player, "town-claim.already-claimed-own");
            else
                mm.send(player, "town-claim.already-claimed-other", Map.of("town", existing.getName()));
            return;
        }

        // A town with no chunks skips the adjacency rule, so its first claim may be anywhere.
        // town.require-adjacent-claims, default true, turns the rule on or off.
        if (town.getChunkCount() > 0 && plugin.getConfig().getBoolean("town.require-adjacent-claims", true)) {
            if (!hasAdjacentClaim(chunk, town)) { mm.send(player, "town-claim.not-adjacent"); return; }
        }

        // Check minimum distance from other towns
        int minDist = plugin.getConfig().getInt("town.min-distance-between-towns", 3);
        if (minDist > 0) {
            // The claiming town is passed as ownTown, so its own nearby chunks do not block
            // expansion; only another town's chunk does.
            String nearbyTown = findNearbyTown(chunk, town, minDist);
            if (nearbyTown != null) {
                mm.send(player, "town-claim.too-close", Map.of("town", nearbyTown, "distance", String.valueOf(minDist)));
                return;
            }
        }

        // The claim fee comes from the town bank, not from the player, and the default of 0 makes
        // claims free. With a fee of 100, a bank of 80 refuses the claim and a bank of 150 leaves
        // 50.
        double claimCost = plugin.getConfig().getDouble("town.claim-cost", 0);
        if (claimCost > 0) {
            if (town.getBank() < claimCost) {
                mm.send(player, "town-claim.not-enough-bank-no-delete", Map.of("cost", fmt(claimCost), "balance", fmt(town.getBank())));
                return;
            }
            // The balance was checked just above. The charge message is sent before the chunk is
            // claimed.
            town.withdraw(claimCost);
            mm.send(player, "town-claim.bank-charged", Map.of("cost", fmt(claimCost), "balance", fmt(town.getBank())));
        }

        tm.claimChunk(town, chunk);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-claim.success", Map.of("x", String.valueOf(chunk.getX()), "z", String.valueOf(chunk.getZ())));

        // Claim effects
        spawnClaimEffects(player, chunk);
    }

    /**
     * Checks only the four chunks that share an edge, in the same world. A claim at 5,5 passes if
     * the town owns 6,5 or 5,4, but not if it owns only the diagonal 6,6.
     */
    private boolean hasAdjacentClaim(Chunk chunk, Town town) {
        int cx = chunk.getX(), cz = chunk.getZ();
        String world = chunk.getWorld().getName();
        int[][] neighbors = {{cx+1,cz},{cx-1,cz},{cx,cz+1},{cx,cz-1}};
        for (int[] n : neighbors) {
            if (town.hasChunk(n[0], n[1], world)) return true;
        }
        return false;
    }

    /**
     * Finds a nearby town within minDist chunks of the given chunk.
     * Returns the town name if found, null otherwise.
     */
    private String findNearbyTown(Chunk chunk, Town ownTown, int minDist) {
        // Scans a square of side 2·minDist+1 around the chunk, so the distance used is the larger
        // of the x and z gaps; minDist 3 checks 7×7 chunks minus the centre, 48 in all. The centre
        // is skipped because its owner was tested before. The first match in scan order is
        // returned, going from the lowest dx, then the lowest dz.
        int cx = chunk.getX(), cz = chunk.getZ();
        String world = chunk.getWorld().getName();
        for (int dx = -minDist; dx <= minDist; dx++) {
            for (int dz = -minDist; dz <= minDist; dz++) {
                if (dx == 0 && dz == 0) continue;
                Town nearby = tm.getChunkTown(cx + dx, cz + dz, world);
                // A found town is compared to ownTown by name, ignoring case. A null ownTown makes
                // every town count.
                if (nearby != null && (ownTown == null || !nearby.getName().equalsIgnoreCase(ownTown.getName()))) {
                    return nearby.getName();
                }
            }
        }
        return null;
    }

    /**
     * Spawns particle effects and plays a sound when a chunk is claimed.
     */
    private void spawnClaimEffects(Player player, Chunk chunk) {
        // Two config flags turn particles and sound on separately. With both off, nothing is
        // scheduled or played.
        boolean particles = plugin.getConfig().getBoolean("claim-effects.particles", true);
        boolean sound = plugin.getConfig().getBoolean("claim-effects.sound", true);

        if (!particles && !sound) return;

        World world = chunk.getWorld();
        // Chunk coordinates times 16 give the block edges. Chunk 2,-1 spans x 32 to 48 and z -16
        // to 0, and the outline is drawn along those four lines one block above the player's feet.
        double x1 = chunk.getX() * 16;
        double z1 = chunk.getZ() * 16;
        double x2 = x1 + 16;
        double z2 = z1 + 16;
        double y = player.getLocation().getY();

        if (particles) {
            Particle particleType = Particle.END_ROD;
            // An unknown particle-type name makes valueOf throw. The exception is caught and
            // END_ROD is kept.
            try {
                particleType = Particle.valueOf(
                        plugin.getConfig().getString("claim-effects.particle-type", "END_ROD"));
            } catch (Exception ignored) {}

            final Particle p = particleType;
            int duration = plugin.getConfig().getInt("claim-effects.particle-duration", 3);
            // The duration is set in seconds and turned into ticks at 20 per second.
            int ticks = duration * 20;

            // A one-slot array holds the task so the anonymous Runnable can cancel itself. The
            // slot is filled when runTaskTimer returns, and the null test covers any run before
            // that.
            BukkitTask[] task = new BukkitTask[1];
            task[0] = plugin.getServer().getScheduler().runTaskTimer(plugin, new Runnable() {
                // The countdown drops by 10 per run to match the 10-tick period. A duration of 3
                // gives 60 ticks: six drawing runs at 60, 50, 40, 30, 20 and 10, then a seventh
                // run that cancels the task.
                int remaining = ticks;
                @Override
                public void run() {
                    // Stop the repeating task once the effect duration is over
                    if (remaining <= 0) {
                        if (task[0] != null) task[0].cancel();
                        return;
                    }
                    // t takes the values 0, 0.75, up to 15.75, which is 22 positions per edge, so
                    // each run spawns 88 particles.
                    for (double t = 0; t <= 16; t += 0.75) {
                        // A count of 1 with zero offsets and zero speed places each particle
                        // exactly on the line, with no spread or drift.
                        world.spawnParticle(p, x1 + t, y + 1, z1, 1, 0, 0, 0, 0);
                        world.spawnParticle(p, x1 + t, y + 1, z2, 1, 0, 0, 0, 0);
                        world.spawnParticle(p, x1, y + 1, z1 + t, 1, 0, 0, 0, 0);
                        world.spawnParticle(p, x2, y + 1, z1 + t, 1, 0, 0, 0, 0);
                    }
                    remaining -= 10;
                }
            }, 0L, 10L);
        }

        if (sound) {
            // A bad sound-name in config is caught and the pickup sound is kept. The sound plays
            // once at the player's location, at volume and pitch 1.
            Sound s = Sound.ENTITY_EXPERIENCE_ORB_PICKUP;
            try {
                s = Sound.valueOf(plugin.getConfig().getString("claim-effects.sound-name", "ENTITY_EXPERIENCE_ORB_PICKUP"));
            } catch (Exception ignored) {}
            world.playSound(player.getLocation(), s, 1.0f, 1.0f);
        }
    }

    // ── Unclaim ─────────────────────────────────────────

    private void cmdUnclaim(Player player) {
        if (!player.hasPermission("fenvaren.town.unclaim")) { mm.send(player, "general.no-permission"); return; }
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-unclaim.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-unclaim.no-permission"); return; }

        Chunk chunk = player.getLocation().getChunk();
        // Only chunks of the mayor's own town can be released. A chunk owned by another town gets
        // the same not-claimed message.
        if (!town.hasChunk(chunk)) { mm.send(player, "town-unclaim.not-claimed"); return; }

        // Check if this chunk is where the member spawn is
        if (town.getMemberSpawn() != null) {
            // getBlockX() >> 4 turns a block coordinate into its chunk coordinate and rounds down
            // for negatives: block -1 gives chunk -1 and block -17 gives -2. Only x and z are
            // compared, not the spawn's world.
            int spawnChunkX = town.getMemberSpawn().getBlockX() >> 4;
            int spawnChunkZ = town.getMemberSpawn().getBlockZ() >> 4;
            if (chunk.getX() == spawnChunkX && chunk.getZ() == spawnChunkZ) {
                mm.send(player, "town-unclaim.cannot-unclaim-member-spawn");
                return;
            }
        }

        // Check if this chunk is where the visitor spawn is
        if (town.getVisitorSpawn() != null) {
            int spawnChunkX = town.getVisitorSpawn().getBlockX() >> 4;
            int spawnChunkZ = town.getVisitorSpawn().getBlockZ() >> 4;
            if (chunk.getX() == spawnChunkX && chunk.getZ() == spawnChunkZ) {
                mm.send(player, "town-unclaim.cannot-unclaim-visitor-spawn");
                return;
            }
        }

        // unclaimChunk returns how many chest locks went with the chunk. The extra message is sent
        // only when that count is above 0.
        int removedLocks = tm.unclaimChunk(town, chunk);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-unclaim.success", Map.of("x", String.valueOf(chunk.getX()), "z", String.valueOf(chunk.getZ())));
        if (removedLocks > 0) {
            mm.send(player, "chest-lock.unclaimed", Map.of("count", String.valueOf(removedLocks)));
        }
    }

    private void cmdUnclaimAll(Player player) {
        if (!player.hasPermission("fenvaren.town.unclaim")) { mm.send(player, "general.no-permission"); return; }
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-unclaim.no-town"); return; }
        // Releasing every chunk does not run the spawn checks made for a single chunk. Its mayor
        // check reuses the delete not-mayor message key.
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        int removedLocks = tm.unclaimAll(town);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-unclaim.success-all");
        if (removedLocks > 0) {
            mm.send(player, "chest-lock.unclaimed", Map.of("count", String.valueOf(removedLocks)));
        }
    }

    // ── Info ────────────────────────────────────────────

    private void cmdInfo(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.info")) { mm.send(player, "general.no-permission"); return; }

        Town town;
        // With a name argument any town can be viewed. Without one, the sender's own town is
        // shown.
        if (args.length >= 2) {
            town = tm.getTown(args[1]);
            if (town == null) { mm.send(player, "town-info.not-found", Map.of("town", args[1])); return; }
        } else {
            town = tm.getPlayerTown(player);
            if (town == null) { mm.send(player, "town-claim.no-town"); return; }
        }

        // These lines are sent without the prefix. Map.of rejects null values, so each getter that
        // fills a placeholder has to return non-null.
        player.sendMessage(mm.get("town-info.header", Map.of("town", town.getName())));
        player.sendMessage(mm.get("town-info.mayor", Map.of("mayor", town.getMayorName())));
        // The member limit comes from getMaxMembers with no town argument, while the chunk limit
        // is asked for this town.
        player.sendMessage(mm.get("town-info.members", Map.of("count", town.getMemberCount() + "", "max", tm.getMaxMembers() + "", "members", town.getMembersString())));
        player.sendMessage(mm.get("town-info.chunks", Map.of("claimed", town.getChunkCount() + "", "max", tm.getMaxChunks(town) + "")));
        player.sendMessage(mm.get("town-info.balance", Map.of("balance", fmt(town.getBank()))));
        player.sendMessage(mm.get("town-info.founded", Map.of("date", town.getFoundedDate())));
        player.sendMessage(mm.get("town-info.world", Map.of("world", town.getWorldName())));
        player.sendMessage(mm.get("town-info.footer"));
    }

    // ── List ────────────────────────────────────────────

    private void cmdList(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.list")) { mm.send(player, "general.no-permission"); return; }

        // The towns are copied into a new list before sorting, so the manager's collection keeps
        // its order. The sort is case-sensitive, so names with an uppercase first letter come
        // before lowercase ones.
        List<Town> all = new ArrayList<>(tm.getAllTowns());
        all.sort(Comparator.comparing(Town::getName));
        // The empty check has to come before paging, because with no towns totalPages would be 0.
        if (all.isEmpty()) { mm.send(player, "town-list.empty"); return; }

        // Eight towns fit on a page, so 17 towns give ceil(17/8) = 3 pages.
        int perPage = 8, page = 1, totalPages = (int) Math.ceil((double) all.size() / perPage);
        // A page argument that is not a number is ignored and page 1 is used. Numbers out of range
        // are clamped, so 0 gives page 1 and 99 gives the last page.
        if (args.length >= 2) { try { page = Integer.parseInt(args[1]); } catch (NumberFormatException ignored) {} }
        page = Math.max(1, Math.min(page, totalPages));

        player.sendMessage(mm.get("town-list.header", Map.of("page", page + "", "pages", totalPages + "")));
        // For 17 towns, page 3 starts at index 16 and stops before 17, so it shows one entry.
        int start = (page - 1) * perPage;
        for (int i = start; i < Math.min(start + perPage, all.size()); i++) {
            Town t = all.get(i);
            player.sendMessage(mm.get("town-list.entry", Map.of("town", t.getName(), "members", t.getMemberCount() + "", "chunks", t.getChunkCount() + "")));
        }
        // The footer with the next page number is sent only when a later page exists.
        if (page < totalPages) player.sendMessage(mm.get("town-list.footer", Map.of("next", (page + 1) + "")));
    }

    // ── Invite ──────────────────────────────────────────

    private void cmdInvite(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.invite")) { mm.send(player, "general.no-permission"); return; }
        if (args.length < 2) { mm.send(player, "help.invite"); return; }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-invite.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-invite.no-permission"); return; }
        // A full town cannot send invites at all.
        if (town.getMemberCount() >= tm.getMaxMembers()) { mm.send(player, "town-invite.town-full"); return; }

        // Bukkit.getPlayer finds only online players, so only players online now can be invited.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mm.send(player, "general.player-not-found", Map.of("player", args[1])); return; }
        if (tm.getPlayerTown(target) != null) { mm.send(player, "town-invite.target-in-town", Map.of("player", target.getName())); return; }
        // While any invite for the target is pending, no town can send another through this
        // command.
        if (tm.hasInvite(target.getUniqueId())) { mm.send(player, "town-invite.already-sent"); return; }

        tm.sendInvite(target.getUniqueId(), town.getName());
        mm.send(player, "town-invite.sent", Map.of("player", target.getName()));
        // The target's message gets the prefix added by hand, while the sender's reply goes
        // through mm.send.
        target.sendMessage(mm.getPrefix() + mm.get("town-invite.received", Map.of("player", player.getName(), "town", town.getName())));
        // The 1200-tick timer, 60 seconds at 20 ticks per second, removes the invite. put returns
        // the timer it replaces, which may still be running after an earlier accept or decline,
        // and cancelling it stops it from dropping this newer invite.
        BukkitTask earlier = inviteExpiry.put(target.getUniqueId(),
                Bukkit.getScheduler().runTaskLater(plugin, () -> tm.removeInvite(target.getUniqueId()), 1200L));
        if (earlier != null) earlier.cancel();
    }

    // ── Accept / Decline ────────────────────────────────

    private void cmdAccept(Player player) {
        // Accepting needs no permission node; a pending invite is the only requirement.
        String townName = tm.getPendingInvite(player.getUniqueId());
        if (townName == null) { mm.send(player, "town-invite.no-invite"); return; }

        Town town = tm.getTown(townName);
        // The inviting town may have been deleted since the invite was sent (a rename moves the
        // invite along). The stale invite is dropped.
        if (town == null) { mm.send(player, "general.error"); tm.removeInvite(player.getUniqueId()); return; }

        // The member cap is checked again here, as other invites may have been accepted meanwhile.
        if (town.getMemberCount() >= tm.getMaxMembers()) { mm.send(player, "town-invite.town-full"); return; }
        // The invite is removed only after every check passes, so a player turned away by a full
        // town keeps the invite until it expires.
        tm.removeInvite(player.getUniqueId());
        tm.addMember(town, player.getUniqueId());
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-invite.accepted", Map.of("player", player.getName()));

        String broadcast = mm.getPrefix() + mm.get("town-invite.join-broadcast", Map.of("player", player.getName(), "town", town.getName()));
        // The joiner is skipped, so only the other online members get the broadcast.
        for (UUID uuid : town.getMembers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null && !p.equals(player)) p.sendMessage(broadcast);
        }
    }

    private void cmdDecline(Player player) {
        String townName = tm.getPendingInvite(player.getUniqueId());
        if (townName == null) { mm.send(player, "town-invite.no-invite"); return; }

        // The town is looked up before the invite is removed. If the town no longer exists, the
        // decline still succeeds and nobody else is told.
        Town town = tm.getTown(townName);
        tm.removeInvite(player.getUniqueId());
        mm.send(player, "town-invite.declined", Map.of("player", player.getName()));
        if (town != null) {
            // Only the mayor is told, and only when online. The same declined message key is used
            // for both sides.
            Player mayor = Bukkit.getPlayer(town.getMayor());
            if (mayor != null)
                mayor.sendMessage(mm.getPrefix() + mm.get("town-invite.declined", Map.of("player", player.getName())));
        }
    }

    // ── Kick ─────────────────────────────────────────────

    private void cmdKick(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.kick")) { mm.send(player, "general.no-permission"); return; }
        if (args.length < 2) { mm.send(player, "help.kick"); return; }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-kick.no-permission"); return; }

        // Find the player's target (online or offline)
        OfflinePlayer target = Bukkit.getOfflinePlayer(args[1]);
        // getOfflinePlayer by name returns an object even for names that never joined, and the
        // membership test below turns those away. Self-kick is tested first, so a mayor naming
        // himself gets the self-kick message rather than cannot-kick-mayor.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            mm.send(player, "town-kick.self-kick"); return;
        }
        if (!town.isMember(target.getUniqueId())) {
            mm.send(player, "town-kick.not-member", Map.of("player", args[1])); return;
        }
        // Kick never removes the mayor.
        if (town.isMayor(target.getUniqueId())) {
            mm.send(player, "town-kick.cannot-kick-mayor"); return;
        }

        UUID removedUuid = target.getUniqueId();
        tm.removeMember(town, removedUuid);
        plugin.getStorageManager().saveAll();
        // The success line uses the name as typed, not a stored name.
        mm.send(player, "town-kick.success", Map.of("player", args[1]));

        // Notify the kicked player if online
        Player online = Bukkit.getPlayer(removedUuid);
        if (online != null)
            online.sendMessage(mm.getPrefix() + mm.get("town-kick.broadcast", Map.of("player", online.getName())));
    }

    // ── Leave ────────────────────────────────────────────

    private void cmdLeave(Player player) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-leave.no-town"); return; }
        // A mayor cannot leave; the town has to be transferred or deleted first.
        if (town.isMayor(player.getUniqueId())) { mm.send(player, "town-leave.mayor-cannot-leave"); return; }

        // The name and UUID are read before removeMember, so the messages do not depend on the
        // town after the change.
        String townName = town.getName();
        UUID removedUuid = player.getUniqueId();
        tm.removeMember(town, removedUuid);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-leave.success", Map.of("town", townName));

        String broadcast = mm.getPrefix() + mm.get("town-leave.broadcast", Map.of("player", player.getName()));
        // The broadcast goes out after the removal to every online UUID in getMembers.
        for (UUID uuid : town.getMembers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(broadcast);
        }
    }

    // ── Transfer ─────────────────────────────────────────

    private void cmdTransfer(Player player, String[] args) {
        // Transfer checks no permission node; being mayor is enough.
        if (args.length < 2) { mm.send(player, "help.transfer"); return; }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-transfer.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-transfer.not-mayor"); return; }

        // The new mayor must be online, unlike kick and trust, which accept offline names.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { mm.send(player, "general.player-not-found", Map.of("player", args[1])); return; }
        if (target.equals(player)) { mm.send(player, "town-transfer.self-transfer"); return; }
        if (!town.isMember(target.getUniqueId())) { mm.send(player, "town-transfer.not-member", Map.of("player", target.getName())); return; }

        String oldName = player.getName();
        // The mayor is set on the town object directly rather than through the town manager.
        town.setMayor(target.getUniqueId());
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-transfer.success", Map.of("player", target.getName()));

        String broadcast = mm.getPrefix() + mm.get("town-transfer.broadcast", Map.of("old", oldName, "new", target.getName()));
        for (UUID uuid : town.getMembers()) {
            Player p = Bukkit.getPlayer(uuid);
            if (p != null) p.sendMessage(broadcast);
        }
    }

    // ── Deposit / Withdraw ──────────────────────────────

    private void cmdDeposit(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.deposit")) { mm.send(player, "general.no-permission"); return; }
        if (args.length < 2) { mm.send(player, "help.deposit"); return; }
        // Bank commands need both the config flag and an economy provider.
        if (!plugin.getConfig().getBoolean("economy.enabled", false) || plugin.getEconomy() == null) {
            mm.send(player, "town-bank.no-economy"); return;
        }

        Town town = tm.getPlayerTown(player);
        // Any member, not only the mayor, may deposit.
        if (town == null) { mm.send(player, "town-claim.no-town"); return; }

        double amount;
        // Double.parseDouble accepts forms such as "1e3" and "NaN". NaN fails the <= 0 test, so it
        // is refused by the finiteness check instead.
        try { amount = Double.parseDouble(args[1]); } catch (NumberFormatException e) { mm.send(player, "town-bank.invalid-amount"); return; }
        if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }

        if (plugin.getEconomy().getBalance(player) < amount) {
            mm.send(player, "town-bank.not-enough-money", Map.of("balance", fmt(plugin.getEconomy().getBalance(player))));
            return;
        }

        // The player is charged before the bank is credited, and the new bank total is saved at once.
        plugin.getEconomy().withdrawPlayer(player, amount);
        town.deposit(amount);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-bank.deposit-success", Map.of("amount", fmt(amount), "balance", fmt(town.getBank())));
    }

    private void cmdWithdraw(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.withdraw")) { mm.send(player, "general.no-permission"); return; }
        if (args.length < 2) { mm.send(player, "help.withdraw"); return; }
        if (!plugin.getConfig().getBoolean("economy.enabled", false) || plugin.getEconomy() == null) {
            mm.send(player, "town-bank.no-economy"); return;
        }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        double amount;
        try { amount = Double.parseDouble(args[1]); } catch (NumberFormatException e) { mm.send(player, "town-bank.invalid-amount"); return; }
        if (!Double.isFinite(amount) || amount <= 0) { mm.send(player, "town-bank.invalid-amount"); return; }
        // A false result from withdraw is answered with the not-enough message and nobody is paid.
        // On success the bank is debited before the player is credited. With a bank of 100, an
        // amount of 150 is refused and an amount of 40 leaves 60.
        if (!town.withdraw(amount)) { mm.send(player, "town-bank.not-enough-in-bank", Map.of("balance", fmt(town.getBank()))); return; }

        plugin.getEconomy().depositPlayer(player, amount);
        plugin.getStorageManager().saveAll();
        mm.send(player, "town-bank.withdraw-success", Map.of("amount", fmt(amount), "balance", fmt(town.getBank())));
    }

    // ── Set ──────────────────────────────────────────────

    /**
     * /town set <name|spawn|visitor-spawn> [value]
     * /town set name <yeni_isim> — Şehir ismini değiştir
     * /town set spawn — Mevcut konumu üye spawnı olarak ayarla
     * /town set visitor-spawn — Mevcut konumu ziyaretçi spawnı olarak ayarla
     */
    private void cmdSet(Player player, String[] args) {
        if (args.length < 2) {
            mm.send(player, "help.set"); return;
        }

        // Every set subcommand needs the sender to be mayor.
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        switch (args[1].toLowerCase()) {
            case "name", "isim" -> {
                if (args.length < 3) { mm.send(player, "help.set-name"); return; }
                String newName = args[2];
                int minLen = plugin.getConfig().getInt("town.min-name-length", 3);
                int maxLen = plugin.getConfig().getInt("town.max-name-length", 16);
                String regex = plugin.getConfig().getString("town.name-regex", "[a-zA-Z0-9_\\-]+");

                if (newName.length() < minLen) { mm.send(player, "town-create.name-too-short", Map.of("min", minLen + "")); return; }
                if (newName.length() > maxLen) { mm.send(player, "town-create.name-too-long", Map.of("max", maxLen + "")); return; }
                if (!newName.matches(regex)) { mm.send(player, "town-create.name-invalid"); return; }
                // The second part lets a town change only the case of its own name, so Oak can
                // become OAK. A name held by any other town is refused.
                if (tm.getTown(newName) != null && !newName.equalsIgnoreCase(town.getName())) { mm.send(player, "town-create.name-taken"); return; }

                String oldName = town.getName();
                // renameTown can still refuse, and that is reported as name taken.
                if (!tm.renameTown(town, newName)) { mm.send(player, "town-create.name-taken"); return; }
                mm.send(player, "town-set.name-changed", Map.of("old", oldName, "new", newName));
            }
            case "spawn" -> {
                // Both spawns must lie in a chunk the town owns. The stored location is the
                // player's exact position, including the direction they face.
                if (!town.hasChunk(player.getLocation().getChunk())) { mm.send(player, "spawn.must-be-in-town"); return; }
                town.setMemberSpawn(player.getLocation());
                mm.send(player, "spawn.member-set");
            }
            case "visitor-spawn", "visitor_spawn", "ziyaretci-spawn" -> {
                if (!town.hasChunk(player.getLocation().getChunk())) { mm.send(player, "spawn.must-be-in-town"); return; }
                town.setVisitorSpawn(player.getLocation());
                mm.send(player, "spawn.visitor-set");
            }
            default -> mm.send(player, "help.set");
        }
    }

    // ── Trust ────────────────────────────────────────────

    /**
     * /town trust <add|remove> <player>
     */
    private void cmdTrust(Player player, String[] args) {
        // Trust needs an action and a player name. It checks no permission node, only that the
        // sender is mayor.
        if (args.length < 3) { mm.send(player, "help.trust"); return; }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        String action = args[1].toLowerCase();
        String targetName = args[2];
        // Trust is stored by the UUID from an offline lookup, so players who are offline can be
        // trusted too.
        OfflinePlayer target = Bukkit.getOfflinePlayer(targetName);
        UUID targetUUID = target.getUniqueId();

        switch (action) {
            case "add", "ekle" -> {
                // Adding a UUID that is already trusted, or removing one that is not, stops with a
                // message and no save.
                if (town.isTrusted(targetUUID)) { mm.send(player, "trust.already-trusted", Map.of("player", targetName)); return; }
                town.addTrust(targetUUID);
                plugin.getStorageManager().saveAll();
                mm.send(player, "trust.added", Map.of("player", targetName, "town", town.getName()));
                // Notify the target if online
                Player online = Bukkit.getPlayer(targetUUID);
                if (online != null) mm.send(online, "trust.you-trusted", Map.of("town", town.getName()));
            }
            // Here sil and kaldir remove trust. They are separate from the top-level sil
            // subcommand that deletes a town.
            case "remove", "cikar", "çıkar", "sil", "kaldir" -> {
                if (!town.isTrusted(targetUUID)) { mm.send(player, "trust.not-trusted", Map.of("player", targetName)); return; }
                town.removeTrust(targetUUID);
                plugin.getStorageManager().saveAll();
                mm.send(player, "trust.removed", Map.of("player", targetName, "town", town.getName()));
                Player online = Bukkit.getPlayer(targetUUID);
                if (online != null) mm.send(online, "trust.you-untrusted", Map.of("town", town.getName()));
            }
            default -> mm.send(player, "help.trust");
        }
    }

    // ── Spawn (Teleport) ────────────────────────────────

    /**
     * /town spawn — Own town's member spawn
     * /town spawn <town> — Visit a town's visitor spawn (members, or towns with visitors enabled)
     */
    private void cmdSpawn(Player player, String[] args) {
        // With no argument the sender goes to their own town's member spawn. With a town name they
        // go to that town's visitor spawn, even if it is their own town.
        if (args.length < 2) {
            // Own town member spawn
            Town targetTown = tm.getPlayerTown(player);
            if (targetTown == null) {
                mm.send(player, "town-delete.no-town"); return;
            }
            Location loc = targetTown.getMemberSpawn();
            if (loc == null) { mm.send(player, "spawn.not-set"); return; }
            // The teleport is immediate, with no warmup or cost in this code.
            player.teleport(loc);
            mm.send(player, "spawn.teleported", Map.of("town", targetTown.getName()));
        } else {
            // Visitor: teleport to another town's visitor spawn
            Town targetTown = tm.getTown(args[1]);
            if (targetTown == null) {
                mm.send(player, "town-info.not-found", Map.of("town", args[1]));
                return;
            }
            // Check visitor permission
            if (!targetTown.isMember(player.getUniqueId()) && !targetTown.getSetting(Town.Setting.VISITORS)) {
                mm.send(player, "spawn.visitors-disabled", Map.of("town", targetTown.getName()));
                return;
            }
            Location loc = targetTown.getVisitorSpawn();
            if (loc == null) { mm.send(player, "spawn.visitor-not-set", Map.of("town", targetTown.getName())); return; }
            player.teleport(loc);
            mm.send(player, "spawn.teleported", Map.of("town", targetTown.getName()));
        }
    }

    // ── Fly ─────────────────────────────────────────────

    /**
     * Toggle town fly. Only works if the player is in their own town's claimed chunks.
     * Requires fenvaren.town.fly permission.
     */
    private void cmdFly(Player player) {
        if (!player.hasPermission("fenvaren.town.fly")) { mm.send(player, "general.no-permission"); return; }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-fly.no-town"); return; }

        Chunk chunk = player.getLocation().getChunk();
        // Switching flight on and switching it off both require standing in one of the town's
        // chunks. hasFlyEnabled and disableFly expose the state to code outside this method.
        if (!town.hasChunk(chunk)) { mm.send(player, "town-fly.not-in-town"); return; }

        if (flyEnabled.contains(player.getUniqueId())) {
            flyEnabled.remove(player.getUniqueId());
            player.setAllowFlight(false);
            player.setFlying(false);
            mm.send(player, "town-fly.disabled");
        } else {
            flyEnabled.add(player.getUniqueId());
            player.setAllowFlight(true);
            // Bukkit rejects setFlying(true) unless flight is allowed, so setAllowFlight(true) has
            // to come first.
            player.setFlying(true);
            mm.send(player, "town-fly.enabled");
        }
    }

    public boolean hasFlyEnabled(UUID uuid) { return flyEnabled.contains(uuid); }
    /**
     * Does nothing for UUIDs not in flyEnabled. An offline player is removed from the set without
     * any change to flight.
     */
    public void disableFly(UUID uuid) {
        if (flyEnabled.remove(uuid)) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) {
                player.setAllowFlight(false);
                player.setFlying(false);
            }
        }
    }

    // ── Town Chat ────────────────────────────────────────

    /**
     * /town chat — Toggle town-only chat mode.
     */
    private void cmdTownChat(Player player) {
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-chat.no-town"); return; }

        // Any town member, not only the mayor, may toggle town chat.
        if (townChatEnabled.contains(player.getUniqueId())) {
            townChatEnabled.remove(player.getUniqueId());
            mm.send(player, "town-chat.disabled");
        } else {
            townChatEnabled.add(player.getUniqueId());
            mm.send(player, "town-chat.enabled");
        }
    }

    public boolean isTownChatEnabled(UUID uuid) { return townChatEnabled.contains(uuid); }
    /**
     * Removing a UUID that is not in the set does nothing.
     */
    public void disableTownChat(UUID uuid) { townChatEnabled.remove(uuid); }

    // ── War ──────────────────────────────────────────────

    /**
     * /town war info — Shows the town's war info
     * /town war next-session — Shows next war session details
     */
    private void cmdWar(Player player, String[] args) {
        // War uses the info permission node.
        if (!player.hasPermission("fenvaren.town.info")) { mm.send(player, "general.no-permission"); return; }

        if (args.length < 2) {
            mm.send(player, "help.war");
            return;
        }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-claim.no-town"); return; }

        String sub = args[1].toLowerCase();
        switch (sub) {
            case "info", "bilgi" -> {
                String info = plugin.getDiplomacyManager().getWarInfoString(town);
                // An empty string from the diplomacy manager means no war and gets the no-war
                // message. The next-session text is sent as it comes.
                if (info.isEmpty()) { mm.send(player, "war-info.no-war"); return; }
                player.sendMessage(info);
            }
            case "next-session", "next", "sonraki", "sonraki-oturum" -> {
                String info = plugin.getDiplomacyManager().getNextSessionInfo(town);
                player.sendMessage(info);
            }
            default -> mm.send(player, "help.war");
        }
    }

    // ── Tax ──────────────────────────────────────────────

    /**
     * /town tax <amount> — Set the tax amount for members.
     * /town tax — Show current tax amount.
     * Requires mayor + fenvaren.town.tax permission.
     */
    private void cmdTax(Player player, String[] args) {
        if (!player.hasPermission("fenvaren.town.tax")) { mm.send(player, "general.no-permission"); return; }
        if (!plugin.getConfig().getBoolean("economy.enabled", false) || plugin.getEconomy() == null) {
            mm.send(player, "town-bank.no-economy"); return;
        }

        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        // A tax-max-amount of 0 or less turns the whole command off, and sendHelp hides the tax
        // line in the same case.
        double maxTax = plugin.getConfig().getDouble("town.tax-max-amount", 500);
        if (maxTax <= 0) {
            mm.send(player, "tax.disabled");
            return;
        }

        // Without an amount the current tax is shown, and 0 or less counts as not set.
        if (args.length < 2) {
            // Show current tax
            double current = town.getTaxAmount();
            if (current > 0) {
                mm.send(player, "tax.current", Map.of("amount", fmt(current), "max", fmt(maxTax)));
            } else {
                mm.send(player, "tax.not-set", Map.of("max", fmt(maxTax)));
            }
            return;
        }

        double amount;
        try {
            amount = Double.parseDouble(args[1]);
        } catch (NumberFormatException e) {
            mm.send(player, "town-bank.invalid-amount"); return;
        }

        // 0 is allowed and clears the tax; negative, NaN and infinite values are refused. With a
        // maximum of 500, 500 is accepted and 500.01 is refused.
        if (!Double.isFinite(amount) || amount < 0) {
            mm.send(player, "town-bank.invalid-amount"); return;
        }
        if (amount > maxTax) {
            mm.send(player, "tax.too-high", Map.of("max", fmt(maxTax))); return;
        }

        town.setTaxAmount(amount);
        plugin.getStorageManager().saveAll();

        if (amount == 0) {
            mm.send(player, "tax.disabled-town");
        } else {
            mm.send(player, "tax.set", Map.of("amount", fmt(amount)));
        }
    }

    // ── Diplomacy Accept/Reject ────────────────────────

    private void cmdAllianceAccept(Player player, String[] args) {
        if (args.length < 2) { mm.send(player, "help.alliance-accept"); return; }
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        String inviter = args[1];
        // The inviter name must appear exactly as typed in the town's received alliance invites.
        // Any other name gets the generic error.
        if (!town.getReceivedAllianceInvites().contains(inviter)) {
            mm.send(player, "general.error"); return;
        }

        // The accepting town's name is passed first, then the inviter's.
        plugin.getDiplomacyManager().acceptAlliance(town.getName(), inviter);
        plugin.getStorageManager().saveAll();
        mm.send(player, "gui-buttons.diplomacy-alliance-accepted", Map.of("town", inviter));
    }

    private void cmdAllianceReject(Player player, String[] args) {
        if (args.length < 2) { mm.send(player, "help.alliance-reject"); return; }
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        String inviter = args[1];
        plugin.getDiplomacyManager().rejectAlliance(town.getName(), inviter);
        plugin.getStorageManager().saveAll();
        mm.send(player, "general.invite-declined");
    }

    private void cmdPactAccept(Player player, String[] args) {
        if (args.length < 2) { mm.send(player, "help.pact-accept"); return; }
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        String requester = args[1];
        // Pacts use the same exact-name check as alliances, against the town's received pact
        // requests.
        if (!town.getReceivedPactRequests().contains(requester)) {
            mm.send(player, "general.error"); return;
        }

        plugin.getDiplomacyManager().acceptNonAggressionPact(town.getName(), requester);
        plugin.getStorageManager().saveAll();
        // The days placeholder is filled with a literal question mark.
        mm.send(player, "gui-buttons.diplomacy-pact-accepted", Map.of("town", requester, "days", "?"));
    }

    private void cmdPactReject(Player player, String[] args) {
        if (args.length < 2) { mm.send(player, "help.pact-reject"); return; }
        Town town = tm.getPlayerTown(player);
        if (town == null) { mm.send(player, "town-delete.no-town"); return; }
        if (!town.isMayor(player.getUniqueId())) { mm.send(player, "town-delete.not-mayor"); return; }

        String requester = args[1];
        plugin.getDiplomacyManager().rejectNonAggressionPact(town.getName(), requester);
        plugin.getStorageManager().saveAll();
        mm.send(player, "general.invite-declined");
    }

    // ── Help ────────────────────────────────────────────

    private void sendHelp(Player player) {
        // Help lines are sent without the prefix in a fixed order. The war, fly, tax and bank
        // lines appear only when the matching permission or config setting allows those commands.
        player.sendMessage(mm.get("help.header"));
        player.sendMessage(mm.get("help.create"));
        player.sendMessage(mm.get("help.delete"));
        player.sendMessage(mm.get("help.claim"));
        player.sendMessage(mm.get("help.unclaim"));
        player.sendMessage(mm.get("help.unclaim-all"));
        player.sendMessage(mm.get("help.info"));
        player.sendMessage(mm.get("help.list"));
        player.sendMessage(mm.get("help.invite"));
        player.sendMessage(mm.get("help.accept"));
        player.sendMessage(mm.get("help.decline"));
        player.sendMessage(mm.get("help.kick"));
        player.sendMessage(mm.get("help.leave"));
        player.sendMessage(mm.get("help.transfer"));
        player.sendMessage(mm.get("help.trust-add"));
        player.sendMessage(mm.get("help.trust-remove"));
        player.sendMessage(mm.get("help.set-name"));
        player.sendMessage(mm.get("help.set-spawn"));
        player.sendMessage(mm.get("help.set-visitor-spawn"));
        player.sendMessage(mm.get("help.spawn"));
        player.sendMessage(mm.get("help.map"));
        if (player.hasPermission("fenvaren.town.info")) {
            player.sendMessage(mm.get("help.war"));
            player.sendMessage(mm.get("help.war-next-session"));
        }
        if (player.hasPermission("fenvaren.town.fly")) {
            player.sendMessage(mm.get("help.fly"));
        }
        if (plugin.getConfig().getDouble("town.tax-max-amount", 500) > 0) {
            player.sendMessage(mm.get("help.tax"));
        }
        player.sendMessage(mm.get("help.chat"));
        player.sendMessage(mm.get("help.alliance-accept"));
        player.sendMessage(mm.get("help.alliance-reject"));
        player.sendMessage(mm.get("help.pact-accept"));
        player.sendMessage(mm.get("help.pact-reject"));
        if (plugin.getConfig().getBoolean("economy.enabled", false)) {
            player.sendMessage(mm.get("help.deposit"));
            player.sendMessage(mm.get("help.withdraw"));
        }
        player.sendMessage(mm.get("help.footer"));
    }

    /**
     * Formats with two decimals in the default locale, so 1234.5 becomes 1234.50; some locales use
     * a comma as the decimal mark.
     */
    private static String fmt(double v) { return String.format("%.2f", v); }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders that are not players get no suggestions.
        if (!(sender instanceof Player)) return List.of();
        // The full alias list is returned whatever the player has typed, because this method does
        // no prefix filtering.
        if (args.length == 1) return List.of("kur","sil","talep","birak","bilgi","liste","davet","kabul","red","kov","ayril","devret","harita","yatir","cek","set","spawn","trust","uc","fly","sohbet","chat","yardim",
                "create","delete","claim","unclaim","info","list","invite","accept","decline","kick","leave","transfer","map","deposit","withdraw","help",
                "ittifak-kabul","ittifak-red","pakt-kabul","pakt-red","alliance-accept","alliance-reject","pact-accept","pact-reject",
                "war","savaş","savas","tax","vergi");
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            if (sub.equals("sil") || sub.equals("delete")) return List.of("onayla","confirm");
            if (sub.equals("birak") || sub.equals("unclaim")) return List.of("hepsi","all");
            if (sub.equals("set")) return List.of("name","isim","spawn","visitor-spawn");
            if (sub.equals("war") || sub.equals("savaş") || sub.equals("savas")) return List.of("info","bilgi","next","next-session","sonraki","sonraki-oturum");
            if (sub.equals("trust")) return List.of("add","remove","ekle","cikar");
            // Tax suggests fixed sample amounts, including 0, which clears the tax.
            if (sub.equals("tax") || sub.equals("vergi")) return List.of("100","200","300","500","0");
            // Town names are suggested for /town spawn and info, since they take a town name.
            if (List.of("spawn","bilgi","info").contains(sub)) { List<String> t = new ArrayList<>(); tm.getAllTowns().forEach(x -> t.add(x.getName())); return t; }
            // Subcommands that take a player name suggest every online player.
            if (List.of("davet","invite","kov","kick","devret","transfer").contains(sub)) {
                List<String> pl = new ArrayList<>(); Bukkit.getOnlinePlayers().forEach(p -> pl.add(p.getName())); return pl;
            }
            // Diplomacy replies suggest every town name, not only towns with a pending request.
            if (List.of("ittifak-kabul","ittifak-red","pakt-kabul","pakt-red","alliance-accept","alliance-reject","pact-accept","pact-reject").contains(sub)) {
                List<String> towns = new ArrayList<>(); tm.getAllTowns().forEach(x -> towns.add(x.getName())); return towns;
            }
        }
        // Trust is the only subcommand with a third argument to complete, the target player.
        if (args.length == 3 && args[0].equalsIgnoreCase("trust")) {
            List<String> pl = new ArrayList<>(); Bukkit.getOnlinePlayers().forEach(p -> pl.add(p.getName())); return pl;
        }
        return List.of();
    }
}
