/*
 * Lets town members lock containers in their town's land with a sign, and enforces those locks. A
 * wall sign whose first line is [lock] or [kilit], placed on a chest, trapped chest or barrel in a
 * chunk of the placer's town, records a lock in that town and rewrites the sign. The lock is keyed
 * by world and block coordinates. Later, opening or breaking a locked container, or touching a
 * sign near one, is checked against the town's canUnlock. Breaking a lock sign as an authorized
 * player removes the lock. Double chests are matched through either half.
 */
package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.models.Town;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.type.Chest;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

public class ChestLockListener implements Listener {

    private final FenvaRen plugin;

    public ChestLockListener(FenvaRen plugin) {
        this.plugin = plugin;
    }

    /**
     * Builds the world:x:y:z key under which locks are stored; for example, world at block (10,
     * 64, -3) gives world:10:64:-3. The parsers below split on ':' and expect exactly four parts.
     */
    private String getLocationKey(Location loc) {
        String worldName = loc.getWorld().getName();
        return worldName + ":" + loc.getBlockX() + ":" + loc.getBlockY() + ":" + loc.getBlockZ();
    }

    @EventHandler
    public void onSignChange(SignChangeEvent event) {
        if (!plugin.getConfig().getBoolean("chest-lock.enabled", true)) return;

        Player player = event.getPlayer();
        // Only the first sign line is tested, and the comparison ignores case.
        String[] lines = event.getLines();

        // Check if it's a lock sign
        if (!lines[0].equalsIgnoreCase("[lock]") && !lines[0].equalsIgnoreCase("[kilit]")) {
            return;
        }

        // Get player's town
        Town town = plugin.getTownManager().getPlayerTown(player);
        if (town == null) {
            player.sendMessage(plugin.getMessageManager().get("chest-lock.no-town"));
            return;
        }

        // Check if sign is in town land
        Block block = event.getBlock();
        Chunk chunk = block.getChunk();
        // Only the chunk holding the sign is compared with the town, not the chunk of the
        // container it hangs on.
        if (!town.hasChunk(chunk)) {
            player.sendMessage(plugin.getMessageManager().get("chest-lock.not-in-town"));
            return;
        }

        // Find adjacent container for wall signs
        Block attachedBlock = null;
        // Only oak and spruce sign materials are accepted, and only when the block data is a
        // WallSign; a standing sign leaves attachedBlock null and gets the not-adjacent message. A
        // wall sign faces away from its support, so the opposite of its facing leads to the block
        // it hangs on.
        if ((block.getType() == Material.OAK_WALL_SIGN || block.getType() == Material.SPRUCE_WALL_SIGN ||
            block.getType() == Material.OAK_SIGN || block.getType() == Material.SPRUCE_SIGN) &&
            block.getBlockData() instanceof WallSign) {

            WallSign wallSign = (WallSign) block.getBlockData();
            attachedBlock = block.getRelative(wallSign.getFacing().getOppositeFace());
        }

        if (attachedBlock == null || !isContainer(attachedBlock.getType())) {
            player.sendMessage(plugin.getMessageManager().get("chest-lock.not-adjacent"));
            return;
        }

        // Check if already locked
        String locationKey = getLocationKey(attachedBlock.getLocation());
        // Both halves are checked so that a double chest cannot get a second lock through its
        // other half. For a single container, getOtherHalfKey returns the same key, so the check
        // simply repeats.
        if (town.hasChestLock(locationKey) || town.hasChestLock(getOtherHalfKey(attachedBlock))) {
            player.sendMessage(plugin.getMessageManager().get("chest-lock.already-locked"));
            return;
        }

        // Lock the chest
        town.addChestLock(locationKey, player.getUniqueId(), player.getName());
        // Town data is saved right after the lock is added, rather than waiting for the next
        // auto-save.
        plugin.getStorageManager().saveAll();

        // Modify the sign
        String line1 = plugin.getMessageManager().getRaw("chest-lock.sign-line1",
                Map.of("owner", player.getName()));
        String line2 = plugin.getMessageManager().getRaw("chest-lock.sign-line2",
                Map.of("owner", player.getName()));

        // The message templates use '&' colour codes, which are translated here. The third sign
        // line shows the owner's name in grey and the fourth is cleared, so the typed tag is
        // replaced.
        event.setLine(0, ChatColor.translateAlternateColorCodes('&', line1));
        event.setLine(1, ChatColor.translateAlternateColorCodes('&', line2));
        event.setLine(2, ChatColor.translateAlternateColorCodes('&', "&7" + player.getName()));
        event.setLine(3, "");

        player.sendMessage(plugin.getMessageManager().get("chest-lock.locked",
                Map.of("chest", formatLocation(attachedBlock.getLocation()))));
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (!plugin.getConfig().getBoolean("chest-lock.enabled", true)) return;
        // Only right-clicks on a block are checked; left-clicks and clicks in the air pass
        // through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;

        Block block = event.getClickedBlock();
        if (block == null) return;

        Player player = event.getPlayer();

        // Check for sign interaction
        if (isSign(block.getType())) {
            // Find if this sign is adjacent to a locked chest
            String lockedChestKey = findLockedChestForSign(block);
            // A click on a sign matched to any town's lock is cancelled for every player, the
            // owner included. Sign clicks never reach the container check below.
            if (lockedChestKey != null) {
                for (Town town : plugin.getTownManager().getAllTowns()) {
                    if (town.hasChestLock(lockedChestKey)) {
                        event.setCancelled(true);
                        player.sendMessage(plugin.getMessageManager().get("chest-lock.sign-protected"));
                        return;
                    }
                }
            }
            return;
        }

        // Check for container interaction
        if (isContainer(block.getType())) {
            String locationKey = getLocationKey(block.getLocation());

            for (Town town : plugin.getTownManager().getAllTowns()) {
                // A double chest opens as one inventory, so a lock on either half guards it.
                String key = town.hasChestLock(locationKey) ? locationKey : getOtherHalfKey(block);
                // The town loop stops at the first town holding a lock on either half. An allowed
                // player passes without the event being cancelled, and no later town is examined.
                if (town.hasChestLock(key)) {
                    Town.ChestLock lock = town.getChestLock(key);

                    // Check if player can unlock
                    if (!town.canUnlock(player.getUniqueId(), key)) {
                        event.setCancelled(true);
                        player.sendMessage(plugin.getMessageManager().get("chest-lock.no-access",
                                Map.of("owner", lock.getOwnerName())));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Returns the key of the first lock whose chest is either the block this wall sign hangs on,
     * or any block within 1 on every axis (up to 26 neighbours), in the sign's world.
     */
    private String findLockedChestForSign(Block signBlock) {
        // Check all towns for a locked chest adjacent to this sign
        for (Town town : plugin.getTownManager().getAllTowns()) {
            // Keys that do not split into four parts, or whose coordinates are not integers, are
            // skipped instead of failing the event.
            for (Map.Entry<String, Town.ChestLock> entry : town.getChestLocks().entrySet()) {
                String chestKey = entry.getKey();
                String[] parts = chestKey.split(":");
                if (parts.length != 4) continue;

                try {
                    if (!parts[0].equals(signBlock.getWorld().getName())) continue;
                    int cx = Integer.parseInt(parts[1]);
                    int cy = Integer.parseInt(parts[2]);
                    int cz = Integer.parseInt(parts[3]);

                    // Check if sign is adjacent to chest
                    if (signBlock.getBlockData() instanceof WallSign) {
                        WallSign wallSign = (WallSign) signBlock.getBlockData();
                        Block attachedBlock = signBlock.getRelative(wallSign.getFacing().getOppositeFace());
                        if (attachedBlock.getLocation().getBlockX() == cx &&
                            attachedBlock.getLocation().getBlockY() == cy &&
                            attachedBlock.getLocation().getBlockZ() == cz) {
                            return chestKey;
                        }
                    }

                    // Also check nearby blocks
                    if (Math.abs(signBlock.getX() - cx) <= 1 &&
                        Math.abs(signBlock.getY() - cy) <= 1 &&
                        Math.abs(signBlock.getZ() - cz) <= 1) {
                        return chestKey;
                    }

                } catch (NumberFormatException ignored) {}
            }
        }
        return null;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        if (!plugin.getConfig().getBoolean("chest-lock.enabled", true)) return;

        Player player = event.getPlayer();
        Block block = event.getBlock();

        // Locked containers can never be broken directly
        if (isContainer(block.getType())) {
            // getOtherHalfKey returns the block's own key for a single chest or barrel, so for
            // those the second lookup repeats the first.
            String locationKey = getLocationKey(block.getLocation());

            for (Town town : plugin.getTownManager().getAllTowns()) {
                // Either half of a locked double chest would spill the shared contents.
                String key = town.hasChestLock(locationKey) ? locationKey : getOtherHalfKey(block);
                if (town.hasChestLock(key)) {
                    event.setCancelled(true);
                    Town.ChestLock lock = town.getChestLock(key);
                    player.sendMessage(plugin.getMessageManager().get("chest-lock.no-break",
                            Map.of("owner", lock.getOwnerName())));
                    return;
                }
            }
        }

        // Check if breaking a lock sign - allow if authorized
        if (isSign(block.getType())) {
            WallSign wallSign = null;
            if (block.getBlockData() instanceof WallSign) {
                wallSign = (WallSign) block.getBlockData();
            }

            String lockedChestKey = null;
            Town lockedTown = null;

            // Find what chest this sign is locking
            for (Town town : plugin.getTownManager().getAllTowns()) {
                // The matching is the same as in findLockedChestForSign: first the block the wall
                // sign hangs on, then any lock within one block on each axis.
                for (Map.Entry<String, Town.ChestLock> entry : town.getChestLocks().entrySet()) {
                    String chestKey = entry.getKey();
                    String[] parts = chestKey.split(":");
                    if (parts.length != 4) continue;

                    if (!parts[0].equals(block.getWorld().getName())) continue;
                    int cx = Integer.parseInt(parts[1]);
                    int cy = Integer.parseInt(parts[2]);
                    int cz = Integer.parseInt(parts[3]);

                    // Check if sign is adjacent to the locked chest
                    if (wallSign != null) {
                        Block attachedBlock = block.getRelative(wallSign.getFacing().getOppositeFace());
                        if (attachedBlock.getLocation().getBlockX() == cx &&
                            attachedBlock.getLocation().getBlockY() == cy &&
                            attachedBlock.getLocation().getBlockZ() == cz) {
                            lockedChestKey = chestKey;
                            lockedTown = town;
                            // break leaves only the inner loop; the check after the inner loop
                            // ends the town loop once a match is found.
                            break;
                        }
                    }

                    // Also check nearby blocks
                    if (Math.abs(block.getX() - cx) <= 1 &&
                        Math.abs(block.getY() - cy) <= 1 &&
                        Math.abs(block.getZ() - cz) <= 1) {
                        lockedChestKey = chestKey;
                        lockedTown = town;
                        break;
                    }
                }
                if (lockedChestKey != null) break;
            }

            if (lockedChestKey != null && lockedTown != null) {
                // Check if player can unlock
                if (!lockedTown.canUnlock(player.getUniqueId(), lockedChestKey)) {
                    // An unauthorized break is cancelled, so both the sign and the lock remain.
                    event.setCancelled(true);
                    Town.ChestLock lock = lockedTown.getChestLock(lockedChestKey);
                    player.sendMessage(plugin.getMessageManager().get("chest-lock.no-access",
                            Map.of("owner", lock.getOwnerName())));
                    player.sendMessage(plugin.getMessageManager().get("chest-lock.break-to-remove"));
                } else {
                    // Authorized: remove the lock record
                    lockedTown.removeChestLock(lockedChestKey);
                    // Removing the lock is saved at once; the sign itself still breaks, because
                    // the event is not cancelled.
                    plugin.getStorageManager().saveAll();
                    player.sendMessage(plugin.getMessageManager().get("chest-lock.unlocked"));
                }
            }
        }
    }

    /**
     * The key of the other half when the block is half of a double chest, else the block's own key.
     * The other half lies clockwise of the chest's facing for a LEFT half, counter-clockwise for a
     * RIGHT half.
     */
    private String getOtherHalfKey(Block block) {
        if (block.getBlockData() instanceof Chest chest && chest.getType() != Chest.Type.SINGLE) {
            BlockFace facing = chest.getFacing();
            int side = chest.getType() == Chest.Type.LEFT ? 1 : -1;
            // With facing NORTH (modX 0, modZ -1) and a LEFT half, side 1 gives the offset (1, 0,
            // 0), one block east; a RIGHT half gives (-1, 0, 0).
            return getLocationKey(block.getRelative(-facing.getModZ() * side, 0, facing.getModX() * side).getLocation());
        }
        return getLocationKey(block.getLocation());
    }

    private boolean isContainer(Material mat) {
        // Only chests, trapped chests and barrels can be locked; every other block skips the
        // container checks.
        return mat == Material.CHEST || mat == Material.TRAPPED_CHEST || mat == Material.BARREL;
    }

    private boolean isSign(Material mat) {
        // Any material whose enum name contains SIGN counts, so every sign material the server
        // defines matches.
        return mat.name().contains("SIGN");
    }

    private String formatLocation(Location loc) {
        // Gives block coordinates only, without the world name, for use in player messages.
        return "(" + loc.getBlockX() + ", " + loc.getBlockY() + ", " + loc.getBlockZ() + ")";
    }
}
