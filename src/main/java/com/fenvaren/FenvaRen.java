/*
 * Builds every manager, wires the commands and listeners, loads saved data and starts the
 * repeating jobs, then flushes data to storage on shutdown. The order in onEnable matters: the
 * managers are built first, data is loaded next, and only then are commands, listeners and timers
 * registered. Several listeners read their manager from this plugin in their constructors, so each
 * must be created after that manager is assigned. Other classes reach the shared managers through
 * the static instance and the getters. reloadPlugin reuses the same manager objects and saves
 * their state before loading it again.
 */
package com.fenvaren;

import com.fenvaren.commands.FenvaRenAdminCommand;
import com.fenvaren.commands.TownCommand;
import com.fenvaren.gui.ChatInputManager;
import com.fenvaren.gui.TownMenuManager;
import com.fenvaren.listeners.BountyListener;
import com.fenvaren.listeners.ChestLockListener;
import com.fenvaren.listeners.FarmerListener;
import com.fenvaren.listeners.FlyListener;
import com.fenvaren.listeners.ProtectionListener;
import com.fenvaren.listeners.TownChatListener;
import com.fenvaren.listeners.WarDeathListener;
import com.fenvaren.managers.BountyManager;
import com.fenvaren.managers.DiplomacyManager;
import com.fenvaren.managers.FarmerManager;
import com.fenvaren.managers.FenvaRenPlaceholderExpansion;
import com.fenvaren.managers.MessageManager;
import com.fenvaren.managers.NotificationManager;
import com.fenvaren.managers.SQLManager;
import com.fenvaren.managers.StorageManager;
import com.fenvaren.managers.TownManager;
import com.fenvaren.utils.TaxTask;
import com.fenvaren.utils.UpkeepTask;
import com.fenvaren.utils.VersionChecker;

