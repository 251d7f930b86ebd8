// Stand-in for the Bukkit server API (host): the server console.
package org.bukkit.command;

/** The console as a command sender. */
public interface ConsoleCommandSender extends CommandSender {
}
