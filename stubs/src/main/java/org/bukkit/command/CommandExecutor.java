// Stand-in for the Bukkit server API (host): command handler.
package org.bukkit.command;

/** Runs a command; false makes the server show the usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