import java.util.Map;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public class FenvaRen extends JavaPlugin {

    /**
     * Static handle assigned at the start of onEnable; it stays null until the plugin has been
     * enabled.
     */
    private static FenvaRen instance;
    private TownManager townManager;
    private MessageManager messageManager;
    private SQLManager sqlManager;
    private StorageManager storageManager;
    private FenvaRenAdminCommand adminCommand;
    private TownCommand townCommand;
    private TownMenuManager townMenuManager;
    private ChatInputManager chatInputManager;
    private BountyManager bountyManager;
    private FarmerManager farmerManager;
    private DiplomacyManager diplomacyManager;
    private NotificationManager notificationManager;

    // Vault Economy
    private Economy economy;

    // Version Checker
    private VersionChecker versionChecker;

    @Override
    public void onEnable() {
        // Assigned first so that getInstance already returns this plugin to anything created
        // further down.
        instance = this;

        // Save default config
        saveDefaultConfig();

        // Initialize managers
        townManager = new TownManager(this);
        messageManager = new MessageManager(this);

        // Initialize diplomacy manager
        diplomacyManager = new DiplomacyManager(this);

        // Initialize SQL Manager and connect
        sqlManager = new SQLManager(this);
        // The result of connect only decides whether the database type is logged; the
        // StorageManager below is built on the same SQLManager either way.
        if (sqlManager.connect()) {
            getLogger().info("Using " + sqlManager.getType().toUpperCase() + " database storage.");
        }

        // Initialize storage
        storageManager = new StorageManager(this, sqlManager);

        // Initialize GUI managers
        chatInputManager = new ChatInputManager(this);
        townMenuManager = new TownMenuManager(this);
        bountyManager = new BountyManager(this);
        notificationManager = new NotificationManager(this);

        // Initialize Farmer Manager
        farmerManager = new FarmerManager(this, sqlManager);

        // Load data
        storageManager.loadAll();
        // Loading finishes before any command, listener or timer is registered below, so none of
        // them runs against unloaded state.
        bountyManager.load();

        // Reschedule pending war tasks after load
        diplomacyManager.rescheduleWarTasks();

        // Setup Vault economy if enabled
        if (getConfig().getBoolean("economy.enabled", false)) {
            // When economy is disabled in the config, this call is skipped and economy stays null.
            setupEconomy();
        }

        // Register commands
        townCommand = new TownCommand(this);
        adminCommand = new FenvaRenAdminCommand(this);

        // Bukkit's getCommand returns null for a command the plugin descriptor does not declare;
        // the null check skips the wiring instead of throwing.
        PluginCommand townCmdReg = getCommand("town");
        if (townCmdReg != null) {
            townCmdReg.setExecutor(townCommand);
            townCmdReg.setTabCompleter(townCommand);
        }

        PluginCommand fenvarenCmdReg = getCommand("fenvaren");
        if (fenvarenCmdReg != null) {
            fenvarenCmdReg.setExecutor(adminCommand);
            fenvarenCmdReg.setTabCompleter(adminCommand);
        }

        // Register listeners
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);
        getServer().getPluginManager().registerEvents(new FlyListener(this), this);
        getServer().getPluginManager().registerEvents(new BountyListener(this), this);
        getServer().getPluginManager().registerEvents(new TownChatListener(this), this);
        getServer().getPluginManager().registerEvents(new ChestLockListener(this), this);
        getServer().getPluginManager().registerEvents(new FarmerListener(this), this);
        getServer().getPluginManager().registerEvents(new WarDeathListener(this), this);
        // The menu, chat-input and notification managers are listeners themselves, so the same
        // instances the getters return are the ones that receive events.
        getServer().getPluginManager().registerEvents(townMenuManager, this);
        getServer().getPluginManager().registerEvents(chatInputManager, this);
        getServer().getPluginManager().registerEvents(notificationManager, this);

        // Register PlaceholderAPI if available
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            // The expansion is only created when the PlaceholderAPI plugin is loaded, so the hook
            // is skipped on servers without it.
            new FenvaRenPlaceholderExpansion(this).register();
            getLogger().info("PlaceholderAPI hook registered!");
        }

        // Start auto-save task
        int saveInterval = getConfig().getInt("misc.auto-save", 5) * 60 * 20; // minutes to ticks
        // misc.auto-save is in minutes and the server runs at 20 ticks a second, so the default 5
        // becomes 5 * 60 * 20 = 6000 ticks; that value is both the first delay and the period. The
        // three saves run off the main thread.
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            storageManager.saveAll();
            bountyManager.save();
            farmerManager.save();
        }, saveInterval, saveInterval);

        // Start upkeep task
        int upkeepMin = getConfig().getInt("town.upkeep-interval", 1440);
        // A non-positive interval turns the upkeep task off entirely.
        if (upkeepMin > 0) {
            // The long literals make the multiplication happen in long arithmetic; the default
            // 1440 minutes gives 1440 * 60 * 20 = 1,728,000 ticks, which is one day.
            long upkeepTicks = upkeepMin * 60L * 20L;
            new UpkeepTask(this).runTaskTimer(this, upkeepTicks, upkeepTicks);
        }

        // Start tax task
        int taxMin = getConfig().getInt("town.tax-interval", 1440);
        double taxMax = getConfig().getDouble("town.tax-max-amount", 500);
        // Taxing runs only when both the interval and the maximum amount are positive; either one
        // at zero or below disables the task.
        if (taxMin > 0 && taxMax > 0) {
            long taxTicks = taxMin * 60L * 20L;
            new TaxTask(this).runTaskTimer(this, taxTicks, taxTicks);
        }

        // Start diplomacy background tasks
        // Cleanup expired pacts every 5 minutes
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            diplomacyManager.cleanupExpiredPacts();
        }, 6000L, 6000L);

        // War session tracking every 60 seconds
        getServer().getScheduler().runTaskTimer(this, () -> {
            // Scheduled on the main server thread, unlike the neighbouring pact-cleanup and
            // tribute timers, which run asynchronously.
            diplomacyManager.tickSessions();
        }, 1200L, 1200L);

        // Daily tribute processing every 24 hours
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            // 1,728,000 ticks equals the one-day default of the upkeep and tax timers. The count
            // starts at enable, so each restart begins a fresh day.
            diplomacyManager.processDailyTributes();
        }, 1728000L, 1728000L);

        // Start boss bar countdown
        diplomacyManager.startBossBarTask();

        // Version checker
        versionChecker = new VersionChecker(this);
        // The check is asynchronous, so a player can join before it finishes; the join handler
        // below therefore waits for isChecked and a non-null latest version.
        versionChecker.checkAsync();

        // Player join listener for update notification
        getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPlayerJoin(PlayerJoinEvent event) {
                // A notice is sent only when notify-on-join is not turned off, the check has
                // completed, the latest version is newer than the running one, and the player is
                // an operator or has fenvaren.admin.
                if (getConfig().getBoolean("version-check.notify-on-join", true) && versionChecker.isChecked()) {
                    String latest = versionChecker.getLatestVersion();
                    if (latest != null) {
                        String current = getDescription().getVersion();
                        if (versionChecker.isNewer(latest, current)) {
                            Player player = event.getPlayer();
                            if (player.isOp() || player.hasPermission("fenvaren.admin")) {
                                player.sendMessage(messageManager.getPrefix() + messageManager.get("version-check.player",
                                        Map.of("current", current, "latest", latest)));
                            }
                        }
                    }
                }
            }
        }, this);

        // Logs the version from the plugin descriptor and the configured language, which defaults
        // to tr.
        getLogger().info("L-Claim v" + getDescription().getVersion() + " enabled! " +
                        "Language: " + getConfig().getString("language", "tr"));
    }

    @Override
    public void onDisable() {
        // Stop boss bar task
        if (diplomacyManager != null) {
            // Each manager is checked for null so that shutdown does not fail on fields that
            // onEnable never reached.
            diplomacyManager.stopBossBarTask();
        }

        // Save all data synchronously on shutdown
        if (storageManager != null) {
            storageManager.saveAllSync();
        }
        if (bountyManager != null) {
            bountyManager.save();
        }
        if (farmerManager != null) {
            farmerManager.save();
        }

        getLogger().info("L-Claim disabled. Data saved.");
    }

    public void reloadPlugin() {
        // Rereads the config and messages and restarts the boss bar task. Current data is saved
        // before it is loaded again, so changes held in memory are written out first instead of
        // being replaced by older stored data.
        reloadConfig();
        messageManager.load();
        diplomacyManager.startBossBarTask();
        storageManager.saveAll();
        bountyManager.save();
        storageManager.loadAll();
        bountyManager.load();
    }

    /**
     * Requires both the Vault plugin and a registered Economy provider. If either is missing, it
     * logs a warning and leaves economy null, which turns the money features off.
     */
    private void setupEconomy() {
        if (getServer().getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault not found! Economy features disabled.");
            return;
        }

        RegisteredServiceProvider<Economy> rsp = getServer().getServicesManager().getRegistration(Economy.class);
        if (rsp == null) {
            getLogger().warning("No economy plugin found! Economy features disabled.");
            return;
        }

        economy = rsp.getProvider();
        getLogger().info("Economy hooked: " + economy.getName());
    }

    public static FenvaRen getInstance() {
        return instance;
    }

    public TownManager getTownManager() {
        return townManager;
    }

    public MessageManager getMessageManager() {
        return messageManager;
    }

    public StorageManager getStorageManager() {
        return storageManager;
    }

    public SQLManager getSQLManager() {
        return sqlManager;
    }

    public FenvaRenAdminCommand getAdminCommand() {
        return adminCommand;
    }

    public TownCommand getTownCommand() {
        return townCommand;
    }

    public TownMenuManager getTownMenuManager() {
        return townMenuManager;
    }

    public ChatInputManager getChatInputManager() {
        return chatInputManager;
    }

    public BountyManager getBountyManager() {
        return bountyManager;
    }

    public FarmerManager getFarmerManager() {
        return farmerManager;
    }

    public DiplomacyManager getDiplomacyManager() {
        return diplomacyManager;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public VersionChecker getVersionChecker() {
        return versionChecker;
    }

    public Economy getEconomy() {
        return economy;
    }
}
