// Stand-in for the Bukkit server API (host): an entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/** Something that exists at a location in a world. */
public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    /** Moves the entity; false when it did not move (e.g. the teleport event was cancelled). */
    boolean teleport(Location location);

    UUID getUniqueId();

    void remove();

    boolean isDead();

    boolean isValid();
}
