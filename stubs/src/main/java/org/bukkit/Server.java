// Stand-in for the Bukkit server API (host): the server interface.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/** The running server. */
public interface Server {
    /**
     * Declares the server calls that the Bukkit facade forwards to, which cover players, worlds,
     * managers, the scheduler, inventories, block data, boss bars and commands.
     */
    String getName();

    String getVersion();

    Collection<? extends Player> getOnlinePlayers();

    /** Online player by exact name, else the online player whose name starts with it (shortest match). */
    Player getPlayer(String name);

    Player getPlayerExact(String name);

    Player getPlayer(UUID id);

    @Deprecated
    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Inventory createInventory(InventoryHolder owner, int size, String title);

    BlockData createBlockData(String data);

    BlockData createBlockData(Material material);

    BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags);

    PluginCommand getPluginCommand(String name);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    ConsoleCommandSender getConsoleSender();

    int broadcastMessage(String message);

    Logger getLogger();
}
