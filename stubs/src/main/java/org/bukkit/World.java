// Stand-in for the Bukkit server API (host): a world.
package org.bukkit;

import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** A world of chunks and blocks. */
public interface World {
    String getName();

    /** The lowest block height of the world (inclusive). */
    int getMinHeight();

    /** The height above the highest block of the world (exclusive). */
    int getMaxHeight();

    Block getBlockAt(int x, int y, int z);

    Block getBlockAt(Location location);

    Chunk getChunkAt(int x, int z);

    Chunk getChunkAt(Location location);

    List<Player> getPlayers();

    Location getSpawnLocation();

    Item dropItem(Location location, ItemStack item);

    Item dropItemNaturally(Location location, ItemStack item);

    void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra);

    void spawnParticle(Particle particle, Location location, int count);

    void playSound(Location location, Sound sound, float volume, float pitch);
}
