// Stand-in for the Bukkit server API (host): whoever runs a command.
package org.bukkit.command;

import org.bukkit.Server;

/** A player or the console. */
public interface CommandSender {
    void sendMessage(String message);

    void sendMessage(String... messages);

    String getName();

    boolean hasPermission(String name);

    boolean isOp();

    Server getServer();
}
