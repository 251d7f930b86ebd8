package com.fenvaren.models;

import java.util.Objects;

/**
 * One chunk claimed by a town, identified by its chunk coordinates and world name.
 */
public class ClaimedChunk {

    private final int x;
    private final int z;
    private final String world;

    public ClaimedChunk(int x, int z, String world) {
        this.x = x;
        this.z = z;
        this.world = world;
    }

    public int getX()         { return x; }
    public int getZ()         { return z; }
    public String getWorld()  { return world; }

    /** Index key in the form "world:x:z", as TownManager.getChunkTown looks it up. */
    public String toKey() {
        // For world "world", x=3, z=-2 this gives "world:3:-2".
        return world + ":" + x + ":" + z;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ClaimedChunk c)) return false;
        // Equality uses the same three fields as toKey, so a Set holds each chunk once.
        return x == c.x && z == c.z && Objects.equals(world, c.world);
    }

    @Override
    public int hashCode() {
        return Objects.hash(x, z, world);
    }
}
