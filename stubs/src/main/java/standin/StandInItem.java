// Stand-in for the host: a dropped item entity.
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** An item lying at a location until removed. */
public class StandInItem implements Item {
    private final StandInServer server;
    private final UUID id = UUID.randomUUID();
    private Location location;
    private ItemStack stack;
    private boolean dead;

    StandInItem(StandInServer server, Location location, ItemStack stack) {
        this.server = server;
        this.location = location;
        this.stack = stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public void remove() {
        dead = true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public void sendMessage(String message) {
    }

    @Override
    public void sendMessage(String... messages) {
    }

    @Override
    public String getName() {
        return "Item";
    }

    /**
     * Always false here, unlike an entity on a server, which still answers true for a registered
     * permission whose default is true.
     */
    @Override
    public boolean hasPermission(String name) {
        return false;
    }

    @Override
    public boolean isOp() {
        return false;
    }

    @Override
    public Server getServer() {
        return server;
    }
}
