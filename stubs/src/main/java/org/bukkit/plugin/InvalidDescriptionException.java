// Stand-in for the Bukkit server API (host): unreadable plugin.yml.
package org.bukkit.plugin;

/** Thrown when plugin.yml is missing or invalid. */
public class InvalidDescriptionException extends Exception {
    public InvalidDescriptionException(Throwable cause, String message) {
        super(message, cause);
    }
}
