// Stand-in for the Bukkit server API (host): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task in the scheduler. */
public interface BukkitTask {
    int getTaskId();

    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
