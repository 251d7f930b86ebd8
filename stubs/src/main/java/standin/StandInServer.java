// Stand-in for the host: the in-memory server, its plug-in loader and the console line interpreter.
package standin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import me.clip.placeholderapi.PlaceholderAPI;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Sign;
import org.bukkit.block.data.BlockData;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The stand-in server. {@link #start} loads and enables a plug-in, {@link #line} runs one console line,
 * {@link #stop} disables it and clears the static state. Output: "name: text" for what a player sees,
 * "[log] msg" for the log, "[host] msg" for host notes and errors.
 */
public class StandInServer implements Server {
    /**
     * An op has every node not set for them in this stub, including nodes whose default is false
     * or not_op. A Bukkit server denies those nodes to ops unless they are set.
     */
    private static final String CHAT_CODES = "(?i)[\u00A7&][0-9a-fk-orx]";
    private final PrintStream out;
    private final StandInScheduler scheduler = new StandInScheduler(this);
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final StandInServicesManager servicesManager = new StandInServicesManager();
    private final StandInEconomy economy = new StandInEconomy();
    private final StandInConsole console = new StandInConsole(this);
    private final Logger logger;
    private final Map<String, StandInWorld> worlds = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, StandInPlayer> known = new HashMap<>();
    private final Map<UUID, String> names = new HashMap<>();
    final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, Map<String, Boolean>> perms = new HashMap<>();
    private final Map<String, PermissionDefault> permDefaults = new HashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private JavaPlugin plugin;
    private URLClassLoader loader;
    private boolean stopped;
    /** The players this server has seen, one "uuid name" a line, kept across starts like a server's user cache. */
    private File playersFile;

    private StandInServer(PrintStream out) {
        this.out = out;
        this.logger = newLogger();
        world("world");
    }

    /** Reads plugin.yml, creates the main class, makes this the Bukkit server and enables the plug-in. */
    public static StandInServer start(File pluginJarOrClassesDir, File dataFolder, PrintStream out) {
        if (Bukkit.getServer() instanceof StandInServer old) old.stop();
        StandInServer s = new StandInServer(out);
        Bukkit.setServer(s);
        try {
            s.load(pluginJarOrClassesDir, dataFolder);
        } catch (Exception e) {
            s.stop();
            throw new IllegalStateException("Cannot load plug-in from " + pluginJarOrClassesDir + ": " + e, e);
        }
        return s;
    }

    private void load(File path, File dataFolder) throws Exception {
        playersFile = new File(dataFolder, ".standin-players");
        if (playersFile.isFile()) {
            for (String l : java.nio.file.Files.readAllLines(playersFile.toPath())) {
                String[] kv = l.split(" ", 2);
                UUID id = UUID.fromString(kv[0]);
                StandInPlayer k = new StandInPlayer(this, kv[1], id, world("world").getSpawnLocation());
                k.setPlayedBefore();
                known.put(id, k);
                names.put(id, kv[1]);
            }
        }
        Plugin vault = host("Vault", "1.7.3", dataFolder);
        host("PlaceholderAPI", "2.11.6", dataFolder);
        servicesManager.register(Economy.class, economy, vault, ServicePriority.Normal);
        PluginDescriptionFile desc;
        try (InputStream in = descriptionStream(path)) {
            desc = new PluginDescriptionFile(in);
        }
        desc.getPermissions().forEach(p -> permDefaults.put(p.getName().toLowerCase(Locale.ENGLISH), p.getDefault()));
        plugin = (JavaPlugin) mainClass(path, desc.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, desc, dataFolder, path, newLogger());
        pluginManager.add(plugin);
        desc.getCommands().forEach(this::registerCommand);
        plugin.onLoad();
        plugin.getLogger().info("Enabling " + desc.getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            hostError("Error occurred while enabling " + desc.getFullName() + " (Is it up to date?)", e);
            pluginManager.disablePlugin(plugin);
        }
    }

    private Plugin host(String name, String version, File dataFolder) throws Exception {
        HostPlugin p = new HostPlugin();
        String yml = "name: " + name + "\nversion: " + version + "\nmain: " + HostPlugin.class.getName() + "\n";
        File folder = new File(dataFolder.getAbsoluteFile().getParentFile(), name);
        p.init(this, new PluginDescriptionFile(new ByteArrayInputStream(yml.getBytes(StandardCharsets.UTF_8))), folder, new File(folder, name + ".jar"), newLogger());
        pluginManager.add(p);
        p.setEnabled(true);
        return p;
    }

    private static InputStream descriptionStream(File path) throws IOException {
        if (path.isDirectory()) return new FileInputStream(new File(path, "plugin.yml"));
        JarFile jar = new JarFile(path);
        JarEntry entry = jar.getJarEntry("plugin.yml");
        if (entry == null) {
            jar.close();
            throw new IOException("plugin.yml not found in " + path);
        }
        byte[] bytes;
        try (jar; InputStream in = jar.getInputStream(entry)) {
            bytes = in.readAllBytes();
        }
        return new ByteArrayInputStream(bytes);
    }

    /** The main class from the current class path when the folder is on it, else from a class loader over the jar or folder. */
    private Class<?> mainClass(File path, String main) throws Exception {
        ClassLoader parent = Thread.currentThread().getContextClassLoader();
        if (parent == null) parent = StandInServer.class.getClassLoader();
        if (path.isDirectory()) {
            try {
                return Class.forName(main, true, parent);
            } catch (ClassNotFoundException e) {
                // not on the class path: load it from the folder below
            }
        }
        loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, parent);
        return Class.forName(main, true, loader);
    }

    private void registerCommand(String name, Map<String, Object> props) {
        PluginCommand c = new PluginCommand(name, plugin) {
        };
        if (props.get("description") != null) c.setDescription(String.valueOf(props.get("description")));
        if (props.get("usage") != null) c.setUsage(String.valueOf(props.get("usage")));
        if (props.get("permission") != null) c.setPermission(String.valueOf(props.get("permission")));
        if (props.get("permission-message") != null) c.setPermissionMessage(String.valueOf(props.get("permission-message")));
        Object a = props.get("aliases");
        List<String> aliases = new ArrayList<>();
        if (a instanceof List<?> l) l.forEach(x -> aliases.add(String.valueOf(x)));
        else if (a != null) aliases.add(String.valueOf(a));
        c.setAliases(aliases);
        List<String> labels = new ArrayList<>(aliases);
        labels.add(0, name);
        for (String label : labels) {
            String l = label.toLowerCase(Locale.ENGLISH);
            commands.putIfAbsent(l, c);
            commands.put(plugin.getName().toLowerCase(Locale.ENGLISH) + ":" + l, c);
        }
    }

    /** Disables the plug-in (onDisable) and clears the static state. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        if (plugin != null && plugin.isEnabled()) plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        if (plugin != null) pluginManager.disablePlugin(plugin);
        for (Plugin p : pluginManager.getPlugins()) pluginManager.disablePlugin(p);
        if (loader != null) {
            try {
                loader.close();
            } catch (IOException e) {
                hostError("cannot close the plug-in class loader", e);
            }
        }
        PlaceholderAPI.unregisterAll();
        if (Bukkit.getServer() == this) Bukkit.setServer(null);
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public StandInEconomy getEconomy() {
        return economy;
    }

    // ---- output ----

    private void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** Prints what someone sees, one "who: line" per line, colour codes (section sign and &) stripped. */
    void show(String who, String text) {
        for (String l : text.split("\n", -1)) print(who + ": " + l.replaceAll(CHAT_CODES, ""));
    }

    /** Prints "[host] msg: error at frame"; the stack trace goes to standard error. */
    void hostError(String msg, Throwable t) {
        if (t == null) {
            print("[host] " + msg);
            return;
        }
        StackTraceElement[] st = t.getStackTrace();
        print("[host] " + msg + ": " + t + (st.length > 0 ? " at " + st[0] : ""));
        t.printStackTrace(System.err);
    }

    private Logger newLogger() {
        Logger l = Logger.getAnonymousLogger();
        l.setUseParentHandlers(false);
        SimpleFormatter f = new SimpleFormatter();
        l.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[log] " + f.formatMessage(r));
                if (r.getThrown() != null) {
                    print("[log] " + r.getThrown());
                    r.getThrown().printStackTrace(System.err);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return l;
    }

    // ---- players, permissions, worlds ----

    static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    StandInPlayer known(UUID id) {
        return known.get(id);
    }

    boolean hasPermission(UUID id, String node) {
        String n = node.toLowerCase(Locale.ENGLISH);
        Map<String, Boolean> p = perms.get(id);
        if (p != null && p.containsKey(n)) return p.get(n);
        if (ops.contains(id)) return true;
        PermissionDefault d = permDefaults.get(n);
        return d != null && d.getValue(false);
    }

    /** The world of that name, created on first use. */
    public StandInWorld world(String name) {
        return worlds.computeIfAbsent(name.toLowerCase(Locale.ENGLISH), k -> new StandInWorld(this, name));
    }

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "standin (MC: 1.20.4)";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        String lower = name.toLowerCase(Locale.ENGLISH);
        Player found = null;
        int delta = Integer.MAX_VALUE;
        for (Player p : online.values()) {
            if (p.getName().toLowerCase(Locale.ENGLISH).startsWith(lower) && p.getName().length() - lower.length() < delta) {
                found = p;
                delta = p.getName().length() - lower.length();
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player p : online.values()) {
            if (p.getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        for (StandInPlayer k : known.values()) {
            if (k.getName().equalsIgnoreCase(name)) return new StandInOfflinePlayer(this, k.getUniqueId(), k.getName());
        }
        UUID id = offlineUuid(name);
        names.putIfAbsent(id, name);
        return new StandInOfflinePlayer(this, id, names.get(id));
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = online.get(id);
        if (p != null) return p;
        StandInPlayer k = known.get(id);
        return new StandInOfflinePlayer(this, id, k != null ? k.getName() : names.get(id));
    }

    @Override
    public World getWorld(String name) {
        return worlds.get(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public StandInPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public StandInServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chests must have a size that is a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return new StandInInventory(InventoryType.CHEST, size, title == null ? "Chest" : title);
    }

    @Override
    public BlockData createBlockData(String data) {
        return StandInBlockData.parse(data);
    }

    @Override
    public BlockData createBlockData(Material material) {
        return StandInBlockData.of(material);
    }

    @Override
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) {
        // Colour, style and flags are ignored in this stub. A Bukkit server's boss bar keeps them.
        return new StandInBossBar(this, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ENGLISH));
    }

    /** Runs "label args..." (no slash) as the sender; unknown commands get the server's message. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0].toLowerCase(Locale.ENGLISH);
        PluginCommand c = commands.get(label);
        if (c == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            c.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (CommandException e) {
            sender.sendMessage("\u00A7cAn internal error occurred while attempting to perform this command");
            hostError(e.getMessage(), e.getCause() != null ? e.getCause() : e);
        }
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int broadcastMessage(String message) {
        // Only online players get the message in this stub, and the count is theirs alone. A
        // Bukkit server also sends it to the console.
        online.values().forEach(p -> p.sendMessage(message));
        return online.size();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    // ---- console lines ----

    /** Runs one console line, exactly as typed in the console host. */
    public void line(String typed) {
        String line = typed.strip();
        if (line.isEmpty() || line.startsWith("#") || stopped) return;
        try {
            run(line, line.split("\\s+"), typed);
        } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
            print("[host] bad line '" + line + "': " + e.getMessage());
        } catch (RuntimeException e) {
            hostError("line '" + line + "' failed", e);
        }
    }

    private static String rest(String line, String[] t, int n) {
        return t.length <= n ? "" : line.replaceFirst("^(\\S+\\s+){" + n + "}", "");
    }

    private void cancelled(String line) {
        print("[host] cancelled: " + line);
    }

    private void run(String line, String[] t, String typed) {
        switch (t[0]) {
            case "join" -> join(t[1], t.length > 2 && t[2].equalsIgnoreCase("op"));
            case "quit" -> quit(onlinePlayer(t[1]));
            case "perm" -> perms.computeIfAbsent(getOfflinePlayer(t[1]).getUniqueId(), k -> new HashMap<>())
                    .put(t[2].toLowerCase(Locale.ENGLISH), Boolean.parseBoolean(t[3]));
            case "money" -> economy.setBalance(getOfflinePlayer(t[1]).getUniqueId(), Double.parseDouble(t[2]));
            case "block" -> block(t);
            case "explode" -> explode(t, line);
            case "tick" -> {
                for (int i = t.length > 1 ? Integer.parseInt(t[1]) : 1; i > 0; i--) scheduler.tick();
            }
            case "papi" -> {
                Player p = getPlayerExact(t[1]);
                print("[papi] " + PlaceholderAPI.setPlaceholders(p != null ? p : getOfflinePlayer(t[1]), rest(line, t, 2)));
            }
            case "stop" -> stop();
            default -> {
                if (line.startsWith("/")) dispatchCommand(console, line.substring(1));
                else playerLine(line, t, typed);
            }
        }
    }

    private StandInPlayer onlinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException(name + " is not online");
        return (StandInPlayer) p;
    }

    private void join(String name, boolean op) {
        if (getPlayerExact(name) != null) throw new IllegalArgumentException(name + " is already online");
        UUID id = offlineUuid(name);
        StandInPlayer p = known.computeIfAbsent(id, k -> new StandInPlayer(this, name, id, world("world").getSpawnLocation()));
        names.put(id, name);
        if (op) ops.add(id);
        else ops.remove(id);
        p.online = true;
        online.put(id, p);
        PlayerJoinEvent e = new PlayerJoinEvent(p, "\u00A7e" + name + " joined the game");
        pluginManager.callEvent(e);
        if (e.getJoinMessage() != null) broadcastMessage(e.getJoinMessage());
        if (!p.hasPlayedBefore()) {
            try {
                playersFile.getParentFile().mkdirs();
                java.nio.file.Files.writeString(playersFile.toPath(), id + " " + name + "\n",
                        java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
            } catch (IOException ex) {
                hostError("cannot remember player " + name, ex);
            }
        }
        p.setPlayedBefore();
    }

    private void quit(StandInPlayer p) {
        PlayerQuitEvent e = new PlayerQuitEvent(p, "\u00A7e" + p.getName() + " left the game");
        pluginManager.callEvent(e);
        p.closeInventory();
        online.remove(p.getUniqueId());
        p.online = false;
        if (e.getQuitMessage() != null) broadcastMessage(e.getQuitMessage());
    }

    /** Default data of the material with "key=value,..." properties (brackets optional) applied. */
    private static StandInBlockData data(String material, String properties) {
        StandInBlockData d = StandInBlockData.of(Material.valueOf(material.toUpperCase(Locale.ROOT)));
        if (properties != null) d.apply(properties.replaceAll("^\\[|]$", ""));
        return d;
    }

    private void block(String[] t) {
        StandInWorld w = world("world");
        String properties = null;
        for (int i = 5; i < t.length; i++) {
            if (t[i].contains("=") || t[i].startsWith("[")) properties = t[i];
            else w = world(t[i]);
        }
        w.getBlockAt(Integer.parseInt(t[1]), Integer.parseInt(t[2]), Integer.parseInt(t[3])).setBlockData(data(t[4], properties));
    }

    private void explode(String[] t, String line) {
        World w = t.length > 4 ? world(t[4]) : world("world");
        int x = Integer.parseInt(t[1]);
        int y = Integer.parseInt(t[2]);
        int z = Integer.parseInt(t[3]);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    Block b = w.getBlockAt(x + dx, y + dy, z + dz);
                    if (dx * dx + dy * dy + dz * dz <= 4 && !b.isEmpty()) blocks.add(b);
                }
            }
        }
        // A bed at the centre explodes as a block (as one used in the nether does), anything else as an entity.
        Block centre = w.getBlockAt(x, y, z);
        Cancellable e = centre.getType().name().endsWith("_BED") ? new BlockExplodeEvent(centre, blocks, 1f)
                : new EntityExplodeEvent(null, new Location(w, x + 0.5, y + 0.5, z + 0.5), blocks, 1f);
        pluginManager.callEvent((Event) e);
        if (e.isCancelled()) cancelled(line);
        else blocks.forEach(b -> b.setType(Material.AIR));
    }

    private void playerLine(String line, String[] t, String typed) {
        StandInPlayer p = onlinePlayer(t[0]);
        if (t.length < 2) throw new IllegalArgumentException("missing action");
        if (t[1].startsWith("/")) {
            p.performCommand(rest(line, t, 1).substring(1));
            return;
        }
        switch (t[1]) {
            case "chat" -> chat(p, rest(line, t, 2));
            case "move" -> move(p, location(p, t), line);
            case "tp" -> {
                if (!p.teleport(location(p, t))) cancelled(line);
            }
            case "click" -> click(p, Integer.parseInt(t[2]), t.length > 3 ? t[3] : "left");
            case "close" -> p.closeInventory();
            case "sign" -> sign(p, block(p, t), rest(line, t, 5), line);
            case "break" -> {
                Block b = block(p, t);
                if (b.isEmpty()) throw new IllegalArgumentException("nothing to break");
                BlockBreakEvent e = new BlockBreakEvent(b, p);
                pluginManager.callEvent(e);
                if (e.isCancelled()) cancelled(line);
                else b.setType(Material.AIR);
            }
            case "place" -> place(p, block(p, t), t, line);
            case "use" -> use(p, block(p, t), t, line);
            case "hit" -> {
                EntityDamageByEntityEvent e = new EntityDamageByEntityEvent(p, onlinePlayer(t[2]), DamageCause.ENTITY_ATTACK, 1.0);
                pluginManager.callEvent(e);
                if (e.isCancelled()) cancelled(line);
            }
            case "kill" -> kill(p, onlinePlayer(t[2]));
            case "tab" -> tab(p, rest(typed.stripLeading(), t, 2));
            default -> throw new IllegalArgumentException("unknown action " + t[1]);
        }
    }

    /** Prints what the command's tab completion offers for the text typed so far, as a server does on Tab. */
    private void tab(StandInPlayer p, String text) {
        if (!text.startsWith("/")) throw new IllegalArgumentException("tab needs a /command line");
        String[] parts = text.substring(1).split(" ", -1);
        PluginCommand c = commands.get(parts[0].toLowerCase(Locale.ENGLISH));
        if (c == null) throw new IllegalArgumentException("unknown command /" + parts[0]);
        List<String> offered = c.tabComplete(p, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        p.show("[tab] " + (offered == null ? "" : String.join(", ", offered)));
    }

    private Location location(StandInPlayer p, String[] t) {
        World w = t.length > 5 ? world(t[5]) : p.getWorld();
        Location from = p.getLocation();
        return new Location(w, Double.parseDouble(t[2]), Double.parseDouble(t[3]), Double.parseDouble(t[4]), from.getYaw(), from.getPitch());
    }

    private static Block block(StandInPlayer p, String[] t) {
        return p.getWorld().getBlockAt(Integer.parseInt(t[2]), Integer.parseInt(t[3]), Integer.parseInt(t[4]));
    }

    private void chat(StandInPlayer p, String text) {
        AsyncPlayerChatEvent e = new AsyncPlayerChatEvent(false, p, text, new LinkedHashSet<>(online.values()));
        pluginManager.callEvent(e);
        if (e.isCancelled()) return;
        // The event's format is not applied in this stub; each recipient sees "display name >
        // message". A Bukkit server renders the line through the event's format, which by default
        // gives "<name> message".
        for (Player r : e.getRecipients()) ((StandInPlayer) r).show(p.getDisplayName() + " > " + e.getMessage());
    }

    private void move(StandInPlayer p, Location to, String line) {
        PlayerMoveEvent e = new PlayerMoveEvent(p, p.getLocation(), to);
        pluginManager.callEvent(e);
        if (e.isCancelled()) cancelled(line);
        else p.setLocation(e.getTo() != null ? e.getTo() : to);
    }

    /** Fires InventoryClickEvent for a raw slot of the open menu; if allowed, the item moves to the other inventory. */
    private void click(StandInPlayer p, int slot, String mode) {
        InventoryView v = p.getOpenInventory();
        Inventory top = v.getTopInventory();
        if (top.getType() == InventoryType.CRAFTING) throw new IllegalArgumentException(p.getName() + " has no menu open");
        if (slot < 0 || slot >= v.countSlots()) throw new IllegalArgumentException("no slot " + slot);
        ClickType ct = switch (mode) {
            case "right" -> ClickType.RIGHT;
            case "shift" -> ClickType.SHIFT_LEFT;
            case "middle" -> ClickType.MIDDLE;
            default -> ClickType.LEFT;
        };
        InventoryAction a = v.getItem(slot) == null ? InventoryAction.NOTHING : switch (ct) {
            case RIGHT -> InventoryAction.PICKUP_HALF;
            case SHIFT_LEFT -> InventoryAction.MOVE_TO_OTHER_INVENTORY;
            case MIDDLE -> InventoryAction.CLONE_STACK;
            default -> InventoryAction.PICKUP_ALL;
        };
        InventoryType.SlotType st = slot >= top.getSize() && v.convertSlot(slot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryClickEvent e = new InventoryClickEvent(v, st, slot, ct, a);
        pluginManager.callEvent(e);
        if (e.isCancelled() || p.getOpenInventory() != v || a == InventoryAction.NOTHING || a == InventoryAction.CLONE_STACK) return;
        ItemStack moving = v.getItem(slot);
        if (moving == null) return;
        v.setItem(slot, null);
        Map<Integer, ItemStack> left = (slot < top.getSize() ? v.getBottomInventory() : top).addItem(moving.clone());
        if (!left.isEmpty()) v.setItem(slot, left.get(0));
    }

    private void sign(StandInPlayer p, Block b, String text, String line) {
        String[] lines = Arrays.copyOf(text.split("\\|", -1), 4);
        for (int i = 0; i < 4; i++) {
            if (lines[i] == null) lines[i] = "";
        }
        SignChangeEvent e = new SignChangeEvent(b, p, lines);
        pluginManager.callEvent(e);
        if (e.isCancelled()) {
            cancelled(line);
        } else if (b.getState() instanceof Sign s) {
            for (int i = 0; i < 4; i++) s.setLine(i, e.getLine(i));
            s.update(true);
        }
    }

    private void place(StandInPlayer p, Block b, String[] t, String line) {
        StandInBlockData d = data(t[5], t.length > 6 ? t[6] : null);
        BlockState replaced = b.getState();
        b.setBlockData(d);
        BlockPlaceEvent e = new BlockPlaceEvent(b, replaced, b.getRelative(BlockFace.DOWN), new ItemStack(d.getMaterial()), p, true);
        pluginManager.callEvent(e);
        if (e.isCancelled()) {
            replaced.update(true);
            cancelled(line);
        }
    }

    /** Fires PlayerInteractEvent (RIGHT_CLICK_BLOCK); if allowed, a chest, barrel or shulker box opens. */
    private void use(StandInPlayer p, Block b, String[] t, String line) {
        if (t.length > 5) p.getInventory().setItemInMainHand(new ItemStack(Material.valueOf(t[5].toUpperCase(Locale.ROOT))));
        ItemStack hand = p.getInventory().getItemInMainHand();
        PlayerInteractEvent e = new PlayerInteractEvent(p, Action.RIGHT_CLICK_BLOCK, hand.getType() == Material.AIR ? null : hand, b, BlockFace.UP);
        pluginManager.callEvent(e);
        if (e.isCancelled()) {
            cancelled(line);
            return;
        }
        Material m = b.getType();
        if (StandInBlock.isContainer(m)) {
            StandInChunk.Rec r = ((StandInBlock) b).rec(true);
            if (r.inventory == null) {
                InventoryType type = m == Material.BARREL ? InventoryType.BARREL : m.name().endsWith("SHULKER_BOX") ? InventoryType.SHULKER_BOX : InventoryType.CHEST;
                r.inventory = new StandInInventory(type, 27, type.getDefaultTitle());
            }
            p.openInventory(r.inventory);
        }
    }

    private void kill(StandInPlayer killer, StandInPlayer victim) {
        victim.killer = killer;
        List<ItemStack> drops = new ArrayList<>();
        for (ItemStack i : victim.getInventory().getContents()) {
            if (i != null) drops.add(i.clone());
        }
        Location at = victim.getLocation();
        PlayerDeathEvent e = new PlayerDeathEvent(victim, drops, 0, victim.getName() + " was slain by " + killer.getName());
        pluginManager.callEvent(e);
        if (!e.getKeepInventory()) {
            victim.getInventory().clear();
            e.getDrops().forEach(d -> at.getWorld().dropItemNaturally(at, d));
        }
        if (e.getDeathMessage() != null) broadcastMessage(e.getDeathMessage());
        victim.setLocation(world("world").getSpawnLocation());
    }
}
