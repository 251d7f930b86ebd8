// Stand-in for the host: an in-memory world (all air until blocks are set).
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.ItemSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A named world whose chunks keep only non-air blocks. */
public class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    private final Map<Long, StandInChunk> chunks = new HashMap<>();

    StandInWorld(StandInServer server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Heights of an overworld since 1.18. */
    @Override
    public int getMinHeight() {
        // This stub gives the same fixed height for every world, while Bukkit gives each dimension
        // its own limits.
        return -64;
    }

    @Override
    public int getMaxHeight() {
        return 320;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(this, x, y, z);
    }

    @Override
    public Block getBlockAt(Location location) {
        return getBlockAt(location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    @Override
    public StandInChunk getChunkAt(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xffffffffL), k -> new StandInChunk(this, x, z));
    }

    @Override
    public Chunk getChunkAt(Location location) {
        return getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** The stored record of a block, or null for air. */
    StandInChunk.Rec rec(int x, int y, int z, boolean create) {
        return getChunkAt(x >> 4, z >> 4).rec(x & 15, y, z & 15, create);
    }

    @Override
    public List<Player> getPlayers() {
        List<Player> out = new ArrayList<>();
        for (Player p : server.getOnlinePlayers()) {
            if (p.getWorld() == this) out.add(p);
        }
        return out;
    }

    @Override
    public Location getSpawnLocation() {
        // This stub always gives 0, 64, 0, while Bukkit returns the world's stored spawn point.
        return new Location(this, 0, 64, 0);
    }

    @Override
    public Item dropItem(Location location, ItemStack item) {
        StandInItem entity = new StandInItem(server, location.clone(), item.clone());
        ItemSpawnEvent event = new ItemSpawnEvent(entity);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) entity.remove();
        return entity;
    }

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        // This stub adds no random offset, unlike Bukkit's dropItemNaturally.
        return dropItem(location, item);
    }

    /**
     * In this stub particles are dropped without any effect, while Bukkit sends them to nearby
     * players.
     */
    @Override
    public void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
    }

    /** Players within hearing range (16 blocks times the volume) see "[sound] NAME". */
    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        double range = 16 * Math.max(volume, 1f);
        for (Player p : getPlayers()) {
            if (p.getLocation().distanceSquared(location) <= range * range) server.show(p.getName(), "[sound] " + sound.name());
        }
    }

    @Override
    public String toString() {
        return "StandInWorld{name=" + name + "}";
    }
}
