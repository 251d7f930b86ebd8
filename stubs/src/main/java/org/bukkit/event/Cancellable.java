// Stand-in for the Bukkit server API (host): events that can be cancelled.
package org.bukkit.event;

/** An event whose effect can be prevented. */
public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
