// Stand-in for the Bukkit server API (host): use of the API by a disabled plug-in.
package org.bukkit.plugin;

/** Thrown when a disabled plug-in registers listeners or schedules tasks. */
public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
