// Stand-in for the host: a player; what it would see is printed as "<name>: <text>".
package standin;

import java.util.UUID;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** An in-memory player; kept for the whole run so a rejoin returns to the last location. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final StandInPlayerInventory inventory = new StandInPlayerInventory();
    private final StandInView craftingView;
    private InventoryView view;
    private boolean closing;
    private Location location;
    boolean online;
    private boolean playedBefore;
    private boolean allowFlight;
    private boolean flying;
    Player killer;
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            show(position == ChatMessageType.ACTION_BAR ? "[actionbar] " + text : text);
        }
    };

    StandInPlayer(StandInServer server, String name, UUID id, Location location) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.location = location;
        this.craftingView = new StandInView(new StandInInventory(InventoryType.CRAFTING, 5, "Crafting"), inventory, this, "Crafting");
        this.view = craftingView;
    }

    /** Prints what this player sees, when online. */
    void show(String text) {
        if (online) server.show(name, text);
    }

    void setPlayedBefore() {
        playedBefore = true;
    }

    void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void sendMessage(String message) {
        if (message != null) show(message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    /** An explicit perm setting wins, then op has everything, then the plugin.yml default. */
    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(id, node);
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(id);
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Fires PlayerTeleportEvent; on success moves the player and closes an open menu, as a server does. */
    @Override
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        location = event.getTo().clone();
        closeInventory();
        return true;
    }

    @Override
    public void remove() {
    }

    /**
     * Always false here; on a server a player whose health has run out reports true until
     * respawning.
     */
    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Closes an open menu (InventoryCloseEvent), opens the new one and prints it. */
    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here, so no listener can see or cancel the opening; on a
        // server that event fires first, and a cancelled one leaves the menu unopened.
        fireClose();
        String title = top instanceof StandInInventory s ? s.getTitle() : top.getType().getDefaultTitle();
        view = new StandInView(top, inventory, this, title);
        show("[menu] " + title);
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            String lore = meta != null && meta.hasLore() ? String.join(" / ", meta.getLore()) : "";
            show("  " + i + " " + item.getType() + " " + (meta != null ? meta.getDisplayName() : "") + " | " + lore);
        }
        return view;
    }

    private void fireClose() {
        InventoryView old = view;
        if (closing || old.getTopInventory().getType() == InventoryType.CRAFTING) return;
        closing = true;
        try {
            server.getPluginManager().callEvent(new InventoryCloseEvent(old));
        } finally {
            closing = false;
        }
        if (view == old) view = craftingView;
    }

    @Override
    public void closeInventory() {
        fireClose();
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // The fade-in, stay and fade-out times are ignored and only the text is printed, whereas a
        // server uses them to time the title on screen.
        show("[title] " + (title == null ? "" : title) + " | " + (subtitle == null ? "" : subtitle));
    }

    @Override
    public boolean getAllowFlight() {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight) {
        this.allowFlight = flight;
        if (!flight) flying = false;
    }

    @Override
    public boolean isFlying() {
        return flying;
    }

    @Override
    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        this.flying = value;
    }

    @Override
    public void openSign(Sign sign) {
        show("[sign] " + sign.getX() + " " + sign.getY() + " " + sign.getZ());
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof OfflinePlayer p && id.equals(p.getUniqueId());
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + name + "}";
    }
}
