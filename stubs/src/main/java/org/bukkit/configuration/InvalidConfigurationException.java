// Stand-in for the Bukkit server API (host): unreadable configuration text.
package org.bukkit.configuration;

/** Thrown when configuration text cannot be parsed. */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
