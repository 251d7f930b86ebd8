// Stand-in for the Bukkit server API (host): failure while running a command.
package org.bukkit.command;

/** Thrown when a command's executor fails. */
public class CommandException extends RuntimeException {
    public CommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
