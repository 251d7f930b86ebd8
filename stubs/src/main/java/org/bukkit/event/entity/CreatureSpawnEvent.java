// Stand-in for the Bukkit server API (host): the CreatureSpawnEvent event.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;

/** A creature is about to spawn. */
public class CreatureSpawnEvent extends EntityEvent implements Cancellable {
    private boolean cancel;

    /**
     * This stub drops spawnReason; Bukkit keeps it for getSpawnReason().
     */
    public CreatureSpawnEvent(LivingEntity spawnee, SpawnReason spawnReason) {
        super(spawnee);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) super.getEntity();
    }

    public Location getLocation() {
        return getEntity().getLocation();
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }

    /** Why a creature spawns. */
    public enum SpawnReason {
        SPAWNER
    }
}
