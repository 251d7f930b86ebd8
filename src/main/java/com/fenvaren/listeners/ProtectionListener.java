/*
 * Enforces town claim protection by listening to Bukkit events and cancelling the ones a player
 * may not perform where they happen. Most handlers follow the same path: check the
 * protection.enabled switch and the admin bypass, ask TownManager which town owns the affected
 * chunk (null means wilderness and nothing is checked), then decide by role in a fixed order:
 * mayor or trusted, allied town through DiplomacyManager, member permission, then visitor
 * settings. A refusal cancels the event and usually sends a MessageManager key carrying the town
 * name. PvP is decided by diplomacy before location. Explosions, fire and mob spawning follow
 * per-town settings. Death inside a claim keeps the inventory, and crossing into or out of a
 * claimed chunk shows the town name on the action bar.
 */
package com.fenvaren.listeners;

import com.fenvaren.FenvaRen;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.models.Town;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.AbstractHorse;
import org.bukkit.entity.Animals;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Minecart;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerPickupItemEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.event.vehicle.VehicleEnterEvent;
import org.bukkit.inventory.ItemStack;

public class ProtectionListener implements Listener {

    private final FenvaRen plugin;
    private final TownManager tm;
    private final MessageManager mm;
    private final DiplomacyManager dm;

    /**
     * The three managers are fetched once here, so the plugin must have created them before it
     * builds this listener; every handler then reuses these references.
     */
    public ProtectionListener(FenvaRen plugin) {
        this.plugin = plugin;
        this.tm = plugin.getTownManager();
        this.mm = plugin.getMessageManager();
        this.dm = plugin.getDiplomacyManager();
    }

    private boolean globalProtection() {
        // Read on each call rather than cached, so a reloaded config takes effect without
        // re-registering the listener; a missing key counts as enabled.
        return plugin.getConfig().getBoolean("protection.enabled", true);
    }

    private boolean hasBypass(Player player) {
        // Both conditions must hold: the permission node alone is not enough, the player must also
        // have switched bypass on through the admin command, and either one missing means normal
        // rules apply.
        return player.hasPermission("fenvaren.admin.bypass") 
            && plugin.getAdminCommand().hasBypass(player.getUniqueId());
    }

    // ============================================================
    //  PVP LOGIC (Comprehensive)
    // ============================================================

    /**
     * Checks if PvP is allowed between an attacker and a victim.
     * Priority: War → Ally → Pact → Town Member → Location (chunk PvP setting)
     */
    private boolean isPvPAllowed(Player attacker, Player victim) {
        // Global switch and bypass come first, so with protection off or an admin attacker none of
        // the diplomacy or location rules below are consulted.
        if (!globalProtection()) return true;
        if (hasBypass(attacker)) return true;

        // These are the towns the players belong to, used for diplomacy; the chunk owners used for
        // location rules are looked up separately further down.
        Town attackerTown = getPlayerTown(attacker);
        Town victimTown = getPlayerTown(victim);

        // === NATION-LEVEL DIPLOMACY CHECKS (highest priority) ===
        if (attackerTown != null && victimTown != null) {
            // Diplomacy is keyed by town name, so both lookups below pass names rather than Town
            // objects.
            String atName = attackerTown.getName();
            String vtName = victimTown.getName();

            // War = PvP allowed regardless
            if (dm.isAtWar(atName, vtName)) {
                // War wins over every later rule, so two warring players can fight even inside a
                // claim whose PvP setting is off.
                return true;
            }
            // Alliance = PvP only if ally PvP enabled
            if (dm.isAllied(atName, vtName)) {
                // The ally permission is read from the victim's town and keyed by the attacker's
                // town name, so each side of an alliance controls whether it can be hit.
                if (victimTown.hasAllyPermission(atName, Town.Permission.PVP)) {
                    return true;
                } else {
                    // An alliance always ends the decision here, allowed or not; allied players
                    // never reach the location checks.
                    mm.send(attacker, "protection.cannot-pvp-ally");
                    return false;
                }
            }
            // Non-Aggression Pact = PvP not allowed
            if (dm.hasNonAggressionPact(atName, vtName)) {
                // A pact only forbids; towns with no war, alliance or pact fall through to the
                // location rules.
                mm.send(attacker, "protection.cannot-pvp-pact");
                return false;
            }
        }

        // === LOCATION-BASED PvP CHECKS ===
        Location attackerLoc = attacker.getLocation();
        Location victimLoc = victim.getLocation();
        // Location rules look at the chunk each player stands in, which may differ from the town
        // each belongs to.
        Chunk attackerChunk = attackerLoc.getChunk();
        Chunk victimChunk = victimLoc.getChunk();

        Town locationAttackerTown = tm.getChunkTown(attackerChunk);
        // getChunkTown returns null for wilderness chunks; both results may be null, equal or
        // different towns.
        Town locationVictimChunkTown = tm.getChunkTown(victimChunk);

        // Same town member check - PvP only if town has pvp enabled or allows it
        if (locationAttackerTown != null && locationAttackerTown.equals(locationVictimChunkTown)) {
            // Reached only when both stand in the same claim and both belong to it; equals also
            // keeps a null victim chunk from matching.
            if (locationAttackerTown.isMember(attacker.getUniqueId()) &&
                locationAttackerTown.isMember(victim.getUniqueId())) {
                // With the town's PvP setting on, two members in their own claim may always fight
                // and the method returns true.
                if (!locationAttackerTown.getSetting(Town.Setting.PVP)) {
                    // Check if player has pvp permission
                    UUID aUUID = attacker.getUniqueId();
                    // Example: in a town with PvP off, the mayor, a trusted player or a member
                    // holding PVP may hit a fellow member; anyone else gets the town-member
                    // message.
                    boolean pvpPerm = locationAttackerTown.isMayor(aUUID) ||
                                      locationAttackerTown.isTrusted(aUUID) ||
                                      locationAttackerTown.hasPermission(aUUID, Town.Permission.PVP);
                    if (!pvpPerm) {
                        mm.send(attacker, "protection.cannot-pvp-town-member");
                        return false;
                    }
                }
                // Returning here skips the victim-location check below, which matters only for
                // this same-town case.
                return true;
            }
        }

        // In attacker's claimed territory
        if (locationAttackerTown != null) {
            // Covers an attacker in any claim with PvP off who is not in the same-town member case
            // above; outsiders standing there are stopped unless they hold a role or PVP in that
            // town.
            if (!locationAttackerTown.getSetting(Town.Setting.PVP)) {
                // Only allow PvP if player has explicit permission or role
                UUID aUUID = attacker.getUniqueId();
                // Same role test as in the member branch, applied to whoever stands in this claim,
                // member or not.
                boolean pvpPerm = locationAttackerTown.isMayor(aUUID) ||
                                  locationAttackerTown.isTrusted(aUUID) ||
                                  locationAttackerTown.hasPermission(aUUID, Town.Permission.PVP);
                if (!pvpPerm) {
                    mm.send(attacker, "protection.cannot-pvp-location");
                    return false;
                }
            }
        }

        // Respect victim's location too - if victim is in a town without PvP
        if (locationVictimChunkTown != null && !locationVictimChunkTown.getSetting(Town.Setting.PVP)) {
            // A victim inside a claim with PvP off is protected whatever the attacker's rank, even
            // if the attacker passed the check above in his own chunk.
            mm.send(attacker, "protection.cannot-pvp-location");
            return false;
        }

        // Attacker stands in a town with PvP off and victim is in the wilderness
        if (locationAttackerTown != null && locationVictimChunkTown == null) {
            // This check and the next send their own message keys for attacks across a claim
            // border.
            if (!locationAttackerTown.getSetting(Town.Setting.PVP)) {
                mm.send(attacker, "protection.cannot-pvp-wilderness-from-town");
                return false;
            }
        }

        // Attacker stands in the wilderness and victim is in a town with PvP off
        if (locationAttackerTown == null && locationVictimChunkTown != null) {
            if (!locationVictimChunkTown.getSetting(Town.Setting.PVP)) {
                mm.send(attacker, "protection.cannot-pvp-town-from-wilderness");
                return false;
            }
        }

        // Default when no rule forbids: wilderness to wilderness, or both chunks in claims with
        // PvP on.
        return true;
    }

