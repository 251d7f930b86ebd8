// Stand-in for the Bukkit server API (host): the VehicleEnterEvent event.
package org.bukkit.event.vehicle;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Vehicle;
import org.bukkit.event.Cancellable;

/** An entity enters a vehicle. */
public class VehicleEnterEvent extends VehicleEvent implements Cancellable {
    private final Entity entered;
    private boolean cancel;

    public VehicleEnterEvent(Vehicle vehicle, Entity entered) {
        super(vehicle);
        this.entered = entered;
    }

    public Entity getEntered() {
        return entered;
    }

    @Override
    public boolean isCancelled() {
        return cancel;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancel = cancel;
    }
}