    private Town getPlayerTown(Player player) {
        // Looks up the town the player belongs to, not the town owning the chunk the player stands
        // in.
        return tm.getPlayerTown(player);
    }

    // ============================================================
    //  PERMISSION CHECKS FOR BUILD/BREAK
    // ============================================================

    private boolean canDo(Player player, Chunk chunk, Town.Permission memberPerm, Town.Setting visitorSetting) {
        // Shared by block break and place; memberPerm is checked for members and allies,
        // visitorSetting only for plain visitors.
        if (!globalProtection()) return true;
        if (hasBypass(player)) return true;

        // Unclaimed chunks allow everything, so wilderness building is never restricted here.
        Town town = tm.getChunkTown(chunk);
        if (town == null) return true;

        UUID uuid = player.getUniqueId();

        // 1. Town Owner or Trusted Player
        if (town.isMayor(uuid)) return true;
        // Mayor and trusted players pass before any alliance or member check, so their rights
        // never depend on individual permissions.
        if (town.isTrusted(uuid)) return true;

        // 2. Alliance Check
        Town playerTown = getPlayerTown(player);
        // The alliance branch is checked before membership and returns in both cases, so an allied
        // player never reaches the visitor settings.
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            if (town.isMember(uuid)) {
                // A claim member whose own town is also allied is still judged by personal member
                // permissions, not the ally grant.
                return town.hasPermission(uuid, memberPerm);
            } else {
                // Non-member allies use the permission granted to their whole town by name.
                return town.hasAllyPermission(playerTown.getName(), memberPerm);
            }
        }

        // 3. Member or Visitor
        if (town.isMember(uuid)) {
            // Members are judged only by their own permission, the visitor settings do not apply
            // to them.
            return town.hasPermission(uuid, memberPerm);
        } else {
            // Visitor Check
            if (!town.getSetting(Town.Setting.VISITORS)) {
                // VISITORS acts as a master switch: when it is off, no visitor setting can grant
                // anything.
                return false;
            }
            // Example: VISITORS on and VISITOR_BREAK off gives false for a visitor breaking a
            // block; a null visitorSetting always gives false.
            return visitorSetting != null && town.getSetting(visitorSetting);
        }
    }

    /**
     * Used by the held-item checks in onPlayerInteract; unlike canDo it skips the global switch
     * and bypass, because its caller has already checked both.
     */
    private boolean checkItemPermission(Player player, Town town, Town.Permission perm) {
        UUID uuid = player.getUniqueId();
        // Mayor and trusted players pass every item check.
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return true;
        
        Town playerTown = getPlayerTown(player);
        // Allied players resolve the same way as in canDo: member permission if they belong to the
        // claim, otherwise the ally grant for their town.
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            if (town.isMember(uuid)) return town.hasPermission(uuid, perm);
            return town.hasAllyPermission(playerTown.getName(), perm);
        }

        if (town.isMember(uuid)) {
            return town.hasPermission(uuid, perm);
        } else {
            // Every item category falls back to the single VISITOR_INTERACT setting for visitors,
            // guarded by the VISITORS master switch.
            return town.getSetting(Town.Setting.VISITORS) && 
                   town.getSetting(Town.Setting.VISITOR_INTERACT);
        }
    }

    // ============================================================
    //  BLOCK BREAK
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // The broken block's chunk decides which town's rules apply, not where the player stands.
        Chunk chunk = event.getBlock().getChunk();

        // Breaking checks the BREAK permission and VISITOR_BREAK, then cancels and reuses the
        // cannot-build message.
        if (!canDo(player, chunk, Town.Permission.BREAK, Town.Setting.VISITOR_BREAK)) {
            // The town is looked up again only to name it in the message; canDo does not return
            // it.
            Town town = tm.getChunkTown(chunk);
            event.setCancelled(true);
            mm.send(player, "protection.cannot-build", Map.of("town", town != null ? town.getName() : "?"));
        }
    }

    // ============================================================
    //  BLOCK PLACE
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        Player player = event.getPlayer();
        Chunk chunk = event.getBlock().getChunk();

        // Same flow as breaking, with BUILD for members and allies and VISITOR_BUILD for visitors.
        if (!canDo(player, chunk, Town.Permission.BUILD, Town.Setting.VISITOR_BUILD)) {
            Town town = tm.getChunkTown(chunk);
            event.setCancelled(true);
            mm.send(player, "protection.cannot-build", Map.of("town", town != null ? town.getName() : "?"));
        }
    }

    // ============================================================
    //  BLOCK INTERACTION (doors, chests, etc.)
    // ============================================================

    private static final Set<Material> CONTAINERS = Set.of(
        Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL,
        Material.DROPPER, Material.DISPENSER, Material.SHULKER_BOX,
        Material.WHITE_SHULKER_BOX, Material.ORANGE_SHULKER_BOX,
        Material.MAGENTA_SHULKER_BOX, Material.LIGHT_BLUE_SHULKER_BOX,
        Material.YELLOW_SHULKER_BOX, Material.LIME_SHULKER_BOX,
        Material.PINK_SHULKER_BOX, Material.GRAY_SHULKER_BOX,
        Material.LIGHT_GRAY_SHULKER_BOX, Material.CYAN_SHULKER_BOX,
        Material.PURPLE_SHULKER_BOX, Material.BLUE_SHULKER_BOX,
        Material.BROWN_SHULKER_BOX, Material.GREEN_SHULKER_BOX,
        Material.RED_SHULKER_BOX, Material.BLACK_SHULKER_BOX,
        Material.ENDER_CHEST
    );

    /**
     * Each set maps block types to one permission category in getPermissionForMaterial and to a
     * visitor setting in getVisitorSettingForMaterial.
     */
    private static final Set<Material> DOORS = Set.of(
        Material.OAK_DOOR, Material.SPRUCE_DOOR, Material.BIRCH_DOOR,
        Material.JUNGLE_DOOR, Material.ACACIA_DOOR, Material.DARK_OAK_DOOR,
        Material.CRIMSON_DOOR, Material.WARPED_DOOR, Material.IRON_DOOR
    );

    private static final Set<Material> TRAPDOORS = Set.of(
        Material.OAK_TRAPDOOR, Material.SPRUCE_TRAPDOOR, Material.BIRCH_TRAPDOOR,
        Material.JUNGLE_TRAPDOOR, Material.ACACIA_TRAPDOOR, Material.DARK_OAK_TRAPDOOR,
        Material.CRIMSON_TRAPDOOR, Material.WARPED_TRAPDOOR, Material.IRON_TRAPDOOR
    );

    private static final Set<Material> BUTTONS = Set.of(
        Material.OAK_BUTTON, Material.SPRUCE_BUTTON, Material.BIRCH_BUTTON,
        Material.JUNGLE_BUTTON, Material.ACACIA_BUTTON, Material.DARK_OAK_BUTTON,
        Material.CRIMSON_BUTTON, Material.WARPED_BUTTON, Material.STONE_BUTTON,
        Material.POLISHED_BLACKSTONE_BUTTON
    );

    /**
     * Pressure plates are grouped with the lever, so stepping on one or pulling a lever needs the
     * LEVER permission.
     */
    private static final Set<Material> LEVERS = Set.of(
        Material.LEVER, Material.OAK_PRESSURE_PLATE, Material.SPRUCE_PRESSURE_PLATE,
        Material.BIRCH_PRESSURE_PLATE, Material.JUNGLE_PRESSURE_PLATE, Material.ACACIA_PRESSURE_PLATE,
        Material.DARK_OAK_PRESSURE_PLATE, Material.STONE_PRESSURE_PLATE, Material.POLISHED_BLACKSTONE_PRESSURE_PLATE,
        Material.LIGHT_WEIGHTED_PRESSURE_PLATE, Material.HEAVY_WEIGHTED_PRESSURE_PLATE
    );

    private static final Set<Material> FURNACES = Set.of(Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER);
    /**
     * Only the hopper block can be clicked as a block, so it is the entry that decides the HOPPER
     * category here.
     */
    private static final Set<Material> HOPPERS = Set.of(Material.HOPPER, Material.HOPPER_MINECART);
    private static final Set<Material> ANVILS = Set.of(Material.ANVIL, Material.CHIPPED_ANVIL, Material.DAMAGED_ANVIL);
    /**
     * All sixteen bed colours map to the BED permission and to the VISITOR_INTERACT setting.
     */
    private static final Set<Material> BEDS = Set.of(
        Material.RED_BED, Material.BLACK_BED, Material.BLUE_BED,
        Material.BROWN_BED, Material.CYAN_BED, Material.GRAY_BED,
        Material.GREEN_BED, Material.LIGHT_BLUE_BED, Material.LIGHT_GRAY_BED,
        Material.LIME_BED, Material.MAGENTA_BED, Material.ORANGE_BED, 
        Material.PINK_BED, Material.PURPLE_BED, Material.WHITE_BED, Material.YELLOW_BED
    );
    private static final Set<Material> NOTE_BLOCKS = Set.of(Material.NOTE_BLOCK);
    /**
     * These blocks share the REDSTONE permission; for visitors they fall under VISITOR_CONTAINER,
     * because getVisitorSettingForMaterial does not list them.
     */
    private static final Set<Material> REDSTONE_MATERIALS = Set.of(
        Material.REPEATER, Material.COMPARATOR, Material.OBSERVER, Material.DAYLIGHT_DETECTOR,
        Material.PISTON, Material.STICKY_PISTON, Material.TARGET
    );

    /**
     * Runs at HIGH priority and skips events already cancelled by other plugins, as every handler
     * here with ignoreCancelled does.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Clicks in the air have no clicked block, so there is nothing claimed to protect.
        if (event.getClickedBlock() == null) return;
        // Left clicks are left to onBlockBreak; PHYSICAL actions such as stepping on a pressure
        // plate still pass on to the checks below.
        if (event.getAction() == Action.LEFT_CLICK_BLOCK) return;
        // Right-clicking a plain block while holding a placeable block is left to onBlockPlace.
        // Without this, a visitor allowed to build could still be blocked by the interact rules
        // when placing against a block. Blocks with a specific permission, such as chests and
        // doors, and blocks that do something when used, such as fence gates and lecterns, still
        // go through the checks below.
        if (event.getAction() == Action.RIGHT_CLICK_BLOCK && event.getItem()!=null && event.getItem().getType().isBlock() 
            && getPermissionForMaterial(event.getClickedBlock().getType())==Town.Permission.INTERACT
            && !event.getClickedBlock().getType().isInteractable()) {
            // Handled by BlockPlace
            return;
        }
        
        // Ensure global toggle
        if (!globalProtection()) return;

        // Bypass is checked after the placement shortcut, so a bypassing admin also gets no
        // interact checks.
        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        Chunk chunk = event.getClickedBlock().getChunk();
        Town town = tm.getChunkTown(chunk);
        // Interactions in the wilderness are never restricted.
        if (town == null) return;

        // May be null for an empty hand; the item checks below run only when something is held.
        ItemStack heldItem = event.getItem();
        Town playerTown = getPlayerTown(player);
        UUID uuid = player.getUniqueId();

        // Owner/Trusted bypass
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

        // Check item-specific permissions first
        if (heldItem != null) {
            // Item rules are checked before the clicked block and each returns, so holding one of
            // these items replaces the block check entirely.
            Material heldType = heldItem.getType();

            // Spawn egg
            if (heldType.name().endsWith("_SPAWN_EGG")) {
                // Spawn eggs are recognised by the suffix of the material name, covering every
                // mob's egg with one test.
                if (!checkItemPermission(player, town, Town.Permission.SPAWN_EGG)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
                return;
            }
            // Milk
            if (heldType == Material.MILK_BUCKET) {
                // Milk is checked for any non-left click on a block, whatever the clicked block
                // is.
                if (!checkItemPermission(player, town, Town.Permission.MILK_BUCKET)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
                return;
            }
            // Shears
            if (heldType == Material.SHEARS && event.getAction() == Action.RIGHT_CLICK_BLOCK) {
                // Shears count only on a right click; with a PHYSICAL action the block rules below
                // decide instead.
                if (!checkItemPermission(player, town, Town.Permission.SHEAR)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
                return;
            }
        }

        // Alliance logic
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            // For allies the permission category of the clicked block is looked up from the
            // material sets.
            Town.Permission perm = getPermissionForMaterial(event.getClickedBlock().getType());
            // Only non-member allies are checked here; a claim member who is also allied reaches
            // the return below without a further check.
            if (!town.isMember(uuid)) {
                if (!town.hasAllyPermission(playerTown.getName(), perm)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
            }
            // Allies never reach the member or visitor logic, whatever the outcome above.
            return;
        }

        // Standard member/visitor logic
        Material type = event.getClickedBlock().getType();
        // Unlisted blocks fall back to the generic INTERACT category.
        Town.Permission perm = getPermissionForMaterial(type);

        // Members need the category permission in this town; visitor settings play no part for
        // them.
        if (town.isMember(uuid)) {
            if (!town.hasPermission(uuid, perm)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else {
            // With visitors disabled every visitor interaction in the claim is refused, before any
            // category is looked at.
            if (!town.getSetting(Town.Setting.VISITORS)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                return;
            }

            // Members of other towns visiting this town are also restricted
            if (playerTown != null && !playerTown.equals(town)) {
                // Example: a member of another town who lacks DOOR at home is refused a door here
                // too; mayors and trusted players of their own town skip this extra check.
                if (!playerTown.isMayor(uuid) && !playerTown.isTrusted(uuid)) {
                    if (!playerTown.hasPermission(uuid, perm)) {
                        event.setCancelled(true);
                        mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                        return;
                    }
                }
            }

            // Standard visitor check
            Town.Setting s = getVisitorSettingForMaterial(type);
            // The visitor setting for the block's category makes the final decision once the
            // checks above are passed.
            if (!town.getSetting(s)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        }
    }
    
    /**
     * Order matters: DISPENSER and DROPPER are also in CONTAINERS, so their own checks must come
     * before the CONTAINERS test or they would map to CONTAINER.
     */
    private Town.Permission getPermissionForMaterial(Material type) {
        if (DOORS.contains(type)) return Town.Permission.DOOR;
        if (TRAPDOORS.contains(type)) return Town.Permission.TRAPDOOR;
        if (BUTTONS.contains(type)) return Town.Permission.BUTTON;
        if (LEVERS.contains(type)) return Town.Permission.LEVER;
        if (FURNACES.contains(type)) return Town.Permission.FURNACE;
        if (HOPPERS.contains(type)) return Town.Permission.HOPPER;
        if (ANVILS.contains(type)) return Town.Permission.ANVIL;
        if (type == Material.ENCHANTING_TABLE) return Town.Permission.ENCHANT_TABLE;
        if (type == Material.BREWING_STAND) return Town.Permission.BREWING_STAND;
        if (type == Material.CRAFTING_TABLE) return Town.Permission.CRAFTING_TABLE;
        if (NOTE_BLOCKS.contains(type)) return Town.Permission.NOTE_BLOCK;
        if (BEDS.contains(type)) return Town.Permission.BED;
        // Reached only for dispensers, which are tested ahead of the CONTAINERS set that also
        // holds them.
        if (type == Material.DISPENSER) return Town.Permission.DISPENSER;
        if (type == Material.DROPPER) return Town.Permission.DROPPER;
        if (CONTAINERS.contains(type)) return Town.Permission.CONTAINER;
        if (type == Material.BEACON) return Town.Permission.BEACON;
        if (REDSTONE_MATERIALS.contains(type)) return Town.Permission.REDSTONE;
        // Any block not listed, such as a fence gate or lectern, uses the generic INTERACT
        // permission; the placement shortcut in onPlayerInteract depends on this default.
        return Town.Permission.INTERACT;
    }
    
    /**
     * Visitors have only two block settings, so every permission category is folded into one of
     * them.
     */
    private Town.Setting getVisitorSettingForMaterial(Material type) {
        if (DOORS.contains(type) || TRAPDOORS.contains(type) || BUTTONS.contains(type) ||
            LEVERS.contains(type) || NOTE_BLOCKS.contains(type) || BEDS.contains(type)) {
            // Doors, trapdoors, buttons, levers and pressure plates, note blocks and beds are the
            // simple-use blocks a visitor may use when VISITOR_INTERACT is on.
            return Town.Setting.VISITOR_INTERACT;
        }
        // Everything else, including furnaces, crafting tables and the INTERACT default, is
        // governed by VISITOR_CONTAINER.
        return Town.Setting.VISITOR_CONTAINER;
    }

    // ============================================================
    //  ENTITY DAMAGE (PVP + Animal Protection)
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        // One handler covers both player-versus-player damage and damage to mobs inside claims.
        if (!globalProtection()) return;

        // PvP check
        if (event.getEntity() instanceof Player victim) {
            // The attacker is the player who hit directly or the player who shot the projectile;
            // damage from other sources is not a PvP case.
            Player attacker = null;
            if (event.getDamager() instanceof Player p) {
                attacker = p;
            } else if (event.getDamager() instanceof Projectile proj && proj.getShooter() instanceof Player p) {
                attacker = p;
            }

            if (attacker != null) {
                if (hasBypass(attacker)) return;
                // isPvPAllowed may already have sent a specific reason before this general message
                // is sent.
                if (!isPvPAllowed(attacker, victim)) {
                    event.setCancelled(true);
                    mm.send(attacker, "protection.cannot-pvp");
                    return;
                }
            }
        }

        // Animal/Monster Protection
        Entity damager = event.getDamager();
        // A projectile's blow counts as its shooter's.
        if (damager instanceof Projectile proj && proj.getShooter() instanceof Player shooter) damager = shooter;
        // When PvP was allowed, execution continues here, but a player victim is neither Monster
        // nor Animals, so nothing more happens for it.
        if (damager instanceof Player attacker) {
            if (hasBypass(attacker)) return;

            // Only hostile mobs and animals are protected; other entities such as villagers or
            // armour stands are not handled here.
            if (event.getEntity() instanceof Monster || event.getEntity() instanceof Animals) {
                // The attacker's chunk decides, not the target's, so a shot fired from the
                // wilderness into a claim is not checked here.
                Chunk chunk = attacker.getLocation().getChunk();
                Town town = tm.getChunkTown(chunk);
                if (town != null) {
                    UUID uuid = attacker.getUniqueId();
                    Town attackerTown = getPlayerTown(attacker);
                    
                    // Starts false, so anyone matching neither branch below is refused: visitors
                    // and members of non-allied towns can never hurt mobs from inside a claim.
                    boolean canKill = false;
                    // Members need a role or MOB_KILL; a player trusted in the town but not a
                    // member goes to the ally branch instead.
                    if (town.isMember(uuid)) {
                        canKill = town.isMayor(uuid) || town.isTrusted(uuid) || 
                                  town.hasPermission(uuid, Town.Permission.MOB_KILL);
                    } else if (attackerTown != null && dm.isAllied(attackerTown.getName(), town.getName())) {
                        // An allied outsider depends on the claiming town's MOB_KILL grant for the
                        // ally's town name.
                        canKill = town.hasAllyPermission(attackerTown.getName(), Town.Permission.MOB_KILL);
                    }

                    // A refusal cancels the damage and reuses the generic interact message.
                    if (!canKill) {
                        event.setCancelled(true);
                        mm.send(attacker, "protection.cannot-interact", Map.of("town", town.getName()));
                    }
                }
            }
        }
    }

    // ============================================================
    //  PLAYER DEATH (keep inventory inside claimed territory)
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDeath(PlayerDeathEvent event) {
        // Runs without the global switch or bypass check, so the keep-inventory rule applies even
        // when protection is disabled.
        Player player = event.getEntity();
        Chunk chunk = player.getLocation().getChunk();
        Town town = tm.getChunkTown(chunk);

        // Any claimed chunk counts, whether or not the dead player belongs to that town.
        if (town != null) {
            // Dying in any claimed chunk keeps inventory and levels, nothing drops
            event.setKeepInventory(true);
            event.setKeepLevel(true);
            // Clearing the drop list stops items from being both kept and dropped on the ground.
            event.getDrops().clear();
            // No experience orbs drop, matching setKeepLevel so levels are not duplicated either.
            event.setDroppedExp(0);
        }
    }

    // ============================================================
    //  EXPLOSIONS
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onExplosion(EntityExplodeEvent event) {
        // Only blocks are filtered; the explosion itself still happens and still damages entities.
        if (!globalProtection()) return;

        // Each block is judged by its own chunk, so a blast on a claim border can break wilderness
        // blocks while sparing claimed ones next to them.
        event.blockList().removeIf(block -> {
            Town town = tm.getChunkTown(block.getChunk());
            return town != null && !town.getSetting(Town.Setting.EXPLOSIONS);
        });
    }

    /**
     * Beds and respawn anchors explode as blocks, not entities; their blast is filtered the same way.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockExplosion(BlockExplodeEvent event) {
        if (!globalProtection()) return;

        event.blockList().removeIf(block -> {
            Town town = tm.getChunkTown(block.getChunk());
            return town != null && !town.getSetting(Town.Setting.EXPLOSIONS);
        });
    }

    // ============================================================
    //  FIRE SPREAD
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        // Protects blocks from being burnt up in claims whose FIRE_SPREAD setting is off;
        // wilderness fire is untouched.
        if (!globalProtection()) return;

        // The burning block's chunk decides, wherever the fire started.
        Town town = tm.getChunkTown(event.getBlock().getChunk());
        if (town != null && !town.getSetting(Town.Setting.FIRE_SPREAD)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        if (!globalProtection()) return;

        // Only spreading fire is checked; other spreads, such as grass or vines, go through
        // unchanged.
        if (event.getSource().getType() == Material.FIRE) {
            Town town = tm.getChunkTown(event.getBlock().getChunk());
            if (town != null && !town.getSetting(Town.Setting.FIRE_SPREAD)) {
                event.setCancelled(true);
            }
        }
    }

    // ============================================================
    //  MOB SPAWNING
    // ============================================================

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        // Uses NORMAL priority, unlike the HIGH handlers; this handler does not check the spawn
        // reason, so every spawn inside the claim is stopped when MOB_SPAWNING is off.
        if (!globalProtection()) return;

        // The chunk at the spawn location decides whether the town's setting applies.
        Town town = tm.getChunkTown(event.getLocation().getChunk());
        if (town != null && !town.getSetting(Town.Setting.MOB_SPAWNING)) {
            event.setCancelled(true);
        }
    }

    // ============================================================
    //  PLAYER PORTAL (Teleporter)
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPortalEnter(PlayerPortalEvent event) {
        // The chunk the player leaves from decides; the destination is not checked.
        if (!globalProtection()) return;
        
        Player player = event.getPlayer();
        if (hasBypass(player)) return;
        
        // The player's current position is used, so a portal inside a claim is judged by that
        // claim's rules.
        Chunk chunk = player.getLocation().getChunk();
        Town town = tm.getChunkTown(chunk);
        
        if (town != null) {
            UUID uuid = player.getUniqueId();
            
            // Member check
            if (town.isMember(uuid) && !town.isTrusted(uuid) && !town.isMayor(uuid)) {
                // Members who are neither trusted nor mayor need USE_PORTAL, and the method
                // returns either way.
                if (!town.hasPermission(uuid, Town.Permission.USE_PORTAL)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
                return;
            }

            // Ally check
            if (!town.isMember(uuid) && !town.isTrusted(uuid) && !town.isMayor(uuid)) {
                // Only allied outsiders are checked; a visitor whose town is not allied, or who
                // has no town, may use the portal freely.
                Town playerTown = getPlayerTown(player);
                if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
                    if (!town.hasAllyPermission(playerTown.getName(), Town.Permission.USE_PORTAL)) {
                        event.setCancelled(true);
                        mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                    }
                }
            }
        }
    }

    // ============================================================
    //  ITEM DROP / PICKUP
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        // Dropping items is judged by the chunk the player stands in.
        if (!globalProtection()) return;

        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        Town town = tm.getChunkTown(player.getLocation().getChunk());
        if (town != null) {
            UUID uuid = player.getUniqueId();
            // Mayor and trusted players may drop anything in the claim.
            if (town.isMayor(uuid) || town.isTrusted(uuid)) return;
            
            // Members need ITEM_DROP; a member with the permission passes both branches.
            if (town.isMember(uuid) && !town.hasPermission(uuid, Town.Permission.ITEM_DROP)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-drop-item", Map.of("town", town.getName()));
            } else if (!town.isMember(uuid)) {
                // Visitor or Ally
                Town playerTown = getPlayerTown(player);
                // For non-members only an alliance with ITEM_DROP granted allows dropping; plain
                // visitors and townless players are always refused, whatever the visitor settings
                // say.
                if (playerTown == null || !dm.isAllied(playerTown.getName(), town.getName()) ||
                    !town.hasAllyPermission(playerTown.getName(), Town.Permission.ITEM_DROP)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-drop-item", Map.of("town", town.getName()));
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerPickupItem(PlayerPickupItemEvent event) {
        // Mirrors the drop handler with ITEM_PICKUP, using the picking player's chunk.
        if (!globalProtection()) return;

        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        Town town = tm.getChunkTown(player.getLocation().getChunk());
        if (town != null) {
            UUID uuid = player.getUniqueId();
            if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

            // A refused pickup leaves the item on the ground, and this message key is sent.
            if (town.isMember(uuid) && !town.hasPermission(uuid, Town.Permission.ITEM_PICKUP)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-pickup-item", Map.of("town", town.getName()));
            } else if (!town.isMember(uuid)) {
                // Visitor or Ally
                Town playerTown = getPlayerTown(player);
                // Plain visitors and players of non-allied towns can never pick items up in a
                // claim.
                if (playerTown == null || !dm.isAllied(playerTown.getName(), town.getName()) ||
                    !town.hasAllyPermission(playerTown.getName(), Town.Permission.ITEM_PICKUP)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-pickup-item", Map.of("town", town.getName()));
                }
            }
        }
    }

    // ============================================================
    //  INTERACT ENTITY (Shear, Minecart, Boat, etc.)
    // ============================================================

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Shared with onPlayerInteractAtEntity, so both events get the same checks.
        if (!globalProtection()) return;

        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        Entity clicked = event.getRightClicked();
        // The clicked entity's chunk decides, not the player's, so reaching across a claim border
        // is judged by the claim the entity is in.
        Chunk chunk = clicked.getLocation().getChunk();
        Town town = tm.getChunkTown(chunk);
        if (town == null) return;

        UUID uuid = player.getUniqueId();
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

        // Entity specific permissions
        Town.Permission perm = null;
        // The entity type decides first; only for other entities does the held item choose a
        // category.
        if (clicked instanceof Minecart) perm = Town.Permission.MINECART;
        else if (clicked instanceof Boat) perm = Town.Permission.BOAT;
        else if (clicked instanceof ArmorStand) perm = Town.Permission.ARMOR_STAND;
        else if (clicked instanceof ItemFrame) perm = Town.Permission.ITEM_FRAME;
        else if (clicked instanceof AbstractHorse) perm = Town.Permission.HORSE;
        else if (clicked instanceof Villager) perm = Town.Permission.VILLAGER;
        else {
            // Check item usage (lead, nametag, shears, bucket)
            ItemStack item = player.getInventory().getItemInMainHand();
            // Only the main-hand item is inspected, and only these four items set a category.
            if (item != null) {
                if (item.getType() == Material.LEAD) perm = Town.Permission.LEASH;
                else if (item.getType() == Material.NAME_TAG) perm = Town.Permission.NAME_TAG;
                else if (item.getType() == Material.SHEARS) perm = Town.Permission.SHEAR;
                else if (item.getType() == Material.BUCKET) perm = Town.Permission.BUCKET;
            }
        }

        // A null category means the interaction is not protected, for example right-clicking a cow
        // with an empty hand.
        if (perm != null) {
            Town playerTown = getPlayerTown(player);
            if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
                // Non-member allies need the ally grant; an allied claim member passes without any
                // check.
                if (!town.isMember(uuid) && !town.hasAllyPermission(playerTown.getName(), perm)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
            } else if (town.isMember(uuid)) {
                // Members need the matching permission in this town.
                if (!town.hasPermission(uuid, perm)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                }
            } else {
                // Member of another town or visitor
                if (playerTown != null && !playerTown.equals(town)) {
                    // A member of another town also needs the permission at home unless mayor or
                    // trusted there, as in onPlayerInteract.
                    if (!playerTown.isMayor(uuid) && !playerTown.isTrusted(uuid) &&
                        !playerTown.hasPermission(uuid, perm)) {
                        event.setCancelled(true);
                        mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                        return;
                    }
                }
                // Standard visitor check
                if (!town.getSetting(Town.Setting.VISITORS) || !town.getSetting(Town.Setting.VISITOR_INTERACT)) {
                    // Visitors are refused when visitors or VISITOR_INTERACT are off, without a
                    // message, unlike the other refusals here.
                    event.setCancelled(true);
                }
            }
        }
    }

    /**
     * Right-clicking an armour stand fires this event, which has its own handler list, so it is
     * passed to the same checks.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        // The event is a subtype of the one the shared handler takes, so passing it straight
        // through is enough.
        onPlayerInteractEntity(event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onShearEntity(PlayerShearEntityEvent event) {
        if (!globalProtection()) return;

        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        // Runs alongside the SHEAR rule in onPlayerInteractEntity, using the sheared entity's
        // chunk.
        Chunk chunk = event.getEntity().getLocation().getChunk();
        Town town = tm.getChunkTown(chunk);
        if (town == null) return;

        UUID uuid = player.getUniqueId();
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

        Town playerTown = getPlayerTown(player);
        // Same role ladder as the other entity handlers: ally grant, member permission, home-town
        // permission for outsiders, then visitor settings.
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            if (!town.isMember(uuid) && !town.hasAllyPermission(playerTown.getName(), Town.Permission.SHEAR)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else if (town.isMember(uuid)) {
            if (!town.hasPermission(uuid, Town.Permission.SHEAR)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else {
            // Member of another town or visitor
            if (playerTown != null && !playerTown.equals(town)) {
                if (!playerTown.isMayor(uuid) && !playerTown.isTrusted(uuid) &&
                    !playerTown.hasPermission(uuid, Town.Permission.SHEAR)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                    return;
                }
            }
            // Standard visitor check
            if (!town.getSetting(Town.Setting.VISITORS) || !town.getSetting(Town.Setting.VISITOR_INTERACT)) {
                // As in the other visitor branches, the refusal sends no message.
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onVehicleEnter(VehicleEnterEvent event) {
        // Only players are checked; mobs or other entities entering vehicles are ignored.
        if (!(event.getEntered() instanceof Player)) return;
        Player player = (Player) event.getEntered();
        if (!globalProtection()) return;
        if (hasBypass(player)) return;

        // The vehicle's chunk decides, not the player's.
        Chunk chunk = event.getVehicle().getLocation().getChunk();
        Town town = tm.getChunkTown(chunk);
        if (town == null) return;

        UUID uuid = player.getUniqueId();
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

        Town playerTown = getPlayerTown(player);
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            // All vehicle types share the single VEHICLE permission here, separate from the
            // MINECART and BOAT checks made when clicking the entity.
            if (!town.isMember(uuid) && !town.hasAllyPermission(playerTown.getName(), Town.Permission.VEHICLE)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else if (town.isMember(uuid)) {
            if (!town.hasPermission(uuid, Town.Permission.VEHICLE)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else {
            // Member of another town or visitor
            if (playerTown != null && !playerTown.equals(town)) {
                if (!playerTown.isMayor(uuid) && !playerTown.isTrusted(uuid) &&
                    !playerTown.hasPermission(uuid, Town.Permission.VEHICLE)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                    return;
                }
            }
            // Standard visitor check
            if (!town.getSetting(Town.Setting.VISITORS) || !town.getSetting(Town.Setting.VISITOR_INTERACT)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        if (!globalProtection()) return;
        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        // The block where liquid is emptied decides the claim, even when the player stands outside
        // it.
        Chunk chunk = event.getBlock().getChunk();
        Town town = tm.getChunkTown(chunk);
        if (town == null) return;

        UUID uuid = player.getUniqueId();
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

        Town playerTown = getPlayerTown(player);
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            // Emptying and filling share the BUCKET permission, so one grant allows both.
            if (!town.isMember(uuid) && !town.hasAllyPermission(playerTown.getName(), Town.Permission.BUCKET)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else if (town.isMember(uuid)) {
            if (!town.hasPermission(uuid, Town.Permission.BUCKET)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else {
            // Member of another town or visitor
            if (playerTown != null && !playerTown.equals(town)) {
                if (!playerTown.isMayor(uuid) && !playerTown.isTrusted(uuid) &&
                    !playerTown.hasPermission(uuid, Town.Permission.BUCKET)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                    return;
                }
            }
            // Standard visitor check
            if (!town.getSetting(Town.Setting.VISITORS) || !town.getSetting(Town.Setting.VISITOR_INTERACT)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (!globalProtection()) return;
        Player player = event.getPlayer();
        if (hasBypass(player)) return;

        // The block being drained decides the claim, as in onBucketEmpty.
        Chunk chunk = event.getBlock().getChunk();
        Town town = tm.getChunkTown(chunk);
        if (town == null) return;

        UUID uuid = player.getUniqueId();
        if (town.isMayor(uuid) || town.isTrusted(uuid)) return;

        Town playerTown = getPlayerTown(player);
        if (playerTown != null && dm.isAllied(playerTown.getName(), town.getName())) {
            if (!town.isMember(uuid) && !town.hasAllyPermission(playerTown.getName(), Town.Permission.BUCKET)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else if (town.isMember(uuid)) {
            if (!town.hasPermission(uuid, Town.Permission.BUCKET)) {
                event.setCancelled(true);
                mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
            }
        } else {
            // Member of another town or visitor
            if (playerTown != null && !playerTown.equals(town)) {
                if (!playerTown.isMayor(uuid) && !playerTown.isTrusted(uuid) &&
                    !playerTown.hasPermission(uuid, Town.Permission.BUCKET)) {
                    event.setCancelled(true);
                    mm.send(player, "protection.cannot-interact", Map.of("town", town.getName()));
                    return;
                }
            }
            // Standard visitor check
            if (!town.getSetting(Town.Setting.VISITORS) || !town.getSetting(Town.Setting.VISITOR_INTERACT)) {
                event.setCancelled(true);
            }
        }
    }

    // ============================================================
    //  TOWN BOUNDARY SHOW (ActionBar)
    // ============================================================

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Only process if chunk changed
        Location from = event.getFrom();
        Location to = event.getTo();
        // The destination can be null, and there is no chunk to compare then.
        if (to == null) return;

        // Shifting a block coordinate right by 4 gives its chunk coordinate, rounding down: x 15
        // gives 0, x 16 gives 1, x -1 gives -1. Moves within one chunk are skipped, so the lookups
        // run only at borders.
        if (from.getBlockX() >> 4 == to.getBlockX() >> 4 && 
            from.getBlockZ() >> 4 == to.getBlockZ() >> 4) return;

        // Uses the coordinate-and-world-name form of getChunkTown, so the chunk objects are not
        // fetched to decide whether a border was crossed.
        Town toTown = tm.getChunkTown(to.getBlockX() >> 4, to.getBlockZ() >> 4, to.getWorld().getName());
        Town fromTown = tm.getChunkTown(from.getBlockX() >> 4, from.getBlockZ() >> 4, from.getWorld().getName());

        // Runs without the global switch or bypass, so the notice shows even when protection is
        // disabled.
        Player player = event.getPlayer();
        
        // If entering a new town
        if (toTown != null && !toTown.equals(fromTown)) {
            // Moving between two different towns also shows the new name; moving within one town
            // across a chunk border shows nothing.
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(
                ChatColor.translateAlternateColorCodes('&', "&6\u2691 &e" + toTown.getName())));
        } else if (toTown == null && fromTown != null) {
            // Entering wilderness from a town
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(
                ChatColor.translateAlternateColorCodes('&', "&7\u2691 &fWilderness / Do\u011fa")));
        }
    }
}
